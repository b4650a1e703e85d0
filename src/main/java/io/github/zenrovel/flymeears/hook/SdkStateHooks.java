/*
 * Hooks the host app's Bluetooth wrapper, settings page, battery widgets and device-center service
 * so that the one address reported by DeviceListHooks.ourAddress is treated as a connected
 * earphone. For that address, queries are answered from ModuleState and commands become broadcasts
 * to com.android.systemui, and the host's own path is not run. State flows the other way through
 * applyState: it writes ModuleState values into the host's device model after the host has read
 * it. ModuleState listeners, registered when the Application and the device-center service are
 * created, re-sync state and re-push the device card on every change. ANC commands record a time,
 * a mode and a level, and applyState checks them for ten seconds so that stale reports do not
 * overwrite a fresh command.
 */
package io.github.zenrovel.flymeears.hook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import io.github.zenrovel.flymeears.EncoIntents;
import io.github.zenrovel.flymeears.bt.EncoSnapshot;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 宿主 SDK 伪装层：让宿主把本设备当作已连接的耳机，
 * 再把模块记录的真实状态写入宿主的状态模型，供宿主 UI 使用。
 *
 * <p>宿主对本设备发出的指令不走宿主自己的链路，而是经广播交给 SystemUI 侧的会话下发。
 */
public final class SdkStateHooks {
    private static final String TAG = "FlymeEars";

    private static final String WRAPPER = "com.meizu.earphone.audiodo.mzbluetooth.MzBluetoothWrapper";
    private static final String STATUS = "com.meizu.earphone.audiodo.model.AudioFunctionStatusModel";
    private static final String DEVICE = "com.meizu.earphone.audiodo.model.AudioDevice";
    private static final String BATTERY = "com.meizu.bluetooth.sdk.ElectricityOfDevice";
    /** 降噪强度缺省值（智能档）。 */
    private static final int ANC_INTENSITY_SMART = 17;

    /**
     * Set by install before any hook is added; every Class.forName here passes initialize=false
     * with this loader, so host classes are looked up without running their static initializers.
     */
    private static ClassLoader loader;
    private static volatile Object wrapperInstance;

    private SdkStateHooks() {}

    public static void install(XposedModule module, ClassLoader cl) {
        loader = cl;
        // All steps run in order inside one try, so a step that throws (for example, a class or
        // method not found) stops every later step, including the other hook classes and the
        // device-center hooks; hooks installed before it stay active.
        try {
            installConnected(module);
            installAddress(module);
            installCacheDevice(module);
            installStatusModel(module);
            installBattery(module);
            installAnc(module);
            installEq(module);
            installExtras(module);
            installDisconnect(module);
            installWearing(module);
            installRename(module);
            installBatteryCharging(module);
            installBatteryUnit(module);
            installStatePush(module);
            installCfgActivity(module);
            CodecPageHooks.install(module, loader);
            DualConnectHooks.install(module, loader);
            EqHooks.install(module, loader);
            CardNameHooks.install(module, loader);
            installDeviceCenter(module);
            Log.i(TAG, "sdk: 宿主 SDK 伪装 Hook 已挂载");
        } catch (Throwable t) {
            Log.e(TAG, "sdk: Hook 失败", t);
        }
    }

    /** isConnected —— 有模块状态时以其为准，否则看音频路由。 */
    private static void installConnected(XposedModule module) throws Exception {
        Class<?> wrapper = Class.forName(WRAPPER, false, loader);
        Method m = wrapper.getDeclaredMethod("isConnected", String.class);

        // Like the other address-based wrapper hooks, this calls chain.proceed() for any address
        // isOurs rejects, so other devices keep the host's behaviour.
        module.hook(m).intercept(chain -> {
            String addr = (String) chain.getArg(0);
            if (!isOurs(addr)) return chain.proceed();
            wrapperInstance = chain.getThisObject();
            boolean status;
            // Once ModuleState holds any state, its connected flag wins even when no audio route
            // exists; before that, an A2DP or BLE headset output with this address counts as
            // connected.
            if (ModuleState.hasState()) {
                status = ModuleState.connected();
            } else {
                // 还没有模块状态时，看音频路由
                status = audioRoutePresent(chain.getThisObject(), addr);
            }
            Log.i(TAG, "sdk: isConnected(" + addr + ") -> " + status);
            return status;
        });
    }

    /** getDeviceAddress —— 对本设备返回我们的地址。 */
    private static void installAddress(XposedModule module) throws Exception {
        Class<?> wrapper = Class.forName(WRAPPER, false, loader);
        Method m = wrapper.getDeclaredMethod("getDeviceAddress", String.class);

        module.hook(m).intercept(chain -> {
            // isOurs is false while ourAddress is null, so for our device this never returns null.
            if (isOurs((String) chain.getArg(0))) return DeviceListHooks.ourAddress();
            return chain.proceed();
        });
    }

    /** getCacheDevice —— 对本设备返回注入的 AudioDevice。 */
    private static void installCacheDevice(XposedModule module) throws Exception {
        Class<?> wrapper = Class.forName(WRAPPER, false, loader);
        Method m = wrapper.getDeclaredMethod("getCacheDevice", String.class);

        module.hook(m).intercept(chain -> {
            String addr = (String) chain.getArg(0);
            if (isOurs(addr)) {
                Object dev = DeviceListHooks.injectedDevice();
                // A null injected device falls through to the host's own lookup instead of being
                // returned as null.
                if (dev != null) {
                    Log.i(TAG, "sdk: getCacheDevice(" + addr + ") -> 注入设备");
                    return dev;
                }
            }
            return chain.proceed();
        });
    }

