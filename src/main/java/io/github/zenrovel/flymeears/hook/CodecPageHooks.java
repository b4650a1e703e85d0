/*
 * Adds an LDAC row to the host app's high-quality codec page and keeps its check mark in step with
 * the device's current codec. install hooks the page's onCreate, where injectRow builds the row by
 * cloning the LHDC row from a freshly inflated copy of the page layout, relabels it, and inserts
 * it under the live LHDC row. applyCurrent then reads the current status object and passes it to
 * applyRow. A second hook calls applyRow after every call to m, using m's argument. The decor
 * view's ROW_TAG tag is the shared state: injectRow sets it, applyRow does nothing until it is
 * set, and tapping the row broadcasts a codec change to SystemUI.
 */
package io.github.zenrovel.flymeears.hook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.zenrovel.flymeears.EncoIntents;
import io.github.libxposed.api.XposedModule;

/**
 * 在原生「高品质」页（{@value #PAGE}）的 LHDC 行之后，额外注入一行 LDAC。
 *
 * <p>新行从 {@code cfg_activity_high_quality} 布局中克隆 {@code @id/lhdc} 那一行，只改标题/描述文字，
 * 行内 ImageView 作为勾选图标供 {@link #applyRow} 按状态显隐；背景沿用原生资源。
 * 勾选在 {@code onCreate} 以及每次 {@code m(AudioFunctionStatusModel)} 刷新后按 modelMode 是否为 LDAC 更新。
 */
public final class CodecPageHooks {
    private static final String TAG = "FlymeEars";
    private static final String PAGE = "com.meizu.earphone.biz.configuration.activity.CfgHighQualityActivity";
    /** 在 decorView 上记录已注入的新行，避免重复插入。 */
    private static final int ROW_TAG = 0x0F1E0011;
    /** 在新行上记录「选中时显示的勾选图标」。 */
    private static final int INDICATOR_TAG = 0x0F1E0012;

    private static final String LDAC_TITLE = "LDAC";
    private static final String LDAC_DESC = "高解析无线音频，需耳机与手机同时支持";

    private CodecPageHooks() {}

    /** 挂载高品质页的 onCreate 与 m(AudioFunctionStatusModel) 两处 Hook。 */
    public static void install(XposedModule module, ClassLoader cl) throws Exception {
        // The class is loaded through the target's class loader with initialize set to false, so
        // resolving it for hooking does not run its static initializers.
        Class<?> activity = Class.forName(PAGE, false, cl);

        // 注入 LDAC 行 + 复原当前勾选：onCreate 后视图树才就绪。
        module.hook(activity.getDeclaredMethod("onCreate", Bundle.class))
                .intercept(chain -> {
                    // The original onCreate runs first so the content view exists. Any failure is
                    // logged and swallowed, so the page still opens with only its native rows.
                    Object result = chain.proceed();
                    try {
                        Object self = chain.getThisObject();
                        if (self instanceof Activity) {
                            Activity page = (Activity) self;
                            injectRow(page);
                            applyCurrent(page);
                        }
                    } catch (Throwable throwable) {
                        Log.w(TAG, "codec: 注入 LDAC 行失败", throwable);
                    }
                    return result;
                });

        // 每次原生刷新勾选后，按 modelMode 是否为 LDAC 同步 LDAC 行的勾选。
        module.hook(activity.getDeclaredMethod("m",
                Class.forName(Host.STATUS, false, cl)))
                .intercept(chain -> {
                    // The native refresh runs first, so applyRow's hiding of the AAC and LHDC
                    // indicators comes last for each refresh.
                    Object result = chain.proceed();
                    try {
                        Object self = chain.getThisObject();
                        if (self instanceof Activity) {
                            applyRow((Activity) self, chain.getArg(0));
                        }
                    } catch (Throwable throwable) {
                        Log.w(TAG, "codec: 刷新 LDAC 勾选失败", throwable);
                    }
                    return result;
                });

        Log.i(TAG, "codec: 高品质页 LDAC 行 Hook 已挂载");
    }

