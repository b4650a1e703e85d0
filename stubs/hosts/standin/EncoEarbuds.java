/*
 * Stand-in for a pair of OPPO Enco earbuds (a device): an RFCOMM peer on Robolectric's Bluetooth socket.
 * It reads the frames the link writes, keeps its own state, answers each query from that state, applies
 * and acks each set, answers a hearing filter request with a filter blob, and pushes a noise-control
 * notification when a set changes its mode. Every connect gets a fresh socket, as a real peer would
 * accept a new link.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import io.github.zenrovel.flymeears.protocol.OppoWireCodec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class EncoEarbuds {
    public static final int WORN = 7;
    public static final int IN_BOX = 4;

    public volatile int left = 80;
    public volatile int right = 70;
    public volatile int box = 55;
    public volatile boolean leftCharging;
    public volatile boolean rightCharging;
    public volatile boolean boxCharging;
    /** The ANC state's A field, and its B field when it has one (0x02 is off on this model). */
    public volatile int ancPrimary = 0x02;
    public volatile Integer ancSecondary;
    public volatile int eq = 1;
    public volatile int codec = 2;
    public volatile boolean hiRes;
    public volatile int leftStatus = WORN;
    public volatile int rightStatus = WORN;
    /** Devices on the dual connection, MAC to name; the first is the current one. */
    public final Map<String, String> dualDevices = new LinkedHashMap<>();
    public final Map<Integer, Boolean> features = new ConcurrentHashMap<>();
    public volatile int hearingProfile = -1;
    public volatile int[] curve;
    public volatile byte[] earScan;
    /** Whether a link is up. */
    public volatile boolean linked;
    /** The commands received, in order. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();

    private final Set<Integer> registered = new CopyOnWriteArraySet<>();
    private volatile OutputStream toPhone;
    private volatile boolean on;

    /** Starts listening: one socket waits for the link's connect, and a new one after each link. */
    public void powerOn() {
        on = true;
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        Thread session = new Thread(() -> {
            if (serve(socket) && on) powerOn();
        }, "EncoEarbuds");
        session.setDaemon(true);
        session.start();
    }

    /** Stops listening once the current link ends. */
    public void powerOff() {
        on = false;
    }

    /** Serves one link; false when the socket was dropped unused (a new phone). */
    private boolean serve(BluetoothSocket socket) {
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        InputStream fromPhone = pipes.getOutputStreamSink();
        OutputStream out = pipes.getInputStreamFeeder();
        toPhone = out;
        OppoWireCodec.Decoder decoder = new OppoWireCodec.Decoder();
        boolean seen = false;
        try {
            while (true) {
                boolean connected = socket.isConnected();
                if (connected) seen = linked = true;
                else if (seen) return true;
                else if (ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket") != socket) {
                    return false;
                }
                int available = fromPhone.available();
                if (available == 0) {
                    Thread.sleep(5);
                    continue;
                }
                byte[] bytes = new byte[available];
                int read = fromPhone.read(bytes);
                for (OppoWireCodec.Frame frame : decoder.offer(Arrays.copyOf(bytes, read))) {
                    answer(frame);
                }
            }
        } catch (IOException | InterruptedException ended) {
            return seen;
        } finally {
            if (toPhone == out) toPhone = null;
            if (seen) linked = false;
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void answer(OppoWireCodec.Frame frame) {
        int command = frame.command();
        byte[] p = frame.payload();
        received.add(command);
        switch (command) {
            case 0x0203 -> reply(command, 4, 1, 2, 3, 0xF1);
            case 0x0205 -> {
                for (int i = 1; i < p.length; i++) registered.add(p[i] & 0xFF);
                reply(command);
            }
            case 0x0106 -> reply(command, batteryBody());
            case 0x010C -> reply(command, ancBody());
            case 0x010F -> reply(command, eq);
            case 0x0109 -> reply(command, 2, 1, leftStatus, 2, rightStatus);
            case 0x0114 -> reply(command, codec);
            case 0x0123 -> reply(command, 1, 8);
            case 0x0112 -> reply(command, dualBody());
            case 0x0404 -> {
                ancPrimary = p[0] & 0xFF;
                ancSecondary = null;
                reply(command);
                notifyIfRegistered(3, ancBody());
            }
            case 0x0403 -> {
                features.put(p[0] & 0xFF, p[1] != 0);
                reply(command);
            }
            case 0x0406 -> {
                eq = p[0] & 0xFF;
                reply(command);
            }
            case 0x0414 -> {
                codec = p[0] & 0xFF;
                hiRes = p[1] != 0;
                reply(command);
            }
            case 0x0411 -> {
                hearingProfile = p[0] & 0xFF;
                reply(command);
            }
            case 0x040E -> {
                curve = new int[p[1] & 0xFF];
                for (int i = 0; i < curve.length; i++) curve[i] = p[2 + i];
                reply(command);
            }
            case 0x0413 -> sendFilter(p);
            case 0x0415 -> {
                int length = (p[1] & 0xFF) | ((p[2] & 0xFF) << 8);
                earScan = Arrays.copyOfRange(p, 3, 3 + length);
                reply(command);
            }
            default -> reply(command);
        }
    }

    /**
     * The filter for a request's curve: a coefficient per band and side, sent as {0x03, length u16,
     * coefficients, sum u32} in the request's reply.
     */
    private void sendFilter(byte[] request) {
        int count = request[1] & 0xFF;
        byte[] filter = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            filter[i] = (byte) (request[2 + i] * 4);
            filter[count + i] = (byte) (request[3 + count + i] * 4);
        }
        int sum = 0;
        for (byte b : filter) sum += b & 0xFF;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x03);
        body.write(filter.length);
        body.write(filter.length >> 8);
        body.write(filter, 0, filter.length);
        for (int i = 0; i < 4; i++) body.write(sum >> (8 * i));
        send(0x8413, body.toByteArray());
    }

    private int[] batteryBody() {
        return new int[]{3, 1, level(left, leftCharging), 2, level(right, rightCharging), 3, level(box, boxCharging)};
    }

    private static int level(int percent, boolean charging) {
        return percent | (charging ? 0x80 : 0);
    }

    private int[] ancBody() {
        Integer b = ancSecondary;
        return b == null ? new int[]{ancPrimary} : new int[]{ancPrimary, b};
    }

    private int[] dualBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(dualDevices.size());
        boolean first = true;
        for (Map.Entry<String, String> device : dualDevices.entrySet()) {
            for (String part : device.getKey().split(":")) body.write(Integer.parseInt(part, 16));
            byte[] name = device.getValue().getBytes(StandardCharsets.UTF_8);
            body.write(0);
            body.write(2);
            body.write(first ? 1 : 0);
            body.write(name.length);
            body.write(name, 0, name.length);
            first = false;
        }
        return toInts(body.toByteArray());
    }

    private static int[] toInts(byte[] bytes) {
        int[] out = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) out[i] = bytes[i] & 0xFF;
        return out;
    }

    private void notifyIfRegistered(int kind, int[] body) {
        if (!registered.contains(kind)) return;
        byte[] payload = new byte[body.length + 1];
        payload[0] = (byte) kind;
        for (int i = 0; i < body.length; i++) payload[i + 1] = (byte) body[i];
        send(0x0204, payload);
    }

    /** A successful reply: status 0, then the body. */
    private void reply(int command, int... body) {
        byte[] payload = new byte[body.length + 1];
        for (int i = 0; i < body.length; i++) payload[i + 1] = (byte) body[i];
        send(command | 0x8000, payload);
    }

    private synchronized void send(int command, byte[] payload) {
        OutputStream out = toPhone;
        if (out == null) return;
        try {
            out.write(OppoWireCodec.packet(command, payload));
            out.flush();
        } catch (IOException gone) {
            toPhone = null;
        }
    }
}
