/*
 * Checks murmurhash3_x86_32 against fixed expected values for empty, short and longer texts under
 * several seeds. It also checks that hashing a slice, given by offset and length, matches hashing
 * the sliced text alone.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MurmurHashTest {

    /**
     * Hashes the whole text: offset 0 and a length counted in chars.
     */
    private static int hash(String text, int seed) {
        return MurmurHash.murmurhash3_x86_32(text, 0, text.length(), seed);
    }

    @Test
    void matchesTheReferenceVectors() {
        assertEquals(0, hash("", 0));
        assertEquals(0x514E28B7, hash("", 1));
        assertEquals(0x81F16F39, hash("", 0xffffffff));
        // Four NUL chars fill one whole block, unlike the empty inputs above.
        assertEquals(0x2362F9DE, hash("\0\0\0\0", 0));
        assertEquals(0x7FA09EA6, hash("a", 0x9747b28c));
        assertEquals(0x5A97808A, hash("aaaa", 0x9747b28c));
        // "aaa", "aa" and "a" hash only tail bytes (3, 2 and 1), while "aaaa" fills one block.
        assertEquals(0x283E0130, hash("aaa", 0x9747b28c));
        assertEquals(0x5D211726, hash("aa", 0x9747b28c));
        assertEquals(0x24884CBA, hash("Hello, world!", 0x9747b28c));
        assertEquals(0x2FA826CD, hash("The quick brown fox jumps over the lazy dog", 0x9747b28c));
        // UTF-8 bytes of eight "π" (0xCF 0x80 each), and a slice of a longer text
        assertEquals(0xD58063C1, hash("\u03c0".repeat(8), 0x9747b28c));
        // Offset 1 and length 3 select "abc" from "xabcx".
        assertEquals(hash("abc", 0), MurmurHash.murmurhash3_x86_32("xabcx", 1, 3, 0));
    }
}
