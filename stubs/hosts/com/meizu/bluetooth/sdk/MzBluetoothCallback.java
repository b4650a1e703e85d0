/*
 * Stand-in for the earphone SDK's state callback that the app registers: it keeps each device's last
 * reported value per event, and how often each event came.
 */
package com.meizu.bluetooth.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MzBluetoothCallback {
    public final Map<String, Object> last = new ConcurrentHashMap<>();
    public final Map<String, Integer> count = new ConcurrentHashMap<>();

    private void report(String event, Object value) {
        last.put(event, value);
        count.merge(event, 1, Integer::sum);
    }

    public void onNoiseControlModeChanged(String address, int mode) { report("noiseControlMode", mode); }
    public void onNoiseReductionModeChanged(String address, int level) { report("noiseReductionMode", level); }
    public void onEqModeChanged(String address, int eq) { report("eqMode", eq); }
    public void onHighQualityAudioModeChanged(String address, int mode) { report("highQualityAudioMode", mode); }
    public void onLhdcAudioModeChanged(String address, int mode) { report("lhdcAudioMode", mode); }
    public void onGameModeChanged(String address, boolean on) { report("gameMode", on); }
    public void onMultipleConnectionsEnabledChanged(String address, boolean on) { report("multipleConnections", on); }
    public void onMultipleConnectDevicesChanged(String address, Map<String, String> devices) { report("multipleConnectDevices", devices); }
    public void onDeviceNameChanged(String address, String name) { report("deviceName", name); }
    public void onEarphoneWearingStatusChanged(String address, EarphoneWearingStatus status) { report("wearingStatus", status); }
    public void onElectricityOfEarphoneChanged(String address, ElectricityOfDevice battery) { report("electricity", battery); }
}
