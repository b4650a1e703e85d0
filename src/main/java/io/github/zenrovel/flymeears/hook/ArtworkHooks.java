/*
 * Installs Xposed hooks that replace product images in the host's earphone screens with the
 * module's Artwork assets and adjust the battery percentage labels. installEarphone wraps
 * onBindViewHolder of p5.i and j6.e. After each bind, coverHero adds an overlay image to the row,
 * or paintIcon repaints the row's icon. installSystemUi hooks ImageView.setImageResource to swap
 * the card box image, and TextView.setText to rewrite the charge labels using EncoSession state.
 * Each install step catches and logs its own failures.
 */
package io.github.zenrovel.flymeears.hook;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.zenrovel.flymeears.bt.EncoSnapshot;
import io.github.zenrovel.flymeears.systemui.EncoSession;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;

/**
 * 宿主原生界面的配图替换与电量文字装饰：
 *   - 详情页产品图（隐藏 cfg_spatialView，覆盖 enco_art.png）
 *   - 扫描设备列表图标（j6.e → enco_case.png）
 *   - 设备中心耳机卡片大图（ImageView.setImageResource('dc_earphone_box') → enco_card.png）
 *   - 设备中心电量文字：充电侧末尾追加 ⚡，-1% 占位替 `--`
 * 其他文字、样式、图标保持原生。
 *
 * {@link #installEarphone}：
 *   - 详情页：Hook p5.i bind，在 item 根内追加产品图 ImageView。
 *   - 扫描页：Hook j6.e bind，item 为 ImageView 时换成 enco_case.png。
 *
 * {@link #installSystemUi}：
 *   - 耳机卡片：Hook ImageView.setImageResource，命中卡片盒图 → setImageDrawable(enco_card.png)。
 *   - 电量闪电：装饰 TextView.setText。充电判据见 {@link #charging}。
 */
public final class ArtworkHooks {

    private static final String TAG = "FlymeEars";

    /** 产品图 FrameLayout 内追加的 ImageView 幂等 tag */
    private static final int OVERLAY_TAG = 0x0F1E0004;

    private ArtworkHooks() {}

