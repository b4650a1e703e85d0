/*
 * Loads named PNG assets and hands them to ImageViews in the host app. It reads the module's
 * class-loader resources under /art/ first and falls back to a content provider under the module's
 * authority. get() decodes each asset scaled down to a maximum side length and caches every
 * successful result per file and size. applyChecked and apply wrap get() for views, and id()
 * resolves view ids in the host package.
 */
package io.github.zenrovel.flymeears.hook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 自定义配图工具：替换宿主视图里的图片。
 *
 * 素材来源（优先 classloader 资源）：
 *   - classloader 资源 `/art/<文件名>`
 *   - content 分发（备用通道）
 * 加载 + 缩放统一走 {@link #get}，命中 ConcurrentHashMap 缓存；资源首次解码后复用。
 *
 * 素材：
 *   - {@link #PAIR} `enco_art.png`：详情页产品图
 *   - {@link #CASE} `enco_case.png`：扫描行图标
 *   - {@link #CARD} `enco_card.png`：设备中心耳机卡片大图
 * 应用点：见 ArtworkHooks。
 */
public final class Artwork {

    private static final String TAG = "FlymeEars";

    private static final String AUTHORITY = "io.github.zenrovel.flymeears.art";

    public static final String PAIR = "enco_art.png";
    public static final String CASE = "enco_case.png";
    /** 设备中心卡片 dc_earphone_box 的本地替代 */
    public static final String CARD = "enco_card.png";

    /** 解码后位图缓存（key: 文件名@maxDim），避免反复 decode */
    private static final ConcurrentHashMap<String, Bitmap> CACHE = new ConcurrentHashMap<>();

    private Artwork() {}

    /** 按上限等比缩放解码；失败返回 null */
    public static Bitmap get(Context context, String fileName, int maxDim) {
        // The key includes the size, so the same file requested at 160 and at 900 is decoded and
        // stored twice. Only successful decodes are cached, so a failed load is retried on the
        // next call.
        final String key = fileName + "@" + maxDim;
        final Bitmap cached = CACHE.get(key);
        if (cached != null) return cached;

        try {
            // 两遍：bounds → sampleSize（2^n）→ 精确缩到 maxDim
            final BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            // Each pass opens a fresh stream because the bounds pass has already consumed the
            // first one.
            try (InputStream in = open(context, fileName)) {
                BitmapFactory.decodeStream(in, null, probe);
            }
            final int largest = Math.max(probe.outWidth, probe.outHeight);
            int sample = 1;
            while (largest / (sample * 2) >= maxDim) sample *= 2;

            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bmp;
            try (InputStream in = open(context, fileName)) {
                bmp = BitmapFactory.decodeStream(in, null, opts);
            }
            if (bmp == null) return null;

            // 精确等比缩放到 maxDim（两边各不超过）
            final int w = bmp.getWidth(), h = bmp.getHeight();
            final int big = Math.max(w, h);
            // Continuing the example, 600 > 500 gives a scale of 0.833 and a 500x333 bitmap.
            // Math.max(1, …) keeps a very thin image from rounding one side down to 0.
            if (big > maxDim) {
                final float scale = (float) maxDim / big;
                bmp = Bitmap.createScaledBitmap(bmp,
                        Math.max(1, Math.round(w * scale)),
                        Math.max(1, Math.round(h * scale)), true);
            }
            // If two threads miss the cache at once, both decode and the later put replaces the
            // earlier bitmap.
            CACHE.put(key, bmp);
            return bmp;
        } catch (Throwable e) {
            Log.w(TAG, "art: 读取 " + fileName + " 失败", e);
            return null;
        }
    }

    /** 优先 classloader 资源；取不到时走 content-provider。 */
    private static InputStream open(Context context, String fileName) throws Exception {
        // A null here means the resource is not packaged, so the provider is tried next. Anything
        // the resolver throws propagates to get().
        final InputStream local = Artwork.class.getResourceAsStream("/art/" + fileName);
        if (local != null) return local;
        return context.getContentResolver()
                .openInputStream(Uri.parse("content://" + AUTHORITY + "/" + fileName));
    }

    /**
     * 把位图套给 ImageView。成功返回 true，失败返回 false，由调用方打诊断日志。
     */
    public static boolean applyChecked(ImageView view, String fileName, int maxDim) {
        if (view == null) return false;
        final Bitmap bmp = get(view.getContext(), fileName, maxDim);
        if (bmp == null) return false;
        // Each call wraps the cached bitmap in a new drawable, so every view using the same key
        // shares one decoded bitmap.
        view.setImageDrawable(new BitmapDrawable(view.getResources(), bmp));
        return true;
    }

    /** 把位图套给 ImageView（忽略结果版） */
    public static void apply(ImageView view, String fileName, int maxDim) {
        applyChecked(view, fileName, maxDim);
    }

    /** 按宿主包名查 id（视图是宿主的，非模块资源） */
    public static int id(Context context, String idName) {
        // Looks the name up in the context's own package, so a host-app context finds the host's
        // view ids. A result of 0 means not found.
        return context.getResources().getIdentifier(
                idName, "id", context.getPackageName());
    }
}