    /** 在 LHDC 行下方插入一行 LDAC（与 LHDC 同容器、同边框样式），重复调用幂等。 */
    private static void injectRow(Activity activity) {
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (decor == null) {
            return;
        }
        Resources res = activity.getResources();
        String pkg = activity.getPackageName();
        // A stored row counts as injected only while it still has a parent. If it was detached,
        // injection runs again and overwrites the tag.
        if (decor.getTag(ROW_TAG) instanceof View && ((View) decor.getTag(ROW_TAG)).getParent() != null) {
            return; // 已注入
        }

        int layoutId = res.getIdentifier("cfg_activity_high_quality", "layout", pkg);
        int lhdcId = res.getIdentifier("lhdc", "id", pkg);
        if (layoutId == 0 || lhdcId == 0) {
            Log.w(TAG, "codec: 找不到高品质页资源");
            return;
        }
        // Inflating with a null root gives a detached tree that only serves as a styled source
        // row. The row must be removed from its template parent, because addView throws
        // IllegalStateException for a view that already has a parent.
        View template = activity.getLayoutInflater().inflate(layoutId, null, false);
        View lhdcRow = template.findViewById(lhdcId);
        if (!(lhdcRow instanceof LinearLayout) || !(lhdcRow.getParent() instanceof ViewGroup)) {
            Log.w(TAG, "codec: 克隆 LHDC 行失败");
            return;
        }
        ViewGroup templateGroup = (ViewGroup) lhdcRow.getParent();
        templateGroup.removeView(lhdcRow);

        // 只换文字 + 隐藏勾选图标；背景沿用 LHDC 模板。
        rebrand(lhdcRow);
        lhdcRow.setId(View.generateViewId()); // 避免与已插入的原生 LHDC 行 id 冲突
        ImageView indicator = findIndicator(lhdcRow);
        if (indicator != null) {
            // The indicator is reached later through INDICATOR_TAG rather than by id, so its new
            // generated id is never looked up.
            indicator.setId(View.generateViewId());
            lhdcRow.setTag(INDICATOR_TAG, indicator);
        }

        // 插入到原生 LHDC 行之下（与 LHDC 同级、不同 id）。
        View liveLhdc = activity.findViewById(lhdcId);
        int modeFrameId = res.getIdentifier("lhdc_mode", "id", pkg);
        View modeFrame = modeFrameId == 0 ? null : activity.findViewById(modeFrameId);
        ViewGroup container = (liveLhdc == null ? null
                : liveLhdc.getParent() instanceof ViewGroup ? (ViewGroup) liveLhdc.getParent() : null);
        if (container == null) {
            container = (ViewGroup) lhdcRow.getParent();
        }
        if (container == null) {
            Log.w(TAG, "codec: 找不到高品质页容器");
            return;
        }
        // With a live LHDC row at index 2, insertAt is 3. If the lhdc_mode frame sits at index 1,
        // the check below moves insertAt to 1. With no live LHDC row, the row is appended at the
        // end.
        int insertAt = (liveLhdc != null) ? container.indexOfChild(liveLhdc) + 1 : container.getChildCount();
        // 放在 lhdc_mode 区块之前。
        if (modeFrame != null && container.indexOfChild(modeFrame) >= 0 && insertAt > container.indexOfChild(modeFrame)) {
            insertAt = container.indexOfChild(modeFrame);
        }
        // The index is capped at the child count because addView rejects an index past the end.
        insertAt = Math.min(insertAt, container.getChildCount());
        container.addView(lhdcRow, insertAt);

        // 原生 LHDC 行改用中段背景，新行作为末行用底部背景。
        int middleBkg = res.getIdentifier("immersive_item_bkg_middle", "drawable", pkg);
        int footBkg = res.getIdentifier("immersive_item_bkg_foot", "drawable", pkg);
        // The live LHDC row takes the middle background and the new row the foot background. A
        // drawable name that does not resolve (id 0) leaves that background unchanged.
        if (liveLhdc != null && middleBkg != 0) {
            liveLhdc.setBackgroundResource(middleBkg);
        }
        if (footBkg != 0) {
            lhdcRow.setBackgroundResource(footBkg);
        }

        // The tag is set only after a successful addView. An aborted injection leaves no tag, and
        // applyRow stays inert.
        decor.setTag(ROW_TAG, lhdcRow);
        // The click only sends the broadcast. The check mark changes only when applyRow runs.
        lhdcRow.setOnClickListener(v -> select(activity));
        Log.i(TAG, "codec: 已插入 LDAC 行 index=" + container.indexOfChild(lhdcRow));
    }

