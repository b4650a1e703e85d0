/*
 * Builds and parses the byte frames exchanged with the earbuds. Every command builder funnels into
 * packet, which lays out the nine-byte header and stamps a process-wide sequence byte. Incoming
 * bytes go through a Decoder, which reassembles frames across reads and drops stray bytes. The
 * resulting Frame values are handed to the parse methods. Each parse method accepts either the
 * reply to its query (reply bit set, status 0) or a notification of its category, and returns null
 * for any other frame.
 */
package io.github.zenrovel.flymeears.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Oppo 耳机 RFCOMM 帧的编解码。
 *
 * <p>帧：0xAA，其后字节数（总长 - 2），0x00 0x00，命令 u16 小端，序号 u8，负载长 u16 小端，负载。
 * 回包命令为请求命令置 bit 15，负载首字节为状态（0 = 成功）。
 *
 * <p>协议本身没有定下的部分（特性查询、ANC 负载、编码设置、滤波请求）按同一条规矩来：查询是不带负载的命令，
 * 回包负载为状态字节加正文，通知负载为类别字节加正文，正文里的列表是一个计数字节再跟各项，设置的负载就是
 * 它所设的正文。
 */
public final class OppoWireCodec {

    private static final int HEADER = 0xAA;
    /**
     * A frame's total size is always HEADER_LENGTH plus its payload length; the Decoder relies on
     * this to test whether an 0xAA really starts a frame.
     */
    private static final int HEADER_LENGTH = 9;
    private static final int REPLY = 0x8000;

    /**
     * Request commands; a matching reply carries the same value with REPLY OR-ed in, e.g. 0x0106
     * comes back as 0x8106.
     */
    private static final int CMD_FEATURE_SWITCH = 0x0403;
    private static final int CMD_SET_ANC = 0x0404;
    private static final int CMD_QUERY_BATTERY = 0x0106;
    private static final int CMD_QUERY_ANC = 0x010C;
    private static final int CMD_QUERY_NOTIFICATION_SUPPORT = 0x0203;
    private static final int CMD_NOTIFICATION = 0x0204;
    private static final int CMD_REGISTER_NOTIFICATIONS = 0x0205;
    private static final int CMD_HEARING_CURVE = 0x040E;
    private static final int CMD_SELECT_HEARING_PROFILE = 0x0411;
    private static final int CMD_HEARING_FILTER_REQUEST = 0x0413;
    private static final int CMD_SET_CODEC = 0x0414;
    private static final int CMD_EAR_SCAN_DATA = 0x0415;

    /** 通知负载首字节：电量 / 降噪（组件状态 2 由 EncoLink 自己读）。 */
    private static final int NOTIFY_BATTERY = 1;
    /**
     * Only these two notification categories are recognised; body() compares the payload's first
     * byte against them.
     */
    private static final int NOTIFY_NOISE_CONTROL = 3;

    /**
     * Shared by every packet built in the process; only its low eight bits reach the frame, so the
     * on-wire sequence wraps from 255 back to 0.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    /**
     * Built once at class load, so each of these takes one sequence number then and repeats that
     * same sequence byte every time it is sent.
     */
    public static final byte[] QUERY_NOTIFICATION_SUPPORT_PACKET = packet(CMD_QUERY_NOTIFICATION_SUPPORT);
    public static final byte[] QUERY_BATTERY_PACKET = packet(CMD_QUERY_BATTERY);
    public static final byte[] QUERY_ANC_PACKET = packet(CMD_QUERY_ANC);

    private OppoWireCodec() {}

    public static byte[] packet(int command) {
        return packet(command, new byte[0]);
    }

