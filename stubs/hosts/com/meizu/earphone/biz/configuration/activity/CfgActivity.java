/*
 * Stand-in for the earphone app's device page: its device id, custom EQ button and lifecycle.
 * The app's page has a String getDeviceId(), which Java can't declare beside Android 14's int
 * Context.getDeviceId(); it is written as getDev1ceId and the build renames it in the class files.
 */
package com.meizu.earphone.biz.configuration.activity;

import android.app.Activity;
import android.os.Bundle;

import io.github.libxposed.standin.Framework;

public class CfgActivity extends Activity {
    private String deviceId;
    public boolean ownCustomEq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Framework.invoke(CfgActivity.class, this, "onCreate", () -> {
            super.onCreate(savedInstanceState);
            deviceId = getIntent().getStringExtra("deviceId");
            return null;
        }, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Framework.invoke(CfgActivity.class, this, "onDestroy", () -> {
            super.onDestroy();
            return null;
        });
    }

    public String getDev1ceId() {
        return deviceId;
    }

    public void handleCustomEQBtnClick(boolean leftRight) {
        Framework.invoke(CfgActivity.class, this, "handleCustomEQBtnClick", () -> ownCustomEq = true, leftRight);
    }
}
