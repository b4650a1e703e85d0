/*
 * Exercises OppoWireCodec round trip: packet builds a frame, a Decoder rebuilds Frames from
 * arbitrary chunks of a byte stream, and each parse method reads battery, ANC or
 * notification-support data from a Frame, or gives null when the frame is not its own. Apart from
 * the 0xAA start byte and the length byte, the wire layout is checked only through the codec's own
 * encoder.
 */
package io.github.zenrovel.flymeears.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OppoWireCodecTest {

    private static byte[] join(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    /**
     * Fails the test unless the bytes decode to exactly one frame, so a packet that splits or
     * vanishes is caught before parsing.
     */
    private static OppoWireCodec.Frame decodeOne(byte[] bytes) {
        List<OppoWireCodec.Frame> frames = new OppoWireCodec.Decoder().offer(bytes);
        assertEquals(1, frames.size());
        return frames.get(0);
    }

    @Test
    public void decoderJoinsSplitFramesSplitsJoinedOnesAndSkipsNoise() {
        byte[] battery = OppoWireCodec.packet(0x8106, new byte[]{0, 1, 1, 50});
        byte[] anc = OppoWireCodec.packet(0x810C, new byte[]{0, 0x10});
        assertEquals((byte) 0xAA, battery[0]);
        assertEquals(battery.length - 2, battery[1]);
        OppoWireCodec.Decoder decoder = new OppoWireCodec.Decoder();
        // The two leading bytes are noise ahead of the first 0xAA, and a 7-byte first chunk holds
        // only part of the battery frame. The decoder must therefore skip the noise, keep the
        // partial bytes and return nothing until the rest arrives.
        byte[] stream = join(new byte[]{0x01, 0x55}, battery, anc);
        assertTrue(decoder.offer(Arrays.copyOf(stream, 7)).isEmpty());
        List<OppoWireCodec.Frame> frames = decoder.offer(Arrays.copyOfRange(stream, 7, stream.length));
        assertEquals(2, frames.size());
        assertEquals(0x8106, frames.get(0).command());
        assertArrayEquals(new byte[]{0, 1, 1, 50}, frames.get(0).payload());
        assertEquals(0x810C, frames.get(1).command());
    }

    @Test
    public void batteryReplyAndNotificationCarryLevelsAndChargingBit() {
        OppoWireCodec.BatteryState reply = OppoWireCodec.parseBatteryState(decodeOne(
                OppoWireCodec.packet(0x8106, new byte[]{0, 3, 1, 60, 2, (byte) (0x80 | 45), 3, 90})));
        assertEquals(60, reply.left().percent());
        assertFalse(reply.left().charging());
        assertEquals(45, reply.right().percent());
        assertTrue(reply.right().charging());
        assertEquals(90, reply.caseBattery().percent());

        OppoWireCodec.BatteryState notified = OppoWireCodec.parseBatteryState(decodeOne(
                OppoWireCodec.packet(0x0204, new byte[]{1, 1, 3, (byte) 0x85})));
        assertNull(notified.left());
        assertEquals(5, notified.caseBattery().percent());
        assertTrue(notified.caseBattery().charging());
    }

    @Test
    public void ancStateWithAndWithoutItsSecondField() {
        OppoWireCodec.AncState plain = OppoWireCodec.parseAncState(
                decodeOne(OppoWireCodec.packet(0x810C, new byte[]{0, 0x20})));
        assertEquals(0x20, plain.primary());
        assertNull(plain.secondary());
        OppoWireCodec.AncState withB = OppoWireCodec.parseAncState(
                decodeOne(OppoWireCodec.packet(0x0204, new byte[]{3, 0x00, 0x08})));
        assertEquals(0, withB.primary());
        assertEquals(Integer.valueOf(8), withB.secondary());
    }

    @Test
    public void eachParseRefusesFramesNotItsOwn() {
        OppoWireCodec.Frame eq = decodeOne(OppoWireCodec.packet(0x810F, new byte[]{0, 2}));
        assertNull(OppoWireCodec.parseBatteryState(eq));
        assertNull(OppoWireCodec.parseAncState(eq));
        assertNull(OppoWireCodec.parseNotificationSupport(eq));
        // A first byte of 1 instead of 0 makes even a 0x8106 battery reply unreadable.
        OppoWireCodec.Frame failed = decodeOne(OppoWireCodec.packet(0x8106, new byte[]{1}));
        assertNull(OppoWireCodec.parseBatteryState(failed));
        // Kind 2 under 0x0204 is not ANC, so the parser refuses it even though the command
        // matches.
        OppoWireCodec.Frame componentNotice = decodeOne(OppoWireCodec.packet(0x0204, new byte[]{2, 1, 1, 7}));
        assertNull(OppoWireCodec.parseAncState(componentNotice));
        // After status 0 and count 2, the two listed bytes come back as they stand.
        assertArrayEquals(new byte[]{1, 3}, OppoWireCodec.parseNotificationSupport(
                decodeOne(OppoWireCodec.packet(0x8203, new byte[]{0, 2, 1, 3}))));
    }
}
