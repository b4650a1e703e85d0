/* Stand-in for the device-center card's callback interface. */
package com.meizu.earphone.biz.devicecontrol.remote;

import com.meizu.bluetooth.sdk.EarphoneWearingStatus;
import com.meizu.earphone.audiodo.model.AudioDevice;

public interface IBluetoothConnectionStatusCallback {
    void deviceConnectionSuccessful(AudioDevice device);

    void onNoiseControlModeChanged(String address, int mode);

    void earphoneWearingStatusChanged(String address, EarphoneWearingStatus status);

    void deviceDisconnected(String address);
}
