/*
 * Adds one extra device object to a host app's device set and list, then restyles that device's
 * row. install hooks method c of the STORE class so inject appends the built device to the
 * returned Set, hooks f of the VIEW_MODEL class so markConnected writes 2 into the matching entry,
 * hooks onBindViewHolder of b6.e to rewrite row text and icon, and ties a refresh listener to the
 * list page's lifecycle. Identity comes from resolveIdentity, which prefers the remote preferences
 * and otherwise scans bonded Bluetooth devices. device() builds the object once and caches it in
 * injected, so all later callers get the same instance. install must run first, since device()
 * returns null while loader is unset.
 */
package io.github.zenrovel.flymeears.hook;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 把耳机作为一台"已连接设备"注入原生设备列表。数据层（h5.b.c()）与 UI 层
 * （e6.a.f()）都 Hook。地址/名称优先取远程偏好，否则从蓝牙配对记录查（ourName/ourAddress）。
 */
public final class DeviceListHooks {

    private static final String TAG = "FlymeEars";
    private static final String PREFS = "flymeears";
    private static final String STORE = "h5.b";
    private static final String VIEW_MODEL = "e6.a";
    private static final String AUDIO_DEVICE = "com.meizu.earphone.audiodo.model.AudioDevice";
    private static final String TRANSPORT_TYPE = "com.meizu.earphone.audiodo.mzbluetooth.TransportType";

    /**
     * Cached result of device(); once set it is returned as is, so later name or address changes
     * do not reach it.
     */
    private static Object injected;
    /**
     * resolveIdentity writes both values under the class lock, while ourAddress and ourName read
     * them without it, so they are volatile; updateName also writes the name outside the lock.
     */
    private static volatile String resolvedAddress;
    private static volatile String resolvedName;

    /**
     * Set by install; device() returns null until then, so nothing is injected before install
     * runs.
     */
    private static ClassLoader loader;
    /**
     * Stays null if reading the remote preferences throws; hasDevice then returns false and
     * resolveIdentity goes straight to bonded devices.
     */
    private static SharedPreferences preferences;

    private DeviceListHooks() {
    }

    static ClassLoader classLoader() {
        return loader;
    }

