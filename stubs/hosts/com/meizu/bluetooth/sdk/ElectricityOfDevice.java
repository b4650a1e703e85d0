/* Stand-in for the earphone SDK's battery record: case, left, right, each with its charging flag. */
package com.meizu.bluetooth.sdk;

public class ElectricityOfDevice {
    public final int box;
    public final boolean boxCharging;
    public final int left;
    public final boolean leftCharging;
    public final int right;
    public final boolean rightCharging;

    public ElectricityOfDevice(int box, boolean boxCharging, int left, boolean leftCharging,
                               int right, boolean rightCharging) {
        this.box = box;
        this.boxCharging = boxCharging;
        this.left = left;
        this.leftCharging = leftCharging;
        this.right = right;
        this.rightCharging = rightCharging;
    }
}
