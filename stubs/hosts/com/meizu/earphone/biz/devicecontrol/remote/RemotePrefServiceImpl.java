/* Stand-in for the device-center service implementation: keeps the card's registered callback. */
package com.meizu.earphone.biz.devicecontrol.remote;

import io.github.libxposed.standin.Framework;

public class RemotePrefServiceImpl {
    private IBluetoothConnectionStatusCallback bcmCallback;

    public void registerCallback(IBluetoothConnectionStatusCallback callback) {
        Framework.invoke(RemotePrefServiceImpl.class, this, "registerCallback", () -> bcmCallback = callback, callback);
    }
}
