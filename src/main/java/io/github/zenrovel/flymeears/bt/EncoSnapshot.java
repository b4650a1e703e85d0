/*
 * Holds one earbud pair's connection, mode, wear, codec, battery and charging state as public
 * final fields, with -1 marking an unknown number. Snapshots are created only through the nested
 * Builder. builder(snapshot) copies every field of an existing snapshot so a caller can change a
 * few values and build a replacement. builder(address, name) starts from the defaults instead.
 * describe() and hasBattery() read the fields for display, and modeName hands the mode to
 * AncMapper.
 */
package io.github.zenrovel.flymeears.bt;

import io.github.zenrovel.flymeears.protocol.AncMapper;

import java.util.Locale;

/**
 * 一副 Enco 的完整状态快照。
 *
 * 字段全部 immutable，build 后不可变；更新时通过 builder(snapshot) 复制出新实例替换，
 * 避免跨线程可变状态踩踏。
 *
 * 电量与状态字段中 -1 表示未知。
 */
public final class EncoSnapshot {

    /** 三档模式。 */
    public static final int MODE_OFF = 1;
    public static final int MODE_ANC = 2;
    public static final int MODE_TRANSPARENCY = 3;

    public final String address;
    public final String name;           // 蓝牙设备名
    public final boolean connected;
    public final boolean protocolReady;

    /**
     * The Builder starts mode at 0, which is none of the MODE_* values, so a snapshot built
     * without calling mode(...) carries an unset mode.
     */
    public final int mode;              // MODE_*
    public final int ancLevel;          // -1 未知
    public final int eqMode;            // -1 未知

    // 佩戴状态；-1 未知
    public final int leftStatus;
    public final int rightStatus;
    public final int codecType;         // 编码格式；-1 未知
    public final int leftBattery;       // -1 未知
    public final int rightBattery;      // -1 未知
    public final int caseBattery;       // -1 未知

    /** 充电状态分侧（true=在充），默认 false。 */
    public final boolean leftCharging;
    public final boolean rightCharging;
    public final boolean caseCharging;

    /**
     * The snapshot keeps the builder's array object itself, so a snapshot and the builder it came
     * from share one array.
     */
    public final String[] dualDevices;  // 双连设备名
    public final String lastError;      // 最近一次错误描述

    /**
     * Private, so Builder.build() is the only way to create a snapshot. Each field takes the
     * builder's value at build time, so later builder calls don't change this instance.
     */
    private EncoSnapshot(Builder b) {
        address = b.address;
        name = b.name;
        connected = b.connected;
        protocolReady = b.protocolReady;
        mode = b.mode;
        ancLevel = b.ancLevel;
        eqMode = b.eqMode;
        leftStatus = b.leftStatus;
        rightStatus = b.rightStatus;
        codecType = b.codecType;
        leftBattery = b.leftBattery;
        rightBattery = b.rightBattery;
        caseBattery = b.caseBattery;
        leftCharging = b.leftCharging;
        rightCharging = b.rightCharging;
        caseCharging = b.caseCharging;
        dualDevices = b.dualDevices;
        lastError = b.lastError;
    }

    /** 以已有快照为底复制一个 Builder；snapshot 为 null 时得到默认值 Builder。 */
    public static Builder builder(EncoSnapshot snapshot) {
        return new Builder(snapshot);
    }

    /**
     * Starts from the Builder defaults: -1 levels and statuses, false flags, mode 0, an empty
     * device list and no error. Only address and name are filled in; everything else comes from
     * the other builder methods.
     */
    public static Builder builder(String address, String name) {
        Builder b = new Builder(null);
        b.address = address;
        b.name = name;
        return b;
    }

    /** 是否有电量展示（至少一侧或盒在线） */
    public boolean hasBattery() {
        // Zero counts as a known level, so a pair at 0% still returns true. It returns false only
        // when all three levels are negative.
        return leftBattery >= 0 || rightBattery >= 0 || caseBattery >= 0;
    }

