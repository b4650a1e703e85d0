/* Stand-in for the earphone app's scan page and its results controller. */
package com.meizu.earphone.biz.scan.activity;

import android.app.Activity;
import android.os.Bundle;

import io.github.libxposed.standin.Framework;

public class ScanDeviceListActivity extends Activity {
    private final l6.h controller = new l6.h();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Framework.invoke(ScanDeviceListActivity.class, this, "onCreate", () -> {
            super.onCreate(savedInstanceState);
            return null;
        }, savedInstanceState);
    }

    public l6.h j() {
        return controller;
    }
}
