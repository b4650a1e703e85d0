/* Stand-in for the earphone app's dual-connection page: j(model) renders the switch and the devices. */
package com.meizu.earphone.biz.configuration.activity;

import android.app.Activity;
import android.os.Bundle;

import com.meizu.earphone.audiodo.model.AudioFunctionStatusModel;

import io.github.libxposed.standin.Framework;

import java.util.Map;

public class CfgDoubleConnectActivity extends Activity {
    public boolean switchOn;
    public Map<String, String> shownDevices;
    public int renders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Framework.invoke(CfgDoubleConnectActivity.class, this, "onCreate", () -> {
            super.onCreate(savedInstanceState);
            return null;
        }, savedInstanceState);
    }

    public void j(AudioFunctionStatusModel model) {
        switchOn = model.i;
        shownDevices = model.j;
        renders++;
    }
}
