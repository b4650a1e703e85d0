package io.github.zenrovel.flymeears.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import io.github.zenrovel.flymeears.protocol.AncMapper;
import io.github.zenrovel.flymeears.protocol.EqMapper;
import io.github.zenrovel.flymeears.protocol.OppoWireCodec;
import io.github.zenrovel.flymeears.protocol.OppoWireConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Oppo accessory RFCOMM link: connects through the SDP service record, falls back to fixed
 * RFCOMM channels, then keeps the snapshot updated from notifications and periodic queries.
 */
public final class EncoLink {
    private static final String TAG = "FlymeEars";
    public static final UUID OPPO_RFCOMM_UUID = UUID.fromString("0000079a-d102-11e1-9b23-00025b00a5a5");
    private static final int[] FALLBACK_RFCOMM_CHANNELS = {15, 1, 2, 3, 4};

    public interface Listener {
        void onSnapshot(EncoSnapshot snapshot);
        void onLog(String message);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile BluetoothSocket socket;
    private volatile OutputStream output;
    private volatile Listener listener;
    private volatile EncoSnapshot snapshot;
    private volatile OppoWireConfig config = OppoWireConfig.STANDARD;
    private volatile int pendingProfileId = -1;
    private volatile long pendingAt;
    private volatile Thread worker;
    private Thread ticker;

    public EncoSnapshot snapshot() {
        return snapshot;
    }

    public boolean isRunning() {
        return running.get();
    }

    public void start(String address, String name, Listener listener) {
        start(address, name, OppoWireConfig.forDeviceName(name), listener);
    }

    public synchronized void start(String address, String name, OppoWireConfig config, Listener listener) {
        stop();
        this.listener = listener;
        this.config = config;
        snapshot = EncoSnapshot.builder(address, name).build();
        running.set(true);
        worker = new Thread(() -> run(address, name), "FlymeEars-Link");
        worker.start();
    }

    public synchronized void stop() {
        running.set(false);
        stopTicker();
        closeQuietly();
        Thread t = worker;
        worker = null;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
        EncoSnapshot current = snapshot;
        if (current != null) {
            publish(EncoSnapshot.builder(current).connected(false).protocolReady(false).build());
        }
    }

    public void requestMode(int mode) {
        OutputStream out = output;
        if (out == null || !running.get()) {
            log("链路未就绪，无法切换模式");
            return;
        }
        int primary = AncMapper.toPrimary(mode, config);
        if (primary < 0) {
            log("未知模式：" + mode);
            return;
        }
        try {
            out.write(OppoWireCodec.setAnc(primary));
            out.flush();
            main.postDelayed(this::refresh, 600);
            log("已下发模式 " + EncoSnapshot.modeName(mode));
        } catch (IOException error) {
            log("模式下发失败：" + error.getClass().getSimpleName());
            closeQuietly();
        }
    }

    public void requestAncLevel(int level) {
        OutputStream out = output;
        if (out == null || !running.get()) {
            log("链路未就绪，无法切换降噪档位");
            return;
        }
        int primary = AncMapper.levelToPrimary(level);
        if (primary < 0) {
            log("未知降噪档位：" + level);
            return;
        }
        try {
            out.write(OppoWireCodec.setAnc(primary));
            out.flush();
            main.postDelayed(this::refresh, 600);
            log("已下发降噪档位 " + level + "（0x" + String.format(Locale.ROOT, "%02X", primary) + "）");
        } catch (IOException error) {
            log("降噪档位下发失败：" + error.getClass().getSimpleName());
            closeQuietly();
        }
    }

    public void requestFeature(int feature, boolean enabled) {
        OutputStream out = output;
        if (out == null || !running.get()) {
            log("链路未就绪，无法切换功能");
            return;
        }
        try {
            out.write(OppoWireCodec.featureSwitch(feature, enabled));
            out.flush();
            log(String.format(Locale.ROOT, "已下发功能 0x%02X = %s", feature, enabled ? "开" : "关"));
        } catch (IOException error) {
            log("功能下发失败：" + error.getClass().getSimpleName());
            closeQuietly();
        }
    }

    public void requestCodec(int codec) { requestCodec(codec, false); }

