package io.github.zenrovel.flymeears.hook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.zenrovel.flymeears.EncoIntents;
import io.github.zenrovel.flymeears.bt.EncoSnapshot;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 模块侧的耳机状态快照 + 变更通知。
 *
 * <p>快照来自状态广播，收到后保存在本进程内存里。跨进程只传简单标量，不传任何类。
 *
 * <p>同时维护监听者列表：快照变化后在主线程逐个执行监听者。只保留弱引用——监听者被回收即自然失效。
 */
public final class ModuleState {

    private static final String TAG = "FlymeEars";

    private static final Object LOCK = new Object();
    private static boolean installed;

    private static final CopyOnWriteArrayList<WeakReference<Runnable>> LISTENERS =
            new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile boolean hasState;
    private static volatile boolean connected;
    private static volatile int mode;
    private static volatile int ancLevel = -1;
    private static volatile boolean lowLatency;
    private static volatile boolean dualConnection;
    private static volatile boolean personalSound;
    private static volatile int codec = -1;
    private static volatile boolean hiRes;
    private static volatile int eq = -1;
    // 佩戴：左 / 右耳是否戴上耳机。
    private static volatile boolean wearLeft;
    private static volatile boolean wearRight;
    // 在盒：左 / 右单耳是否在盒内（充电仓）。
    private static volatile boolean inBoxLeft;
    private static volatile boolean inBoxRight;
    // 充电：左 / 右单耳、盒本体各自的充电标志。串到 {@code ElectricityOfDevice} 的充电位。
    private static volatile boolean leftCharging;
    private static volatile boolean rightCharging;
    private static volatile boolean boxCharging;
    private static volatile int left = -1;
    private static volatile int right = -1;
    private static volatile int box = -1;
    private static volatile Map<String, String> dualDevices = Collections.emptyMap();
    private static volatile String name;

    private ModuleState() {
    }

