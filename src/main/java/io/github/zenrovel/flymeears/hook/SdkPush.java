/*
 * Mirrors the module's earphone state into the host's SDK callback, sending each kind of change
 * only when its value differs from the last one sent. sync reads the device, callback and id from
 * Host, compares each ModuleState reading with a static copy of the last value pushed, invokes the
 * matching callback method and records the new value, then notifies host observers. Connection
 * changes go through pushConnection, which throttles repeated connects and delays disconnects on
 * the main looper so a short drop is not reported. resend resets the copies so the next sync sends
 * everything again.
 */
package io.github.zenrovel.flymeears.hook;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import io.github.zenrovel.flymeears.bt.EncoSnapshot;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Meizu SDK push callbacks. Pushes device/state changes from ModuleState to the
 * host's registered SDK callback, only when a value actually changed.
 */
final class SdkPush {

    private static final String TAG = "FlymeEars";

    // de-dupe: only push when the state actually changed
    private static int lastMode = -1;
    private static int lastLevel = -1;
    private static int lastEq = -2;
    private static int lastHighQuality = -1;
    private static int lastLhdcMode = -1;
    private static boolean lastGameMode;
    private static boolean lastDualConnection;
    private static String lastDevices;
    private static String lastName;
    private static String lastWear;
    private static String lastBattery;

    /**
     * lastConnected means nothing until haveConnected is set, so the first sync that has state
     * always pushes the connection, whether connected or not.
     */
    private static boolean lastConnected;
    private static boolean haveConnected;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The disconnect task waiting on MAIN, or null; it is kept so that a later connect or
     * disconnect can remove it.
     */
    private static Runnable pendingDisconnect;
    // repeated connect pushes within this window are ignored
    private static long lastConnectPush;
    private static final long CONNECT_THROTTLE_MS = 10000L;
    /**
     * A disconnect is sent only if the earphone is still disconnected this long after it was seen.
     */
    private static final long DISCONNECT_DEBOUNCE_MS = 2500L;

    private SdkPush() {
    }

    static void sync() {
        Object device = Host.device();
        Object callback = Host.sdkCallback();
        String deviceId = Host.deviceId();
        if (device == null || callback == null || deviceId == null) {
            return;
        }
        // With no state yet, nothing is pushed and observers are not notified; a missing device,
        // callback or id ends the sync the same way.
        boolean connected = ModuleState.hasState() && ModuleState.connected();
        if (!ModuleState.hasState()) {
            return;
        }
        if (!haveConnected || connected != lastConnected) {
            haveConnected = true;
            lastConnected = connected;
            pushConnection(connected);
        }
        int mode = ModuleState.mode();
        if (mode != lastMode) {
            lastMode = mode;
            Host.invoke(callback, "onNoiseControlModeChanged", deviceId, mode);
            Log.i(TAG, "push: 降噪模式回调 -> " + EncoSnapshot.modeName(mode));
        }
        int level = ModuleState.ancLevel();
        // Levels of 0 or below are never pushed and leave lastLevel unchanged.
        if (level > 0 && level != lastLevel) {
            lastLevel = level;
            Host.invoke(callback, "onNoiseReductionModeChanged", deviceId, level);
            Log.i(TAG, "push: 降噪档位回调 -> " + level);
        }
        int eq = ModuleState.eq();
        if (eq >= 0 && eq != lastEq) {
            lastEq = eq;
            Host.invoke(callback, "onEqModeChanged", deviceId, eq);
        }
        // The codec is reduced to the host's value before comparing, so a codec change that maps
        // to the same value, e.g. 2 to 5, both giving 1, is not pushed.
        int hq = highQualityModel();
        if (hq != lastHighQuality) {
            lastHighQuality = hq;
            Host.invoke(callback, "onHighQualityAudioModeChanged", deviceId, hq);
            Log.i(TAG, "push: 高品质音频回调 -> " + hq);
        }
        int lhdc = ModuleState.hiRes() ? 18 : 17;
        if (lhdc != lastLhdcMode) {
            lastLhdcMode = lhdc;
            Host.invoke(callback, "onLhdcAudioModeChanged", deviceId, lhdc);
        }
        boolean game = ModuleState.lowLatency();
        if (game != lastGameMode) {
            lastGameMode = game;
            Host.invoke(callback, "onGameModeChanged", deviceId, game);
        }
        boolean dual = ModuleState.dualConnection();
        if (dual != lastDualConnection) {
            lastDualConnection = dual;
            Host.invoke(callback, "onMultipleConnectionsEnabledChanged", deviceId, dual);
            Log.i(TAG, "push: 设备双连回调 -> " + dual);
        }
        Map<?, ?> devices = ModuleState.dualDevices();
        // An empty map is keyed as the empty string: the key is still recorded so the change is
        // tracked, but no callback fires for an empty table.
        String devicesKey = devices.isEmpty() ? "" : devices.toString();
        if (!devicesKey.equals(lastDevices)) {
            lastDevices = devicesKey;
            if (!devices.isEmpty()) {
                // A copy is passed, so the host never holds the module's own map.
                Host.invoke(callback, "onMultipleConnectDevicesChanged", deviceId, new LinkedHashMap<>(devices));
                Log.i(TAG, "push: 双连设备表回调 -> " + devices);
            }
        }
        String name = ModuleState.name();
        if (name != null && !name.isEmpty() && !name.equals(lastName)) {
            lastName = name;
            Host.invoke(callback, "onDeviceNameChanged", deviceId, name);
        }
        // The four wear and in-box flags are joined into one key, so a change in any of them
        // triggers one push of the full status taken from Host.
        String wearKey = ModuleState.wearLeft() + "/" + ModuleState.wearRight()
                + "/" + ModuleState.inBoxLeft() + "/" + ModuleState.inBoxRight();
        if (!wearKey.equals(lastWear)) {
            lastWear = wearKey;
            Host.invoke(callback, "onEarphoneWearingStatusChanged", deviceId, Host.wearingStatus());
        }
        // The charging flags are appended without separators after the three levels, e.g. levels
        // 80, 75 and 50 give a key starting 80/75/50/.
        String batteryKey = ModuleState.left() + "/" + ModuleState.right() + "/" + ModuleState.box()
                + "/" + ModuleState.leftCharging() + ModuleState.rightCharging() + ModuleState.boxCharging();
        if (!batteryKey.equals(lastBattery)) {
            lastBattery = batteryKey;
            // Only this push is guarded, so a throw while building or sending the battery value is
            // logged and the sync still reaches notifyObservers.
            try {
                Host.invoke(callback, "onElectricityOfEarphoneChanged", deviceId, Host.battery());
            } catch (Throwable t) {
                Log.w(TAG, "push: 电量回调失败", t);
            }
        }
        // Runs on every sync that gets past the early returns, even when no callback fired.
        Host.notifyObservers();
    }

