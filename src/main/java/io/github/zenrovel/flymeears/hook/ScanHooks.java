/*
 * Installs two hooks in the host app. After the scan activity's onCreate, it schedules a delayed
 * injection of the module's device into the scan controller's pending list. It also intercepts the
 * wrapper's connectToDevice, so that for the module's device address a simulated connection
 * replaces the real call. Both hooks read the address and name from DeviceListHooks and do nothing
 * while those are unset. Each hook is installed in its own try block, so one failing does not stop
 * the other.
 */
package io.github.zenrovel.flymeears.hook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 钩住宿主自家扫描页，把虚拟耳机放进去、并把“连接”按钮接到模拟流程上。
 *
 * <p>两处改动：页面出现后把虚拟耳机注入扫描结果列表；连接虚拟耳机时不走原方法，
 * 而是直接模拟连接状态变化。
 *
 * <p>全部混淆名集中在常量。
 */
public final class ScanHooks {

    private static final String TAG = "FlymeEars";

    private static final String SCAN_ACTIVITY =
            "com.meizu.earphone.biz.scan.activity.ScanDeviceListActivity";
    private static final String WRAPPER =
            "com.meizu.earphone.audiodo.mzbluetooth.MzBluetoothWrapper";

    /** 设备实体：三个字符串构造器 (名字, 地址, 地址)。 */
    private static final String ITEM = "l6.j";
    /** 扫描结果事件：单个 List 参数的构造器。 */
    private static final String EVENT = "l6.g";

    private ScanHooks() {
    }

