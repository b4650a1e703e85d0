/*
 * Stand-in for the earphone app's device-center card, which SystemUI shows: the case picture and the
 * three level texts, set through the framework stand-in so that hooks on ImageView and TextView run.
 */
package com.meizu.earphone.biz.devicecontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.earphone.R;

import io.github.libxposed.standin.Framework;

public class DeviceCardView extends FrameLayout {

    public DeviceCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.dc_earphone_card, this, true);
    }

    public void show(int box, int left, int right) {
        ImageView picture = findViewById(R.id.iv_plugin_earphone_box);
        Framework.invoke(ImageView.class, picture, "setImageResource", () -> {
            picture.setImageResource(R.drawable.dc_earphone_box);
            return null;
        }, R.drawable.dc_earphone_box);
        level(R.id.left_charge_tv, left);
        level(R.id.right_charge_tv, right);
        level(R.id.box_charge_tv, box);
    }

    private void level(int id, int value) {
        TextView text = findViewById(id);
        String shown = value + "%";
        Framework.invoke(TextView.class, text, "setText", () -> {
            text.setText(shown);
            return null;
        }, shown);
    }
}
