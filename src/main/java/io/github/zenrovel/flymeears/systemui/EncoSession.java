/*
 * Keeps one process-wide session that watches Bluetooth audio outputs and drives an EncoLink
 * protocol connection to a matching earbud device. start creates the singleton with the
 * application context, restores cached battery and switch values from SharedPreferences, then
 * attach registers an AudioDeviceCallback on the main handler. Every add or remove event, plus a
 * 20-second watchdog, calls reconcile, which starts the link for the first matching output or
 * releases it when none remains. Snapshots come back through onSnapshot, are merged with the
 * cached values, broadcast to two packages, and trigger a popup once per connection. The
 * userDisconnected flag, set by disconnect, blocks reconnection until reconcile no longer sees the
 * device.
 */
package io.github.zenrovel.flymeears.systemui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.zenrovel.flymeears.BuildConfig;
import io.github.zenrovel.flymeears.EncoIntents;
import io.github.zenrovel.flymeears.bt.EncoLink;
import io.github.zenrovel.flymeears.bt.EncoSnapshot;
import io.github.zenrovel.flymeears.popup.PopupLauncher;

import java.util.Locale;

/**
 * 全机唯一的 ENCO 会话持有者。
 *
 * <ul>
 *   <li>常驻、单例。</li>
 *   <li>用 {@link AudioDeviceCallback} 监听蓝牙输出设备增减 → 连上立刻知道、断开立刻释放。</li>
 *   <li>看门狗定时补连；用户手动断开后不自动回连。</li>
 * </ul>
 */
public final class EncoSession implements EncoLink.Listener {

    private static final String TAG = "FlymeEars";
    /**
     * Watchdog period in milliseconds, so a missed callback or a dropped link is retried within 20
     * s.
     */
    private static final long WATCHDOG_INTERVAL = 20000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final EncoLink link = new EncoLink();
    private final Context context;

