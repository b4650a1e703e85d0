/*
 * Stand-in for the earphone app's SDK wrapper. Each method the module hooks goes through the framework
 * stand-in; its own body is the host's plain work for devices that its SDK knows: it keeps their
 * connection states, cached devices and EQ curves, and records each command it would send.
 */
package com.meizu.earphone.audiodo.mzbluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meizu.bluetooth.sdk.EarphoneWearingStatus;
import com.meizu.bluetooth.sdk.ElectricityOfDevice;
import com.meizu.bluetooth.sdk.MzBluetoothCallback;
import com.meizu.earphone.audiodo.model.AudioDevice;
import com.meizu.earphone.audiodo.model.AudioFunctionStatusModel;

import io.github.libxposed.standin.Framework;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MzBluetoothWrapper {
    private static MzBluetoothWrapper instance;

    private final Context context;
    private final MzBluetoothCallback mMzBluetoothCallback = new MzBluetoothCallback();
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());

    public final Map<String, Integer> states = new ConcurrentHashMap<>();
    public final List<String> stateChanges = new CopyOnWriteArrayList<>();
    public final Map<String, AudioDevice> devices = new ConcurrentHashMap<>();
    public final Map<String, int[]> eqConfigs = new ConcurrentHashMap<>();
    public final List<String> sdkCommands = new CopyOnWriteArrayList<>();

    private MzBluetoothWrapper(Context context) {
        this.context = context;
    }

    /** The app creates its wrapper once, at start. */
    public static synchronized MzBluetoothWrapper init(Context context) {
        instance = new MzBluetoothWrapper(context.getApplicationContext());
        return instance;
    }

    public static synchronized MzBluetoothWrapper getInstance() {
        return instance;
    }

    public MzBluetoothCallback callback() {
        return mMzBluetoothCallback;
    }

    private Object call(String name, Framework.Original body, Object... args) {
        return Framework.invoke(MzBluetoothWrapper.class, this, name, body, args);
    }

    private boolean command(String name, String address, Object value) {
        sdkCommands.add(name + ":" + address + (value == null ? "" : "=" + value));
        return true;
    }

    public boolean isConnected(String address) {
        return (Boolean) call("isConnected", () -> states.getOrDefault(address, 0) == 2, address);
    }

    public String getDeviceAddress(String address) {
        return (String) call("getDeviceAddress", () -> devices.containsKey(address) ? address : null, address);
    }

    public AudioDevice getCacheDevice(String address) {
        return (AudioDevice) call("getCacheDevice", () -> devices.get(address), address);
    }

    public AudioFunctionStatusModel readStatusModelFromMeizuSDK(AudioDevice device) {
        return (AudioFunctionStatusModel) call("readStatusModelFromMeizuSDK", () -> {
            AudioFunctionStatusModel model = device.n();
            model.b = device.d;
            return model;
        }, device);
    }

    public ElectricityOfDevice queryBattery(String address) {
        return (ElectricityOfDevice) call("queryBattery", () -> null, address);
    }

    public EarphoneWearingStatus queryWearingStatus(String address) {
        return (EarphoneWearingStatus) call("queryWearingStatus", () -> null, address);
    }

    public boolean setAncSwitch(String address, int mode) {
        return (Boolean) call("setAncSwitch", () -> command("setAncSwitch", address, mode), address, mode);
    }

    public boolean setAncMode(String address, int level) {
        return (Boolean) call("setAncMode", () -> command("setAncMode", address, level), address, level);
    }

    public void setEQMode(String address, int mode) {
        call("setEQMode", () -> command("setEQMode", address, mode), address, mode);
    }

    public boolean setLowLatency(String address, boolean on) {
        return (Boolean) call("setLowLatency", () -> command("setLowLatency", address, on), address, on);
    }

    public boolean setMultipleConnectionEnable(String address, boolean on) {
        return (Boolean) call("setMultipleConnectionEnable",
                () -> command("setMultipleConnectionEnable", address, on), address, on);
    }

    public boolean activatePersonalSound(String address) {
        return (Boolean) call("activatePersonalSound", () -> command("activatePersonalSound", address, null), address);
    }

    public boolean deactivatePersonalSound(String address) {
        return (Boolean) call("deactivatePersonalSound", () -> command("deactivatePersonalSound", address, null), address);
    }

    public void setHighQualityMode(String address, int mode) {
        call("setHighQualityMode", () -> command("setHighQualityMode", address, mode), address, mode);
    }

    public void setLhdcAudioMode(String address, int mode) {
        call("setLhdcAudioMode", () -> command("setLhdcAudioMode", address, mode), address, mode);
    }

    public boolean setLhdcEnable(String address, boolean on) {
        return (Boolean) call("setLhdcEnable", () -> command("setLhdcEnable", address, on), address, on);
    }

    public boolean disconnectDevice(String address) {
        return (Boolean) call("disconnectDevice", () -> command("disconnectDevice", address, null), address);
    }

    public boolean setDeviceName(String address, String name) {
        return (Boolean) call("setDeviceName", () -> command("setDeviceName", address, name), address, name);
    }

    public boolean connectToDevice(String address) {
        return (Boolean) call("connectToDevice", () -> command("connectToDevice", address, null), address);
    }

    public boolean requestMultipleConnectionDevice(String address) {
        return (Boolean) call("requestMultipleConnectionDevice",
                () -> command("requestMultipleConnectionDevice", address, null), address);
    }

    public int[] getEqConfigs(String address) {
        return (int[]) call("getEqConfigs", () -> eqConfigs.get(address), address);
    }

    public boolean setEqConfigs(String address, int[] values) {
        return (Boolean) call("setEqConfigs", () -> {
            eqConfigs.put(address, values);
            return command("setEqConfigs", address, values.length);
        }, address, values);
    }

    public boolean setSoundAdjustModel(String address, int model) {
        return (Boolean) call("setSoundAdjustModel", () -> command("setSoundAdjustModel", address, model), address, model);
    }

    /** The connection state machine: 0 gone, 1 connecting, 2 connected. */
    void handleConnectedStateChanged(String address, int state) {
        states.put(address, state);
        stateChanges.add(address + "=" + state);
    }
}
