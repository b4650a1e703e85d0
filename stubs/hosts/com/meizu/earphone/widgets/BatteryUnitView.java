/* Stand-in for the earphone app's battery unit: a charging label and a battery icon. */
package com.meizu.earphone.widgets;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.libxposed.standin.Framework;

public class BatteryUnitView extends LinearLayout {
    public final TextView q;
    public final BatteryIconView r;

    public BatteryUnitView(Context context) {
        super(context);
        q = new TextView(context);
        q.setText("Charging");
        q.setVisibility(GONE);
        r = new BatteryIconView(context);
        addView(q);
        addView(r);
    }

    public void setCharging(boolean charging) {
        Framework.invoke(BatteryUnitView.class, this, "setCharging", () -> {
            q.setVisibility(charging ? VISIBLE : GONE);
            return null;
        }, charging);
    }
}
