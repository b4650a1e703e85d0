/* Stand-in for the earphone app's transport type. */
package com.meizu.earphone.audiodo.mzbluetooth;

public enum TransportType {
    BREDR,
    BLE
}
