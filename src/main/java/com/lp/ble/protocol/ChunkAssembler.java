/*
 * Reassembles a message split across frames: the Builder sizes a buffer to the expected total
 * length, append() copies frames in arrival order, and toStringIfComplete() yields the text once
 * exactly that many bytes were written.
 */
package com.lp.ble.protocol;

public class ChunkAssembler {
    private int sequence = 0;
    private int command = 0;
    private int totalLength = 0;
    private int writeOffset = 0;

    private byte[] buffer;

    private ChunkAssembler() {
    }

    public int getSequence() {
        return sequence;
    }

    public void append(byte[] frame) {
        if (frame == null) {
            return;
        }
        int frameLength = frame.length;
        // A frame that would overflow the buffer is dropped whole: with totalLength 10 and 6 bytes
        // written, a 5-byte frame is ignored.
        if (frameLength > buffer.length - writeOffset) {
            return;
        }
        System.arraycopy(frame, 0, buffer, writeOffset, frameLength);
        writeOffset = writeOffset + frameLength;
    }

    public String toStringIfComplete() {
        if (totalLength == writeOffset) {
            // Decodes with the platform default charset.
            return new String(buffer);
        }
        return null;
    }

    public static class Builder {

        private int command = 0;
        private int sequence = 0;
        private int totalLength = 0;

        public Builder(int command, int sequence, int totalLength) {
            super();
            this.command = command;
            this.sequence = sequence;
            this.totalLength = totalLength;
        }

        public ChunkAssembler build() {
            ChunkAssembler assembler = new ChunkAssembler();
            assembler.sequence = sequence;
            assembler.command = command;
            assembler.totalLength = totalLength;
            // Negative totals yield an empty buffer that never reports complete, since writeOffset
            // stays at 0 or above.
            assembler.buffer = new byte[Math.max(0, assembler.totalLength)];

            return assembler;
        }
    }
}//end class ChunkAssembler
