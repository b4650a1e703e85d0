/* Stand-in for the earphone app's device-center service: it holds the implementation that the card binds. */
package com.meizu.earphone.biz.devicecontrol;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meizu.earphone.biz.devicecontrol.remote.RemotePrefServiceImpl;

import io.github.libxposed.standin.Framework;

public class RemotePrefService extends Service {
    private RemotePrefServiceImpl a;

    @Override
    public void onCreate() {
        Framework.invoke(RemotePrefService.class, this, "onCreate", () -> {
            super.onCreate();
            a = new RemotePrefServiceImpl();
            return null;
        });
    }

    public RemotePrefServiceImpl impl() {
        return a;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
