/* Stand-in for SystemUI's application class: onCreate goes through the framework stand-in's hooks. */
package com.android.systemui;

import android.app.Application;
import android.content.Context;

import io.github.libxposed.standin.Framework;

public class SystemUIApplication extends Application {

    /**
     * Android creates a real Application with no arguments and attaches its context itself.
     */
    public SystemUIApplication(Context base) {
        attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        Framework.invoke(SystemUIApplication.class, this, "onCreate", () -> {
            super.onCreate();
            return null;
        });
    }
}