    /** 幂等注册广播接收器，进程内常驻。 */
    public static void ensure(Context ctx) {
        if (ctx == null) return;
        synchronized (LOCK) {
            if (installed) return;
            try {
                Context app = ctx.getApplicationContext();
                IntentFilter filter = new IntentFilter(EncoIntents.ACTION_STATE);
                app.registerReceiver(
                        new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context c, Intent intent) {
                                update(intent);
                            }
                        },
                        filter,
                        Context.RECEIVER_EXPORTED);
                installed = true;
                Log.i(TAG, "state: 已监听耳机状态广播");
            } catch (Throwable t) {
                Log.w(TAG, "state: 注册状态广播失败", t);
            }
        }
    }

    /** 把广播快照落到本地字段，并通知所有监听者。 */
    private static void update(Intent intent) {
        if (intent == null) return;
        mode = intent.getIntExtra(EncoIntents.EXTRA_MODE, 0);
        ancLevel = intent.getIntExtra(EncoIntents.EXTRA_ANC_LEVEL, -1);
        lowLatency = intent.getBooleanExtra(EncoIntents.EXTRA_LOW_LATENCY, false);
        dualConnection = intent.getBooleanExtra(EncoIntents.EXTRA_DUAL_CONNECTION, false);
        personalSound = intent.getBooleanExtra(EncoIntents.EXTRA_PERSONAL_SOUND, false);
        codec = intent.getIntExtra(EncoIntents.EXTRA_CODEC, -1);
        hiRes = intent.getBooleanExtra(EncoIntents.EXTRA_HI_RES, false);
        eq = intent.getIntExtra(EncoIntents.EXTRA_EQ, -1);
        wearLeft = intent.getBooleanExtra(EncoIntents.EXTRA_WEAR_LEFT, false);
        wearRight = intent.getBooleanExtra(EncoIntents.EXTRA_WEAR_RIGHT, false);
        inBoxLeft = intent.getBooleanExtra(EncoIntents.EXTRA_IN_BOX_LEFT, false);
        inBoxRight = intent.getBooleanExtra(EncoIntents.EXTRA_IN_BOX_RIGHT, false);
        leftCharging = intent.getBooleanExtra(EncoIntents.EXTRA_LEFT_CHARGING, false);
        rightCharging = intent.getBooleanExtra(EncoIntents.EXTRA_RIGHT_CHARGING, false);
        boxCharging = intent.getBooleanExtra(EncoIntents.EXTRA_BOX_CHARGING, false);
        left = intent.getIntExtra(EncoIntents.EXTRA_LEFT, -1);
        right = intent.getIntExtra(EncoIntents.EXTRA_RIGHT, -1);
        box = intent.getIntExtra(EncoIntents.EXTRA_CASE, -1);
        connected = intent.getBooleanExtra(EncoIntents.EXTRA_CONNECTED, false);
        dualDevices = parseDualDevices(intent.getStringArrayExtra(EncoIntents.EXTRA_DUAL_DEVICES));
        String n = intent.getStringExtra(EncoIntents.EXTRA_NAME);
        if (n != null && !n.isEmpty()) name = n;
        hasState = true;
        for (WeakReference<Runnable> ref : LISTENERS) {
            Runnable r = ref.get();
            if (r == null) {
                LISTENERS.remove(ref);
            } else {
                MAIN.post(r);
            }
        }
    }

    /** 解析双连设备列表：每条以字符 0x01 分隔，拆成 前段→后段 的映射（保留顺序）。 */
    private static Map<String, String> parseDualDevices(String[] raw) {
        if (raw == null || raw.length == 0) return Collections.emptyMap();
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String entry : raw) {
            if (entry == null) continue;
            int sp = entry.indexOf('\u0001');
            if (sp > 0 && sp + 1 < entry.length()) {
                map.put(entry.substring(0, sp), entry.substring(sp + 1));
            }
        }
        return map;
    }

    /** 注册一个变更监听者（弱引用）。注册瞬间若已有快照，立刻执行一次。 */
    public static void addListener(Runnable listener) {
        if (listener == null) return;
        LISTENERS.add(new WeakReference<>(listener));
        if (hasState) MAIN.post(listener);
    }

    public static void removeListener(Runnable listener) {
        for (WeakReference<Runnable> ref : LISTENERS) {
            if (ref.get() == listener) LISTENERS.remove(ref);
        }
    }

    public static boolean hasState() {
        return hasState;
    }

    public static boolean connected() {
        return connected;
    }

    public static int mode() {
        return mode;
    }

    public static int ancLevel() {
        return ancLevel;
    }

    public static boolean lowLatency() {
        return lowLatency;
    }

    public static boolean dualConnection() {
        return dualConnection;
    }

    public static boolean personalSound() {
        return personalSound;
    }

    public static int codec() {
        return codec;
    }

    public static boolean hiRes() {
        return hiRes;
    }

    public static int eq() {
        return eq;
    }

    public static boolean wearLeft() {
        return wearLeft;
    }

    public static boolean wearRight() {
        return wearRight;
    }

    public static boolean inBoxLeft() {
        return inBoxLeft;
    }

    public static boolean inBoxRight() {
        return inBoxRight;
    }

    public static boolean leftCharging() {
        return leftCharging;
    }

    public static boolean rightCharging() {
        return rightCharging;
    }

    public static boolean boxCharging() {
        return boxCharging;
    }

    public static int left() {
        return left;
    }

    public static int right() {
        return right;
    }

    public static int box() {
        return box;
    }

    /** 双连设备列表（保留广播中的顺序），没有时为空。 */
    public static Map<String, String> dualDevices() {
        return dualDevices;
    }

    public static String name() {
        return name;
    }

    public static String modeName() {
        return EncoSnapshot.modeName(mode);
    }

    /** 一行状态文案；没拿到快照返回 null。 */
    public static String summary() {
        if (!hasState) return null;
        if (!connected) return "未连接";
        StringBuilder sb = new StringBuilder("已连接 · ").append(modeName());
        if (left >= 0) sb.append(" · 左").append(left).append('%');
        if (right >= 0) sb.append(" 右").append(right).append('%');
        if (box >= 0) sb.append(" 盒").append(box).append('%');
        return sb.toString();
    }
}
