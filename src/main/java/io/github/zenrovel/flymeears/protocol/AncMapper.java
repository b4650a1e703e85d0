/*
 * Translates between an ANC state read by the wire codec and internal mode and level numbers, in
 * both directions. The codec's state is a primary byte plus an optional secondary byte. Mode
 * decoding tests the config's ANC and off primaries before the fixed byte patterns, so if a config
 * value equals one of those patterns, the config reading wins. Level conversion pairs each of four
 * intensity bytes with one level number, and the private intensity table holds the same four
 * bytes.
 */
package io.github.zenrovel.flymeears.protocol;

/**
 * 把 Oppo 的 ANC 状态映射到 FlymeEars 的"模式号" / "等级号(17..20)"。
 */
public final class AncMapper {

    // Flyme 内部"模式号"
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_OFF = 1;
    public static final int MODE_ANC = 2;
    public static final int MODE_TRANSPARENCY = 3;

    // Flyme 等级号(ANC 子级别)
    public static final int LEVEL_DEEP = 18;
    public static final int LEVEL_BALANCE = 19;
    public static final int LEVEL_LIGHT = 20;
    public static final int LEVEL_SMART = 17;

    private AncMapper() {}

    /** Oppo ANC 状态(A 字段 + 可选 B 字段)→ Flyme 模式号 */
    public static int toFlymeMode(OppoWireCodec.AncState s, OppoWireConfig cfg) {
        if (s == null) return MODE_UNKNOWN;
        int a = s.primary();
        // A secondary byte counts as clear when it is absent or zero, and every single-byte rule
        // below requires this.
        boolean isSecondaryClear = s.secondary() == null || s.secondary() == 0x00;
        if (a == cfg.ancPrimary() && isSecondaryClear) return MODE_ANC;
        if (a == cfg.offPrimary() && isSecondaryClear) return MODE_OFF;
        if (a == OppoWireConfig.TRANSPARENCY_PRIMARY && isSecondaryClear)    return MODE_TRANSPARENCY;
        // With a primary of 0, a secondary of 1 or 2 means transparency and 8 means ANC; any other
        // secondary falls through to unknown.
        if (a == 0x00 && s.secondary() != null && (s.secondary() == 0x01 || s.secondary() == 0x02)) {
            return MODE_TRANSPARENCY;
        }
        if (a == 0x00 && s.secondary() != null && s.secondary() == 0x08) return MODE_ANC;
        // A=0x08 且 B 空时视为关闭
        if (a == 0x08 && isSecondaryClear) return MODE_OFF;
        // Any intensity byte with a clear secondary reads as ANC, so a state carrying only a level
        // byte, such as 0x20, still yields MODE_ANC.
        if (isAncIntensityValue(a) && isSecondaryClear) return MODE_ANC;
        return MODE_UNKNOWN;
    }

    /** Flyme 模式号 → Oppo ANC A 字段 */
    public static int toPrimary(int flymeMode, OppoWireConfig cfg) {
        // The result -1 means there is no wire value for that mode number, so callers must check
        // for it before sending.
        return switch (flymeMode) {
            case MODE_ANC -> cfg.ancPrimary();
            case MODE_OFF -> cfg.offPrimary();
            case MODE_TRANSPARENCY -> OppoWireConfig.TRANSPARENCY_PRIMARY;
            default -> -1;
        };
    }

    public static String modeName(int flymeMode) {
        return switch (flymeMode) {
            case MODE_ANC -> "降噪";
            case MODE_OFF -> "关闭";
            case MODE_TRANSPARENCY -> "通透";
            default -> "未知";
        };
    }

    /** Flyme 等级号 → Oppo ANC A 字段的 intensity 值 */
    public static int levelToPrimary(int flymeLevel) {
        // For example, LEVEL_BALANCE (19) gives 0x20, and primaryToLevel(0x20) returns 19, so the
        // two switches invert each other over these four pairs.
        return switch (flymeLevel) {
            case LEVEL_DEEP -> 0x10;
            case LEVEL_BALANCE -> 0x20;
            case LEVEL_LIGHT -> 0x40;
            case LEVEL_SMART -> 0x80;
            default -> -1;
        };
    }

    /** Oppo ANC A 字段的 intensity 值 → Flyme 等级号 */
    public static int primaryToLevel(int primary) {
        return switch (primary) {
            case 0x80 -> LEVEL_SMART;
            case 0x10 -> LEVEL_DEEP;
            case 0x20 -> LEVEL_BALANCE;
            case 0x40 -> LEVEL_LIGHT;
            default -> -1;
        };
    }

    public static boolean isLevelPrimary(int primary) {
        // This works because every level number is positive and a miss returns -1.
        return primaryToLevel(primary) > 0;
    }

    private static final int[] ANC_INTENSITY_VALUES = new int[]{0x10, 0x20, 0x40, 0x80};

    private static boolean isAncIntensityValue(int primary) {
        for (int v : ANC_INTENSITY_VALUES) if (v == primary) return true;
        return false;
    }
}
