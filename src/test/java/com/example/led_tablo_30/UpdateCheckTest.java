/*
 * Checks the update hint against a server reply. Each test writes a version into
 * led_tablo/last_versia_prog.php in a temporary folder and serves that folder, or starts no server
 * for null. It then starts the activity, runs the queued background work, idles the main looper
 * and reads update_txt. Only the newer version 240501 fills the hint, and tapping it starts an
 * ACTION_VIEW for the apk URL. A reply equal to 240426, a two-digit reply and a missing server all
 * leave the hint empty.
 */
package com.example.led_tablo_30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateCheckTest extends BoardTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts the app with the update server holding that version, or with no server for null. */
    private String hintFor(String version) throws Exception {
        Path file = folder.getRoot().toPath().resolve("led_tablo/last_versia_prog.php");
        Files.createDirectories(file.getParent());
        Files.writeString(file, version == null ? "" : version + "\n");
        // With a null resource, try-with-resources skips close. The server stops only after the
        // work has run, before the hint is read.
        try (UpdateServerStandIn server = version == null ? null : new UpdateServerStandIn(folder.getRoot().toPath())) {
            start(null);
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text(R.id.update_txt);
    }

    @Test
    public void newerVersionShowsTheHintAndItsTapOpensTheDownload() throws Exception {
        assertEquals("ЕСТЬ СВЕЖЕЕ ОБНОВЛЕНИЕ APK, нажми сюда", hintFor("240501"));
        click(R.id.update_txt);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://tablo-updates.example/LED_Tablo_BLE.apk?"));
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        assertEquals("", hintFor("240426"));
    }

    @Test
    public void shortReplyShowsNothing() throws Exception {
        // "24" is shorter than a full version number, and the app shows no hint for it.
        assertEquals("", hintFor("24"));
    }

    @Test
    public void noServerShowsNothing() throws Exception {
        assertEquals("", hintFor(null));
    }
}