    /** 短描述行，供列表 UI 显示 */
    public String describe() {
        // Example: connected, protocol ready, mode 2, left 80 charging, right 75, case -1 and no
        // error gives "已连接 · 协议就绪 · <modeName(2)> · 左 80%+ · 右 75%". The mode part is always
        // present, unknown batteries are left out, and a trailing + marks a side that is charging.
        StringBuilder sb = new StringBuilder();
        sb.append(connected ? "已连接" : "未连接");
        if (protocolReady) sb.append(" · 协议就绪");
        sb.append(" · ").append(modeName(mode));
        if (leftBattery >= 0) sb.append(" · 左 ").append(leftBattery).append('%').append(leftCharging ? "+" : "");
        if (rightBattery >= 0) sb.append(" · 右 ").append(rightBattery).append('%').append(rightCharging ? "+" : "");
        if (caseBattery >= 0) sb.append(" · 盒 ").append(caseBattery).append('%').append(caseCharging ? "+" : "");
        if (lastError != null) sb.append(" · ").append(lastError);
        return sb.toString();
    }

    /** mode → 标签（与 {@link AncMapper#modeName} 同义，供 UI 直接取用） */
    public static String modeName(int mode) {
        return AncMapper.modeName(mode);
    }

    // ---------------------- Builder ----------------------

    public static final class Builder {
        /**
         * Fields are package-private and start at the "unknown" defaults: -1 for each level and
         * status, false for flags, mode 0, an empty dualDevices array and null strings.
         */
        String address;
        String name;
        boolean connected;
        boolean protocolReady;
        int mode;
        int ancLevel = -1;
        int eqMode = -1;
        int leftStatus = -1;
        int rightStatus = -1;
        int codecType = -1;
        int leftBattery = -1;
        int rightBattery = -1;
        int caseBattery = -1;
        boolean leftCharging;
        boolean rightCharging;
        boolean caseCharging;
        String[] dualDevices = new String[0];
        String lastError;

        /**
         * A null snapshot leaves the field defaults in place. Otherwise every field is carried
         * over, including the same dualDevices array object.
         */
        private Builder(EncoSnapshot s) {
            if (s != null) {
                address = s.address;
                name = s.name;
                connected = s.connected;
                protocolReady = s.protocolReady;
                mode = s.mode;
                ancLevel = s.ancLevel;
                eqMode = s.eqMode;
                leftStatus = s.leftStatus;
                rightStatus = s.rightStatus;
                codecType = s.codecType;
                leftBattery = s.leftBattery;
                rightBattery = s.rightBattery;
                caseBattery = s.caseBattery;
                leftCharging = s.leftCharging;
                rightCharging = s.rightCharging;
                caseCharging = s.caseCharging;
                dualDevices = s.dualDevices;
                lastError = s.lastError;
            }
        }

        public Builder connected(boolean v) { connected = v; return this; }
        public Builder protocolReady(boolean v) { protocolReady = v; return this; }
        public Builder mode(int v) { mode = v; return this; }
        public Builder ancLevel(int v) { ancLevel = v; return this; }
        public Builder eq(int v) { eqMode = v; return this; }
        public Builder leftStatus(int v) { leftStatus = v; return this; }
        public Builder rightStatus(int v) { rightStatus = v; return this; }
        public Builder codecType(int v) { codecType = v; return this; }
        /**
         * Level and charging flag are set together. Passing -1 with true still records charging,
         * but describe() then shows neither the level nor the + sign.
         */
        public Builder left(int pct, boolean charging) {
            leftBattery = pct;
            leftCharging = charging;
            return this;
        }
        public Builder right(int pct, boolean charging) {
            rightBattery = pct;
            rightCharging = charging;
            return this;
        }
        public Builder caseBattery(int pct, boolean charging) {
            caseBattery = pct;
            caseCharging = charging;
            return this;
        }
        /**
         * A null argument becomes an empty array, so this setter always leaves a non-null array.
         */
        public Builder dualDevices(String[] v) { dualDevices = v == null ? new String[0] : v; return this; }
        /**
         * Passing null clears the error, so describe() drops that part.
         */
        public Builder error(String v) { lastError = v; return this; }
        public EncoSnapshot build() {
            return new EncoSnapshot(this);
        }

        @Override
        public String toString() {
            // Only the address is printed. Locale.ROOT keeps the formatting independent of the
            // device locale.
            return String.format(Locale.ROOT, "Builder(%s)", address);
        }
    }
}
