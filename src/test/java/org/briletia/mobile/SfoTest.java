/*
 * Builds param.sfo images in memory and checks that Sfo reads string and u32 fields, gives an
 * empty string for an absent key, and gives null for a truncated, foreign or missing file.
 */
package org.briletia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class SfoTest {

    /** A param.sfo of string fields, key then value; a value of "#n" is stored as the u32 n. */
    static byte[] sfo(String... kv) {
        // An odd trailing key without a value is ignored.
        int n = kv.length / 2;
        // The key table and the data table get 256 bytes each; data is little-endian so u32 values
        // are stored low byte first.
        ByteBuffer keys = ByteBuffer.allocate(256), data = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        // A 20-byte header, 16 bytes per index entry, then 512 bytes for the two tables.
        ByteBuffer b = ByteBuffer.allocate(20 + 16 * n + 512).order(ByteOrder.LITTLE_ENDIAN);
        // Header: two fixed words, the key table offset, the data table offset 256 bytes after it,
        // and the entry count.
        b.putInt(0x46535000).putInt(0x101).putInt(20 + 16 * n).putInt(20 + 16 * n + 256).putInt(n);
        for (int i = 0; i < n; i++) {
            String v = kv[2 * i + 1];
            byte[] text = (v + "\0").getBytes(StandardCharsets.UTF_8);
            boolean u32 = v.startsWith("#");
            // Entry: key offset, the u32 or string format code, the used length (4 for a u32, else
            // the text bytes with the NUL), a zero word, and the data offset.
            b.putShort((short) keys.position()).putShort((short) (u32 ? 0x0404 : 0x0204))
                    .putInt(u32 ? 4 : text.length).putInt(0).putInt(data.position());
            keys.put((kv[2 * i] + "\0").getBytes(StandardCharsets.UTF_8));
            if (u32) data.putInt(Integer.parseInt(v.substring(1))); else data.put(text);
        }
        // Each table is written at its full 256 bytes, which matches the offsets in the header.
        return b.put(keys.array()).put(data.array()).array();
    }

    static Sfo read(byte[] bytes) throws Exception {
        File f = File.createTempFile("param", ".sfo");
        f.deleteOnExit();
        Files.write(f.toPath(), bytes);
        return Sfo.read(f);
    }

    @Test
    public void readsStringAndU32Fields() throws Exception {
        // "#-3" is stored as a u32 and must read back as the signed text "-3".
        Sfo sfo = read(sfo("TITLE", "BrileTia", "PARENTAL_LEVEL", "#-3"));
        assertEquals("BrileTia", sfo.get("TITLE"));
        assertEquals("-3", sfo.get("PARENTAL_LEVEL"));
        // An absent key reads as an empty string, not null.
        assertEquals("", sfo.get("APP_VER"));
    }

    @Test
    public void truncatedForeignOrMissingFilesGiveNull() throws Exception {
        byte[] good = sfo("TITLE", "BrileTia");
        // Cutting the file to 40 bytes leaves the index entry pointing past the end.
        assertNull(read(Arrays.copyOf(good, 40)));
        // Changing byte 1 spoils the header word, so the file is no longer recognised.
        good[1] = 'X';
        assertNull(read(good));
        assertNull(Sfo.read(new File("no-such.sfo")));
    }
}
