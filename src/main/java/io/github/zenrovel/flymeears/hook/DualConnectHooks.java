/*
 * Hooks the host's dual-connection page so that, for the address resolved by DeviceListHooks, the
 * page is bound from the cached device. The onCreate hook keeps a weak reference to the page and
 * broadcasts ACTION_CYCLE to the system UI package with EXTRA_QUERY_ONLY set. For our address,
 * requestMultipleConnectionDevice renders with module state applied and returns true without
 * running the original. onToggled passes the new value to Host.setField on Host.model(), when that
 * is non-null, then renders without reapplying module state. render does nothing once the page is
 * gone, finishing or destroyed.
 */
package io.github.zenrovel.flymeears.hook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.github.zenrovel.flymeears.EncoIntents;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public final class DualConnectHooks {

    private static final String TAG = "FlymeEars";
    private static final String PAGE = "com.meizu.earphone.biz.configuration.activity.CfgDoubleConnectActivity";

    /**
     * Weak so a closed page is not held; volatile so hooks on other threads see the latest page.
     */
    private static volatile WeakReference<Activity> page = new WeakReference<>(null);

    private DualConnectHooks() {
    }

    public static void install(XposedModule module, ClassLoader loader) throws Exception {
        Class<?> activity = Class.forName(PAGE, false, loader);

        module.hook(activity.getDeclaredMethod("onCreate", Bundle.class)).intercept(chain -> {
            Object result = chain.proceed();
            Object holder = chain.getThisObject();
            if (holder instanceof Activity owner) {
                page = new WeakReference<>(owner);
                try {
                    owner.sendBroadcast(new Intent(EncoIntents.ACTION_CYCLE)
                            .setPackage("com.android.systemui")
                            .putExtra(EncoIntents.EXTRA_QUERY_ONLY, true));
                } catch (Throwable t) {
                    Log.w(TAG, "dual: 请求状态失败", t);
                }
            }
            return result;
        });

        module.hook(Class.forName(Host.WRAPPER, false, loader)
                .getDeclaredMethod("requestMultipleConnectionDevice", String.class)).intercept(chain -> {
            // The address match ignores case; for any other address, or when no address is
            // resolved, the original method runs.
            if (isOurs((String) chain.getArg(0))) {
                render(true);
                return true;
            }
            return chain.proceed();
        });

        Log.i(TAG, "dual: 设备双连页 Hook 已挂载");
    }

    static void onToggled(boolean enabled) {
        try {
            Object model = Host.model();
            if (model != null) {
                Host.setField(model, enabled, "i", "f4513i");
            }
        } catch (Throwable t) {
            Log.w(TAG, "dual: 写双连状态失败", t);
        }
        Log.i(TAG, "dual: 原生开关 -> " + enabled);
        // The last STATE still carries the old value, so the toggled model is bound as it is.
        render(false);
    }

    private static void render(boolean fromModuleState) {
        Activity owner = page.get();
        if (owner == null || owner.isFinishing() || owner.isDestroyed()) {
            return;
        }
        try {
            Object device = DeviceListHooks.injectedDevice();
            if (device == null) {
                return;
            }
            // From module state, device state is applied before n() is called, so the result
            // bound to the page reflects it.
            if (fromModuleState) SdkStateHooks.applyDeviceState(device);
            Object dualResult = Host.call(device, "n");
            // A null result from Host.call leaves the page as it is.
            if (dualResult == null) {
                return;
            }
            Method bind = Host.findMethod(owner.getClass(), "j", 1);
            bind.invoke(owner, dualResult);
        } catch (Throwable t) {
            Log.w(TAG, "dual: 刷新双连页失败", t);
        }
    }

    private static boolean isOurs(String address) {
        String ours = DeviceListHooks.ourAddress();
        if (address == null || ours == null || !ours.equalsIgnoreCase(address)) {
            return false;
        }
        return true;
    }
}
