/* Stand-in for the earphone SDK's popup activity: shows the connected-device fragment for its extras. */
package com.meizu.bluetooth.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import io.github.libxposed.standin.Framework;

public class MzfpDailogActivity extends Activity {
    public MzfpDeviceConnectedFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Framework.invoke(MzfpDailogActivity.class, this, "onCreate", () -> {
            super.onCreate(savedInstanceState);
            MzfpModelInfoBean info = getIntent().getParcelableExtra("DIALOG_MODEL_INFO", MzfpModelInfoBean.class);
            fragment = new MzfpDeviceConnectedFragment(
                    getIntent().getParcelableExtra("MZFP_DEVICE_KEY", MzfpDevice.class),
                    info == null || info.data == null ? null : info.data.name);
            View content = fragment.onCreateView(getLayoutInflater());
            setContentView(content);
            fragment.onViewCreated(content, savedInstanceState);
            return null;
        }, savedInstanceState);
    }
}