    public static void installEarphone(XposedModule module, ClassLoader cl) {
        try {
            // Classes are loaded through the host class loader without being initialised. If this
            // first lookup fails, neither hook is installed. If the second lookup fails, the first
            // hook stays in place.
            final Class<?> viewHolder = Class.forName("androidx.recyclerview.widget.RecyclerView$ViewHolder", false, cl);
            final Class<?> headerAdapter = Class.forName("p5.i", false, cl);          // 详情页 adapter

            module.hook(headerAdapter.getDeclaredMethod("onBindViewHolder", viewHolder, int.class))
                    .intercept(chain -> {
                        // The original bind runs first so the views are filled before they are
                        // patched. Errors in the patch are only logged, and the host's result is
                        // still returned.
                        Object result = chain.proceed();
                        try {
                            coverHero(chain.getArg(0));
                        } catch (Throwable t) {
                            Log.w(TAG, "art: 详情页配图失败", t);
                        }
                        return result;
                    });
            final Class<?> scanAdapter = Class.forName("j6.e", false, cl);            // 扫描页 adapter
            module.hook(scanAdapter.getDeclaredMethod("onBindViewHolder", viewHolder, int.class))
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        try {
                            // 160 is the maximum side, in pixels, of the decoded icon.
                            paintIcon(chain.getArg(0), "scan_item_device_icon", 160);
                        } catch (Throwable t) {
                            Log.w(TAG, "art: 扫描行图标失败", t);
                        }
                        return result;
                    });
            Log.i(TAG, "art: 宿主配图 Hook 已挂载");
        } catch (Throwable t) {
            Log.e(TAG, "art: 宿主配图 Hook 失败", t);
        }
    }

    /**
     * 设备中心定制：
     * - 耳机卡片：Hook ImageView.setImageResource，命中卡片盒图 → setImageDrawable(enco_card.png)
     * - 电量闪电：装饰 TextView.setText — 充电侧末尾追加 ⚡，-1% 占位替 `--`。
     */
    public static void installSystemUi(XposedModule module, ClassLoader cl) {
        try {
            // 命中卡片盒图且本地素材可用时，直接设本地图并跳过原调用；素材不可用则走原调用。
            module.hook(ImageView.class.getDeclaredMethod("setImageResource", int.class))
                    .intercept(chain -> {
                        // This hook sees every setImageResource call in the process; the two
                        // checks below are the only thing limiting it to the card box image.
                        final ImageView v = (ImageView) chain.getThisObject();
                        final int resId = ((Number) chain.getArg(0)).intValue();
                        if (isPluginBox(v) || isCardBoxResource(v, resId)) {
                            // cardSeen and cardArtLogged are only ever set to true, so each
                            // message is logged at most once per loaded class.
                            if (!cardSeen) {
                                cardSeen = true;
                                Log.i(TAG, "art: 命中卡片大图 hook id=" + resId);
                            }
                            // Returning null skips the original call, which would otherwise put
                            // the box resource back. If the asset can't be applied, the original
                            // call runs and the host image stays.
                            if (Artwork.applyChecked(v, Artwork.CARD, 500)) {
                                if (!cardArtLogged) {
                                    cardArtLogged = true;
                                    Log.i(TAG, "art: 设备中心卡片大图已替换");
                                }
                                return null;
                            }
                            Log.w(TAG, "art: 卡片素材不可用，保留原图");
                        }
                        return chain.proceed();
                    });
            Log.i(TAG, "art: 设备中心卡片配图 Hook 已挂载");
        } catch (Throwable t) {
            Log.e(TAG, "art: 设备中心配图 Hook 失败", t);
        }

        try {
            // 每次 setText 后装饰：取剥 ⚡ 的原文，-1% → `--`，充电侧追加 ⚡。
            // 守卫标位防自激（装饰时再 setText 会递归进自己）。
            module.hook(TextView.class.getDeclaredMethod("setText", CharSequence.class))
                    .intercept(chain -> {
                        final Object result = chain.proceed();
                        final Object self = chain.getThisObject();
                        // Only the CharSequence overload is hooked. decorateBatteryText's own
                        // setText(String) call resolves to this same overload, which is why the
                        // flag must be checked here.
                        if (self instanceof TextView && !IN_BATTERY_TEXT.get()) {
                            decorateBatteryText((TextView) self);
                        }
                        return result;
                    });
            Log.i(TAG, "art: 设备中心电量占位 Hook 已挂载");
        } catch (Throwable t) {
            Log.e(TAG, "art: 设备中心电量占位 Hook 失败", t);
        }
    }

    /**
     * 装饰电量 TextView：取剥 ⚡ 的原文（`-1%`→`--`），该侧在充 → 追加 ⚡；与
     * 当前文本不同才回写。
     */
    private static void decorateBatteryText(TextView tv) {
        // Any TextView other than the three charge labels returns here, so ordinary text is never
        // touched.
        String side = batterySide(tv);
        if (side == null) return;
        CharSequence cs = tv.getText();
        // Stripping ⚡ first reduces already-decorated text to its raw value, so the charging mark
        // is re-derived each time instead of piling up.
        String raw = cs == null ? "" : cs.toString().replace("⚡", "");
        // -1% 占位 → 短横 `--`（无数值）
        if (raw.equals("-1%")) raw = "--";
        EncoSnapshot snap = EncoSession.currentSnapshot();
        // Example: "80%⚡" with the left side no longer charging gives raw "80%" and target "80%";
        // that differs from the current text, so it is written back. "-1%" while charging becomes
        // "--⚡".
        String target = raw + (charging(snap, side) ? "⚡" : "");
        String cur = cs == null ? "" : cs.toString();
        // Equal text is skipped, which avoids a redundant setText on every host update.
        if (!target.equals(cur)) {
            IN_BATTERY_TEXT.set(true);
            try { tv.setText(target); } finally { IN_BATTERY_TEXT.set(false); }
        }
    }

    /** 该 TextView 是否 earphone 插件 charge TextView 之一；是则返回 "left"/"right"/"box"，否则 null。 */
    private static String batterySide(TextView tv) {
        // The context must belong to the earphone package. The three id names are then resolved on
        // every call, and the first one matching the view's id decides the side from its prefix.
        Context c = tv.getContext();
        if (c == null || !"com.meizu.earphone".equals(c.getPackageName())) return null;
        int id = tv.getId();
        for (String name : new String[]{"left_charge_tv", "right_charge_tv", "box_charge_tv"}) {
            if (id == c.getResources().getIdentifier(name, "id", "com.meizu.earphone")) {
                return name.startsWith("left") ? "left" : name.startsWith("right") ? "right" : "box";
            }
        }
        return null;
    }

    /** 该侧是否正在充电：先查会话，再看快照；拿不到快照 → 按未充电。 */
    private static boolean charging(EncoSnapshot snap, String side) {
        // A true from the session wins. Otherwise the snapshot flag decides, and any side other
        // than left or right (including box) reads caseCharging. A null snapshot counts as not
        // charging.
        if (EncoSession.chargingOf(side)) return true;
        switch (side) {
            case "left":  return snap != null && snap.leftCharging;
            case "right": return snap != null && snap.rightCharging;
            default:      return snap != null && snap.caseCharging;
        }
    }

    private static boolean isPluginBattery(TextView tv) {
        Context c = tv.getContext();
        if (c == null || !"com.meizu.earphone".equals(c.getPackageName())) return false;
        int id = tv.getId();
        for (String name : new String[]{"left_charge_tv", "right_charge_tv", "box_charge_tv"}) {
            if (id == c.getResources().getIdentifier(name, "id", "com.meizu.earphone")) return true;
        }
        return false;
    }

    private static boolean isCardBoxResource(ImageView v, int resId) {
        // A zero id is rejected up front. getResourceName throws for unknown ids; that exception
        // is caught and treated as no match.
        if (v == null || resId == 0) return false;
        try {
            String name = v.getResources().getResourceName(resId);
            // The test is a substring match on the full package:type/name resource name.
            return name != null && name.contains("dc_earphone_box");
        } catch (Throwable t) { return false; }
    }

    private static boolean isPluginBox(ImageView v) {
        if (v == null) return false;
        try {
            // iv_plugin_earphone_box 的 id 在 earphone 包，按该包名查
            int id = v.getResources().getIdentifier("iv_plugin_earphone_box", "id", "com.meizu.earphone");
            return id != 0 && v.getId() == id;
        } catch (Throwable t) { return false; }
    }

    /** 扫描行：item 根为 ImageView 且宿主有该图标 id 时，换成耳机盒图。 */
    private static void paintIcon(Object vh, String iconIdName, int maxDim) {
        // Only a holder whose root view is itself an ImageView is changed, and only when the host
        // package defines the icon id name. The view's own id is not compared.
        Object v = itemView(vh);
        if (!(v instanceof ImageView)) return;
        ImageView icon = (ImageView) v;
        Context c = icon.getContext();
        int id = c.getResources().getIdentifier(iconIdName, "id", c.getPackageName());
        if (id == 0) return;
        Artwork.apply(icon, Artwork.CASE, maxDim);
    }

    /**
     * 产品图是动画视图，直接覆盖不可行。改为在 item 根（FrameLayout）内追加一个
     * ImageView 显示产品图，并隐藏原动画视图。幂等 tag 防重复。
     */
    private static void coverHero(Object vh) {
        // The method returns without changes for a root that isn't a FrameLayout, a missing
        // cfg_spatialView id, or a missing view with that id.
        Object v = itemView(vh);
        if (!(v instanceof FrameLayout)) return;
        FrameLayout fl = (FrameLayout) v;
        Context c = fl.getContext();
        int heroId = c.getResources().getIdentifier("cfg_spatialView", "id", c.getPackageName());
        if (heroId == 0) return;
        View lottie = fl.findViewById(heroId);
        if (lottie == null || fl.getTag(OVERLAY_TAG) != null) return;   // 幂等：已覆盖就不重做

        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);             // 等比适配，防变形
        iv.setBackgroundColor(Color.TRANSPARENT);
        // 高度固定 300dp，宽填满、内容等比水平居中
        int h = Math.round(300 * c.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, h);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        fl.addView(iv, lp);
        // Without the image the overlay goes again and the animation view stays.
        if (!Artwork.applyChecked(iv, Artwork.PAIR, 900)) { fl.removeView(iv); return; }
        lottie.setVisibility(View.GONE);
        // The tag sits on the item root, so when a recycled view is bound again the check above
        // finds it and no second overlay is added.
        fl.setTag(OVERLAY_TAG, iv);
        Log.i(TAG, "art: 详情页产品图已替换");
    }

    /** RecyclerView.ViewHolder → itemView（public 字段），避免编译期依赖 androidx。 */
    private static Object itemView(Object viewHolder) {
        try {
            // getField also finds inherited public fields, so ViewHolder subclasses resolve. Any
            // failure yields null, which the callers' instanceof checks reject.
            Field f = viewHolder.getClass().getField("itemView");
            return f.get(viewHolder);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 卡片大图命中仅首次打一行，免 setImageResource 每次刷屏。 */
    private static boolean cardSeen;
    /** 卡片替换成功仅首次打一行。 */
    private static boolean cardArtLogged;

    /** TextView.setText 装饰用的重入标位。 */
    private static final ThreadLocal<Boolean> IN_BATTERY_TEXT = ThreadLocal.withInitial(() -> false);

}
