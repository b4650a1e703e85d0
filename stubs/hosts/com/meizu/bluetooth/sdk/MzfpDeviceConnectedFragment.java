/* Stand-in for the earphone SDK's popup content: the name and the three levels of its device. */
package com.meizu.bluetooth.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.meizu.earphone.R;

import io.github.libxposed.standin.Framework;

public class MzfpDeviceConnectedFragment {
    private final MzfpDevice mMzfpDevice;
    private final String modelName;
    private TextView nameTextView;

    public MzfpDeviceConnectedFragment(MzfpDevice device, String modelName) {
        this.mMzfpDevice = device;
        this.modelName = modelName;
    }

    public View onCreateView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.mzfp_device_connected, null, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        Framework.invoke(MzfpDeviceConnectedFragment.class, this, "onViewCreated", () -> {
            nameTextView = view.findViewById(R.id.popup_name);
            nameTextView.setText(modelName == null ? "" : modelName);
            return null;
        }, view, savedInstanceState);
    }
}