    /**
     * Latest snapshot from the link; it is null while no device is managed and is cleared on user
     * disconnect and on release.
     */
    private volatile EncoSnapshot snapshot;
    /**
     * -1 means unknown; broadcasts fall back to this cached codec when the snapshot reports a
     * negative codec.
     */
    private volatile int codecType = -1;
    private volatile boolean hiRes;
    private volatile boolean dualConnection;
    private volatile boolean lowLatency;
    private volatile boolean personalSound;
    private volatile boolean leftCharging;
    private volatile boolean rightCharging;
    private volatile boolean caseCharging;
    /**
     * Last known battery levels, -1 until a non-negative reading arrives; they are persisted and
     * survive disconnection so the disconnected broadcast can still report them.
     */
    private int lastLeft = -1;
    private int lastRight = -1;
    private int lastCase = -1;
    /**
     * Only replaced by a non-empty list, so an empty report keeps the previous device list.
     */
    private volatile String[] dualDevices = new String[0];
    /**
     * Address the link is currently managed for; null means none, and reconcile compares against
     * it to avoid restarting the same device.
     */
    private String currentAddress;
    private String currentName;
    /**
     * Reset whenever a device is adopted or released, so the popup fires once per connection.
     */
    private boolean popupShown;
    /**
     * Guards attach so that repeated start calls never register a second audio callback.
     */
    private boolean audioCallbackRegistered;
    /**
     * Set only by disconnect and cleared only by reconcile once no matching output is listed;
     * while set, neither reconcile nor the watchdog starts the link.
     */
    private volatile boolean userDisconnected;

    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            // With nothing managed, reconcile runs first and may set currentAddress; the link is
            // then restarted only if it stopped without a user disconnect.
            if (currentAddress == null) {
                reconcile();
            }
            String address = currentAddress;
            if (address != null && !link.isRunning() && !userDisconnected) {
                Log.i(TAG, "session: 补连 " + address);
                link.start(address, currentName, EncoSession.this);
            }
            // Reschedules itself unconditionally, so once attached the check repeats for the life
            // of the process.
            main.postDelayed(this, WATCHDOG_INTERVAL);
        }
    };

    /**
     * Volatile so the double-checked creation in start publishes a fully constructed session.
     */
    private static volatile EncoSession instance;

    private EncoSession(Context context) {
        this.context = context;
    }

    public static EncoSession instance() {
        return instance;
    }

    /** 供弹窗读取最近一份状态 */
    public static EncoSnapshot currentSnapshot() {
        EncoSession inst = instance;
        return inst == null ? null : inst.snapshot;
    }

    /**
     * Can be called repeatedly: the session is created once, but both cache loads rerun each call
     * and overwrite in-memory values with the persisted ones, while attach returns early after the
     * first registration.
     */
    public static void start(Context context) {
        EncoSession inst = instance;
        if (inst == null) {
            synchronized (EncoSession.class) {
                inst = instance;
                if (inst == null) {
                    // The application context is kept so the long-lived singleton does not hold a
                    // shorter-lived caller context.
                    inst = new EncoSession(context.getApplicationContext());
                    instance = inst;
                }
            }
        }
        // Caches are loaded before attach so restored battery and switch values are in place
        // before the link can deliver a snapshot.
        inst.loadLastBattery();
        inst.loadFlags();
        inst.attach();
    }

    private void attach() {
        if (audioCallbackRegistered) {
            return;
        }
        // If the service is unavailable the registered flag stays false, so a later start retries
        // the attach.
        AudioManager am = context.getSystemService(AudioManager.class);
        if (am == null) {
            return;
        }
        // The callback is delivered on the main handler, so reconcile runs on the main looper
        // whether triggered by events or by the watchdog.
        am.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                reconcile();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                reconcile();
            }
        }, main);
        audioCallbackRegistered = true;

        // 当场对账一次 + 兜底看门狗，防回调丢失
        reconcile();
        main.postDelayed(watchdog, WATCHDOG_INTERVAL);
        Log.i(TAG, "session: 已监听音频设备");
    }

    public EncoSnapshot snapshot() {
        return snapshot;
    }

    /**
     * 用户手动断开：断链 + 置位禁止回连。
     * <p>A2DP 音频链路独立于协议链路，因此再通过反射主动请求断开 A2DP 通路。</p>
     */
    public void disconnect() {
        // The address is captured before currentAddress is cleared; it is still needed for the
        // A2DP request below.
        final String address = currentAddress;
        Log.i(TAG, "session: 用户断开耳机 " + address);
        // Set before the link stops, so a reconcile triggered by the device-removed event neither
        // reconnects nor treats the device as new while the A2DP output is still listed.
        userDisconnected = true;
        link.stop();
        currentAddress = null;
        popupShown = false;
        broadcastDisconnected();
        snapshot = null;
        if (address == null) {
            return;
        }
        // Each failure below (no adapter, bad address, proxy error) just ends the A2DP request;
        // the protocol link has already been stopped.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        final BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(address);
        } catch (Throwable t) {
            return;
        }
        try {
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    try {
                        proxy.getClass()
                                .getMethod("disconnect", BluetoothDevice.class)
                                .invoke(proxy, device);
                        Log.i(TAG, "session: 已请求断开 A2DP");
                    } catch (Throwable t) {
                        Log.w(TAG, "session: 断开 A2DP 失败", t);
                    } finally {
                        try {
                            // The proxy is closed in finally whether or not the reflective
                            // disconnect succeeded.
                            adapter.closeProfileProxy(profile, proxy);
                        } catch (Throwable ignored) {
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, BluetoothProfile.A2DP);
        } catch (Throwable t) {
            Log.w(TAG, "session: 取 A2DP 代理失败", t);
        }
    }

    // 对外操作，转发给 EncoLink
    /** 耳机是否在线 */
    public boolean active() {
        EncoSnapshot s = snapshot;
        return s != null && s.connected;
    }

    /** 当前降噪模式，无状态时为 0 */
    public int mode() {
        EncoSnapshot s = snapshot;
        return s == null ? 0 : s.mode;
    }

    /** 循环切换降噪模式：2 → 3 → 1 → 2，其余情况切到 2 */
    public void cycleMode() {
        // The switch reads the current snapshot, not the last requested mode, so repeated calls
        // before a new snapshot arrives send the same target; with no snapshot mode() is 0 and the
        // target is ANC.
        int next;
        switch (mode()) {
            case EncoSnapshot.MODE_ANC:
                next = EncoSnapshot.MODE_TRANSPARENCY;
                break;
            case EncoSnapshot.MODE_TRANSPARENCY:
                next = EncoSnapshot.MODE_OFF;
                break;
            default:
                next = EncoSnapshot.MODE_ANC;
                break;
        }
        link.requestMode(next);
    }

    public void requestMode(int mode) {
        link.requestMode(mode);
    }

    public void requestAncLevel(int level) {
        link.requestAncLevel(level);
    }

    public void requestFeature(int feature, boolean enabled) {
        // Only features 17, 6 and 11 update local flags, and they are set right away rather than
        // on device confirmation, then persisted and rebroadcast with the last snapshot; other
        // features are only forwarded.
        link.requestFeature(feature, enabled);
        switch (feature) {
            case 17:
                dualConnection = enabled;
                break;
            case 6:
                lowLatency = enabled;
                break;
            case 11:
                personalSound = enabled;
                break;
        }
        saveFlags();
        EncoSnapshot last = snapshot;
        if (last != null) {
            broadcastState(last);
        }
    }

    /** 只切编码，不动当前高分辨率状态。 */
    public void requestCodec(int codec) {
        // Passes the cached hiRes so only the codec changes.
        requestCodec(codec, hiRes);
    }

    public void requestCodec(int codec, boolean hiRes) {
        link.requestCodec(codec, hiRes);
        // Cached codec is used in broadcasts only when the snapshot reports a negative codec; a
        // device-reported codec in onSnapshot overwrites this value.
        codecType = codec;
        this.hiRes = hiRes;
        saveFlags();
        EncoSnapshot last = snapshot;
        if (last != null) {
            broadcastState(last);
        }
    }

    /** 某侧/盒子是否在充电 */
    public static boolean chargingOf(String side) {
        EncoSession inst = instance;
        if (inst == null) return false;
        // Any side other than "left" or "right" returns the case flag; without a session the
        // answer is false.
        switch (side) {
            case "left": return inst.leftCharging;
            case "right": return inst.rightCharging;
            default: return inst.caseCharging;
        }
    }

    public void setEq(int band) {
        link.requestEq(band);
    }

    /** 写入自定义曲线。 */
    public void setCurve(int[] curve) {
        // The curve is forwarded and the personal-sound flag forced on, then persisted and
        // rebroadcast like the other switches.
        link.requestCurve(curve);
        // 写入自定义曲线即视为个人音准已开启
        personalSound = true;
        saveFlags();
        EncoSnapshot last = snapshot;
        if (last != null) {
            broadcastState(last);
        }
    }

    /** 主动再推一次 */
    public void publishState() {
        // Rebroadcasts the cached snapshot immediately, then asks the link to refresh, which may
        // deliver a newer one through onSnapshot.
        EncoSnapshot last = snapshot;
        if (last != null) {
            broadcastState(last);
        }
        link.refresh();
    }

    // ── 核心：以系统蓝牙对账驱动链路 ───────────────────────────

    private void reconcile() {
        // Walks the current outputs and acts on the first A2DP or LE headset whose address is
        // valid and whose name matches; every branch after a match returns, so later matches in
        // the list are ignored.
        AudioManager am = context.getSystemService(AudioManager.class);
        if (am == null) {
            return;
        }
        for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    && device.getType() != AudioDeviceInfo.TYPE_BLE_HEADSET) {
                continue;
            }
            String address = device.getAddress();
            // Filters out outputs whose address is not a valid Bluetooth hardware address.
            if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
                continue;
            }
            // 名称优先取系统蓝牙名，取不到再用产品名
            String name = resolveName(device, address);
            // A device whose name cannot be resolved is skipped, since the brand match needs a
            // name.
            if (name == null || !looksLikeEnco(name)) {
                continue;
            }
            if (userDisconnected) {
                // 用户刚断开：A2DP 音频链路可能尚未释放，本轮不重连
                return;
            }
            if (address.equals(currentAddress)) {
                return; // 已在管
            }
            currentAddress = address;
            currentName = name;
            popupShown = false;
            Log.i(TAG, "session: 连接 " + name + "（" + address + "）");
            link.start(address, name, this);
            return;
        }
        // Reached only when no matching output is listed; with currentAddress null and no user
        // disconnect nothing happens. After a user disconnect, the first reconcile that finds the
        // device gone clears the flag, broadcasts disconnected again and stops the link.
        if (currentAddress != null || userDisconnected) {
            if (userDisconnected && currentAddress == null) {
                // 音频链路已释放，允许下次系统识别后自动连接
                userDisconnected = false;
            }
            Log.i(TAG, "session: 设备已断开，释放链路");
            broadcastDisconnected();
            currentAddress = null;
            popupShown = false;
            link.stop();
            snapshot = null;
        }
    }

    /**
     * One preferences file holds both the battery levels and the switch flags.
     */
    private SharedPreferences batteryPrefs() {
        return context.getSharedPreferences("flymeears_battery", Context.MODE_PRIVATE);
    }

    /**
     * On failure the fields keep their previous values, -1 on a fresh session.
     */
    private void loadLastBattery() {
        try {
            SharedPreferences p = batteryPrefs();
            lastLeft = p.getInt("left", -1);
            lastRight = p.getInt("right", -1);
            lastCase = p.getInt("case", -1);
        } catch (Throwable t) {
            Log.w(TAG, "session: 读取电量缓存失败", t);
        }
    }

    /** 启动时回填各开关缓存。 */
    private void loadFlags() {
        try {
            SharedPreferences p = batteryPrefs();
            dualConnection = p.getBoolean("dual_connection", false);
            lowLatency = p.getBoolean("low_latency", false);
            personalSound = p.getBoolean("personal_sound", false);
            codecType = p.getInt("codec", -1);
            hiRes = p.getBoolean("hi_res", false);
            leftCharging = p.getBoolean("left_charging", false);
            rightCharging = p.getBoolean("right_charging", false);
            caseCharging = p.getBoolean("box_charging", false);
        } catch (Throwable t) {
            Log.w(TAG, "session: 读取开关缓存失败", t);
        }
    }

    /**
     * apply writes asynchronously; called after every local switch change and every snapshot.
     */
    private void saveFlags() {
        try {
            batteryPrefs().edit()
                    .putBoolean("dual_connection", dualConnection)
                    .putBoolean("low_latency", lowLatency)
                    .putBoolean("personal_sound", personalSound)
                    .putInt("codec", codecType)
                    .putBoolean("hi_res", hiRes)
                    .putBoolean("left_charging", leftCharging)
                    .putBoolean("right_charging", rightCharging)
                    .putBoolean("box_charging", caseCharging)
                    .apply();
        } catch (Throwable t) {
            Log.w(TAG, "session: 保存开关缓存失败", t);
        }
    }

    private void saveLastBattery() {
        try {
            batteryPrefs().edit()
                    .putInt("left", lastLeft)
                    .putInt("right", lastRight)
                    .putInt("case", lastCase)
                    .apply();
        } catch (Throwable t) {
            Log.w(TAG, "session: 保存电量缓存失败", t);
        }
    }

    /**
     * Merges a snapshot into the cached state before broadcasting: negative battery readings keep
     * the last value, so a reading of 80 followed by -1 still reports 80.
     */
    private void broadcastState(EncoSnapshot snap) {
        if (snap.dualDevices.length > 0) {
            dualDevices = snap.dualDevices;
        }
        if (snap.leftBattery >= 0) {
            lastLeft = snap.leftBattery;
        }
        if (snap.rightBattery >= 0) {
            lastRight = snap.rightBattery;
        }
        if (snap.caseBattery >= 0) {
            lastCase = snap.caseBattery;
        }
        // 充电态：协议上报充电或该侧状态为 4（在盒内），任一即记为充电
        leftCharging = snap.leftCharging || snap.leftStatus == 4;
        rightCharging = snap.rightCharging || snap.rightStatus == 4;
        caseCharging = snap.caseCharging;
        // Battery and switch caches are persisted on every snapshot, not only on change.
        saveLastBattery();
        saveFlags();
        try {
            // Wear is derived from status 7 and in-box from status 4; the switch extras come from
            // local flags, not the snapshot, so optimistic changes show immediately.
            Intent i = new Intent(EncoIntents.ACTION_STATE)
                    .putExtra(EncoIntents.EXTRA_MODE, snap.mode)
                    .putExtra(EncoIntents.EXTRA_ANC_LEVEL, snap.ancLevel)
                    .putExtra(EncoIntents.EXTRA_EQ, snap.eqMode)
                    .putExtra(EncoIntents.EXTRA_LOW_LATENCY, lowLatency)
                    .putExtra(EncoIntents.EXTRA_DUAL_CONNECTION, dualConnection)
                    .putExtra(EncoIntents.EXTRA_PERSONAL_SOUND, personalSound)
                    .putExtra(EncoIntents.EXTRA_CODEC, snap.codecType >= 0 ? snap.codecType : codecType)
                    .putExtra(EncoIntents.EXTRA_HI_RES, hiRes)
                    .putExtra(EncoIntents.EXTRA_WEAR_LEFT, snap.leftStatus == 7)
                    .putExtra(EncoIntents.EXTRA_WEAR_RIGHT, snap.rightStatus == 7)
                    .putExtra(EncoIntents.EXTRA_IN_BOX_LEFT, snap.leftStatus == 4)
                    .putExtra(EncoIntents.EXTRA_IN_BOX_RIGHT, snap.rightStatus == 4)
                    .putExtra(EncoIntents.EXTRA_LEFT_CHARGING, leftCharging)
                    .putExtra(EncoIntents.EXTRA_RIGHT_CHARGING, rightCharging)
                    .putExtra(EncoIntents.EXTRA_BOX_CHARGING, caseCharging)
                    .putExtra(EncoIntents.EXTRA_LEFT, lastLeft)
                    .putExtra(EncoIntents.EXTRA_RIGHT, lastRight)
                    .putExtra(EncoIntents.EXTRA_CASE, lastCase)
                    .putExtra(EncoIntents.EXTRA_CONNECTED, snap.connected)
                    .putExtra(EncoIntents.EXTRA_NAME, currentName)
                    .putExtra(EncoIntents.EXTRA_DUAL_DEVICES, dualDevices);
            // The same intent is copied per target so each copy is addressed to one package: the
            // fixed external earphone package and this app.
            context.sendBroadcast(new Intent(i).setPackage("com.meizu.earphone"));
            context.sendBroadcast(new Intent(i).setPackage(BuildConfig.APPLICATION_ID));
        } catch (Throwable t) {
            Log.w(TAG, "session: 广播状态失败", t);
        }
    }

    /**
     * Carries only cached values: no mode, ANC level, EQ, wear or in-box extras, and the codec is
     * always the locally cached one.
     */
    private void broadcastDisconnected() {
        try {
            Intent i = new Intent(EncoIntents.ACTION_STATE)
                    .putExtra(EncoIntents.EXTRA_CONNECTED, false)
                    .putExtra(EncoIntents.EXTRA_LEFT, lastLeft)
                    .putExtra(EncoIntents.EXTRA_RIGHT, lastRight)
                    .putExtra(EncoIntents.EXTRA_CASE, lastCase)
                    .putExtra(EncoIntents.EXTRA_NAME, currentName)
                    .putExtra(EncoIntents.EXTRA_DUAL_DEVICES, dualDevices)
                    .putExtra(EncoIntents.EXTRA_LOW_LATENCY, lowLatency)
                    .putExtra(EncoIntents.EXTRA_DUAL_CONNECTION, dualConnection)
                    .putExtra(EncoIntents.EXTRA_PERSONAL_SOUND, personalSound)
                    .putExtra(EncoIntents.EXTRA_CODEC, codecType)
                    .putExtra(EncoIntents.EXTRA_HI_RES, hiRes)
                    .putExtra(EncoIntents.EXTRA_LEFT_CHARGING, leftCharging)
                    .putExtra(EncoIntents.EXTRA_RIGHT_CHARGING, rightCharging)
                    .putExtra(EncoIntents.EXTRA_BOX_CHARGING, caseCharging);
            context.sendBroadcast(new Intent(i).setPackage("com.meizu.earphone"));
            context.sendBroadcast(new Intent(i).setPackage(BuildConfig.APPLICATION_ID));
        } catch (Throwable t) {
            Log.w(TAG, "session: 广播断开失败", t);
        }
    }

    private static boolean looksLikeEnco(String name) {
        // Lower-casing with Locale.ROOT and removing spaces makes the match independent of case
        // and spacing; a match on either substring is enough.
        String lower = name.toLowerCase(Locale.ROOT).replace(" ", "");
        return lower.contains("oppo") || lower.contains("enco");
    }

    private String resolveName(AudioDeviceInfo device, String address) {
        String name = null;
        // The adapter name is preferred; any exception from the lookup is logged and the product
        // name is tried next. null is returned when neither yields a non-empty name.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                name = adapter.getRemoteDevice(address).getName();
            }
        } catch (Throwable t) {
            Log.w(TAG, "session: 取蓝牙名失败（权限？）", t);
        }
        if (name != null && !name.isEmpty()) {
            return name;
        }
        try {
            CharSequence productName = device.getProductName();
            if (productName != null && productName.length() > 0) {
                return productName.toString();
            }
        } catch (Throwable ignored) {
            // 可忽略
        }
        return null;
    }

    // ── EncoLink.Listener ─────────────────────────────────────

    @Override
    public void onSnapshot(EncoSnapshot snap) {
        snapshot = snap;
        // A device-reported codec overrides and persists the cached one, so the next disconnected
        // broadcast reports it.
        if (snap.codecType >= 0 && snap.codecType != codecType) {
            codecType = snap.codecType;
            saveFlags();
        }
        broadcastState(snap);
        // 仅在协议就绪且拿到电量后拉起一次原生弹窗
        if (!popupShown && snap.connected && snap.protocolReady && snap.hasBattery()) {
            // Marked before the device lookup, so a failed lookup skips the popup for this
            // connection instead of retrying on each snapshot.
            popupShown = true;
            BluetoothDevice btDevice = device(snap.address);
            if (btDevice == null) {
                Log.w(TAG, "session: 找不到设备对象，跳过弹窗");
                return;
            }
            final int left = snap.leftBattery;
            final int right = snap.rightBattery;
            final int box = snap.caseBattery;
            Log.i(TAG, "session: 拉起原生弹窗 " + left + "/" + right + "/" + box);
            final boolean lc = snap.leftCharging, rc = snap.rightCharging, bc = snap.caseCharging;
            // Values are copied into finals first; the popup is posted to the main looper.
            main.post(() -> PopupLauncher.show(context, btDevice, left, right, box, lc, rc, bc));
        }
    }

    @Override
    public void onLog(String message) {
        Log.i(TAG, "session: " + message);
    }

    private BluetoothDevice device(String address) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Returns null when there is no adapter or getRemoteDevice throws, for example on an
            // invalid address.
            return adapter == null ? null : adapter.getRemoteDevice(address);
        } catch (Throwable t) {
            return null;
        }
    }

}
