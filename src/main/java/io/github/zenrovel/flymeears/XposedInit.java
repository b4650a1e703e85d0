/*
 * Installs hooks into three host apps, choosing what to do by package name once each package is
 * ready. In SystemUI it probes one class, installs artwork hooks, and hooks
 * SystemUIApplication.onCreate. After that onCreate runs, the hook starts EncoSession and
 * registers a receiver. The receiver turns UI broadcasts into calls on the EncoSession singleton.
 * The earphone app gets five hook groups, while the connectivity settings app is only probed.
 * installStep keeps one SystemUI step's failure from skipping the next one.
 */
package io.github.zenrovel.flymeears;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import io.github.zenrovel.flymeears.hook.ArtworkHooks;
import io.github.zenrovel.flymeears.hook.DeviceListHooks;
import io.github.zenrovel.flymeears.hook.EarphonePopupHooks;
import io.github.zenrovel.flymeears.hook.ScanHooks;
import io.github.zenrovel.flymeears.hook.SdkStateHooks;
import io.github.zenrovel.flymeears.systemui.EncoSession;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.Arrays;

/** FlymeEars entry point. */
public final class XposedInit extends XposedModule {
    /**
     * The same tag is used for both the framework log and logcat.
     */
    private static final String TAG = "FlymeEars";

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        log(Log.INFO, TAG, "FlymeEars 模块已加载", null);
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        String pkg = param.getPackageName();
        ClassLoader loader = param.getClassLoader();
        log(Log.INFO, TAG, "package ready: " + pkg, null);
        // Also writes to logcat with the pid, so each host process can be told apart.
        Log.i(TAG, "package ready: " + pkg + " pid=" + android.os.Process.myPid());

