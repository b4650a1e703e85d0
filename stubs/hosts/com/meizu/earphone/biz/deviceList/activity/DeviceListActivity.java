/* Stand-in for the earphone app's device list page: a list of the store's devices. */
package com.meizu.earphone.biz.deviceList.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.meizu.earphone.R;

import io.github.libxposed.standin.Framework;

import java.util.ArrayList;

public class DeviceListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Framework.invoke(DeviceListActivity.class, this, "onCreate", () -> {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.device_list_activity);
            RecyclerView list = findViewById(R.id.scan_device_recycler_view);
            list.setAdapter(new b6.e(new ArrayList<>()));
            return null;
        }, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Framework.invoke(DeviceListActivity.class, this, "onDestroy", () -> {
            super.onDestroy();
            return null;
        });
    }
}
