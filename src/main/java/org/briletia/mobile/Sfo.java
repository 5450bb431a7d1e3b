package org.briletia.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the fields of a game's {@code param.sfo}.
 *
 * PSF layout (little-endian throughout):
 *   u32 magic 0x46535000 ("\0PSF")
 *   u32 (unused here)
 *   u32 key_table_start        - byte offset of the key-name column
 *   u32 data_table_start       - byte offset of the value column
 *   u32 tables_entries
 *   tables_entries x { u16 key_offset, u16 format, u32 len, u32 max,
 *                      u32 data_offset }
 *
 * Format 0x0404 is a u32, stored as decimal digits; anything else is read as
 * a string, NUL-terminated within len bytes.
 */
final class Sfo {

    private final Map<String, String> values = new HashMap<>();

    /** The field as written, or "" if absent. */
    String get(String key) {
        String v = values.get(key);
        return v != null ? v : "";
    }

    /**
     * Parses 'param.sfo', or returns null when the file cannot be read or is
     * not a valid SFO. Out-of-range offsets read as "not an SFO" instead of
     * throwing out of the caller.
     */
    static Sfo read(File file) {
        // The 1 MiB cap keeps the int cast exact and the allocation bounded.
        if (!file.isFile() || file.length() > (1 << 20)) return null;
        byte[] b = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            // A single read may return fewer bytes than asked. If EOF comes before the reported
            // length, the file is rejected.
            while (off < b.length) {
                int r = in.read(b, off, b.length - off);
                if (r < 0) return null;
                off += r;
            }
        } catch (IOException e) {
            return null;
        }

        try {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (bb.getInt(0) != 0x46535000) return null;
        int keyStart = bb.getInt(8);
        int dataStart = bb.getInt(12);
        // A zero or negative entry count yields an empty Sfo.
        int entries = bb.getInt(16);

        Sfo sfo = new Sfo();
        for (int i = 0; i < entries; i++) {
            // The header is 20 bytes and each entry 16, so entry 2 starts at 52. The max field at
            // e + 8 is not read.
            int e = 20 + i * 16;
            // The mask stops sign extension of the u16, so 0x8000 reads as 32768, not -32768.
            int keyOff = bb.getShort(e) & 0xFFFF;
            int fmt = bb.getShort(e + 2) & 0xFFFF;
            int len = bb.getInt(e + 4);
            int dataOff = bb.getInt(e + 12);

            // The key runs to its NUL. A key with no NUL before EOF throws, and the catch below
            // turns that into null.
            int k = keyStart + keyOff;
            int kEnd = k;
            while (b[kEnd] != 0) kEnd++;
            String key = new String(b, k, kEnd - k, StandardCharsets.UTF_8);

            int d = dataStart + dataOff;
            String val;
            if (fmt == 0x0404) {
                // Printed as the signed decimal of the stored int.
                val = Integer.toString(bb.getInt(d));
            } else {
                int dEnd = d;
                while (dEnd < d + len && b[dEnd] != 0) dEnd++;
                val = new String(b, d, dEnd - d, StandardCharsets.UTF_8);
            }
            // A repeated key keeps the value of its last entry.
            sfo.values.put(key, val);
        }
        return sfo;
        } catch (IndexOutOfBoundsException e) {
            // A truncated or corrupt file - treat it as not being an SFO.
            return null;
        }
    }
}
