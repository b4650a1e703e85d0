/* Stand-in for the earphone app's battery icon, which draws a charging mark when told. */
package com.meizu.earphone.widgets;

import android.content.Context;
import android.widget.ImageView;

public class BatteryIconView extends ImageView {
    public boolean charging;

    public BatteryIconView(Context context) {
        super(context);
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }
}
