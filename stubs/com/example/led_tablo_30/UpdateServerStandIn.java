/*
 * Stand-in for the app's update server (tablo-updates.example), which can't be had here. Compiled
 * for the tests and the start command only. It is the JDK's own HTTP server on port 80 of
 * 127.0.0.1, serving the files of a folder, such as led_tablo/last_versia_prog.php with the newest
 * version number. stubs/hosts, given to the JVM as -Djdk.net.hosts.file, points the code's host
 * name at this machine, so the code's URL stays as it is.
 */
package com.example.led_tablo_30;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServerStandIn implements AutoCloseable {
    private final HttpServer server;

    public UpdateServerStandIn(Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