    public void requestCodec(int codec, boolean hires) {
        OutputStream out = output;
        if (out == null || !running.get()) {
            log("链路未就绪，无法切换编码");
            return;
        }
        try {
            out.write(OppoWireCodec.setCodec(codec, hires));
            out.flush();
            main.postDelayed(this::refresh, 800);
            log(String.format(Locale.ROOT, "已下发编码 0x%02X，Hi-Res=%s", codec, hires ? "开" : "关"));
        } catch (IOException error) {
            log("编码下发失败：" + error.getClass().getSimpleName());
            closeQuietly();
        }
    }

    public void requestFind(boolean enabled) {
        OutputStream out = output;
        if (out == null || !running.get()) {
            log("链路未就绪，无法查找耳机");
            return;
        }
        try {
            out.write(OppoWireCodec.packet(0x0400, new byte[]{enabled ? (byte) 1 : (byte) 0}));
            out.flush();
            log(enabled ? "已请求耳机响铃" : "已请求停止响铃");
        } catch (IOException error) {
            log("查找耳机失败：" + error.getClass().getSimpleName());
            closeQuietly();
        }
    }

    public void requestEq(int mode) {
        OutputStream out = output;
        if (out == null || !running.get()) {
            log("链路未就绪，无法设置 EQ");
            return;
        }
        try {
            out.write(OppoWireCodec.packet(0x0406, new byte[]{(byte) mode}));
            out.flush();
            main.postDelayed(this::refreshEq, 600);
            log("已下发 EQ 模式 " + mode);
        } catch (IOException error) {
            log("EQ 下发失败：" + error.getClass().getSimpleName());
            closeQuietly();
        }
    }

    // 自定义 EQ：选择听力档案 18 并写入曲线，再请求滤波系数；回包由 acceptFilterBlob 回填。
    public void requestCurve(int[] bandsDb) {
        OutputStream out = output;
        if (out == null || !running.get()) {
            log("链路未就绪，无法下发自定义 EQ");
            return;
        }
        if (bandsDb == null || bandsDb.length == 0) {
            log("自定义 EQ 曲线为空");
            return;
        }
        int[] oppoBands = EqMapper.toOppoBands(bandsDb);
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ROOT).format(new Date());
        int profileId = 18;
        try {
            out.write(OppoWireCodec.selectHearingProfile(profileId));
            out.write(OppoWireCodec.hearingCurve(oppoBands, oppoBands, profileId, date));
            pendingProfileId = profileId;
            pendingAt = SystemClock.elapsedRealtime();
            out.write(OppoWireCodec.hearingFilterRequest(oppoBands, oppoBands, profileId));
            out.write(OppoWireCodec.featureSwitch(0x0B, true));
            out.flush();
            log("已下发自定义 EQ：" + Arrays.toString(bandsDb) + " -> 6 段 "
                    + Arrays.toString(oppoBands) + "（" + date + "），等待滤波系数");
        } catch (IOException error) {
            log("自定义 EQ 下发失败：" + error.getClass().getSimpleName());
            closeQuietly();
        }
    }

    private void refreshEq() {
        OutputStream out = output;
        if (out == null || !running.get()) return;
        try {
            out.write(OppoWireCodec.packet(0x010F));
            out.flush();
        } catch (IOException error) {
            log("EQ 刷新失败：" + error.getClass().getSimpleName());
            closeQuietly();
        }
    }

    public void refresh() {
        OutputStream out = output;
        if (out == null || !running.get()) return;
        try {
            out.write(OppoWireCodec.QUERY_BATTERY_PACKET);
            out.write(OppoWireCodec.QUERY_ANC_PACKET);
            out.write(OppoWireCodec.packet(0x010F));
            out.write(OppoWireCodec.packet(0x0109));
            out.write(OppoWireCodec.packet(0x0114));
            out.write(OppoWireCodec.packet(0x0123));
            out.write(OppoWireCodec.packet(0x0112));
            out.flush();
        } catch (IOException error) {
            log("刷新失败：" + error.getClass().getSimpleName());
            closeQuietly();
        }
    }