    public static void install(XposedModule module, ClassLoader cl) {
        // 页面出现后把虚拟耳机注入进待连列表
        try {
            // Loaded without initialising (false), since only the Method is needed to install the
            // hook.
            Method onCreate = Class.forName(SCAN_ACTIVITY, false, cl)
                    .getDeclaredMethod("onCreate", Bundle.class);
            module.hook(onCreate).intercept(chain -> {
                // The original onCreate runs first so the window exists; its result is returned
                // unchanged even if the injection setup fails.
                Object result = chain.proceed();
                try {
                    Object host = chain.getThisObject();
                    if (host instanceof Activity) {
                        Activity activity = (Activity) host;
                        // Starts ModuleState's state broadcast receiver; ensure does nothing after
                        // the first success, so reopening the page registers nothing extra.
                        ModuleState.ensure(activity);
                        View decor = activity.getWindow() == null
                                ? null : activity.getWindow().getDecorView();
                        if (decor != null) {
                            // 延迟注入，等页面就绪
                            decor.postDelayed(() -> {
                                try {
                                    // Runs 600 ms later, outside the hook's try block, so it needs
                                    // its own catch.
                                    inject(activity, cl);
                                } catch (Throwable t) {
                                    Log.w(TAG, "scan: 注入失败", t);
                                }
                            }, 600L);
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "scan: 注入失败", t);
                }
                return result;
            });
            Log.i(TAG, "scan: 扫描页 Hook 已挂载");
        } catch (Throwable t) {
            Log.e(TAG, "scan: 扫描页 Hook 失败", t);
        }

        // 连接第三方设备时只模拟连接流程，连接状态交给原生状态机。
        try {
            Method connect = Class.forName(WRAPPER, false, cl)
                    .getDeclaredMethod("connectToDevice", String.class);
            module.hook(connect).intercept(chain -> {
                try {
                    String addr = (String) chain.getArg(0);
                    String ours = DeviceListHooks.ourAddress();
                    // equalsIgnoreCase tolerates differences in address case; a null addr never
                    // matches.
                    if (ours != null && ours.equalsIgnoreCase(addr)) {
                        // simulateConnect only posts work, so it returns before either state
                        // change runs.
                        simulateConnect(chain.getThisObject(), addr);
                        Log.i(TAG, "scan: 第三方设备交给原生连接状态机 " + addr);
                        // Skipping chain.proceed() means the host never attempts a real connection
                        // to this address.
                        return true; // 不再调用原方法
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "scan: 模拟连接失败", t);
                }
                // Reached for other addresses and also when the simulation throws, so a failure
                // falls back to the host's real connect.
                return chain.proceed();
            });
            Log.i(TAG, "scan: 连接按钮 Hook 已挂载");
        } catch (Throwable t) {
            Log.e(TAG, "scan: 连接按钮 Hook 失败", t);
        }
    }

    /** 往宿主的待连列表里塞入虚拟耳机并刷新列表。 */
    private static void inject(Activity activity, ClassLoader cl) throws Exception {
        String addr = DeviceListHooks.ourAddress();
        String name = DeviceListHooks.ourName();
        if (addr == null || name == null) {
            Log.i(TAG, "scan: 还没有第三方设备信息，跳过");
            return;
        }

        // 取扫描控制器，读出当前待连列表
        Method getCtrl = activity.getClass().getDeclaredMethod("j");
        Object ctrl = getCtrl.invoke(activity);
        Object data = findMethod(ctrl.getClass(), "f", 0).invoke(ctrl);
        // Anything other than a List is silently skipped.
        if (!(data instanceof List)) return;
        @SuppressWarnings("unchecked") List<Object> list = (List<Object>) data;

        // 已注入过就不重复加
        for (Object d : list) {
            if (d == null) continue;
            // Two candidate field names are tried; if neither exists, the exception leaves inject
            // and is logged by the delayed task.
            Object itemAddress = readField(d, "b", "f7414b");
            // Returning on the first match keeps a second onCreate from adding a duplicate entry.
            if (addr.equalsIgnoreCase(String.valueOf(itemAddress))) return;
        }

        // 按宿主构造器造一个设备实体并注入
        Class<?> itemCls = Class.forName(ITEM, true, cl);
        Constructor<?> itemCtor = itemCls.getConstructor(String.class, String.class, String.class);
        // The address is passed twice, matching the (name, address, address) constructor shape.
        Object item = itemCtor.newInstance(name, addr, addr);
        // The controller's own list is changed in place before the event is posted.
        list.add(item);

        // 用扫描结果事件把列表交回控制器
        Class<?> evtCls = Class.forName(EVENT, true, cl);
        // The event wraps that same list instance, not a copy.
        Object evt = evtCls.getConstructor(List.class).newInstance(list);
        Method postEvt = findMethod(ctrl.getClass(), "e", 1);
        postEvt.invoke(ctrl, evt);

        Log.i(TAG, "scan: 已注入扫描结果 " + name + "（" + addr + "）");
    }

    /** 在主线程上依次推送“连接中”（1）与 900ms 后的“已连接”（2）状态。 */
    private static void simulateConnect(Object wrapper, String addr) throws Exception {
        // Looked up on the wrapper's own class with the exact (String, int) types; a missing
        // method throws back into the connect hook, which then proceeds with the original call.
        Method changed = wrapper.getClass()
                .getDeclaredMethod("handleConnectedStateChanged", String.class, int.class);
        changed.setAccessible(true);
        Handler main = new Handler(Looper.getMainLooper());
        // State 1 is posted at once and state 2 after 900 ms, both on the main looper, so they
        // arrive in that order; each is caught separately, so a failure of the first does not
        // cancel the second.
        main.post(() -> invoke(changed, wrapper, addr, 1));
        main.postDelayed(() -> invoke(changed, wrapper, addr, 2), 900L);
    }

    /** 调一次连接状态回调，异常只记日志。 */
    private static void invoke(Method method, Object target, String addr, int state) {
        try {
            method.invoke(target, addr, state);
            Log.i(TAG, "scan: 连接状态 -> " + state);
        } catch (Throwable t) {
            Log.w(TAG, "scan: 连接状态 " + state + " 失败", t);
        }
    }

    /** 只在该类自身声明的方法中按名与参数个数查找。 */
    private static Method findMethod(Class<?> c, String name, int paramCount) {
        // Unlike Host.findMethod, superclasses are not searched.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == paramCount) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalStateException("找不到方法 " + name + "/" + paramCount);
    }

    /** 按候选字段名依次尝试读实例字段（候选任一命中即返回)。 */
    private static Object readField(Object target, String... names) throws Exception {
        for (String name : names) {
            try {
                Field f = target.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                // 换下一个候选名
            }
        }
        // Thrown only when no candidate name is declared on the target's class.
        throw new NoSuchFieldException(String.join("/", names));
    }
}
