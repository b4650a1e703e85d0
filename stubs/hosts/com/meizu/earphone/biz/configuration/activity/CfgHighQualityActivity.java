/* Stand-in for the earphone app's high-quality audio page: AAC / LHDC checks follow the model's codec. */
package com.meizu.earphone.biz.configuration.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.meizu.earphone.R;
import com.meizu.earphone.audiodo.model.AudioDevice;
import com.meizu.earphone.audiodo.model.AudioFunctionStatusModel;
import com.meizu.earphone.audiodo.mzbluetooth.MzBluetoothWrapper;

import io.github.libxposed.standin.Framework;

public class CfgHighQualityActivity extends Activity {
    private AudioDevice b;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Framework.invoke(CfgHighQualityActivity.class, this, "onCreate", () -> {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.cfg_activity_high_quality);
            b = MzBluetoothWrapper.getInstance().getCacheDevice(getIntent().getStringExtra("deviceId"));
            return null;
        }, savedInstanceState);
    }

    /** Shows the check of the model's codec: 1 AAC, 2 LHDC (with its rate block). */
    public void m(AudioFunctionStatusModel model) {
        Framework.invoke(CfgHighQualityActivity.class, this, "m", () -> {
            findViewById(R.id.aac_indicator).setVisibility(model.o == 1 ? View.VISIBLE : View.GONE);
            findViewById(R.id.lhdc_indicator).setVisibility(model.o == 2 ? View.VISIBLE : View.GONE);
            findViewById(R.id.lhdc_mode).setVisibility(model.o == 2 ? View.VISIBLE : View.GONE);
            return null;
        }, model);
    }
}
