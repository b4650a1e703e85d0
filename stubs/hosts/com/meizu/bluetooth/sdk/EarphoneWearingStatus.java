/* Stand-in for the earphone SDK's wearing record: each side in the case or worn. */
package com.meizu.bluetooth.sdk;

public class EarphoneWearingStatus {
    public final boolean leftInBox;
    public final boolean leftWearing;
    public final boolean rightInBox;
    public final boolean rightWearing;
    public boolean effective;

    public EarphoneWearingStatus(boolean leftInBox, boolean leftWearing, boolean rightInBox, boolean rightWearing) {
        this.leftInBox = leftInBox;
        this.leftWearing = leftWearing;
        this.rightInBox = rightInBox;
        this.rightWearing = rightWearing;
    }

    public void setEffective(boolean effective) {
        this.effective = effective;
    }
}
