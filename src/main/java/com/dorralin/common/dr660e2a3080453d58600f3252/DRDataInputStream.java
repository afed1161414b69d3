/*
 * Adds readers for length-prefixed UTF-8 strings and for string-to-int maps on top of a buffered
 * DataInputStream, whose ints are big-endian. One scratch buffer is reused by every readString
 * call, so concurrent readers of one instance would share it.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DRDataInputStream extends DataInputStream {
    /**
     * Starts one byte under 64 KiB. A longer string reallocates it to twice that length, and it
     * never shrinks.
     */
    private byte[] buffer = new byte[1024 * 64 - 1];

    public DRDataInputStream(InputStream is) {
        super(new BufferedInputStream(is));
    }

    public String readString() throws IOException {
        // The prefix counts encoded bytes, not characters.
        int len = readInt();
        if (len > buffer.length) {
            buffer = new byte[len * 2];
        }
        int read = 0;
        while (read < len) {
            // read returns -1 at end of stream, so a truncated string ends with an EOFException.
            int n = read(buffer, read, len - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return new String(buffer, 0, len, StandardCharsets.UTF_8);
    }

    /**
     * Expects an int count followed by that many string-int pairs; a duplicate key keeps the last
     * value read, and a count of zero gives an empty map.
     */
    public Map<String, Integer> readStringIntMap() throws IOException {
        Map<String, Integer> map = new HashMap<>();
        int size = readInt();
        for (int i = 0; i < size; i++) {
            String key = readString();
            int value = readInt();
            map.put(key, value);
        }
        return map;
    }
}