        // The literal is placed first, so a null package name simply matches no branch.
        if ("com.android.systemui".equals(pkg)) {
            probe(loader, "com.flyme.systemui.volume.QSVolumeControllerImpl");
            installStep("session", () -> startSystemUiSession(loader));
            installStep("artwork", () -> ArtworkHooks.installSystemUi(this, loader));
        } else if ("com.meizu.earphone".equals(pkg)) {
            // These run in order without installStep, so an exception from one stops every install
            // after it.
            EarphonePopupHooks.install(this, loader);
            DeviceListHooks.install(this, loader);
            SdkStateHooks.install(this, loader);
            ScanHooks.install(this, loader);
            ArtworkHooks.installEarphone(this, loader);
        } else if ("com.meizu.connectivitysettings".equals(pkg)) {
            probe(loader, "com.meizu.settings.bluetooth.BluetoothDeviceDetailFragment");
        }
    }

    /** UI → session intents, taken only from senders that hold the Bluetooth connect permission. */
    private void registerControlReceiver(Application app) {
        // Lists all eight control actions and leaves out ACTION_STATE.
        IntentFilter filter = new IntentFilter();
        filter.addAction(EncoIntents.ACTION_CYCLE);
        filter.addAction(EncoIntents.ACTION_SET_MODE);
        filter.addAction(EncoIntents.ACTION_SET_ANC_LEVEL);
        filter.addAction(EncoIntents.ACTION_SET_FEATURE);
        filter.addAction(EncoIntents.ACTION_SET_CODEC);
        filter.addAction(EncoIntents.ACTION_SET_EQ);
        filter.addAction(EncoIntents.ACTION_SET_CURVE);
        filter.addAction(EncoIntents.ACTION_DISCONNECT);
        // Senders must hold BLUETOOTH_CONNECT. A null handler means the main thread delivers the
        // broadcasts. RECEIVER_EXPORTED lets other processes, such as the UI app, reach this
        // receiver.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                EncoSession session = EncoSession.instance();
                // Intents that arrive before a session exists are dropped without logging.
                if (session == null) return;
                if (EncoIntents.ACTION_SET_EQ.equals(intent.getAction())) {
                    // A default of -1 marks a missing extra. Preset 0 passes the check.
                    int preset = intent.getIntExtra(EncoIntents.EXTRA_EQ, -1);
                    if (preset >= 0) {
                        session.setEq(preset);
                        Log.i(TAG, "session: 设置 EQ " + preset);
                    }
                } else if (EncoIntents.ACTION_DISCONNECT.equals(intent.getAction())) {
                    session.disconnect();
                    Log.i(TAG, "session: 收到断开请求");
                } else if (EncoIntents.ACTION_SET_CURVE.equals(intent.getAction())) {
                    int[] curve = intent.getIntArrayExtra(EncoIntents.EXTRA_CURVE);
                    if (curve != null && curve.length > 0) {
                        session.setCurve(curve);
                        Log.i(TAG, "session: 自定义 EQ " + Arrays.toString(curve));
                    }
                } else if (EncoIntents.ACTION_SET_MODE.equals(intent.getAction())) {
                    // Only 0 is rejected, so any other mode, including a negative one, is
                    // forwarded.
                    int mode = intent.getIntExtra(EncoIntents.EXTRA_MODE, 0);
                    if (mode != 0) {
                        session.requestMode(mode);
                        Log.i(TAG, "session: 详情页切换模式 " + mode);
                    }
                } else if (EncoIntents.ACTION_SET_ANC_LEVEL.equals(intent.getAction())) {
                    int level = intent.getIntExtra(EncoIntents.EXTRA_ANC_LEVEL, -1);
                    // Level 0 and the missing-extra default of -1 are both rejected.
                    if (level > 0) {
                        session.requestAncLevel(level);
                        Log.i(TAG, "session: 降噪档位 " + level);
                    }
                } else if (EncoIntents.ACTION_SET_FEATURE.equals(intent.getAction())) {
                    int feature = intent.getIntExtra(EncoIntents.EXTRA_FEATURE, -1);
                    // A missing EXTRA_ON means false, so a request without it disables the
                    // feature.
                    boolean on = intent.getBooleanExtra(EncoIntents.EXTRA_ON, false);
                    if (feature >= 0) {
                        session.requestFeature(feature, on);
                        Log.i(TAG, "session: 功能 0x" + Integer.toHexString(feature) + " -> " + on);
                    }
                } else if (EncoIntents.ACTION_SET_CODEC.equals(intent.getAction())) {
                    // If EXTRA_HI_RES is absent, hiRes is false.
                    int codec = intent.getIntExtra(EncoIntents.EXTRA_CODEC, -1);
                    boolean hiRes = intent.getBooleanExtra(EncoIntents.EXTRA_HI_RES, false);
                    if (codec > 0) {
                        session.requestCodec(codec, hiRes);
                        Log.i(TAG, "session: 编码 0x" + Integer.toHexString(codec) + " hiRes=" + hiRes);
                    }
                } else if (intent.getBooleanExtra(EncoIntents.EXTRA_QUERY_ONLY, false)) {
                    session.publishState();
                    Log.i(TAG, "session: 详情页查询当前状态");
                } else {
                    session.cycleMode();
                    Log.i(TAG, "session: 磁贴触发模式切换");
                }
            }
        }, filter, android.Manifest.permission.BLUETOOTH_CONNECT, null, Context.RECEIVER_EXPORTED);
        Log.i(TAG, "session: 磁贴指令接收器已注册");
    }

    /** One isolated hook install; never aborts the other or later steps. */
    private void installStep(String name, Runnable step) {
        // The catch takes Throwable, so linkage errors from missing host classes are caught too.
        // Each failure goes to both logcat and the module log.
        try {
            step.run();
            Log.i(TAG, "install step ok: " + name);
        } catch (Throwable t) {
            Log.e(TAG, "install step failed: " + name, t);
            log(Log.ERROR, TAG, "install step failed: " + name, t);
        }
    }

    /** Starts the enco session once SystemUI's application has been created. */
    private void startSystemUiSession(ClassLoader loader) {
        try {
            // Passing false loads the class without running its static initializers.
            Class<?> appClass = Class.forName("com.android.systemui.SystemUIApplication", false, loader);
            hook(appClass.getDeclaredMethod("onCreate"))
                    .intercept(chain -> {
                        // The original onCreate runs first, so the Application is fully created
                        // before the session uses it. The original result is returned unchanged.
                        Object result = chain.proceed();
                        try {
                            Application app = (Application) chain.getThisObject();
                            // The session starts before the receiver is registered, so intents
                            // delivered after registration find an instance. The inner catch keeps
                            // a startup failure from reaching SystemUI's onCreate.
                            EncoSession.start(app);
                            registerControlReceiver(app);
                        } catch (Throwable t) {
                            log(Log.ERROR, TAG, "session: 启动失败", t);
                        }
                        return result;
                    });
            // This confirms only that the hook is in place. The session itself starts later,
            // inside the interceptor.
            log(Log.INFO, TAG, "session: 已挂载 SystemUIApplication", null);
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "session: 挂载失败", t);
        }
    }

    /** Logs the target class's declared method signatures. */
    private void probe(ClassLoader loader, String className) {
        try {
            // The class is loaded without initialization. A missing class is logged at INFO level
            // as a miss, not as an error.
            Class<?> target = Class.forName(className, false, loader);
            log(Log.INFO, TAG, "探针命中 " + className, null);
            for (Method m : target.getDeclaredMethods()) {
                log(Log.INFO, TAG, "  " + describe(m), null);
            }
        } catch (ClassNotFoundException e) {
            log(Log.INFO, TAG, "探针未命中（类不存在）：" + className, null);
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "探针失败：" + className, t);
        }
    }

    /**
     * Formats a method from simple type names. For example, a method set(int, String) returning
     * boolean gives "set(int, String) -> boolean", and an int array parameter appears as "int[]".
     */
    private static String describe(Method method) {
        StringBuilder sb = new StringBuilder(method.getName()).append('(');
        Class<?>[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(params[i].getSimpleName());
        }
        return sb.append(") -> ").append(method.getReturnType().getSimpleName()).toString();
    }
}
