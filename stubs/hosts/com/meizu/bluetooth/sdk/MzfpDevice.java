/* Stand-in for the earphone SDK's popup device: the device, its id and the three raw levels. */
package com.meizu.bluetooth.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class MzfpDevice implements Parcelable {
    private final BluetoothDevice bluetoothDevice;
    private String deviceId;
    private int leftBattery = -1;
    private int rightBattery = -1;
    private int boxBattery = -1;
    private long showTime;

    public MzfpDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() { return bluetoothDevice; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public int getLeftBattery() { return leftBattery; }
    public void setLeftBattery(int leftBattery) { this.leftBattery = leftBattery; }
    public int getRightBattery() { return rightBattery; }
    public void setRightBattery(int rightBattery) { this.rightBattery = rightBattery; }
    public int getBoxBattery() { return boxBattery; }
    public void setBoxBattery(int boxBattery) { this.boxBattery = boxBattery; }
    public void setShowTime(long showTime) { this.showTime = showTime; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bluetoothDevice, flags);
        dest.writeString(deviceId);
        dest.writeInt(leftBattery);
        dest.writeInt(rightBattery);
        dest.writeInt(boxBattery);
        dest.writeLong(showTime);
    }

    public static final Creator<MzfpDevice> CREATOR = new Creator<>() {
        @Override
        public MzfpDevice createFromParcel(Parcel in) {
            MzfpDevice device = new MzfpDevice(
                    in.readParcelable(BluetoothDevice.class.getClassLoader(), BluetoothDevice.class));
            device.deviceId = in.readString();
            device.leftBattery = in.readInt();
            device.rightBattery = in.readInt();
            device.boxBattery = in.readInt();
            device.showTime = in.readLong();
            return device;
        }

        @Override
        public MzfpDevice[] newArray(int size) {
            return new MzfpDevice[size];
        }
    };
}
