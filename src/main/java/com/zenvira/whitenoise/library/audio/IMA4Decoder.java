/*
 * Runs an IMA ADPCM decode over one packet. The header seeds the predictor and step index. Each
 * nibble then adds a signed step to the predictor and moves the index through the two tables. The
 * result is written into a reused 128-byte buffer.
 */
package com.zenvira.whitenoise.library.audio;

/**
 * Decodes one Apple IMA4 packet (34 bytes: a 2-byte header holding the predictor and step index,
 * then 64 4-bit samples) into 64 16-bit little-endian PCM samples (128 bytes).
 */
public class IMA4Decoder {

    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    private final byte[] mOutput = new byte[128];

    public void setData(byte[] packet) {
        int header = ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF);
        // The top 9 bits give the predictor, sign-extended by the short cast. The low 7 bits give
        // the index, capped at 88. For example, header 0x1234 gives predictor 4608 and index 52.
        int predictor = (short) (header & 0xFF80);
        int index = Math.min(header & 0x7F, 88);

        int out = 0;
        // The packet needs at least 34 bytes, or this loop throws ArrayIndexOutOfBoundsException.
        for (int i = 2; i < 34; i++) {
            int b = packet[i] & 0xFF;
            // The low nibble is decoded before the high nibble.
            for (int shift = 0; shift <= 4; shift += 4) {
                int nibble = (b >> shift) & 0x0F;
                int step = STEP_TABLE[index];
                int diff = step >> 3;
                if ((nibble & 1) != 0) diff += step >> 2;
                if ((nibble & 2) != 0) diff += step >> 1;
                if ((nibble & 4) != 0) diff += step;
                if ((nibble & 8) != 0) diff = -diff;

                // Both values are clamped after each sample, so the sample stays 16-bit and the
                // index stays inside STEP_TABLE.
                predictor = Math.max(-32768, Math.min(32767, predictor + diff));
                index = Math.max(0, Math.min(88, index + INDEX_TABLE[nibble]));

                mOutput[out++] = (byte) (predictor & 0xFF);
                mOutput[out++] = (byte) ((predictor >> 8) & 0xFF);
            }
        }
    }

    /**
     * Returns the same buffer each time, so the next setData overwrites earlier results.
     */
    public byte[] GetData() {
        return mOutput;
    }
}