    /** 把模板 LHDC 行就地改成 LDAC 文字，并先隐藏勾选图标。 */
    private static void rebrand(View row) {
        if (!(row instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) row;
        if (group.getChildCount() == 0) {
            return;
        }
        // The row is assumed to hold a text column at child 0, with title and description at its
        // children 0 and 1. getChildAt returns null for an out-of-range index, so a different
        // structure fails the instanceof checks and is skipped rather than throwing.
        View textCol = group.getChildAt(0);
        if (textCol instanceof ViewGroup) {
            ViewGroup cols = (ViewGroup) textCol;
            View title = cols.getChildAt(0);
            if (title instanceof TextView) {
                ((TextView) title).setText(LDAC_TITLE);
            }
            View desc = cols.getChildAt(1);
            if (desc instanceof TextView) {
                ((TextView) desc).setText(LDAC_DESC);
            }
        }
        // 行内第二个子 View 是勾选图标，默认隐藏，由 applyRow 按状态显示。
        View trailing = group.getChildCount() > 1 ? group.getChildAt(1) : null;
        if (trailing instanceof ImageView) {
            trailing.setVisibility(View.GONE);
        }
    }

    /** 找文字列之后的勾选图标（按结构定位）。 */
    private static ImageView findIndicator(View row) {
        // This uses the same structural rule as rebrand. If child 1 is not an ImageView, no
        // INDICATOR_TAG is set and applyRow has no check mark to show.
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
            View second = ((ViewGroup) row).getChildAt(1);
            if (second instanceof ImageView) {
                return (ImageView) second;
            }
        }
        return null;
    }

    /** 点击 LDAC 行：向 SystemUI 发送切换编解码的广播（codec=3，hi_res=false）。 */
    private static void select(Activity activity) {
        Log.i(TAG, "codec: 原生页面选择 LDAC");
        try {
            // setPackage restricts delivery to the SystemUI package. Codec 3 is the same value
            // applyRow treats as LDAC. Any send failure is only logged.
            activity.sendBroadcast(
                    new Intent(EncoIntents.ACTION_SET_CODEC)
                            .setPackage("com.android.systemui")
                            .putExtra(EncoIntents.EXTRA_CODEC, 3)
                            .putExtra(EncoIntents.EXTRA_HI_RES, false));
        } catch (Throwable t) {
            Log.w(TAG, "codec: 下发 LDAC 失败", t);
        }
    }

    /** 打开页面时按当前状态模型复原勾选。 */
    private static void applyCurrent(Activity activity) {
        Object status = null;
        try {
            // If the activity's field yields null, Host.device() is tried instead. Any exception
            // leaves status null, and nothing is applied on open.
            Object model = Host.readField(activity, "b", "f4566b"); // CfgHighQualityActivity.b
            if (model == null) {
                model = Host.device();
            }
            if (model != null) {
                // The value returned by n is used as the status model, the same kind of object m
                // receives in the refresh hook.
                status = Host.call(model, "n");
            }
        } catch (Throwable t) {
            Log.w(TAG, "codec: 读取当前模型失败", t);
        }
        if (status != null) {
            applyRow(activity, status);
        }
    }

    /** LDAC 被选中时显示 LDAC 行的勾选图标，并隐藏 AAC/LHDC 勾选与 lhdc_mode 区块。 */
    private static void applyRow(Activity activity, Object model) {
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (decor == null || model == null) {
            return;
        }
        View row = (View) decor.getTag(ROW_TAG);
        if (row == null) {
            return; // 还没插入
        }
        boolean ldac;
        try {
            Object mode = Host.readField(model, "o", "f4517o"); // AudioFunctionStatusModel.o
            // A non-Integer mode falls back to 2, so only an Integer equal to 3 counts as LDAC. If
            // reading the field fails, the method returns without changing any visibility.
            ldac = (mode instanceof Integer ? (Integer) mode : 2) == 3;
        } catch (Throwable t) {
            return;
        }
        // 勾选图标跟随是否为 LDAC。
        Object indicator = row.getTag(INDICATOR_TAG);
        if (indicator instanceof ImageView) {
            ((ImageView) indicator).setVisibility(ldac ? View.VISIBLE : View.GONE);
        }
        View aac = findViewById(activity, "aac_indicator");
        View lhdc = findViewById(activity, "lhdc_indicator");
        View rateRow = findViewById(activity, "lhdc_mode");
        // Native views are hidden only in the LDAC case. Otherwise they stay as the native refresh
        // left them, and only the LDAC check is hidden above.
        if (ldac) {
            if (aac != null) {
                aac.setVisibility(View.GONE);
            }
            if (lhdc != null) {
                lhdc.setVisibility(View.GONE);
            }
            if (rateRow != null) {
                rateRow.setVisibility(View.GONE);
            }
        }
    }

    private static View findViewById(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name, which yields null here, and callers then
        // skip that view.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

}