    private static int highQualityModel() {
        int codec = ModuleState.codec();
        // Traced: codec 3 gives 3, codec 8 gives 2, and codec 2 or any other value gives 1.
        if (codec == 2) return 1;
        if (codec == 3) return 3;
        if (codec == 8) return 2;
        return 1;
    }

    private static void pushConnection(boolean connected) {
        // Any waiting disconnect is dropped first, so a connect inside the debounce window cancels
        // it and a second disconnect restarts the delay.
        cancelPendingDisconnect();
        if (connected) {
            long now = SystemClock.elapsedRealtime();
            // sync has already recorded the new state, so a dropped connect push is not retried.
            // A pushed disconnect clears the time, so a reconnect after it is never a repeat.
            if (now - lastConnectPush < CONNECT_THROTTLE_MS) {
                Log.i(TAG, "push: 忽略重复的连接回调");
                return;
            }
            lastConnectPush = now;
            Host.invoke(Host.wrapper(), "handleConnectedStateChanged", Host.deviceId(), 2);
            Log.i(TAG, "push: 连接回调 -> deviceConnectionSuccessful");
        } else {
            // Runs on the main thread after the delay and rechecks ModuleState, so a disconnect
            // that has recovered in the meantime sends nothing.
            Runnable task = () -> {
                pendingDisconnect = null;
                if (!ModuleState.connected()) {
                    Host.invoke(Host.wrapper(), "handleConnectedStateChanged",
                        Host.deviceId(), 0);
                    lastConnectPush = 0;
                    // The card is pushed only when a disconnect has actually been sent.
                    SdkStateHooks.pushCardNow();
                    Log.i(TAG, "push: 连接回调 -> deviceDisconnected");
                }
            };
            pendingDisconnect = task;
            MAIN.postDelayed(task, DISCONNECT_DEBOUNCE_MS);
        }
    }

    /** Drops a disconnect push that is still waiting out its debounce delay. */
    private static void cancelPendingDisconnect() {
        if (pendingDisconnect != null) {
            MAIN.removeCallbacks(pendingDisconnect);
            pendingDisconnect = null;
        }
    }

    /** Force every push on the next sync. */
    static void resend() {
        // Inverting the booleans makes the next comparison differ even if the reading is
        // unchanged, and null strings never equal a built key; the connect this causes still
        // passes through the throttle in pushConnection.
        lastConnected = !lastConnected;
        lastMode = -1;
        lastLevel = -1;
        lastEq = -2;
        lastHighQuality = -1;
        lastLhdcMode = -1;
        lastGameMode = !lastGameMode;
        lastDualConnection = !lastDualConnection;
        lastDevices = null;
        lastName = null;
        lastWear = null;
        lastBattery = null;
        sync();
    }
}
