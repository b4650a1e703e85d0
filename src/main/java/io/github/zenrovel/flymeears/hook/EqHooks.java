/*
 * Serves the host EQ wrapper's curve calls from a module-held array whenever the device id matches
 * DeviceListHooks.ourAddress, ignoring case. Calls for other devices fall through to the host.
 * Reads get a copy of that array, while writes replace it and queue a debounced send that rounds
 * the values to whole dB. Three entry points that select the custom option are redirected to the
 * curve page without running host logic: two dialog or button clicks and setSoundAdjustModel with
 * value 3. The redirected page receives our stored address and, when known, our device name.
 */
package io.github.zenrovel.flymeears.hook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.zenrovel.flymeears.EncoIntents;
import io.github.zenrovel.flymeears.protocol.EqMapper;
import io.github.libxposed.api.XposedModule;

import java.util.Arrays;

/**
 * 自定义 EQ：把宿主里"自定义音效"的入口改投 App 内置的原生曲线页
 * {@code CfgEQActivity}，曲线改动经广播交给 SystemUI 下发。
 */
public final class EqHooks {
    private static final String TAG = "FlymeEars";

    /** 原生自定义 EQ 曲线页。 */
    private static final String CUSTOM_EQ_PAGE =
            "com.meizu.earphone.biz.configuration.activity.CfgEQActivity";

    /** o5.c 的 onClick 中处理声效选择的 case 值。 */
    private static final int SOUND_EFFECT_DIALOG = 7;
    private static final int SOUND_EFFECT_EQ_DIALOG = 1;

    /** 对话框中"自定义"选项的 which 值。 */
    private static final int SOUND_EFFECT_CUSTOM = 3;

    /**
     * The curve length follows EqMapper.NATIVE_BANDS, so a getEqConfigs call before any write
     * returns that many zeros.
     */
    private static final int BANDS = EqMapper.NATIVE_BANDS.length;

    /** 当前曲线，单位 0.1 dB。 */
    private static volatile int[] curve = new int[BANDS];

    private EqHooks() {
    }

    /**
     * Throws if the wrapper class or one of its three methods is missing; only the dialog hook
     * inside installEntry is optional.
     */
    public static void install(XposedModule module, ClassLoader hostClassLoader) throws Exception {
        Class<?> wrapper = Class.forName(
                Host.WRAPPER,
                false,
                hostClassLoader);

        module.hook(wrapper.getDeclaredMethod("getEqConfigs", String.class)).intercept((chain) -> {
            String deviceId = (String) chain.getArg(0);
            if (isOurs(deviceId)) {
                // A clone is returned so the host cannot change the stored curve through the array
                // it receives.
                return curve.clone();
            }
            return chain.proceed();
        });

        module.hook(wrapper.getDeclaredMethod("setEqConfigs", String.class, int[].class))
                .intercept((chain) -> {
                    String deviceId = (String) chain.getArg(0);
                    if (isOurs(deviceId)) {
                        int[] values = (int[]) chain.getArg(1);
                        if (values == null) {
                            // A null array is refused with false, and the stored curve is kept.
                            return false;
                        }
                        // The curve is stored before scheduling, so a getEqConfigs call during the
                        // debounce window already sees the new values.
                        curve = values.clone();
                        // 拖动曲线时会频繁调用，防抖后再下发。
                        schedule(chain.getThisObject(), curve);
                        return true;
                    }
                    return chain.proceed();
                });

        installEntry(module, hostClassLoader);

        module.hook(wrapper.getDeclaredMethod("setSoundAdjustModel", String.class, int.class))
                .intercept((chain) -> {
                    String deviceId = (String) chain.getArg(0);
                    int model = ((Number) chain.getArg(1)).intValue();
                    Log.i(TAG, "eq: setSoundAdjustModel(" + deviceId + ") -> " + model
                            + " ours=" + isOurs(deviceId));
                    // 声效模式切到自定义时改开曲线页。
                    if (isOurs(deviceId) && model == SOUND_EFFECT_CUSTOM) {
                        openCustomEq(chain.getThisObject());
                        Log.i(TAG, "eq: 声效调节自定义 -> 打开曲线页");
                        // Returning true reports success to the host while its own model setter is
                        // skipped.
                        return true;
                    }
                    return chain.proceed();
                });
        Log.i(TAG, "eq: 自定义 EQ Hook 已挂载");
    }

