/* Stand-in for connectivity settings' Bluetooth device page, which the module only probes. */
package com.meizu.settings.bluetooth;

public class BluetoothDeviceDetailFragment {
    private String address;

    public void bindDevice(String address) {
        this.address = address;
    }

    public boolean isBound() {
        return address != null;
    }
}
