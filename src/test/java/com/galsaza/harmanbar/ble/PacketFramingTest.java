/*
 * Plain JUnit checks, with no Android runtime, of how PacketCodec frames a command and when
 * ChunkAssembler has a whole answer.
 */
package com.galsaza.harmanbar.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lp.ble.protocol.ChunkAssembler;
import com.lp.ble.protocol.PacketCodec;

import org.junit.Test;

import java.util.Arrays;

/** The BLE packet rules: how a command is framed, and when notifications add up to a whole answer. */
public class PacketFramingTest {

    @Test
    public void commandIsMagicThenCodeAndByteLengthLittleEndianThenContent() {
        // Code 0x1007 is written low byte first as 0x07, 0x10, then length 3 as 3, 0, then the
        // content.
        assertArrayEquals(new byte[]{0x50, 0x4C, 0x07, 0x10, 3, 0, 'a', 'b', 'c'}, PacketCodec.encodePacket(0x1007, "abc"));
        assertArrayEquals(new byte[]{0x50, 0x4C, 0x01, 0x20, 0, 0}, PacketCodec.encodePacket(0x2001, ""));
        char[] long300 = new char[300];
        Arrays.fill(long300, 'x');
        byte[] packet = PacketCodec.encodePacket(0x1001, new String(long300));
        // 300 content bytes plus a 6-byte header give 306. 300 is 0x012C, so bytes 4 and 5 hold
        // 0x2C, 0x01.
        assertEquals(306, packet.length);
        assertArrayEquals(new byte[]{0x2C, 0x01}, Arrays.copyOfRange(packet, 4, 6));
    }

    @Test
    public void answerIsWholeOnlyAtItsDeclaredLength() {
        ChunkAssembler answer = new ChunkAssembler.Builder(3, 0x1007, 5).build();
        answer.append("ab".getBytes());
        assertNull(answer.toStringIfComplete());
        // A null chunk is ignored and does not break the count.
        answer.append(null);
        answer.append("cdef".getBytes()); // more than the 3 bytes still expected: dropped
        assertNull(answer.toStringIfComplete());
        // 2 bytes plus 3 bytes reach the declared 5 exactly, so only now is the answer whole.
        answer.append("cde".getBytes());
        assertEquals("abcde", answer.toStringIfComplete());
        assertEquals(0x1007, answer.getSequence());

        // A declared length of 0 is whole at once, as an empty string. A declared length of -1
        // never is, even after an empty chunk.
        assertEquals("", new ChunkAssembler.Builder(0, 0x1001, 0).build().toStringIfComplete());
        ChunkAssembler negative = new ChunkAssembler.Builder(0, 0x1001, -1).build();
        negative.append(new byte[0]);
        assertNull(negative.toStringIfComplete());
    }
}