    /**
     * 两处入口：o5.c 的声效调节对话框，以及 CfgActivity 的 handleCustomEQBtnClick。
     */
    private static void installEntry(XposedModule module, ClassLoader hostClassLoader)
            throws Exception {
        // This hook is optional: a missing class or method is logged, and the CfgActivity hook
        // below still installs.
        try {
            Class<?> onClick = Class.forName(
                    "o5.c", false, hostClassLoader);
            module.hook(onClick.getDeclaredMethod(
                    "onClick", DialogInterface.class, int.class))
                    .intercept((chain) -> {
                        Object listener = chain.getThisObject();
                        int dialogCase = ((Number) Host.readField(listener, "a", "f7813a")).intValue();
                        int which = ((Number) chain.getArg(1)).intValue();
                        Object activity = Host.readField(listener, "b", "f7814b");
                        Log.i(TAG, "eq: dialog click case=" + dialogCase + " which=" + which
                                + " owner=" + (activity == null
                                        ? "null" : activity.getClass().getSimpleName()));
                        // For example, case 7 or 1 with which 3, from an Activity owner whose
                        // getDeviceId matches our address, is redirected. Case 7 with which 2, or
                        // any owner that is not an Activity, runs the host handler.
                        boolean branch = dialogCase == SOUND_EFFECT_DIALOG
                                || dialogCase == SOUND_EFFECT_EQ_DIALOG;
                        if (!branch || which != SOUND_EFFECT_CUSTOM || !(activity instanceof Activity)) {
                            return chain.proceed();
                        }
                        Activity host = (Activity) activity;
                        if (!isOurs(deviceIdOf(host))) {
                            return chain.proceed();
                        }
                        ((DialogInterface) chain.getArg(0)).dismiss();
                        openCustomEq(host);
                        Log.i(TAG, "eq: 声效调节选自定义 -> 打开原生曲线页");
                        // 返回 null，不再执行宿主原逻辑。
                        return null;
                    });
        } catch (Throwable error) {
            Log.w(TAG, "eq: 声效调节入口 Hook 失败", error);
        }

        // Unlike the dialog hook above, a failure here propagates out of install.
        Class<?> cfgActivity = Class.forName(
                "com.meizu.earphone.biz.configuration.activity.CfgActivity",
                false,
                hostClassLoader);
        module.hook(cfgActivity.getDeclaredMethod("handleCustomEQBtnClick", boolean.class))
                .intercept((chain) -> {
                    Object cfg = chain.getThisObject();
                    boolean leftRight = (boolean) chain.getArg(0);
                    // Only a true argument with an Activity receiver is considered; anything else
                    // keeps the host behaviour.
                    if (!leftRight || !(cfg instanceof Activity)) {
                        return chain.proceed();
                    }
                    Activity activity = (Activity) cfg;
                    String deviceId = deviceIdOf(activity);
                    Log.i(TAG, "eq: handleCustomEQBtnClick deviceId=" + deviceId
                            + " ours=" + isOurs(deviceId));
                    if (!isOurs(deviceId)) {
                        return chain.proceed();
                    }
                    try {
                        Intent intent = new Intent();
                        intent.setClassName(activity, CUSTOM_EQ_PAGE);
                        intent.putExtra("deviceId", deviceId);
                        String name = DeviceListHooks.ourName();
                        if (name != null) {
                            intent.putExtra("deviceName", name);
                        }
                        activity.startActivity(intent);
                        Log.i(TAG, "eq: 自定义入口改投原生自定义 EQ 页");
                    } catch (Throwable error) {
                        Log.w(TAG, "eq: 打开自定义 EQ 页失败", error);
                    }
                    // null is returned whether or not startActivity succeeded, so the host handler
                    // never runs for our device.
                    return null;
                });
    }