    /** Whether the calling thread is the worker of the current start; a replaced worker is not. */
    private boolean owns() {
        return running.get() && worker == Thread.currentThread();
    }

    private void run(String address, String name) {
        int attempt = 0;
        while (owns() && attempt < 3) {
            try {
                attempt++;
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    fail("设备不支持蓝牙");
                    return;
                }
                BluetoothDevice device = adapter.getRemoteDevice(address);
                BluetoothSocket current = connect(device);
                synchronized (this) {
                    // A newer start took over while this worker was connecting: its socket is dropped.
                    if (!owns()) {
                        current.close();
                        break;
                    }
                    socket = current;
                    output = current.getOutputStream();
                }
                InputStream input = current.getInputStream();
                log("RFCOMM 已连接：" + name + "（" + address + "）");
                publish(EncoSnapshot.builder(snapshot).connected(true).build());
                writeInitialQueries();
                startTicker();
                readLoop(input);
                break;
            } catch (SecurityException missingPermission) {
                fail("缺少蓝牙权限或被系统拒绝");
                break;
            } catch (IOException error) {
                if (!owns()) {
                    break;
                }
                log("连接失败（第 " + attempt + " 次）：" + error.getClass().getSimpleName()
                        + (error.getMessage() == null ? "" : " / " + error.getMessage()));
                closeQuietly();
                if (attempt >= 3) {
                    fail("多次重连失败，已放弃");
                    break;
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException interrupted) {
                    break;
                }
            } finally {
                // A stopped or replaced worker's socket is closed already (by stop(), or above); the
                // field may hold the next worker's.
                if (worker == Thread.currentThread()) closeQuietly();
            }
        }
        synchronized (this) {
            if (worker != Thread.currentThread()) return;
            stopTicker();
            if (running.get()) {
                publish(EncoSnapshot.builder(snapshot).connected(false).protocolReady(false).build());
            }
            running.set(false);
        }
    }

    private void startTicker() {
        stopTicker();
        Thread t = new Thread(() -> {
            while (running.get() && socket != null) {
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException stop) {
                    return;
                }
                if (!running.get() || socket == null) {
                    return;
                }
                refresh();
            }
        }, "FlymeEars-Tick");
        t.setDaemon(true);
        ticker = t;
        t.start();
    }

    private void stopTicker() {
        Thread t = ticker;
        ticker = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private BluetoothSocket connect(BluetoothDevice device) throws IOException {
        BluetoothSocket sdpSocket = null;
        try {
            sdpSocket = device.createRfcommSocketToServiceRecord(OPPO_RFCOMM_UUID);
            sdpSocket.connect();
            log("通过 SDP UUID 建链");
            return sdpSocket;
        } catch (IOException sdpError) {
            log("SDP 建链失败：" + describe(sdpError) + "，尝试固定通道");
            if (sdpSocket != null) {
                try {
                    sdpSocket.close();
                } catch (IOException ignored) {
                }
            }
        }
        IOException last = null;
        for (int channel : FALLBACK_RFCOMM_CHANNELS) {
            BluetoothSocket current = null;
            try {
                Method factory = device.getClass().getMethod("createRfcommSocket", int.class);
                factory.setAccessible(true);
                current = (BluetoothSocket) factory.invoke(device, channel);
                current.connect();
                log("通过 RFCOMM 通道 " + channel + " 建链");
                return current;
            } catch (Throwable error) {
                if (current != null) {
                    try {
                        current.close();
                    } catch (IOException ignored) {
                    }
                }
                last = error instanceof IOException ? (IOException) error : new IOException(error);
            }
        }
        throw last == null ? new IOException("RFCOMM 不可用") : last;
    }

    private static String describe(Throwable error) {
        return error.getClass().getSimpleName() + (error.getMessage() == null ? "" : " / " + error.getMessage());
    }

    private void writeInitialQueries() throws IOException {
        OutputStream out = output;
        if (out == null) return;
        out.write(OppoWireCodec.QUERY_NOTIFICATION_SUPPORT_PACKET);
        out.write(OppoWireCodec.QUERY_BATTERY_PACKET);
        out.write(OppoWireCodec.QUERY_ANC_PACKET);
        out.write(OppoWireCodec.packet(0x010F));
        out.write(OppoWireCodec.packet(0x0109));
        out.write(OppoWireCodec.packet(0x0114));
        out.write(OppoWireCodec.packet(0x0123));
        out.write(OppoWireCodec.packet(0x0112));
        out.flush();
    }

    private void readLoop(InputStream input) throws IOException {
        OppoWireCodec.Decoder decoder = new OppoWireCodec.Decoder();
        byte[] buffer = new byte[256];
        while (owns()) {
            int read = input.read(buffer);
            if (read < 0) {
                log("链路被耳机关闭");
                return;
            }
            for (OppoWireCodec.Frame frame : decoder.offer(Arrays.copyOf(buffer, read))) {
                handle(frame);
            }
        }
    }

    private void handle(OppoWireCodec.Frame frame) {
        log("帧 cmd=0x" + String.format(Locale.ROOT, "%04X", frame.command())
                + " payload=" + OppoWireCodec.hex(frame.payload()));
        if (acceptFilterBlob(frame)) {
            return;
        }
        if (frame.command() == 0x8114 && frame.payload().length >= 2
                && (frame.payload()[0] & 0xff) == 0) {
            int codec = frame.payload()[1] & 0xff;
            log("当前编码类型：" + codec);
            publish(EncoSnapshot.builder(snapshot).codecType(codec).build());
            return;
        }
        if (frame.command() == 0x8123) {
            log("高清编码列表：" + OppoWireCodec.hex(frame.payload()));
            return;
        }
        if (frame.command() == 0x8112 && frame.payload().length >= 2) {
            parseMultiConnect(frame.payload());
            return;
        }
        if (frame.command() == 0x8108 && frame.payload().length >= 2) {
            parseKeyFunctions(frame.payload());
            return;
        }
        if (frame.command() == 0x8109 && frame.payload().length >= 2) {
            applyComponentStatus(frame.payload(), 1);
            return;
        }
        if (frame.command() == 0x0204 && frame.payload().length >= 2
                && (frame.payload()[0] & 0xff) == 0x02) {
            applyComponentStatus(frame.payload(), 1);
            return;
        }
        if (frame.command() == 0x810F && frame.payload().length >= 2
                && (frame.payload()[0] & 0xff) == 0) {
            int eq = frame.payload()[1] & 0xff;
            log("EQ 模式：" + eq);
            publish(EncoSnapshot.builder(snapshot).eq(eq).build());
            return;
        }
        if (frame.command() == 0x0504 && frame.payload().length >= 1) {
            int eq = frame.payload()[0] & 0xff;
            log("EQ 模式变化：" + eq);
            publish(EncoSnapshot.builder(snapshot).eq(eq).build());
            return;
        }
        if (frame.command() == 0x840E) {
            int status = frame.payload().length > 0 ? frame.payload()[0] & 0xff : -1;
            log("自定义 EQ 曲线" + (status == 0 ? "已被耳机接受" : "被拒绝（0x"
                    + String.format(Locale.ROOT, "%02X", status) + "）"));
            return;
        }
        if (frame.command() == 0x8403) {
            log("功能开关" + (frame.payload().length > 0 && (frame.payload()[0] & 0xff) == 0 ? "成功" : "被拒绝"));
            return;
        }
        if (frame.command() == 0x8411) {
            int status = frame.payload().length > 0 ? frame.payload()[0] & 0xff : -1;
            log("听力档案选择" + (status == 0 ? "成功" : "失败（0x"
                    + String.format(Locale.ROOT, "%02X", status) + "）"));
            return;
        }
        if (frame.command() == 0x8406) {
            int status = frame.payload().length > 0 ? frame.payload()[0] & 0xff : -1;
            log("EQ 设置" + (status == 0 ? "成功" : "失败（0x"
                    + String.format(Locale.ROOT, "%02X", status) + "）"));
            return;
        }
        if (frame.command() == 0x8404) {
            int status = frame.payload().length > 0 ? frame.payload()[0] & 0xff : -1;
            if (status != 0) {
                log("耳机拒绝切换（状态 0x" + String.format(Locale.ROOT, "%02X", status)
                        + "），常见原因：耳机在充电盒中或未佩戴");
            }
            return;
        }
        byte[] supported = OppoWireCodec.parseNotificationSupport(frame);
        if (supported != null) {
            StringBuilder ids = new StringBuilder();
            for (byte value : supported) {
                ids.append(String.format(Locale.ROOT, "%02X ", value));
            }
            log("特性上报 ID：" + ids.toString().trim());
            byte[] filtered = filterDebugNotifications(supported);
            if (filtered.length > 0) {
                writeQuietly(OppoWireCodec.registerNotifications(filtered));
            }
            publish(EncoSnapshot.builder(snapshot).protocolReady(true).build());
            writeQuietly(OppoWireCodec.QUERY_BATTERY_PACKET);
            writeQuietly(OppoWireCodec.QUERY_ANC_PACKET);
            return;
        }
        OppoWireCodec.BatteryState battery = OppoWireCodec.parseBatteryState(frame);
        if (battery != null) {
            EncoSnapshot.Builder updated = EncoSnapshot.builder(snapshot).protocolReady(true);
            if (battery.left() != null) {
                updated.left(battery.left().percent(), battery.left().charging());
            }
            if (battery.right() != null) {
                updated.right(battery.right().percent(), battery.right().charging());
            }
            if (battery.caseBattery() != null) {
                updated.caseBattery(battery.caseBattery().percent(), battery.caseBattery().charging());
            }
            EncoSnapshot next = updated.build();
            log("电量 L=" + next.leftBattery + "% R=" + next.rightBattery
                    + "% Case=" + next.caseBattery + "%");
            publish(next);
            return;
        }
        OppoWireCodec.AncState anc = OppoWireCodec.parseAncState(frame);
        if (anc == null) {
            log("未识别帧 cmd=0x" + String.format(Locale.ROOT, "%04X", frame.command())
                    + " payload=" + OppoWireCodec.hex(frame.payload()));
            return;
        }
        int mode = AncMapper.toFlymeMode(anc, config);
        if (mode != 0) {
            EncoSnapshot.Builder updated = EncoSnapshot.builder(snapshot).protocolReady(true).mode(mode);
            int level = AncMapper.primaryToLevel(anc.primary());
            if (level > 0) {
                updated.ancLevel(level);
            }
            EncoSnapshot next = updated.build();
            log("降噪模式：" + EncoSnapshot.modeName(mode)
                    + (level > 0 ? "（档位 " + level + "）" : ""));
            publish(next);
        }
    }

    // 接收耳机对滤波系数请求的回包，回填 0x0415 并启用黄金听感。
    private boolean acceptFilterBlob(OppoWireCodec.Frame frame) {
        int profileId = pendingProfileId;
        if (profileId < 0 || SystemClock.elapsedRealtime() - pendingAt > 8000) {
            return false;
        }
        byte[] payload = frame.payload();
        if (payload.length < 8 || (payload[0] & 0xFF) != 0x03) {
            return false;
        }
        int blob = (payload[1] & 0xFF) | ((payload[2] & 0xFF) << 8);
        if (blob <= 0 || payload.length != blob + 7) {
            return false;
        }
        byte[] filter = new byte[blob];
        System.arraycopy(payload, 3, filter, 0, blob);
        pendingProfileId = -1;
        log("收到滤波系数 " + blob + " 字节（cmd=0x" + String.format(Locale.ROOT, "%04X", frame.command()) + "）");
        writeQuietly(OppoWireCodec.earScanData(filter, profileId));
        writeQuietly(OppoWireCodec.featureSwitch(0x0B, true));
        log("已回填 0x0415 并启用黄金听感");
        return true;
    }

    private void parseMultiConnect(byte[] payload) {
        int count = payload[1] & 0xff;
        ArrayList<String> current = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        int offset = 2;
        for (int index = 0; index < count && offset + 6 <= payload.length; index++) {
            StringBuilder mac = new StringBuilder();
            for (int j = 0; j < 6; j++) {
                if (j > 0) mac.append(':');
                mac.append(String.format(Locale.ROOT, "%02X", payload[offset + j]));
            }
            offset += 6;
            if (offset + 4 > payload.length) break;
            int state = payload[offset + 1] & 0xff;
            int status = payload[offset + 2] & 0xff;
            int nameLen = payload[offset + 3] & 0xff;
            offset += 4;
            if (offset + nameLen > payload.length) break;
            String name = new String(payload, offset, nameLen, StandardCharsets.UTF_8);
            offset += nameLen;
            log("多设备[" + index + "] " + name + " " + mac
                    + " state=" + state + " current=" + ((status & 1) != 0)
                    + " mainAudio=" + ((status & 2) != 0) + " audioActive=" + ((status & 4) != 0)
                    + " type=" + ((status >> 3) & 7));
            String entry = mac.toString() + '\u0001' + name;
            if ((status & 1) != 0) current.add(entry); else others.add(entry);
        }
        current.addAll(others);
        publish(EncoSnapshot.builder(snapshot).dualDevices(current.toArray(new String[0])).build());
    }

    private void parseKeyFunctions(byte[] payload) {
        int count = payload[1] & 0xff;
        StringBuilder out = new StringBuilder();
        int offset = 2;
        for (int index = 0; index < count && offset + 4 <= payload.length; index++) {
            int device = payload[offset] & 0xff;
            int button = payload[offset + 1] & 0xff;
            int action = payload[offset + 2] & 0xff;
            int func = payload[offset + 3] & 0xff;
            offset += 4;
            if (out.length() > 0) out.append("; ");
            out.append("dev").append(device).append("/btn").append(button)
                    .append("/act").append(action).append("->").append(func);
        }
        log("快捷操作表：" + out);
    }

    // payload[start] 为组件数，随后每 2 字节一组 {组件 ID, 状态值}；ID 1=左耳，2=右耳。
    private void applyComponentStatus(byte[] payload, int start) {
        if (start >= payload.length) {
            return;
        }
        int count = payload[start] & 0xff;
        int left = -1;
        int right = -1;
        for (int index = 0; index < count; index++) {
            int at = start + 1 + index * 2;
            if (at + 1 >= payload.length) {
                break;
            }
            int id = payload[at] & 0xff;
            int value = payload[at + 1] & 0xff;
            if (value == 0) {
                continue;
            }
            if (id == 1) {
                left = value;
            } else if (id == 2) {
                right = value;
            }
        }
        EncoSnapshot current = snapshot;
        int knownLeft = current == null ? -1 : current.leftStatus;
        int knownRight = current == null ? -1 : current.rightStatus;
        if (left < 0) {
            left = knownLeft;
        }
        if (right < 0) {
            right = knownRight;
        }
        if (left < 0 && right < 0 || (left == knownLeft && right == knownRight)) {
            return;
        }
        log("佩戴状态：左=" + left + " 右=" + right);
        publish(EncoSnapshot.builder(snapshot).leftStatus(left).rightStatus(right).build());
    }

    // 剔除高半字节为 0xF 的特性 ID，其余用于注册通知。
    private static byte[] filterDebugNotifications(byte[] ids) {
        int kept = 0;
        for (byte id : ids) {
            if ((id & 0xF0) != 0xF0) {
                kept++;
            }
        }
        byte[] out = new byte[kept];
        int i = 0;
        for (byte id : ids) {
            if ((id & 0xF0) != 0xF0) {
                out[i++] = id;
            }
        }
        return out;
    }

    private void writeQuietly(byte[] packet) {
        OutputStream out = output;
        if (out == null) {
            return;
        }
        try {
            out.write(packet);
            out.flush();
        } catch (IOException error) {
            log("写入失败：" + error.getClass().getSimpleName());
        }
    }

    private void fail(String reason) {
        log(reason);
        publish(EncoSnapshot.builder(snapshot).connected(false).error(reason).build());
    }

    private void publish(EncoSnapshot next) {
        if (next == null) return;
        snapshot = next;
        Listener current = listener;
        if (current != null) {
            main.post(() -> current.onSnapshot(next));
        }
    }

    private void log(String message) {
        Log.i(TAG, "link: " + message);
        Listener current = listener;
        if (current != null) {
            main.post(() -> current.onLog(message));
        }
    }

    private void closeQuietly() {
        output = null;
        BluetoothSocket current = socket;
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }
}