    /** readStatusModel —— 宿主读完之后、返回之前改写状态模型。 */
    private static void installStatusModel(XposedModule module) throws Exception {
        Class<?> wrapper = Class.forName(WRAPPER, false, loader);
        Class<?> devClass = Class.forName(DEVICE, false, loader);
        Method m = wrapper.getDeclaredMethod("readStatusModelFromMeizuSDK", devClass);

        module.hook(m).intercept(chain -> {
            Object ret = chain.proceed();  // 宿主先跑，我们后写
            Object device = chain.getArg(0);
            // deviceId turns any read failure into null, which isOurs rejects, so a device model
            // of an unexpected shape gets the host's result untouched.
            if (isOurs(deviceId(device))) applyState(device);
            return ret;
        });
    }

    /** queryBattery —— 有模块状态时返回状态里的电量。 */
    private static void installBattery(XposedModule module) throws Exception {
        Class<?> wrapper = Class.forName(WRAPPER, false, loader);
        Method m = wrapper.getDeclaredMethod("queryBattery", String.class);

        module.hook(m).intercept(chain -> {
            // Without ModuleState state, the host's own battery query runs; with it, the answer is
            // the same Host.battery object that applyState writes into the status model.
            if (isOurs((String) chain.getArg(0)) && ModuleState.hasState()) return battery();
            return chain.proceed();
        });
    }

    /** setAncSwitch / setAncMode —— 降噪模式与档位经广播交给会话下发。 */
    private static void installAnc(XposedModule module) throws Exception {
        Class<?> wrapper = Class.forName(WRAPPER, false, loader);
        Method m = wrapper.getDeclaredMethod("setAncSwitch", String.class, int.class);

        module.hook(m).intercept(chain -> {
            if (isOurs((String) chain.getArg(0))) {
                int mode = ((Number) chain.getArg(1)).intValue();
                // duplicateAnc records this call even when it is a repeat, so a repeat gets true
                // with no broadcast and no change to the pending-command record.
                if (duplicateAnc(mode)) {
                    Log.i(TAG, "sdk: 忽略重复降噪指令 -> " + EncoSnapshot.modeName(mode));
                    return true;
                }
                // 记录刚下发的指令，状态轮询期间不让耳机旧值把它顶回去
                ancCommandAt = SystemClock.elapsedRealtime();
                ancCommandMode = mode;
                ancCommandLevel = -1; // a mode command carries no level to hold
                // The broadcast is sent before the optimistic model write, and the host gets true
                // at once; the headset's later report reaches the model only through applyState,
                // which honours the ten-second hold.
                sendMode(chain.getThisObject(), mode);
                // Level 0 makes applyOptimisticAnc skip the intensity field, so a mode switch
                // writes the mode alone.
                applyOptimisticAnc(mode, 0);
                Log.i(TAG, "sdk: 原生降噪切换 -> " + EncoSnapshot.modeName(mode));
                return true;
            }
            return chain.proceed();
        });

        // 降噪档位：同时把模式记为 2（降噪）
        Method mLevel = wrapper.getDeclaredMethod("setAncMode", String.class, int.class);
        module.hook(mLevel).intercept(chain -> {
            if (isOurs((String) chain.getArg(0))) {
                int level = ((Number) chain.getArg(1)).intValue();
                // A level command pins both mode and level: applyState keeps skipping while the
                // report is not MODE_ANC or its level differs from this one, for up to ten
                // seconds. No duplicate filter applies, so each repeated level call sends a
                // broadcast.
                ancCommandAt = SystemClock.elapsedRealtime();
                ancCommandLevel = level;
                ancCommandMode = EncoSnapshot.MODE_ANC;
                sendAncLevel(chain.getThisObject(), level);
                applyOptimisticAnc(EncoSnapshot.MODE_ANC, level);
                Log.i(TAG, "sdk: 原生降噪档位 -> " + level);
                return true;
            }
            return chain.proceed();
        });
    }