    /** 打开原生自定义 EQ 页。 */
    private static void openCustomEq(Object owner) {
        // deviceId comes from our stored address rather than from the caller, and deviceName is
        // added only when a name is known.
        String name = DeviceListHooks.ourName();
        try {
            // 优先用当前配置页，否则用 owner 的 context。
            Activity cfg = SdkStateHooks.currentCfgActivity();
            Context context = cfg != null && !cfg.isFinishing()
                    ? cfg : (Context) Host.readField(owner, "context");
            if (context == null) {
                return;
            }
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), CUSTOM_EQ_PAGE);
            intent.putExtra("deviceId", DeviceListHooks.ourAddress());
            if (name != null) {
                intent.putExtra("deviceName", name);
            }
            // A context that is not an Activity has no task to start into, so without NEW_TASK
            // startActivity would throw.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable error) {
            Log.w(TAG, "eq: 打开自定义 EQ 页失败", error);
        }
    }

    /**
     * Any reflection failure, including a missing getDeviceId, yields null, which isOurs treats as
     * another device.
     */
    private static String deviceIdOf(Activity activity) {
        try {
            return (String) Host.findMethod(activity.getClass(), "getDeviceId", 0)
                    .invoke(activity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 曲线下发的防抖延迟。 */
    private static final long DEBOUNCE_MS = 500;
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());
    private static Runnable pendingSend;
    private static int[] pendingCurve;
    private static Object pendingWrapper;

    /** 防抖：只下发最后一次的曲线。 */
    private static void schedule(Object wrapper, int[] values) {
        // Each call overwrites the pending values and cancels the previous task, so a burst of
        // writes within 500 ms sends one broadcast carrying the last curve.
        pendingWrapper = wrapper;
        pendingCurve = values.clone();
        Runnable previous = pendingSend;
        if (previous != null) {
            MAIN.removeCallbacks(previous);
        }
        // The task reads the shared pending fields when it runs instead of capturing this call's
        // arguments.
        Runnable task = () -> {
            pendingSend = null;
            sendCurve(pendingWrapper, pendingCurve);
        };
        pendingSend = task;
        MAIN.postDelayed(task, DEBOUNCE_MS);
    }

    /** 0.1 dB 取整到 dB，广播给 SystemUI 下发。 */
    private static void sendCurve(Object wrapper, int[] values) {
        int[] db = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values are divided by 10 and rounded half up: 35 becomes 3.5 and then 4, -35 becomes
            // -3.5 and then -3, and 14 becomes 1.
            db[i] = Math.round(values[i] / 10.0F);
        }
        Log.i(TAG, "eq: 自定义 EQ -> " + Arrays.toString(values)
                + " => " + Arrays.toString(db) + " dB");
        try {
            // The context is taken from the wrapper's context field, and nothing is sent without
            // one.
            Context context = (Context) Host.readField(wrapper, "context");
            if (context == null) {
                return;
            }
            // setPackage limits delivery to the SystemUI package, and the extra carries the
            // rounded dB array.
            Intent intent = new Intent(
                    EncoIntents.ACTION_SET_CURVE)
                    .setPackage("com.android.systemui")
                    .putExtra(EncoIntents.EXTRA_CURVE, db);
            context.sendBroadcast(intent);
        } catch (Throwable error) {
            Log.w(TAG, "eq: 下发曲线失败", error);
        }
    }

    private static boolean isOurs(String deviceId) {
        String ours = DeviceListHooks.ourAddress();
        // A null on either side never matches, and the ignore-case comparison lets the same
        // address match in upper or lower case.
        return deviceId != null && ours != null && ours.equalsIgnoreCase(deviceId);
    }
}
