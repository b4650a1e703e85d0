/*
 * Hooks the host's earphone popup so that, once the host fragment has built its view, the case and
 * bud images are replaced with ArtProvider assets, absent slots are hidden, an empty name is
 * filled from the Bluetooth device and charging badges follow a battery flag bit. Each step reads
 * the fragment's mMzfpDevice field by reflection and calls its battery getters, where a negative
 * value marks an absent slot. A second hook remembers the popup Activity when it is created and
 * registers a single ModuleState listener. That listener finishes the Activity once state is known
 * and the earphone is not connected. Failures are logged and swallowed so the host popup still
 * shows.
 */
package io.github.zenrovel.flymeears.hook;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.zenrovel.flymeears.popup.ArtProvider;
import io.github.libxposed.api.XposedModule;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class EarphonePopupHooks {
    private static final String TAG = "FlymeEars";
    private static final String FRAGMENT =
            "com.meizu.bluetooth.sdk.MzfpDeviceConnectedFragment";
    /** 承载耳机弹窗的 Activity。 */
    private static final String POPUP_ACTIVITY = "com.meizu.bluetooth.sdk.MzfpDailogActivity";
    /**
     * Tested against the raw battery int: 173 & 0x80 = 128, which is non-zero and so reads as
     * charging, while 45 & 0x80 = 0 reads as not charging.
     */
    private static final int CHARGING_FLAG = 0x80;

    /**
     * Set once by installCloseListener and never cleared here, so ModuleState gets one listener
     * however many popups are created.
     */
    private static Runnable closeListener;

    /** 当前承载我们耳机弹窗的 Activity。 */
    private static WeakReference<Activity> popupActivity = new WeakReference<>(null);

    private EarphonePopupHooks() {
    }

    /**
     * A missing fragment class ends installation before the Activity hook is attached, and any
     * other failure is logged instead of being thrown to the caller.
     */
    public static void install(XposedModule module, ClassLoader hostClassLoader) {
        try {
            Class<?> fragment = Class.forName(FRAGMENT, false, hostClassLoader);
            Method onViewCreated = fragment.getDeclaredMethod(
                    "onViewCreated", View.class, Bundle.class);
            // The host's onViewCreated runs first so that the views and the fragment's fields
            // exist before apply edits them, and its result is returned unchanged.
            module.hook(onViewCreated).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    // Errors from apply are caught here so a failed adjustment never stops the
                    // popup from appearing.
                    apply(chain.getThisObject(), (View) chain.getArg(0));
                } catch (Throwable error) {
                    Log.w(TAG, "popup hook: 修正弹窗内容失败", error);
                }
                return result;
            });
            Log.i(TAG, "popup hook: 已挂载 " + FRAGMENT);

            // 弹窗跟着耳机走：记下宿主的 MzfpDailogActivity，并在耳机断开时主动关掉它。
            Class<?> activity = Class.forName(POPUP_ACTIVITY, false, hostClassLoader);
            module.hook(activity.getDeclaredMethod("onCreate", Bundle.class))
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        Object host = chain.getThisObject();
                        if (host instanceof Activity) {
                            // Held weakly so this static field does not keep a closed popup alive;
                            // a newer popup replaces the older reference.
                            popupActivity = new WeakReference<>((Activity) host);
                            ModuleState.ensure((Activity) host);
                            // After the first call this returns early, so calling it on every
                            // onCreate is harmless.
                            installCloseListener();
                        }
                        return result;
                    });
            Log.i(TAG, "popup hook: 弹窗生命周期 Hook 已挂载");
        } catch (ClassNotFoundException ignored) {
            Log.i(TAG, "popup hook: 未找到 " + FRAGMENT);
        } catch (Throwable error) {
            Log.e(TAG, "popup hook: 安装失败", error);
        }
    }

    private static void installCloseListener() {
        if (closeListener != null) {
            return;
        }
        // popupActivity is read when the listener runs, so it targets the latest popup and does
        // nothing when that popup is gone or already finishing.
        closeListener = () -> {
            Activity host = popupActivity.get();
            if (host == null || host.isFinishing() || host.isDestroyed()) {
                return;
            }
            // 状态还没拿到时不关。
            if (ModuleState.hasState() && !ModuleState.connected()) {
                Log.i(TAG, "popup hook: 耳机已断开，关闭弹窗");
                host.finish();
            }
        };
        ModuleState.addListener(closeListener);
    }

    /**
     * If any getter throws, the slots after it are not processed and keep whatever visibility the
     * host gave them.
     */
    private static void applyCharging(View root, Object fragment) {
        try {
            Object device = field(fragment.getClass(), fragment, "mMzfpDevice");
            if (device == null) {
                return;
            }
            setCharging(root, "iv_bat_charge",
                    (int) device.getClass().getMethod("getBoxBattery").invoke(device));
            setCharging(root, "iv_left_charge",
                    (int) device.getClass().getMethod("getLeftBattery").invoke(device));
            setCharging(root, "iv_right_charge",
                    (int) device.getClass().getMethod("getRightBattery").invoke(device));
        } catch (Throwable error) {
            Log.w(TAG, "popup hook: 标记充电失败", error);
        }
    }

    /**
     * A negative value marks an absent slot that hideMissingComponents deals with, so the badge is
     * left as it is. Ids are looked up by name in the host package, and a zero id or a missing
     * view is skipped.
     */
    private static void setCharging(View root, String name, int battery) {
        if (battery < 0) {
            return;
        }
        int id = root.getResources().getIdentifier(name, "id", "com.meizu.earphone");
        if (id == 0) {
            return;
        }
        View target = root.findViewById(id);
        if (target == null) {
            return;
        }
        // 电量 raw 值的 0x80 位表示正在充电。
        boolean charging = (battery & CHARGING_FLAG) != 0;
        // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift when
        // charging starts or stops.
        target.setVisibility(charging ? View.VISIBLE : View.INVISIBLE);
        Log.i(TAG, "popup hook: " + name + " raw=" + battery + " charging=" + charging);
    }

    private static void apply(Object fragment, View root) {
        // The hook passes getArg(0) without checking it, and every step below looks up views under
        // root, so a null root ends here.
        if (root == null) {
            return;
        }

        replace(root, "iv_tws_box", ArtProvider.CASE);
        replace(root, "iv_tws_left", ArtProvider.BUD_LEFT);
        replace(root, "iv_tws_right", ArtProvider.BUD_RIGHT);
        hideMissingComponents(root, fragment);
        applyName(fragment);
        applyCharging(root, fragment);
    }

    /** 电量小于 0 的槽位视作不存在，隐藏其电量与图标。 */
    private static void hideMissingComponents(View root, Object fragment) {
        // The getters are called again here, independently of applyCharging; an exception after
        // the box check leaves the left and right slots untouched.
        try {
            Object device = field(fragment.getClass(), fragment, "mMzfpDevice");
            if (device == null) {
                return;
            }
            int box = (int) device.getClass().getMethod("getBoxBattery").invoke(device);
            if (box < 0) {
                hide(root, "box_charge_content");
                hide(root, "iv_box_icon");
            }
            int left = (int) device.getClass().getMethod("getLeftBattery").invoke(device);
            if (left < 0) {
                hide(root, "left_charge_content");
                hide(root, "iv_left_icon");
            }
            int right = (int) device.getClass().getMethod("getRightBattery").invoke(device);
            if (right < 0) {
                hide(root, "right_charge_content");
                hide(root, "iv_right_icon");
            }
        } catch (Throwable error) {
            Log.w(TAG, "popup hook: 隐藏缺失电量失败", error);
        }
    }

    /** 用 INVISIBLE 而非 GONE，保留占位。 */
    private static void hide(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", "com.meizu.earphone");
        if (id == 0) {
            return;
        }
        View target = root.findViewById(id);
        if (target != null) {
            target.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Decodes the asset through the content resolver into a Bitmap first and uses setImageURI only
     * when decoding returns null or throws. A name that is absent from the layout is logged, and a
     * view that is not an ImageView is left alone.
     */
    private static void replace(View root, String name, String asset) {
        int id = root.getResources().getIdentifier(name, "id", "com.meizu.earphone");
        if (id == 0) {
            Log.i(TAG, "popup hook: 布局里没有 " + name);
            return;
        }

        View view = root.findViewById(id);
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            Uri uri = ArtProvider.uri(asset);
            try {
                // 按比例缩放，不拉伸图片。
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // 先直接解码成位图。
                try (InputStream stream =
                             image.getContext().getContentResolver().openInputStream(uri)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                        return;
                    }
                } catch (Throwable ignored) {
                    // 读不出来就退回 setImageURI。
                }
                // 读不出来再退回原路。
                image.setImageURI(null);
                image.setImageURI(uri);
                // An empty drawable after the fallback is only logged, and the view is left
                // without an image.
                if (image.getDrawable() == null) {
                    Log.w(TAG, "popup hook: " + name + " 读取为空 " + uri);
                }
            } catch (Throwable error) {
                Log.w(TAG, "popup hook: " + name + " 设定失败 " + uri, error);
            }
        }
    }

    /** 名称为空时用蓝牙设备名（或地址）兜底。 */
    private static void applyName(Object fragment) {
        // Only an empty TextView is filled, so a name the host already shows is kept; if
        // nameTextView does not hold a TextView, nothing changes.
        try {
            Class<?> type = fragment.getClass();
            Object device = field(type, fragment, "mMzfpDevice");
            Object view = field(type, fragment, "nameTextView");
            if (!(view instanceof TextView)) {
                return;
            }

            TextView name = (TextView) view;
            if (name.getText().length() > 0) {
                return;
            }

            String fallback = deviceName(device);
            // A null or empty fallback leaves the field blank.
            if (fallback != null && !fallback.isEmpty()) {
                name.setText(fallback);
            }
        } catch (SecurityException ignored) {
            // 宿主没有蓝牙权限时读不到设备名，保留原名。
            Log.i(TAG, "popup hook: 宿主无蓝牙权限，名称沿用 ModelInfo");
        } catch (Throwable error) {
            Log.w(TAG, "popup hook: 名称兜底失败", error);
        }
    }

    /**
     * Returns null for a null device or when getBluetoothDevice returns anything other than a
     * BluetoothDevice. Otherwise it returns the name, or the address when the name is null;
     * reflection errors propagate to applyName.
     */
    private static String deviceName(Object device) throws ReflectiveOperationException {
        if (device == null) {
            return null;
        }

        Object bluetoothDevice = device.getClass().getMethod("getBluetoothDevice").invoke(device);
        if (!(bluetoothDevice instanceof BluetoothDevice)) {
            return null;
        }

        String name = ((BluetoothDevice) bluetoothDevice).getName();
        return name != null ? name : ((BluetoothDevice) bluetoothDevice).getAddress();
    }

    /**
     * getDeclaredField searches only the given class, not its superclasses, so a field declared on
     * a parent of the runtime fragment class throws NoSuchFieldException, which the callers catch.
     */
    private static Object field(Class<?> type, Object target, String name)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
