/* Stand-in for the earphone app's application: creates its SDK wrapper; Application.onCreate goes through the framework. */
package com.meizu.earphone;

import android.app.Application;
import android.content.Context;

import com.meizu.earphone.audiodo.mzbluetooth.MzBluetoothWrapper;

import io.github.libxposed.standin.Framework;

public class EarphoneApplication extends Application {

    public EarphoneApplication(Context base) {
        attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        MzBluetoothWrapper.init(this);
        Framework.invoke(Application.class, this, "onCreate", () -> {
            super.onCreate();
            return null;
        });
    }
}