    public static void install(XposedModule module, ClassLoader classLoader) {
        loader = classLoader;

        try {
            // A failure here is logged and leaves preferences null rather than stopping the
            // remaining hooks.
            preferences = module.getRemotePreferences(PREFS);
            Log.i(TAG, "device list: 偏好 address=" + (preferences != null ? preferences.getString("address", "null") : "null"));
        } catch (Throwable t) {
            Log.w(TAG, "device list: 读取远程偏好失败", t);
        }

        // Each hook is set up in its own try block, so a missing class or method only drops that
        // one hook.
        try {
            Class<?> store = Class.forName(STORE, false, classLoader);
            Method rebuild = store.getDeclaredMethod("c");
            // The original runs first and inject then adds to the very object it returned; errors
            // from inject are logged and the result is still returned.
            module.hook(rebuild).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    inject(result);
                } catch (Throwable t) {
                    Log.w(TAG, "device list: 注入失败", t);
                }
                return result;
            });
            Log.i(TAG, "device list: 仓库 Hook 已挂载");
        } catch (Throwable t) {
            Log.e(TAG, "device list: 仓库 Hook 失败", t);
        }

        try {
            Class<?> viewModel = Class.forName(VIEW_MODEL, false, classLoader);
            Method renderViews = viewModel.getDeclaredMethod("f");
            // After the original runs, markConnected edits fields on the hooked instance itself.
            module.hook(renderViews).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    markConnected(chain.getThisObject());
                } catch (Throwable t) {
                    Log.w(TAG, "device list: 标记连接态失败", t);
                }
                return result;
            });
            Log.i(TAG, "device list: 列表 Hook 已挂载");
        } catch (Throwable t) {
            Log.e(TAG, "device list: 列表 Hook 失败", t);
        }

        installRowDecoration(module, classLoader);
    }

    private static void installRowDecoration(XposedModule module, ClassLoader classLoader) {
        try {
            Class<?> adapter = Class.forName("b6.e", false, classLoader);
            // getDeclaredMethod needs exact parameter types, so the ViewHolder class is loaded
            // from the same loader to match the adapter's signature.
            Class<?> holder = Class.forName("androidx.recyclerview.widget.RecyclerView$ViewHolder", false, classLoader);
            Method bind = adapter.getDeclaredMethod("onBindViewHolder", holder, int.class);
            module.hook(bind).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    // Argument 0 is the ViewHolder; decorating after the original bind means the
                    // row's new text overwrites what the original set.
                    decorateRow(chain.getArg(0));
                } catch (Throwable t) {
                    Log.w(TAG, "device list: 行内状态注入失败", t);
                }
                return result;
            });
            Log.i(TAG, "device list: 行内状态 Hook 已挂载");
        } catch (Throwable t) {
            Log.e(TAG, "device list: 行内状态 Hook 失败", t);
        }

        try {
            Class<?> page = Class.forName("com.meizu.earphone.biz.deviceList.activity.DeviceListActivity", false, classLoader);

            Method onCreate = page.getDeclaredMethod("onCreate", Bundle.class);
            module.hook(onCreate).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    watchState(chain.getThisObject());
                } catch (Throwable t) {
                    Log.w(TAG, "device list: 状态监听失败", t);
                }
                return result;
            });

            // onDestroy may be declared only on a superclass, so findInherited walks up to the
            // class that declares it before hooking.
            Method onDestroy = findInherited(page, "onDestroy");
            module.hook(onDestroy).intercept(chain -> {
                try {
                    // Unregistering runs before proceed, so the listener is already removed even
                    // if the original onDestroy throws.
                    unwatchState(chain.getThisObject());
                } catch (Throwable t) {
                    Log.w(TAG, "device list: 状态监听清理失败", t);
                }
                return chain.proceed();
            });
            Log.i(TAG, "device list: 列表页状态 Hook 已挂载");
        } catch (Throwable t) {
            Log.e(TAG, "device list: 列表页状态 Hook 失败", t);
        }
    }

    /**
     * Registers one Runnable with ModuleState; each run looks the list view up again and calls
     * notifyDataSetChanged on whatever adapter is attached, so rows are bound again.
     */
    private static void watchState(Object activity) {
        if (!(activity instanceof Activity owner)) {
            return;
        }
        ModuleState.ensure(owner);
        Runnable update = () -> {
            try {
                View content = owner.findViewById(android.R.id.content);
                if (content == null) {
                    return;
                }
                // The id is resolved by name at run time; 0 means no such resource, and
                // findViewById is then skipped.
                int recyclerId = owner.getResources().getIdentifier(
                        "scan_device_recycler_view", "id", owner.getPackageName());
                View list = recyclerId == 0 ? null : content.findViewById(recyclerId);
                if (list == null) {
                    return;
                }
                // Called reflectively so no RecyclerView type from the host loader is needed here.
                Object adapter = call(list, "getAdapter");
                if (adapter != null) {
                    call(adapter, "notifyDataSetChanged");
                }
            } catch (Throwable t) {
                Log.w(TAG, "device list: 刷新行失败", t);
            }
        };
        // The Runnable is kept on the decor view under LISTENER_TAG so unwatchState can remove
        // this same instance; without a window the tag is not set and unwatchState later finds
        // nothing.
        View root = owner.getWindow() == null ? null : owner.getWindow().getDecorView();
        if (root != null) {
            root.setTag(LISTENER_TAG, update);
        }
        ModuleState.addListener(update);
    }

    /**
     * Removes only the listener stored on this activity's decor view and clears the tag, so a
     * second call does nothing.
     */
    private static void unwatchState(Object activity) {
        if (!(activity instanceof Activity owner)) {
            return;
        }
        View root = owner.getWindow() == null ? null : owner.getWindow().getDecorView();
        Object listener = root == null ? null : root.getTag(LISTENER_TAG);
        if (listener instanceof Runnable r) {
            ModuleState.removeListener(r);
            root.setTag(LISTENER_TAG, null);
        }
    }

    /**
     * Key for the decor-view tag shared by watchState and unwatchState.
     */
    private static final int LISTENER_TAG = 0x0F1E0002;

    /**
     * Rows whose title fails looksLikeOurs are left alone; for matching rows the status text comes
     * from ModuleState.summary() and the icon view gets the case artwork.
     */
    private static void decorateRow(Object holder) {
        String summary = ModuleState.summary();
        Object row;
        try {
            // getField sees only public fields, inherited ones included, so itemView is found on
            // the ViewHolder base class; any failure skips the row.
            Field item = holder.getClass().getField("itemView");
            row = item.get(holder);
        } catch (Throwable t) {
            return;
        }
        if (!(row instanceof View root)) {
            return;
        }

        Context context = root.getContext();
        int titleId = context.getResources().getIdentifier(
                "dl_device_item_title", "id", context.getPackageName());
        int statusId = context.getResources().getIdentifier(
                "dl_device_item_connect_status", "id", context.getPackageName());
        // Either id resolving to 0 means the layout lacks that view, so the row is not touched.
        if (titleId == 0 || statusId == 0) {
            return;
        }
        View title = root.findViewById(titleId);
        View status = root.findViewById(statusId);
        if (!(title instanceof TextView titleView) || !(status instanceof TextView statusView)) {
            return;
        }

        if (!looksLikeOurs(String.valueOf(titleView.getText()))) {
            return;
        }
        // A null summary keeps the status text the original bind set.
        if (summary != null) {
            statusView.setText(summary);
        }
        int iconId = context.getResources().getIdentifier("icon", "id", context.getPackageName());
        View icon = iconId == 0 ? null : root.findViewById(iconId);
        if (icon instanceof ImageView iconView) {
            Artwork.apply(iconView, Artwork.CASE, 160);
        }
    }

    /**
     * Checks parameterless declared methods from type upward and stops before Object; example: if
     * only the parent declares onDestroy, the first lookup throws and the loop tries the parent.
     * Running out of classes throws NoSuchMethodException naming the starting type.
     */
    private static Method findInherited(Class<?> type, String name) throws NoSuchMethodException {
        Class<?> walk = type;
        while (walk != null && walk != Object.class) {
            try {
                return walk.getDeclaredMethod(name);
            } catch (NoSuchMethodException next) {
                walk = walk.getSuperclass();
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * getMethod finds only public methods, inherited ones included, and this helper passes no
     * arguments; exceptions thrown by the target arrive wrapped in InvocationTargetException.
     */
    private static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /**
     * A title matches if it equals the resolved name exactly, or if, lowercased with spaces
     * removed, it contains either of the two keywords resolveIdentity also uses; a renamed device
     * that lacks both keywords matches only through the first test.
     */
    private static boolean looksLikeOurs(String name) {
        if (name == null) {
            return false;
        }
        String configured = ourName();
        if (configured != null && configured.equals(name)) {
            return true;
        }
        String lower = name.toLowerCase(Locale.ROOT).replace(" ", "");
        return lower.contains("oppo") || lower.contains("enco");
    }

    /**
     * True only when the preferences hold a non-empty address; bonded devices are not consulted
     * here.
     */
    private static boolean hasDevice() {
        if (preferences == null) {
            return false;
        }
        String address = preferences.getString("address", null);
        return address != null && !address.isEmpty();
    }

    /**
     * Acts only on a Set and calls add on that same object, so the Set must be mutable. It stops
     * when device() yields null or when any entry already has an equal id, so repeated calls add
     * the device at most once; the id test uses case-sensitive String.equals.
     */
    private static void inject(Object result) throws Exception {
        if (!(result instanceof Set)) {
            return;
        }
        Set<Object> devices = (Set<Object>) result;

        Object mine = device();
        if (mine == null) {
            return;
        }
        String address = deviceId(mine);

        for (Object existing : devices) {
            if (address.equals(deviceId(existing))) {
                return;
            }
        }
        devices.add(mine);
        Log.i(TAG, "device list: 已注入 " + address);
    }

    /**
     * Reads the list from the hooked instance; for each entry whose inner model has the same id as
     * our device, 2 is written into that model's int field l. Null entries, null models and other
     * ids are skipped.
     */
    private static void markConnected(Object viewModel) throws Exception {
        Field deviceList = findField(viewModel.getClass(), "c", "f5336c");
        deviceList.setAccessible(true);
        Object list = deviceList.get(viewModel);
        if (!(list instanceof List<?>)) {
            return;
        }
        Object mine = device();
        if (mine == null) {
            return;
        }
        String address = deviceId(mine);
        for (Object item : (List<Object>) list) {
            if (item == null) {
                continue;
            }
            Field model = findField(item.getClass(), "b", "f5246b");
            model.setAccessible(true);
            Object deviceModel = model.get(item);
            if (deviceModel == null || !address.equals(deviceId(deviceModel))) {
                continue;
            }
            Field state = findField(deviceModel.getClass(), "l");
            state.setAccessible(true);
            state.setInt(deviceModel, 2);
        }
    }

    /**
     * Returns the first declared field found, trying names in order; only the given class is
     * searched, not its superclasses. Example: with c and f5336c both absent it throws
     * NoSuchFieldException with the message c/f5336c.
     */
    private static Field findField(Class<?> type, String... names) throws NoSuchFieldException {
        for (String name : names) {
            try {
                return type.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(String.join("/", names));
    }

    /**
     * The value is cast to String, so a non-String field value throws ClassCastException.
     */
    private static String deviceId(Object device) throws Exception {
        Field idField = findField(device.getClass(), "a", "f4497a");
        idField.setAccessible(true);
        return (String) idField.get(device);
    }

    /**
     * Resolves first on every call, so this stays null until some address is found.
     */
    static String ourAddress() {
        resolveIdentity();
        return resolvedAddress;
    }

    /**
     * Null or empty names are ignored; only the resolved name changes, not a device object already
     * cached by device().
     */
    static void updateName(String newName) {
        if (newName != null && !newName.isEmpty()) {
            resolvedName = newName;
        }
    }

    static String ourName() {
        resolveIdentity();
        return resolvedName;
    }

    /**
     * Returns at once after the first successful resolution. The preference address and name come
     * first; if the address is missing, the bonded list is scanned and the first device whose
     * name, lowercased with spaces removed, contains either keyword supplies both address and
     * name. With no address nothing is stored and the next call tries again; an empty name falls
     * back to the fixed default.
     */
    private static synchronized void resolveIdentity() {
        if (resolvedAddress != null && !resolvedAddress.isEmpty()) {
            return;
        }
        String address = preferences == null ? null : preferences.getString("address", null);
        String name = preferences == null ? null : preferences.getString("name", null);
        if (address == null || address.isEmpty()) {
            try {
                // getBondedDevices can throw SecurityException without Bluetooth permission; that
                // is logged and treated as no address.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        String candidate = device.getName();
                        if (candidate == null) {
                            continue;
                        }
                        String lower = candidate.toLowerCase(Locale.ROOT).replace(" ", "");
                        if (lower.contains("oppo") || lower.contains("enco")) {
                            address = device.getAddress();
                            name = candidate;
                            Log.i(TAG, "device list: 从蓝牙配对列表取到 " + name);
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "device list: 查询配对设备失败", t);
            }
        }
        if (address == null || address.isEmpty()) {
            return;
        }
        if (name == null || name.isEmpty()) {
            name = "OPPO Enco X2";
        }
        resolvedAddress = address;
        resolvedName = name;
    }

    /**
     * Gives other classes access to device(), turning any reflective failure into null after
     * logging it.
     */
    static Object injectedDevice() {
        try {
            return device();
        } catch (Throwable t) {
            Log.w(TAG, "device list: 构建设备实例失败", t);
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static synchronized Object device() throws Exception {
        if (injected != null) {
            return injected;
        }
        if (loader == null) {
            return null;
        }
        resolveIdentity();
        String address = resolvedAddress;
        String name = resolvedName;
        if (address == null || address.isEmpty()) {
            Log.i(TAG, "device list: 没有可用设备地址");
            return null;
        }

        // Passing true initializes these classes, unlike the lookups in install.
        Class<?> audioDevice = Class.forName(AUDIO_DEVICE, true, loader);
        Class transportEnum = Class.forName(TRANSPORT_TYPE, true, loader);
        // Enum.valueOf throws IllegalArgumentException if BREDR is absent, and that propagates to
        // the caller.
        Enum transportType = Enum.valueOf(transportEnum, "BREDR");

        // getConstructor needs this exact public signature of eleven parameters; the address is
        // passed in both the first and third positions.
        Constructor<?> ctor = audioDevice.getConstructor(
                String.class, String.class,
                String.class, String.class,
                int.class, transportEnum,
                boolean.class, Boolean.class, String.class, Boolean.class, String.class);

        injected = ctor.newInstance(
                address, "flymeears:third-party", address, name,
                0, transportType, true,
                null, null, null, null);
        Log.i(TAG, "device list: 构造设备 " + name + "（" + address + "）");
        return injected;
    }
}
