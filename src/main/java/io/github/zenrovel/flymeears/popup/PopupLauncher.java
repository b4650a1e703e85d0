/*
 * Opens the Meizu earphone app's popup dialog for a bonded OPPO or Enco headset, passing it
 * objects built from that app's own classes. show loads the app's code through a package context,
 * builds its device object by reflection with the battery levels, and puts that object in an
 * explicit intent. It then tries to build a model-info bean by writing a parcel layout by hand and
 * reading it back through the class's CREATOR, pointing it at the case image from ArtProvider. If
 * that fails, the popup is still started without it.
 */
package io.github.zenrovel.flymeears.popup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Collections;
import java.util.Locale;

/**
 * Launches Meizu's built-in earphone popup with the device name and the
 * left, right and case battery levels. Case artwork is served by {@link ArtProvider}.
 */
public final class PopupLauncher {
    private static final String TAG = "FlymeEars";
    private static final String PACKAGE = "com.meizu.earphone";
    private static final String ACTIVITY = "com.meizu.bluetooth.sdk.MzfpDailogActivity";

    private PopupLauncher() {
    }

    /**
     * Returns the first bonded device, in the set's iteration order, whose name contains oppo or
     * enco ignoring case and spaces, e.g. OPPO Enco X2 becomes oppoencox2; returns null when there
     * is no adapter, no match or no Bluetooth permission.
     */
    public static BluetoothDevice findEncoDevice() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return null;
            }
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String name = device.getName();
                if (name == null) {
                    continue;
                }
                String lower = name.toLowerCase(Locale.ROOT).replace(" ", "");
                if (lower.contains("oppo") || lower.contains("enco")) {
                    return device;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "popup: 缺少蓝牙权限");
        }
        return null;
    }

    public static boolean show(Context context, BluetoothDevice device, int leftRaw, int rightRaw, int caseRaw,
                               boolean leftCharging, boolean rightCharging, boolean caseCharging) {
        if (device == null) {
            Log.w(TAG, "popup: 没有可用的 OPPO/Enco 设备");
            return false;
        }
        String name = displayName(device);
        try {
            // CONTEXT_INCLUDE_CODE lets the returned class loader load the earphone app's classes,
            // which the bean types below need.
            Context dialogContext = context.createPackageContext(PACKAGE,
                Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader loader = dialogContext.getClassLoader();
            Object mzfpDevice = buildDevice(loader, device,
                withCharging(leftRaw, leftCharging),
                withCharging(rightRaw, rightCharging),
                withCharging(caseRaw, caseCharging));
            Intent intent = baseIntent(loader, mzfpDevice);
            try {
                Object info = buildModelInfo(loader, name);
                try {
                    // The grant lets the earphone package open the case URI on this module's
                    // provider, which the model info refers to.
                    context.grantUriPermission(PACKAGE, ArtProvider.uri(ArtProvider.CASE),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Throwable ignored) {
                    // a failed grant must not block the popup
                }
                intent.putExtra("DIALOG_MODEL_INFO", (Parcelable) info);
                intent.putExtra("NETWORK_ENABLE", true);
            } catch (Throwable t) {
                Log.w(TAG, "popup: 构造 ModelInfo 失败，退回内置外观", t);
                // Without model info the popup is still started, with NETWORK_ENABLE false instead
                // of true.
                intent.putExtra("NETWORK_ENABLE", false);
            }
            context.startActivity(intent);
            Log.i(TAG, "popup: 已唤起原生弹窗 " + device.getAddress() + " / " + name);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "popup: 唤起失败", t);
            return false;
        }
    }

    private static String displayName(BluetoothDevice device) {
        String name = device.getName();
        return name == null || name.isEmpty() ? "OPPO Enco X2" : name;
    }

    private static Intent baseIntent(ClassLoader loader, Object mzfpDevice) {
        return new Intent().setClassName(PACKAGE, ACTIVITY)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("DIALOG_TYPE_KEY", 1)
            .putExtra("MZFP_DEVICE_KEY", (Parcelable) mzfpDevice)
            .putExtra("IS_CONNECTED", true);
    }

    /**
     * Setters are found by exact parameter type, so int.class and long.class match primitive
     * parameters, and invoke unboxes the boxed values.
     */
    private static Object buildDevice(ClassLoader loader, BluetoothDevice bluetoothDevice,
                                      int left, int right, int box) throws Exception {
        Class<?> cls = Class.forName("com.meizu.bluetooth.sdk.MzfpDevice", true, loader);
        Object mzfp = cls.getConstructor(BluetoothDevice.class).newInstance(bluetoothDevice);
        set(cls, mzfp, "setDeviceId", String.class, bluetoothDevice.getAddress());
        set(cls, mzfp, "setLeftBattery", int.class, left);
        set(cls, mzfp, "setRightBattery", int.class, right);
        set(cls, mzfp, "setBoxBattery", int.class, box);
        set(cls, mzfp, "setShowTime", long.class, System.currentTimeMillis());
        return mzfp;
    }

    private static Object buildModelInfo(ClassLoader loader, String encoName) throws Exception {
        Class<?> root = Class.forName("com.meizu.bluetooth.sdk.MzfpModelInfoBean", true, loader);
        Class<?> data = Class.forName("com.meizu.bluetooth.sdk.MzfpModelInfoBean$ModelData", true, loader);
        Class<?> resource = Class.forName("com.meizu.bluetooth.sdk.MzfpModelInfoBean$ResourceItem", true, loader);
        // the beans are built by writing their parcel layout and reading it back through CREATOR
        Object caseResource = readFromParcel(resource, parcel -> {
            parcel.writeString(ArtProvider.uri(ArtProvider.CASE).toString());
            parcel.writeString(null);
            parcel.writeString(null);
            parcel.writeStringList(null);
        });
        Object modelData = readFromParcel(data, parcel -> {
            parcel.writeInt(0);
            parcel.writeString(null);
            parcel.writeString(null);
            parcel.writeString(null);
            parcel.writeInt(0);
            parcel.writeParcelable(null, 0);
            parcel.writeString("enco-x2");
            parcel.writeString(encoName);
            parcel.writeString(null);
            parcel.writeInt(0);
            // The case resource built above is nested as the only item of this list.
            parcel.writeTypedList(Collections.singletonList((Parcelable) caseResource));
            parcel.writeString(null);
            parcel.writeString(null);
        });
        return readFromParcel(root, parcel -> {
            parcel.writeByte((byte) 1);
            parcel.writeString(null);
            parcel.writeInt(0);
            // The model data is nested as a Parcelable, so it is written with its class name ahead
            // of its fields.
            parcel.writeParcelable((Parcelable) modelData, 0);
        });
    }

    @SuppressWarnings("unchecked")
    private static Object readFromParcel(Class<?> type, ParcelWriter writer) throws Exception {
        Parcel parcel = Parcel.obtain();
        try {
            writer.write(parcel);
            // The position is rewound after writing so that createFromParcel reads from the start.
            parcel.setDataPosition(0);
            Object creator = type.getField("CREATOR").get(null);
            // CREATOR is read as a public static field and its createFromParcel is called by
            // reflection, since these types exist only in the other app's loader.
            return creator.getClass()
                .getMethod("createFromParcel", Parcel.class)
                .invoke(creator, parcel);
        } finally {
            // The parcel is recycled even if creation throws.
            parcel.recycle();
        }
    }

    /**
     * Unlike Consumer, it lets the writer lambdas throw checked exceptions.
     */
    private interface ParcelWriter {
        void write(Parcel parcel) throws Exception;
    }

    private static void set(Class<?> cls, Object object, String method,
                            Class<?> type, Object value) throws ReflectiveOperationException {
        // getMethod sees public methods only, including inherited ones.
        cls.getMethod(method, type).invoke(object, value);
    }

    private static int withCharging(int level, boolean charging) {
        // Sets bit 0x80 on a charging level, e.g. 60 while charging gives 188; negative levels
        // pass through unchanged.
        return level >= 0 && charging ? level | 0x80 : level;
    }
}
