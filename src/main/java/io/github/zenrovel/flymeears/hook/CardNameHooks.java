/*
 * Hooks a provider's query so the earphone card shows the Bluetooth full name instead of a
 * shortened one. After the original query runs, rewrite copies a MatrixCursor row by row and
 * passes each row's value column through withFullName. withFullName derives the short name by
 * removing a leading brand word from DeviceListHooks.ourName(). A new cursor is returned only when
 * some value changed; otherwise the original comes back.
 */
package io.github.zenrovel.flymeears.hook;

import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

/**
 * 设备中心耳机卡片名字补成全名。
 *
 * 插件从配置 provider `com.meizu.earphone.biz.devicecontrol.SPProvider` 的 **query** 读名字，
 * 返回 MatrixCursor。我们 hook 这个 query，把结果里 `value` 列中的短名换成蓝牙全名 ——
 * 只改展示，不触连接/逻辑。
 */
public final class CardNameHooks {

    private static final String TAG = "FlymeEars";
    private static final String PROVIDER = "com.meizu.earphone.biz.devicecontrol.SPProvider";
    private static boolean logged;

    private CardNameHooks() {}

    public static void install(XposedModule module, ClassLoader cl) {
        try {
            // query(Uri, String[] proj, String sel, String[] selArgs, String sort)
            Method q = Class.forName(PROVIDER, false, cl).getDeclaredMethod("query",
                    Uri.class, String[].class, String.class, String[].class, String.class);
            // Any error during the rewrite falls back to the original result, so the host still
            // receives its own data.
            module.hook(q).intercept(chain -> {
                Object result = chain.proceed();
                try { return rewrite(result); } catch (Throwable t) {
                    Log.w(TAG, "card: 改写卡片名称失败", t); return result;
                }
            });
            Log.i(TAG, "card: 设备中心名称 Hook 已挂载");
        } catch (Throwable t) {
            Log.w(TAG, "card: 设备中心名称 Hook 失败", t);
        }
    }

    /** 遍历 MatrixCursor 行，把 value 含短名（去品牌前缀）的补回全名；有改动则返回新 Cursor。 */
    private static Object rewrite(Object result) {
        if (!(result instanceof MatrixCursor)) return result;
        MatrixCursor src = (MatrixCursor) result;
        // Empty cursors and cursors without a value column are returned as they are.
        if (src.getCount() == 0) return result;
        int valueIdx = src.getColumnIndex("value");
        if (valueIdx < 0) return result;

        // Every column is copied through getString, so the new cursor holds each cell as text. row
        // is reused across iterations, which is why each added row is its own copy.
        String[] cols = src.getColumnNames();
        MatrixCursor out = new MatrixCursor(cols);
        boolean swapped = false;
        String[] row = new String[cols.length];
        // Rewinding to -1 makes the loop start at the first row, whatever position the cursor was
        // left at.
        src.moveToPosition(-1);
        while (src.moveToNext()) {
            for (int i = 0; i < cols.length; i++) row[i] = src.getString(i);
            if (valueIdx < row.length) {
                String orig = row[valueIdx];
                String fixed = withFullName(orig);
                if (fixed != null && !fixed.equals(orig)) { row[valueIdx] = fixed; swapped = true; }
            }
            out.addRow(row.clone());
        }
        // Only a replaced cursor is closed; the original goes back to the caller rewound.
        if (swapped) src.close(); else src.moveToPosition(-1);
        if (swapped && !logged) {
            logged = true;
            Log.i(TAG, "card: 卡片名称已用蓝牙全名修正");
        }
        return swapped ? out : result;
    }

    /**
     * 若 value 含短名（{@link DeviceListHooks#ourName} 去品牌前缀）而不含全名 → 把短名替成全名；已是
     * 全名或不含短名 → 原样。
     */
    static String withFullName(String value) {
        String fullName = DeviceListHooks.ourName();
        // If the value already contains the full name there is nothing to do, which also stops a
        // second pass from prefixing the brand twice.
        if (value == null || fullName == null || fullName.isEmpty() || value.contains(fullName)) return value;
        // Example: a full name made of one of these words, a space and "Air 3" gives the short
        // name "Air 3", and the value "Air 3 设置" becomes the full name followed by " 设置". The
        // match ignores case. A full name without such a prefix leaves shortName equal to it, so
        // the value is returned unchanged.
        String shortName = fullName.replaceFirst("(?i)^(OPPO|realme|OnePlus|MEIZU|Meizu)\\s+", "");
        if (shortName.isEmpty() || shortName.equals(fullName) || !value.contains(shortName)) return value;
        // Every occurrence of the short name is replaced.
        return value.replace(shortName, fullName);
    }

}
