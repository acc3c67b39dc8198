/*
 * Stand-in for the LED start-clock board, a device that can't be had here. Compiled for the
 * tests only. It plays the board for the app's own code under Robolectric's Bluetooth shadows:
 * the GATT service with its read/notify and write characteristics, the text record (boards below
 * 80) or the numbered binary fields (boards from 80) computed from its own state, the command
 * frames that update that state, and the classic RFCOMM link.
 */
package com.example.led_tablo_30;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BoardStandIn {
    static final UUID SERVICE = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b");
    static final UUID READ = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8");
    static final UUID WRITE = UUID.fromString("e1da26a6-baf5-11ec-8422-0242ac120002");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    /** Binary command numbers of the settings r, m, i, s, l, k, c, a, b, v, g, d, in that order. */
    private static final int[] COMMANDS = {10, 40, 50, 60, 70, 80, 90, 91, 92, 93, 94, 95};

    public final String name;
    public final BluetoothDevice device;
    private final int boardNumber;

    public int mode, interval = 30, signal = 10, line = 1, number, mute, zero;
    public int t1 = -2, t2 = 0, t3 = 1, t4 = 1, tsound = -2;
    /** The board's clock runs this many milliseconds behind the phone's. */
    public long lagMillis;
    /** Every frame received, in order. */
    public final List<byte[]> frames = new ArrayList<>();
    /** When each frame arrived, in the looper clock's milliseconds. */
    public final List<Long> arrivals = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic readCh, writeCh;

    public BoardStandIn(String name, String address) {
        this.name = name;
        boardNumber = Integer.parseInt(name.substring(6));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
    }

    /** The username extra that the scan screen hands to MainActivity for this board. */
    public String username(int flag) {
        return name + "\n" + device.getAddress() + "#" + flag;
    }

    /** The board's clock: its time of day in 1/256 s. */
    public long clock() {
        return Math.floorMod(phoneMillis() - lagMillis, 86_400_000L) * 256 / 1000;
    }

    private static long phoneMillis() {
        Calendar c = Calendar.getInstance();
        return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000
                + c.get(Calendar.MILLISECOND);
    }

    /** The text record of boards below 80: '_'-separated decimal fields, least significant digit first. */
    public String record() {
        long[] fields = {clock(), mode, interval * 256L, signal * 256L, line, number, mute, zero * 256L};
        StringBuilder b = new StringBuilder();
        for (long f : fields) {
            if (b.length() > 0) b.append('_');
            b.append(new StringBuilder(Long.toString(f)).reverse());
        }
        return b.toString();
    }

    /** Field n of the binary exchange, numbered as the app reads them; null past the last one. */
    Long field(int n) {
        switch (n) {
            case 1: return clock();
            case 2: return (long) mode;
            case 3: return interval * 256L;
            case 4: return signal * 256L;
            case 5: return (long) line;
            case 6: return (long) number;
            case 7: return (long) (1 - mute); // boards from 80 report the sound flag, the inverse of mute
            case 8: return zero * 256L;
            case 9: case 10: return 0L; // reserved: the app skips them
            case 11: return (long) t1;
            case 12: return (long) t2;
            case 13: return (long) t3;
            case 14: return (long) t4;
            case 15: return (long) tsound;
            default: return null;
        }
    }

    private void connecting(BluetoothGatt g) {
        gatt = g;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The write characteristic comes first, so the app has found it before its first read runs.
        writeCh = new BluetoothGattCharacteristic(WRITE, PROPERTIES, BluetoothGattCharacteristic.PERMISSION_WRITE);
        readCh = new BluetoothGattCharacteristic(READ, PROPERTIES, BluetoothGattCharacteristic.PERMISSION_READ);
        readCh.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        readCh.setValue(record());
        service.addCharacteristic(writeCh);
        service.addCharacteristic(readCh);
        shadowOf(g).addDiscoverableService(service);
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(gatt, d, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
                if (boardNumber < 80) {
                    value = record().getBytes(StandardCharsets.US_ASCII);
                    ch.setValue(value);
                }
                app.onCharacteristicRead(gatt, ch, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicWrite(gatt, ch, status);
                receive(ch.getValue());
            }
        });
        // The board answers the connection once the app's connectGatt call has returned.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(device.getAddress()));
    }

    /** Reads the frames that the app has written to the classic RFCOMM socket. */
    public void readSocket(BluetoothSocket socket) throws IOException {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[in.available()];
        int n = in.read(bytes, 0, bytes.length);
        String text = new String(bytes, 0, Math.max(n, 0), StandardCharsets.US_ASCII);
        for (int end; (end = text.indexOf('@')) >= 0; text = text.substring(end + 1)) {
            receive(text.substring(0, end + 1).getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** The text of frame i as received, for text frames. */
    public String text(int i) {
        return new String(frames.get(i), StandardCharsets.US_ASCII);
    }

    /** The command number and value of binary frame i. */
    public int[] command(int i) {
        long v = le(frames.get(i));
        return new int[] {(int) (v >>> 25), (int) (v & 0x1FFFFFF)};
    }

    private static long le(byte[] b) {
        long v = 0;
        for (int i = b.length - 1; i >= 0; i--) v = v << 8 | (b[i] & 0xFF);
        return v;
    }

    private void receive(byte[] frame) {
        frames.add(frame.clone());
        arrivals.add(SystemClock.uptimeMillis());
        if (frame.length > 0 && frame[frame.length - 1] == '@') {
            String t = new String(frame, 0, frame.length - 1, StandardCharsets.US_ASCII);
            char letter = t.charAt(0);
            if (letter == 't') {
                setClock(t.substring(1));
            } else if (t.length() > 1 && "rmislkcabvgd".indexOf(letter) >= 0) {
                apply("rmislkcabvgd".indexOf(letter), Integer.parseInt(t.substring(1)));
            }
        } else if (frame.length == 4) {
            long v = le(frame);
            int command = (int) (v >>> 25), value = (int) (v & 0x1FFFFFF);
            if (command == 127) {
                notifyField(value);
            } else if (command == 30) {
                setClock(Integer.toString(value));
            } else {
                int i = Arrays.binarySearch(COMMANDS, command);
                if (i >= 0) apply(i, i >= 7 ? value - 14400 : value);
            }
        }
    }

    /** Applies setting i of r, m, i, s, l, k, c, a, b, v, g, d. */
    private void apply(int i, int v) {
        switch (i) {
            case 0: mode = v; break;
            case 1: mute = boardNumber < 70 ? 1 - v : v; break;
            case 2: interval = v; break;
            case 3: signal = v; break;
            case 4: line = v; break;
            case 5: number = v; break;
            case 6: zero = v; break;
            case 7: t1 = v; break;
            case 8: t2 = v; break;
            case 9: t3 = v; break;
            case 10: t4 = v; break;
            default: tsound = v; break;
        }
    }

    /** Sets the board's clock from a time frame: 1/256 s of the day from board 70, HHmmssSSS below. */
    private void setClock(String value) {
        long boardMs;
        if (boardNumber >= 70) {
            boardMs = Long.parseLong(value) * 1000 / 256;
        } else {
            boardMs = ((Long.parseLong(value.substring(0, 2)) * 60 + Long.parseLong(value.substring(2, 4))) * 60
                    + Long.parseLong(value.substring(4, 6))) * 1000 + Long.parseLong(value.substring(6, 9));
        }
        lagMillis = phoneMillis() - boardMs;
    }

    /** Notifies a change of the board's state: the record below 80; the app then reads it again. */
    public void notifyChange() {
        notifyValue(record().getBytes(StandardCharsets.US_ASCII));
    }

    private void notifyField(int n) {
        Long v = field(n);
        if (v == null) return;
        long x = v;
        notifyValue(new byte[] {(byte) x, (byte) (x >> 8), (byte) (x >> 16), (byte) (x >> 24)});
    }

    private void notifyValue(byte[] bytes) {
        readCh.setValue(bytes);
        app.onCharacteristicChanged(gatt, readCh, bytes);
    }
}
