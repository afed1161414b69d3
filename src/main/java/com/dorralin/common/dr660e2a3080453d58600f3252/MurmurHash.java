package com.dorralin.common.dr660e2a3080453d58600f3252;

import java.nio.charset.StandardCharsets;

/**
 * MurmurHash3, x86 32-bit variant, over the UTF-8 bytes of text (as the hashing vectorizers of the
 * trained models use it).
 */
public final class MurmurHash {

    private static final int C1 = 0xcc9e2d51;
    private static final int C2 = 0x1b873593;

    private MurmurHash() {
    }

    /**
     * Hash of the UTF-8 encoding of the len characters of data starting at offset.
     */
    public static int murmurhash3_x86_32(CharSequence data, int offset, int len, int seed) {
        // offset and len count chars, not bytes. One char may encode to 2 or 3 UTF-8 bytes, so
        // bytes.length can exceed len.
        byte[] bytes = data.subSequence(offset, offset + len).toString().getBytes(StandardCharsets.UTF_8);
        int h1 = seed;
        // The length rounded down to a multiple of 4. For 7 bytes the blocks end at 4, and 3 tail
        // bytes remain.
        int blockEnd = bytes.length & ~3;

        for (int i = 0; i < blockEnd; i += 4) {
            // The top byte needs no 0xff mask: shifting left by 24 drops the sign-extended bits.
            int k1 = (bytes[i] & 0xff) | (bytes[i + 1] & 0xff) << 8 | (bytes[i + 2] & 0xff) << 16 | bytes[i + 3] << 24;
            h1 ^= mixK1(k1);
            h1 = Integer.rotateLeft(h1, 13);
            h1 = h1 * 5 + 0xe6546b64;
        }

        // tail: the last 1 to 3 bytes, little-endian
        int k1 = 0;
        // A length that is a multiple of 4, including 0, has no tail, and h1 is not mixed here.
        switch (bytes.length & 3) {
            case 3:
                k1 = (bytes[blockEnd + 2] & 0xff) << 16;
                // fall through
            case 2:
                k1 |= (bytes[blockEnd + 1] & 0xff) << 8;
                // fall through
            case 1:
                k1 |= bytes[blockEnd] & 0xff;
                h1 ^= mixK1(k1);
                break;
            default:
                break;
        }

        // finalization
        h1 ^= bytes.length;
        h1 ^= h1 >>> 16;
        h1 *= 0x85ebca6b;
        h1 ^= h1 >>> 13;
        h1 *= 0xc2b2ae35;
        h1 ^= h1 >>> 16;
        return h1;
    }

    private static int mixK1(int k1) {
        k1 *= C1;
        k1 = Integer.rotateLeft(k1, 15);
        return k1 * C2;
    }
}
