/*
 * Stand-in for the libxposed API (io.github.libxposed.api): the base class of a module's entry.
 * Hooks, logs and remote preferences go to the framework stand-in.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import io.github.libxposed.standin.Framework;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    public XposedModule() {
    }

    public HookBuilder hook(Executable origin) {
        return hooker -> Framework.register(origin, hooker);
    }

    public void log(int priority, String tag, String msg, Throwable tr) {
        Framework.log(priority, tag, msg, tr);
    }

    public SharedPreferences getRemotePreferences(String group) {
        return Framework.remotePreferences(group);
    }
}
