/*
 * Holds the per-variant noise-control opcodes for OPPO/Enco earbuds and recognizes their Bluetooth
 * product names. Callers filter devices with matchesName, then use forDeviceName to pick a
 * variant. That variant's ancPrimary and offPrimary supply the variant-specific opcodes, while
 * transparency uses one shared constant.
 */
package io.github.zenrovel.flymeears.protocol;

import java.util.Locale;

/**
 * OPPO / Enco 耳机降噪模式 opcode 与产品名识别。
 */
public enum OppoWireConfig {

    /** 标准产品变体。 */
    STANDARD(0x02, 0x01),

    /** 兼容产品变体。 */
    COMPATIBLE(0x01, 0x02);

    /** 通透（Transparency）模式 opcode。所有变体共用。 */
    public static final int TRANSPARENCY_PRIMARY = 0x04;

    private final int ancPrimary;
    private final int offPrimary;

    /**
     * Arguments follow the constant order of noise-cancelling opcode first, then off opcode, so
     * STANDARD and COMPATIBLE swap 0x01 and 0x02.
     */
    OppoWireConfig(int ancPrimary, int offPrimary) {
        this.ancPrimary = ancPrimary;
        this.offPrimary = offPrimary;
    }

    /** 主动降噪（primary）档 opcode：标准 0x02 / 兼容 0x01。 */
    public int ancPrimary() {
        return ancPrimary;
    }

    /** 关闭降噪（primary）档 opcode：标准 0x01 / 兼容 0x02。 */
    public int offPrimary() {
        return offPrimary;
    }

    /** 按蓝牙产品名（忽略大小写、去空格）判断是否本厂产品。 */
    public static boolean matchesName(String name) {
        if (name == null) return false;
        // Normalizes the name before matching, so "OPPO Enco X" becomes "oppoencox" and case and
        // spaces don't matter. Locale.ROOT avoids locale-specific case rules.
        String n = name.toLowerCase(Locale.ROOT).replace(" ", "");
        return n.contains("oppo") || n.contains("enco");
    }

    /** 依据产品名（归一化后）选定变体：命中兼容变体标识时走 COMPATIBLE，否则 STANDARD。 */
    public static OppoWireConfig forDeviceName(String deviceName) {
        // A null name becomes an empty key instead of throwing.
        String key = (deviceName != null)
                ? deviceName.toLowerCase(Locale.ROOT).replace(" ", "")
                : "";
        if (key.contains("")) {
            return OppoWireConfig.COMPATIBLE;
        }
        return OppoWireConfig.STANDARD;
    }
}