    /**
     * Example: packet(CMD_QUERY_BATTERY) with no payload gives nine bytes AA 07 00 00 06 01 s 00
     * 00, where s is the next sequence byte. Bytes 2 and 3 are never written and stay zero from
     * allocation.
     */
    public static byte[] packet(int command, byte[] payload) {
        byte[] out = new byte[HEADER_LENGTH + payload.length];
        out[0] = (byte) HEADER;
        out[1] = (byte) (out.length - 2);
        out[4] = (byte) command;
        out[5] = (byte) (command >> 8);
        out[6] = (byte) SEQUENCE.getAndIncrement();
        out[7] = (byte) payload.length;
        out[8] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, out, HEADER_LENGTH, payload.length);
        return out;
    }

    public static byte[] setAnc(int primary) {
        return packet(CMD_SET_ANC, new byte[]{(byte) primary});
    }

    public static byte[] setCodec(int codec, boolean hiRes) {
        return packet(CMD_SET_CODEC, new byte[]{(byte) codec, (byte) (hiRes ? 1 : 0)});
    }

    /**
     * The flag becomes a trailing 1 or 0 byte after the one-byte id, the same shape setCodec uses.
     */
    public static byte[] featureSwitch(int id, boolean on) {
        return packet(CMD_FEATURE_SWITCH, new byte[]{(byte) id, (byte) (on ? 1 : 0)});
    }

    public static byte[] selectHearingProfile(int id) {
        return packet(CMD_SELECT_HEARING_PROFILE, new byte[]{(byte) id});
    }

    /** 听力曲线：档案号、左右两列增益（各带计数）、测定时间（带长度的 UTF-8）。 */
    public static byte[] hearingCurve(int[] left, int[] right, int id, String date) {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so a negative gain goes
        // out as a two's-complement byte (-3 becomes FD). The date length is its UTF-8 byte count,
        // not its char count. Example: id 4, left {1, 2}, right {3}, date "ab" gives 04 02 01 02
        // 01 03 02 61 62.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id);
        writeList(out, left);
        writeList(out, right);
        byte[] text = date.getBytes(StandardCharsets.UTF_8);
        out.write(text.length);
        out.write(text, 0, text.length);
        return packet(CMD_HEARING_CURVE, out.toByteArray());
    }

    /**
     * Same layout as hearingCurve without the trailing date.
     */
    public static byte[] hearingFilterRequest(int[] left, int[] right, int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id);
        writeList(out, left);
        writeList(out, right);
        return packet(CMD_HEARING_FILTER_REQUEST, out.toByteArray());
    }

    /** 回填滤波系数：档案号、系数长度 u16 小端、系数。 */
    public static byte[] earScanData(byte[] filter, int id) {
        // The three leading bytes are the profile id and the little-endian filter length; a
        // 300-byte filter gives 2C 01 as the length.
        byte[] payload = new byte[3 + filter.length];
        payload[0] = (byte) id;
        payload[1] = (byte) filter.length;
        payload[2] = (byte) (filter.length >> 8);
        System.arraycopy(filter, 0, payload, 3, filter.length);
        return packet(CMD_EAR_SCAN_DATA, payload);
    }

    public static byte[] registerNotifications(byte[] ids) {
        // The leading byte is the number of ids; an empty array gives a one-byte payload of 00.
        byte[] payload = new byte[1 + ids.length];
        payload[0] = (byte) ids.length;
        System.arraycopy(ids, 0, payload, 1, ids.length);
        return packet(CMD_REGISTER_NOTIFICATIONS, payload);
    }

    /**
     * Writes a count byte and then one byte per value, each reduced to its low eight bits.
     */
    private static void writeList(ByteArrayOutputStream out, int[] values) {
        out.write(values.length);
        for (int value : values) out.write(value);
    }

    /**
     * Formats bytes for logging, e.g. {0xAA, 0x07} gives "AA 07"; Locale.ROOT keeps the digits
     * ASCII whatever the device locale.
     */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Holds the command exactly as decoded, reply bit included, and the payload without the
     * nine-byte header.
     */
    public record Frame(int command, byte[] payload) {}

    /** 把字节流切成帧：帧可跨多次读取，一次读取可含多帧，0xAA 之前的字节丢弃。 */
    public static final class Decoder {
        /**
         * Keeps bytes from earlier offers that did not yet form a whole frame; because it persists
         * between calls, each byte stream needs its own Decoder.
         */
        private byte[] pending = new byte[0];

        public List<Frame> offer(byte[] bytes) {
            // Joins the leftovers with the new read, so a frame split across reads is seen whole.
            byte[] buf = Arrays.copyOf(pending, pending.length + bytes.length);
            System.arraycopy(bytes, 0, buf, pending.length, bytes.length);
            List<Frame> frames = new ArrayList<>();
            int at = 0;
            while (at < buf.length) {
                if ((buf[at] & 0xFF) != HEADER) {
                    at++;
                    continue;
                }
                // There are too few bytes for a header, so the loop stops and keeps everything
                // from this 0xAA on until more bytes arrive.
                if (buf.length - at < HEADER_LENGTH) break;
                int total = (buf[at + 1] & 0xFF) + 2;
                int length = (buf[at + 7] & 0xFF) | ((buf[at + 8] & 0xFF) << 8);
                // The count at offset 1 and the payload length at 7–8 must agree. For example, AA
                // 07 … 00 00 gives total 9 and length 0, which matches. On a mismatch the scan
                // resumes one byte later.
                if (total != HEADER_LENGTH + length) {
                    at++; // 长度对不上：不是帧头，往后找
                    continue;
                }
                // A header that checks out but whose payload has not fully arrived also waits in
                // pending.
                if (buf.length - at < total) break;
                int command = (buf[at + 4] & 0xFF) | ((buf[at + 5] & 0xFF) << 8);
                frames.add(new Frame(command, Arrays.copyOfRange(buf, at + HEADER_LENGTH, at + total)));
                at += total;
            }
            // Everything from the first unconsumed 0xAA onward is kept, and bytes skipped before
            // it are dropped here. If the whole buffer was consumed or held no 0xAA, pending
            // becomes empty.
            pending = Arrays.copyOfRange(buf, at, buf.length);
            return frames;
        }
    }

    /** 特性查询的回包 → 支持通知的特性 ID。 */
    public static byte[] parseNotificationSupport(Frame frame) {
        byte[] body = replyBody(frame, CMD_QUERY_NOTIFICATION_SUPPORT);
        if (body == null || body.length < 1) return null;
        // The count byte is clamped to the bytes actually present. For example, body 05 0A 0B
        // gives count min(5, 2) = 2 and returns 0A 0B.
        int count = Math.min(body[0] & 0xFF, body.length - 1);
        return Arrays.copyOfRange(body, 1, 1 + count);
    }

    public record Level(int percent, boolean charging) {}

    public record BatteryState(Level left, Level right, Level caseBattery) {}

    /** 电量回包或电量通知：计数后跟 {组件, 电量} 对，1 左 2 右 3 盒，电量 bit 0x80 为充电。 */
    public static BatteryState parseBatteryState(Frame frame) {
        byte[] body = body(frame, CMD_QUERY_BATTERY, NOTIFY_BATTERY);
        if (body == null || body.length < 1) return null;
        // Indexed directly by component id, so slot 0 is unused. A component absent from the body
        // stays null in the result, and a repeated id keeps its last pair.
        Level[] levels = new Level[4];
        // Stops at the announced count or when fewer than two bytes remain, whichever comes first.
        for (int i = 0, at = 1; i < (body[0] & 0xFF) && at + 1 < body.length; i++, at += 2) {
            int id = body[at] & 0xFF;
            int raw = body[at + 1] & 0xFF;
            // Example: pair 01 DA gives left = Level(90, true), since 0xDA & 0x7F is 90 and bit
            // 0x80 is set. Ids other than 1 to 3 are skipped.
            if (id >= 1 && id <= 3) levels[id] = new Level(raw & 0x7F, (raw & 0x80) != 0);
        }
        return new BatteryState(levels[1], levels[2], levels[3]);
    }

    public record AncState(int primary, Integer secondary) {}

    /** 降噪回包或降噪通知：A 字段，可选 B 字段。 */
    public static AncState parseAncState(Frame frame) {
        byte[] body = body(frame, CMD_QUERY_ANC, NOTIFY_NOISE_CONTROL);
        if (body == null || body.length < 1) return null;
        // A one-byte body leaves secondary null rather than zero, so callers can tell a missing
        // second field from a zero one.
        return new AncState(body[0] & 0xFF, body.length > 1 ? (Integer) (body[1] & 0xFF) : null);
    }

    /** 成功回包的正文（去掉状态字节）；不是该命令的成功回包返回 null。 */
    private static byte[] replyBody(Frame frame, int command) {
        byte[] p = frame.payload();
        // The frame must be the request's command with bit 15 set and carry status 0; any other
        // status, or an empty payload, yields null.
        if (frame.command() != (command | REPLY) || p.length < 1 || p[0] != 0) return null;
        return Arrays.copyOfRange(p, 1, p.length);
    }

    /** 回包正文，或指定类别的通知正文。 */
    private static byte[] body(Frame frame, int command, int kind) {
        byte[] p = frame.payload();
        // Notifications are tried first, and the category byte must equal kind, so a battery
        // parser never reads a noise-control notification.
        if (frame.command() == CMD_NOTIFICATION && p.length >= 1 && (p[0] & 0xFF) == kind) {
            return Arrays.copyOfRange(p, 1, p.length);
        }
        return replyBody(frame, command);
    }
}