    /** 补全设备能力集合 + 原生 setEQMode 改道广播。 */
    private static void installEq(XposedModule module) throws Exception {
        Class<?> fClass = Class.forName("com.bumptech.glide.f", false, loader);
        Method capabilities = fClass.getDeclaredMethod("h", Class.forName(DEVICE, false, loader));
        // Its return value is changed only when it is a Set and the device is ours; the constants
        // are added to that same set object. If the set rejects additions, the exception is caught
        // and logged, and ret is still returned.
        module.hook(capabilities).intercept(chain -> {
            Object ret = chain.proceed();
            try {
                Object device = chain.getArg(0);
                if (ret instanceof Set && isOurs(deviceId(device))) {
                    // 逐个补入能力常量 g / j / n / k
                    @SuppressWarnings("unchecked")
                    Set<Object> set = (Set<Object>) ret;
                    // feature gets one candidate name per call, so a name missing from i5.a yields
                    // null and is skipped while the others are still added; a missing i5.a class
                    // throws and ends the loop through the catch.
                    for (String name : new String[]{"g", "j", "n", "k"}) {
                        Object code = feature(name);
                        if (code != null) set.add(code);
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "sdk: 注入能力失败", t);
            }
            return ret;
        });

        Class<?> wrapper = Class.forName(WRAPPER, false, loader);
        Method m = wrapper.getDeclaredMethod("setEQMode", String.class, int.class);
        module.hook(m).intercept(chain -> {
            String addr = (String) chain.getArg(0);
            int mode = ((Number) chain.getArg(1)).intValue();
            if (isOurs(addr)) {
                sendEq(chain.getThisObject(), mode);
                try {
                    // 顺手修改注入模型的 eq 字段
                    Object dev = DeviceListHooks.injectedDevice();
                    // The broadcast has already gone out even when the injected device or its
                    // model is missing; only the local field write is skipped.
                    Object status = dev == null ? null : call(dev, "n");
                    if (status != null) setField(status, mode, "q", "f4519q");
                } catch (Throwable t) {
                    Log.w(TAG, "sdk: 写 EQ 状态失败", t);
                }
                Log.i(TAG, "sdk: 原生音效切换 -> " + mode);
                // The host's setEQMode never runs for this device; null is returned in its place.
                return null;
            }
            return chain.proceed();
        });
    }

    /** 其余开关。对本设备一律改道广播，不走宿主原流程。 */
    private static void installExtras(XposedModule module) throws Exception {
        Class<?> wrapper = Class.forName(WRAPPER, false, loader);

        // 低延迟（6）/ 多设备连接（17）：未连接时忽略
        hookFeatureSwitch(module, wrapper, "setLowLatency", 6);
        hookFeatureSwitch(module, wrapper, "setMultipleConnectionEnable", 17);

        // 黄金听感：功能 11
        Method personal = wrapper.getDeclaredMethod("activatePersonalSound", String.class);
        // Unlike hookFeatureSwitch and setHighQualityMode, personal sound is sent whatever the
        // connection state, and the host is told true.
        module.hook(personal).intercept(chain -> {
            if (isOurs((String) chain.getArg(0))) {
                sendFeature(chain.getThisObject(), 11, true);
                Log.i(TAG, "sdk: 黄金听感 -> 开");
                return true;
            }
            return chain.proceed();
        });
        Method personalOff = wrapper.getDeclaredMethod("deactivatePersonalSound", String.class);
        module.hook(personalOff).intercept(chain -> {
            if (isOurs((String) chain.getArg(0))) {
                sendFeature(chain.getThisObject(), 11, false);
                Log.i(TAG, "sdk: 黄金听感 -> 关");
                return true;
            }
            return chain.proceed();
        });

        // 高品质音频：未连接时忽略
        Method hq = wrapper.getDeclaredMethod("setHighQualityMode", String.class, int.class);
        module.hook(hq).intercept(chain -> {
            if (isOurs((String) chain.getArg(0))) {
                if (!ModuleState.connected()) {
                    Log.i(TAG, "sdk: 未连接，忽略高品质音频");
                    return null;
                }
                int mode = ((Number) chain.getArg(1)).intValue();
                // Host mode to wire codec: 1 sends 2, 3 sends 3, and any other value sends 8; the
                // Hi-Res extra is always false on this path.
                int codec = mode == 1 ? 2
                        : mode == 3 ? 3
                        : 8;
                sendCodec(chain.getThisObject(), codec, false);
                Log.i(TAG, "sdk: 高品质音频 -> " + mode);
                return null;
            }
            return chain.proceed();
        });
        Method lhdc = wrapper.getDeclaredMethod("setLhdcAudioMode", String.class, int.class);
        module.hook(lhdc).intercept(chain -> {
            if (isOurs((String) chain.getArg(0))) {
                int mode = ((Number) chain.getArg(1)).intValue();
                boolean hiRes = mode == 18; // 18 = Hi-Res
                // Every LHDC mode goes out as wire codec 8; only mode 18 sets the Hi-Res flag, so
                // any other mode is sent as codec 8 without Hi-Res.
                sendCodec(chain.getThisObject(), 8, hiRes);
                Log.i(TAG, "sdk: LHDC 模式 -> " + mode + (hiRes ? "（Hi-Res）" : ""));
                return null;
            }
            return chain.proceed();
        });
        Method hires = wrapper.getDeclaredMethod("setLhdcEnable", String.class, boolean.class);
        module.hook(hires).intercept(chain -> {
            if (isOurs((String) chain.getArg(0))) {
                boolean enable = (Boolean) chain.getArg(1);
                // Each Hi-Res toggle re-sends wire codec 8 together with the flag.
                sendCodec(chain.getThisObject(), 8, enable);
                Log.i(TAG, "sdk: Hi-Res -> " + enable);
                return true;
            }
            return chain.proceed();
        });
    }

    /** 功能开关：未连接时忽略，否则经广播下发。 */
    private static void hookFeatureSwitch(XposedModule module, Class<?> wrapper, String name, int type)
            throws Exception {
        Method m = wrapper.getDeclaredMethod(name, String.class, boolean.class);
        module.hook(m).intercept(chain -> {
            if (isOurs((String) chain.getArg(0))) {
                // While disconnected, the host still gets true, but nothing is sent and
                // DualConnectHooks is not told.
                if (!ModuleState.connected()) {
                    Log.i(TAG, "sdk: 未连接，忽略 " + name);
                    return true;
                }
                boolean on = (Boolean) chain.getArg(1);
                sendFeature(chain.getThisObject(), type, on);
                // Only the multi-connection switch (type 17) is mirrored into DualConnectHooks,
                // after its broadcast has been queued.
                if (type == 17) {
                    DualConnectHooks.onToggled(on);
                }
                Log.i(TAG, "sdk: " + name + " -> " + on);
                return true;
            }
            return chain.proceed();
        });
    }

    /** 下发后立即把指令值写回宿主模型。 */
    private static void applyOptimisticAnc(int mode, int level) {
        try {
            Object model = Host.model();
            if (model == null) return;
            // Only positive values are written. setAncSwitch passes level 0, so its call writes
            // the mode alone; setAncMode passes MODE_ANC with the chosen level. A null
            // Host.model() means nothing is written.
            if (mode > 0) setField(model, mode, "c", "f4508c");   // noiseMode
            if (level > 0) setField(model, level, "d", "f4509d"); // noiseIntensity
        } catch (Throwable t) {
            Log.w(TAG, "sdk: 回写降噪状态失败", t);
        }
    }

    /**
     * State used only by duplicateAnc; it starts at mode -1 and time 0.
     */
    private static int lastAncMode = -1;
    private static long lastAncAt;

    /** 400 毫秒内连发的同一模式视为重复。 */
    private static boolean duplicateAnc(int mode) {
        long now = SystemClock.elapsedRealtime();
        // The time is updated on every call, so a burst keeps widening the window: same-mode calls
        // at 0, 300 and 650 ms send only the first, because each comes less than 400 ms after the
        // one before.
        boolean same = mode == lastAncMode && now - lastAncAt < 400;
        lastAncMode = mode;
        lastAncAt = now;
        return same;
    }

    /** 清空去抖状态后立即推送设备卡片。 */
    static void pushCardNow() {
        // Clearing lastPushSignature makes pushCard's equality check fail, so the card is sent
        // even when no watched state changed.
        lastPushNs = 0L;
        lastPushSignature = null;
        pushCard();
    }

    private static void sendFeature(Object service, int type, boolean on) {
        try {
            // Each send helper reads the Context from the wrapper's field named context. A null
            // context drops the command without a log line, and any reflection or broadcast
            // failure is logged and swallowed, so the host call still returns.
            Context ctx = (Context) readField(service, "context");
            if (ctx == null) return;
            // The intent is limited to the com.android.systemui package, where the session picks
            // up commands.
            ctx.sendBroadcast(new Intent(EncoIntents.ACTION_SET_FEATURE)
                    .setPackage("com.android.systemui")
                    .putExtra(EncoIntents.EXTRA_FEATURE, type).putExtra(EncoIntents.EXTRA_ON, on));
        } catch (Throwable t) {
            Log.w(TAG, "sdk: 下发功能开关失败", t);
        }
    }

    /** 编码下发：不指定 Hi-Res 时沿用当前状态。 */
    private static void sendCodec(Object service, int wire) {
        sendCodec(service, wire, ModuleState.hiRes());
    }

    /**
     * Same delivery rules as sendFeature: a null context or any failure means no broadcast.
     */
    private static void sendCodec(Object service, int wire, boolean hiRes) {
        try {
            Context ctx = (Context) readField(service, "context");
            if (ctx == null) return;
            ctx.sendBroadcast(new Intent(EncoIntents.ACTION_SET_CODEC)
                    .setPackage("com.android.systemui")
                    .putExtra(EncoIntents.EXTRA_CODEC, wire).putExtra(EncoIntents.EXTRA_HI_RES, hiRes));
        } catch (Throwable t) {
            Log.w(TAG, "sdk: 下发编码失败", t);
        }
    }

    /** disconnectDevice —— 只转达，断开由会话处理。 */
    private static void installDisconnect(XposedModule module) throws Exception {
        Class<?> wrapper = Class.forName(WRAPPER, false, loader);
        Method m = wrapper.getDeclaredMethod("disconnectDevice", String.class);

        module.hook(m).intercept(chain -> {
            if (isOurs((String) chain.getArg(0))) {
                try {
                    Context ctx = (Context)
                            readField(chain.getThisObject(), "context");
                    if (ctx != null) {
                        ctx.sendBroadcast(new Intent(EncoIntents.ACTION_DISCONNECT)
                                .setPackage("com.android.systemui"));
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "sdk: 请求断开失败", t);
                }
                Log.i(TAG, "sdk: 原生断开连接 -> 交给会话处理");
                // The host's disconnect never runs for this device, and true is returned even if
                // the broadcast could not be sent.
                return true;
            }
            return chain.proceed();
        });
    }

    /** queryWearingStatus —— 有佩戴状态时返回它。 */
    private static void installWearing(XposedModule module) throws Exception {
        Class<?> wrapper = Class.forName(WRAPPER, false, loader);
        Method m = wrapper.getDeclaredMethod("queryWearingStatus", String.class);

        // A null wearing status from Host falls through to the host's own query.
        module.hook(m).intercept(chain -> {
            if (isOurs((String) chain.getArg(0))) {
                Object w = wearingStatus();
                if (w != null) return w;
            }
            return chain.proceed();
        });
    }

    /** 宿主 Application 创建时把 SdkPush.sync 注册为状态监听。 */
    private static volatile Runnable syncListener;

    /**
     * Hooks the base Application.onCreate, so it fires when the host's application class reaches
     * that body directly or through super.onCreate(). ModuleState is bound to the application
     * first. SdkPush.sync is then added as a listener only once, because later calls find
     * syncListener already set.
     */
    private static void installStatePush(XposedModule module) throws Exception {
        Class<?> app = Class.forName("android.app.Application", false, loader);
        Method onCreate = app.getDeclaredMethod("onCreate");
        module.hook(onCreate).intercept(chain -> {
            Object ret = chain.proceed();
            try {
                Object target = chain.getThisObject();
                if (target instanceof Application) {
                    ModuleState.ensure((Application) target);
                    if (syncListener == null) {
                        syncListener = SdkPush::sync;
                        ModuleState.addListener(syncListener);
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "sdk: 状态推送初始化失败", t);
            }
            return ret;
        });
    }

    /** 电量行 —— 在配置页内按模块状态改写充电标记。 */
    private static void installBatteryCharging(XposedModule module) throws Exception {
        Class<?> holder = Class.forName("t5.a", false, loader);
        Class<?> bdi = Class.forName("k5.b", false, loader);

        // The host's three-argument constructor runs first. Three fields of the new object are
        // then replaced with copies whose charging flag comes from ModuleState: argument 0 gets
        // boxCharging, argument 1 leftCharging, and argument 2 rightCharging.
        Constructor<?> ctor = holder.getDeclaredConstructor(bdi, bdi, bdi);
        module.hook(ctor).intercept(chain -> {
            Object ret = chain.proceed(); // 原构造照常填好，再改这三格
            // A constructor's proceed() gives null; the row being built is the this-object.
            Object row = chain.getThisObject();
            try {
                Object cfg = cfgActivity.get();
                // The id comes from the registered config page through getDeviceId. With no page
                // open, cfg and id are null and isOurs is false, so rows built elsewhere keep the
                // host's values.
                String id = cfg == null ? null : (String) call(cfg, "getDeviceId");
                if (isOurs(id)) {
                    setField(row, withCharging(bdi, chain.getArg(0), ModuleState.boxCharging()), "f8833d", "d");
                    setField(row, withCharging(bdi, chain.getArg(1), ModuleState.leftCharging()), "e", "e");
                    setField(row, withCharging(bdi, chain.getArg(2), ModuleState.rightCharging()), "f8834f", "f");
                    Log.i(TAG, "sdk: 电量行充电状态 -> "
                            + ModuleState.boxCharging() + "/" + ModuleState.leftCharging()
                            + "/" + ModuleState.rightCharging());
                }
            } catch (Throwable t) {
                Log.w(TAG, "sdk: 电量充电状态修正失败", t);
            }
            return ret;
        });
    }

    /** BatteryUnitView.setCharging —— 按充电状态显隐标签，并转给图标。 */
    private static void installBatteryUnit(XposedModule module) throws Exception {
        Class<?> unit = Class.forName("com.meizu.earphone.widgets.BatteryUnitView", false, loader);
        Method m = unit.getDeclaredMethod("setCharging", boolean.class);
        module.hook(m).intercept(chain -> {
            // Replaces setCharging for every BatteryUnitView, not only this device's:
            // chain.proceed() is never called and null is returned, so the host's own body never
            // runs.
            boolean charging = (Boolean) chain.getArg(0);
            Object target = chain.getThisObject();
            try {
                // A charging label is shown, and otherwise set to GONE so it takes no layout
                // space; a missing or non-View field is skipped.
                Object label = readField(target, "q", "f4760q");
                if (label instanceof View) {
                    ((View) label).setVisibility(charging ? View.VISIBLE : View.GONE);
                }
                Object icon = readField(target, "r", "f4761r");
                // The icon's own setCharging is looked up by name with one parameter and invoked
                // reflectively with the same flag.
                if (icon != null) findMethod(icon.getClass(), "setCharging", 1).invoke(icon, charging);
            } catch (Throwable t) {
                Log.w(TAG, "sdk: 电量充电图标失败", t);
            }
            return null;
        });
    }

    private static Object withCharging(Class<?> bdi, Object src, boolean charging) throws Exception {
        Object a = readField(src, "a", "f7177a");
        Object b = readField(src, "b", "f7178b");
        // Builds a fresh object instead of editing src: fields a and b are copied into the public
        // (String, float, boolean) constructor with the new charging flag. A missing field or
        // constructor throws into the caller's catch, and any fields already replaced on the row
        // stay replaced.
        Constructor<?> ctor = bdi.getConstructor(String.class, float.class, boolean.class);
        return ctor.newInstance(a, b, charging);
    }

    /** setDeviceName —— 重命名写回注入模型。 */
    private static void installRename(XposedModule module) throws Exception {
        Class<?> wrapper = Class.forName(WRAPPER, false, loader);
        Method m = wrapper.getDeclaredMethod("setDeviceName", String.class, String.class);

        module.hook(m).intercept(chain -> {
            String addr = (String) chain.getArg(0);
            String name = (String) chain.getArg(1);
            // For another device, or a null or empty name, the host's rename runs. For our device
            // the host method never runs, and true is returned even if the write-back fails.
            if (!isOurs(addr) || name == null || name.isEmpty()) return chain.proceed();
            try {
                Object device = DeviceListHooks.injectedDevice();
                if (device != null) {
                    setField(device, name, "d", "f4500d");
                    Object status = call(device, "n");
                    if (status != null) setField(status, name, "b", "f4507b");
                }
                // The DeviceListHooks name is updated even when no injected device exists yet.
                DeviceListHooks.updateName(name);
                Log.i(TAG, "sdk: 原生重命名 -> " + name);
            } catch (Throwable t) {
                Log.w(TAG, "sdk: 重命名写回失败", t);
            }
            return true;
        });
    }

    private static Object wearingStatus() {
        return Host.wearingStatus();
    }

    /** 按候选字段名取能力常量 */
    private static Object feature(String... candidates) throws Exception {
        Class<?> holder = Class.forName("i5.a", false, loader);
        // Names are tried in order, and the first field found is read as static, even if its value
        // is null. Only NoSuchFieldException moves on to the next name; other reflection errors
        // propagate to the caller.
        for (String name : candidates) {
            try {
                Field f = holder.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(null);
            } catch (NoSuchFieldException ignored) {
                // 追下一个候选名
            }
        }
        return null;
    }

    /** 原生音效改道：经广播交给会话下发 */
    private static void sendEq(Object service, int mode) {
        try {
            Context ctx = (Context) readField(service, "context");
            if (ctx == null) return;
            ctx.sendBroadcast(new Intent(EncoIntents.ACTION_SET_EQ)
                    .setPackage("com.android.systemui").putExtra(EncoIntents.EXTRA_EQ, mode));
        } catch (Throwable t) {
            Log.w(TAG, "sdk: 下发 EQ 失败", t);
        }
    }

    /** 配置页生命周期：登记当前 activity，并请求一次状态查询。 */
    private static volatile WeakReference<Activity> cfgActivity = new WeakReference<>(null);

    private static void installCfgActivity(XposedModule module) throws Exception {
        Class<?> cfg = Class.forName("com.meizu.earphone.biz.configuration.activity.CfgActivity", false, loader);
        // The page is registered before the host's onCreate runs, so that hooks fired during that
        // onCreate, such as the battery-row constructor hook, can already read it. It is held
        // weakly so the page can still be collected.
        module.hook(cfg.getDeclaredMethod("onCreate", Bundle.class)).intercept(chain -> {
            Object target = chain.getThisObject();
            if (target instanceof Activity) cfgActivity = new WeakReference<>((Activity) target);
            Object ret = chain.proceed();
            Log.i(TAG, "sdk: CfgActivity.onCreate 命中");
            if (target instanceof Activity) {
                Activity act = (Activity) target;
                ModuleState.ensure(act);
                // After the host has built the page, ModuleState is bound to the activity and a
                // cycle broadcast flagged query-only is sent to SystemUI.
                act.sendBroadcast(new Intent(EncoIntents.ACTION_CYCLE)
                        .setPackage("com.android.systemui")
                        .putExtra(EncoIntents.EXTRA_QUERY_ONLY, true));
            }
            return ret;
        });
        // 页面销毁时清除登记
        module.hook(findInherited(cfg, "onDestroy")).intercept(chain -> {
            Object ret = chain.proceed();
            Object target = chain.getThisObject();
            // onDestroy is found with findInherited because the page class may only inherit it.
            // The registration is cleared only if it still points at this instance, so an old page
            // destroyed after a newer one was created leaves the newer registration in place.
            if (target instanceof Activity && cfgActivity.get() == target) {
                cfgActivity = new WeakReference<>(null);
            }
            return ret;
        });
    }

    /** 当前配置页 */
    static Activity currentCfgActivity() {
        return cfgActivity.get();
    }

    /** 供其它 Hook 把状态写入设备模型 */
    static void applyDeviceState(Object device) {
        applyState(device);
    }

    private static void applyState(Object device) {
        try {
            // Returns without writing when call(device, "n") gives null. Any failed write stops
            // the remaining writes through the catch, and the writes already made are kept.
            Object status = call(device, "n");
            if (status == null) return;

            // A null or empty ModuleState name leaves both name fields as the host set them.
            String name = ModuleState.name();
            if (name != null && !name.isEmpty()) {
                setField(status, name, "b", "f4507b");
                setField(device, name, "d", "f4500d");
            }
            // Battery is written on every call from Host.battery, whether or not ModuleState has
            // state.
            setField(status, battery(), "a", "f4506a");

            int mode = ModuleState.mode();
            // 刚下发指令后 10 秒内，耳机回报的模式（或档位指令后的档位）与指令不同则不写入，免得旧值回卷
            boolean settling = ancCommandMode >= 0
                    && (mode != ancCommandMode
                            || ancCommandLevel > 0 && ModuleState.ancLevel() != ancCommandLevel)
                    && SystemClock.elapsedRealtime() - ancCommandAt < 10_000;
            // Example: setAncMode(5) at t=0 records MODE_ANC and level 5. A report at 3 s of
            // MODE_ANC with level 3 is held back; the same report at 11 s is written. Once not
            // settling, ancCommandMode drops to -1, so later reports are written freely until the
            // next command.
            if (!settling) {
                ancCommandMode = -1;
                switch (mode) {
                    case EncoSnapshot.MODE_OFF, EncoSnapshot.MODE_ANC, EncoSnapshot.MODE_TRANSPARENCY -> {
                        setField(status, mode, "c", "f4508c");
                        if (mode == EncoSnapshot.MODE_ANC) {
                            int lvl = ModuleState.ancLevel();
                            // A non-positive reported level falls back to ANC_INTENSITY_SMART:
                            // level 0 writes 17, level 4 writes 4.
                            setField(status, lvl > 0 ? lvl : ANC_INTENSITY_SMART, "d", "f4509d");
                        }
                    }
                    default -> { /* 其它模式不写 */ }
                }
            }

            int eq = ModuleState.eq();
            // Only eq values of zero or more are written; a negative value leaves the host's
            // field.
            if (eq >= 0) setField(status, eq, "q", "f4519q");
            // 佩戴字段恒写 1
            setField(status, 1, "v", "f4524v");
            setField(status, ModuleState.lowLatency(), "r", "f4520r");

            // Codec numbers are mapped back to host values: 8 writes 2, 2 writes 1, and 3 writes
            // 3; any other codec leaves the field unchanged. This is the reverse of
            // setHighQualityMode, where host 1 sends 2, host 3 sends 3, and other values send 8.
            int codec = ModuleState.codec();
            if (codec == 8) {
                setField(status, 2, "o", "f4517o"); // a2dpEncode
            } else if (codec == 2) {
                setField(status, 1, "o", "f4517o");
            } else if (codec == 3) {
                setField(status, 3, "o", "f4517o");
            }
            // 音质档位：Hi-Res 写 18，否则写 17
            setField(status, ModuleState.hiRes() ? 18 : ANC_INTENSITY_SMART, "p", "f4518p");
            setField(status, ModuleState.dualConnection(), "i", "f4513i");
            Map duals = ModuleState.dualDevices();
            // The host gets its own LinkedHashMap, which keeps the iteration order of the map
            // ModuleState returned. An empty map leaves the host's value in place.
            if (!duals.isEmpty()) setField(status, new LinkedHashMap<>(duals), "j", "f4514j");

            Log.i(TAG, "sdk: 状态模型 -> " + name + " / " + EncoSnapshot.modeName(mode));
        } catch (Throwable t) {
            Log.w(TAG, "sdk: 写状态模型失败", t);
        }
    }

    private static Object battery() throws Exception {
        return Host.battery();
    }

    /** 降噪模式经 SET_MODE 广播交给会话下发。 */
    private static void sendMode(Object service, int target) {
        try {
            Context ctx = (Context) readField(service, "context");
            if (ctx == null) return;
            ctx.sendBroadcast(new Intent(EncoIntents.ACTION_SET_MODE)
                    .setPackage("com.android.systemui")
                    .putExtra(EncoIntents.EXTRA_MODE, target));
        } catch (Throwable t) {
            Log.w(TAG, "sdk: 下发模式失败", t);
        }
    }

    /**
     * The level from the host is forwarded unchanged, with no range check.
     */
    private static void sendAncLevel(Object service, int intensity) {
        try {
            Context ctx = (Context) readField(service, "context");
            if (ctx == null) return;
            ctx.sendBroadcast(new Intent(EncoIntents.ACTION_SET_ANC_LEVEL)
                    .setPackage("com.android.systemui")
                    .putExtra(EncoIntents.EXTRA_ANC_LEVEL, intensity));
        } catch (Throwable t) {
            Log.w(TAG, "sdk: 下发降噪档位失败", t);
        }
    }

    /**
     * pushCard does nothing while this is null; it is set by each RemotePrefService.onCreate whose
     * impl field is non-null.
     */
    private static volatile Object remotePrefImpl; // 设备中心服务实例（推送落点）
    private static volatile Runnable cardListener;

    /** 设备中心：服务创建时记下实现并注册卡片推送；回调注册后稍后推送一次。 */
    private static void installDeviceCenter(XposedModule module) throws Exception {
        Class<?> service = Class.forName("com.meizu.earphone.biz.devicecontrol.RemotePrefService", false, loader);
        module.hook(service.getDeclaredMethod("onCreate")).intercept(chain -> {
            Object ret = chain.proceed();
            try {
                // ModuleState is bound and pushCard is registered only when the impl field is
                // non-null. The listener is added once, so a recreated service only replaces
                // remotePrefImpl.
                Object impl = readField(chain.getThisObject(), "a", "f4671a");
                if (impl != null) {
                    remotePrefImpl = impl;
                    ModuleState.ensure((Context) chain.getThisObject());
                    if (cardListener == null) {
                        cardListener = SdkStateHooks::pushCard;
                        ModuleState.addListener(cardListener);
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "sdk: 设备中心服务初始化失败", t);
            }
            return ret;
        });
        Class<?> implClass = Class.forName(
                "com.meizu.earphone.biz.devicecontrol.remote.RemotePrefServiceImpl", false, loader);
        Class<?> callbackClass = Class.forName(
                "com.meizu.earphone.biz.devicecontrol.remote.IBluetoothConnectionStatusCallback", false, loader);
        module.hook(implClass.getDeclaredMethod("registerCallback", callbackClass)).intercept(chain -> {
            Object ret = chain.proceed();
            // The push waits 600 ms on the main looper and goes through pushCardNow, so the newly
            // registered callback gets the full card even if no watched state changed since the
            // last push.
            new Handler(Looper.getMainLooper()).postDelayed(SdkStateHooks::pushCardNow, 600L);
            return ret;
        });
        Log.i(TAG, "sdk: 设备中心推送 Hook 已挂载");
    }

    /** 设备卡片推送：耳机状态变化时向设备中心重推。 */
    private static void pushCard() {
        Object impl = remotePrefImpl;
        if (impl == null) return;
        // 状态签名去抖：只在卡片字段变化时推送
        boolean connected = ModuleState.hasState() && ModuleState.connected();
        // The signature joins every value the card depends on; an identical string means no
        // card-visible change, and nothing is sent.
        String sig = connected + "/" + ModuleState.mode() + "/" + ModuleState.eq()
                + "/" + ModuleState.wearLeft() + "/" + ModuleState.wearRight()
                + "/" + ModuleState.inBoxLeft() + "/" + ModuleState.inBoxRight()
                + "/" + ModuleState.left() + "/" + ModuleState.right() + "/" + ModuleState.box()
                + "/" + ModuleState.leftCharging() + "/" + ModuleState.rightCharging() + "/" + ModuleState.boxCharging()
                + "/" + ModuleState.codec() + "/" + ModuleState.lowLatency() + "/" + ModuleState.dualConnection();
        if (sig.equals(lastPushSignature)) return;
        // The signature is stored before the callback, device and address are checked. A push
        // skipped for a missing piece is therefore not repeated for the same state until the state
        // changes or pushCardNow clears it.
        lastPushSignature = sig;
        try {
            Object cb = readField(impl, "bcmCallback");
            Object device = DeviceListHooks.injectedDevice();
            String address = DeviceListHooks.ourAddress();
            if (cb == null || device == null || address == null) return;
            // With no state, or when disconnected, only deviceDisconnected is sent with the
            // address; mode and wearing are not pushed.
            if (!connected) {
                findMethod(cb.getClass(), "deviceDisconnected", 1).invoke(cb, address);
                Log.i(TAG, "sdk: 已向设备中心推送未连接");
                return;
            }
            // Connected pushes go in a fixed order: the injected device, then the noise mode, then
            // the wearing status if Host has one. Each method is looked up by name and parameter
            // count on the callback's runtime class.
            findMethod(cb.getClass(), "deviceConnectionSuccessful", 1).invoke(cb, device);
            findMethod(cb.getClass(), "onNoiseControlModeChanged", 2).invoke(cb, address, ModuleState.mode());
            Object w = wearingStatus();
            if (w != null) findMethod(cb.getClass(), "earphoneWearingStatusChanged", 2).invoke(cb, address, w);
            Log.i(TAG, "sdk: 已向设备中心推送状态");
        } catch (Throwable t) {
            Log.w(TAG, "sdk: 推送设备中心失败", t);
        }
    }

    private static String lastPushSignature;
    private static long lastPushNs;

    /** 本设备的蓝牙音频输出路由（A2DP 或 BLE 耳机）是否存在。 */
    private static boolean audioRoutePresent(Object connectManager, String address) {
        try {
            // A missing context or AudioManager, or any failure, counts as no route.
            Context ctx = (Context) readField(connectManager, "context");
            if (ctx == null) return false;
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            // Only outputs of type A2DP or BLE headset are considered, so other Bluetooth types
            // such as SCO never count.
            for (AudioDeviceInfo dev : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = dev.getType();
                // Addresses are compared ignoring case.
                if ((type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLE_HEADSET)
                        && address.equalsIgnoreCase(dev.getAddress())) return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "sdk: 查询音频路由失败", t);
        }
        return false;
    }

    /** 最近一次降噪指令：下发后 10 秒内不让耳机旧值回卷。 */
    private static volatile int ancCommandMode = -1;
    /**
     * ancCommandMode -1 means no pending command. ancCommandLevel -1 marks a mode switch, so only
     * the mode has to match; a positive level must match as well.
     */
    private static volatile int ancCommandLevel = -1;
    private static volatile long ancCommandAt;

    /** 地址是否为本设备。 */
    private static boolean isOurs(String address) {
        // Matching ignores case, so aa:bb and AA:BB are the same device. A null or empty argument,
        // or no known address yet, is never ours.
        if (address == null || address.isEmpty()) return false;
        String ours = DeviceListHooks.ourAddress();
        return ours != null && ours.equalsIgnoreCase(address);
    }

    private static String deviceId(Object device) {
        try {
            // A non-String id is converted with String.valueOf, and any read failure yields null.
            Object id = readField(device, "a", "f4497a");
            return id == null ? null : String.valueOf(id);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Thin wrappers over Host, so every reflective access in this file goes through the same
     * candidate-name handling.
     */
    private static Object readField(Object target, String... candidates) throws Exception {
        return Host.readField(target, candidates);
    }

    private static void setField(Object target, Object value, String... candidates) throws Exception {
        Host.setField(target, value, candidates);
    }

    private static Object call(Object target, String method) throws Exception {
        return Host.call(target, method);
    }

    private static Method findMethod(Class<?> type, String name, int paramCount) {
        return Host.findMethod(type, name, paramCount);
    }

    private static Method findInherited(Class<?> type, String name) throws NoSuchMethodException {
        // Walks from the class up to, but not including, Object, and returns the first no-argument
        // declaration found; overloads that take parameters never match.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name);
            } catch (NoSuchMethodException ignored) {
                // 追下一级父类
            }
        }
        // Reached only when no class below Object declares the method; the message names the
        // starting class, not the class where the search ended.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
