package org.briletia.mobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * One parsed save file: its size, DCSD header, checksum and version word.
 */
final class SaveFile {

    /** Total size of every save file. */
    static final int SIZE = 2157336;

    /** Size of one slot's param record. */
    static final int SLOT_PARAM_SIZE = 844;

    /** The Pro version word. */
    static final int PRO_VERSION = 0x26;

    /**
     * Meaningful only when problem is null.
     */
    int version;
    String problem;

    /** Whether the game can load this file's version. */
    boolean supported() {
        // Only 0x24, 0x25 and PRO_VERSION are accepted. inspect() reports any other version as a
        // problem.
        return version == 0x24 || version == 0x25 || version == PRO_VERSION;
    }

    /**
     * Parses a whole save file held in memory: exact size, the DCSD magic, and
     * the CRC over bytes 4..EOF. A failing check sets {@code problem}.
     */
    static SaveFile parse(byte[] b) {
        SaveFile f = new SaveFile();
        // The size is checked first, so the fixed offsets 0..11 read below are always in range.
        if (b.length != SIZE) {
            f.problem = "wrong size (" + b.length + " bytes)";
            return f;
        }
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // The magic sits at bytes 4..7, just after the stored CRC. The CRC covers everything from
        // the magic to EOF.
        if (b[4] != 'D' || b[5] != 'C' || b[6] != 'S' || b[7] != 'D') {
            f.problem = "no DCSD header";
            return f;
        }
        CRC32 crc = new CRC32();
        crc.update(b, 4, b.length - 4);
        // CRC32 returns an unsigned value in a long. The cast keeps the low 32 bits, so
        // 0xFFFFFFFFL becomes -1 and matches the signed little-endian int at offset 0.
        if ((int) crc.getValue() != bb.getInt(0)) {
            f.problem = "is damaged (checksum mismatch)";
            return f;
        }
        // Version word at bytes 8..11, little-endian.
        f.version = bb.getInt(8);
        return f;
    }

    /**
     * Reads and parses a save file. Returns null if it is not a file;
     * otherwise the returned object carries either a parsed version or a
     * {@code problem}.
     */
    static SaveFile inspect(File file) {
        if (!file.isFile()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            // Read just past SIZE so an oversized file is caught by parse()'s
            // size check rather than silently truncated into something valid.
            byte[] data = readAll(in, SIZE + 1);
            SaveFile f = parse(data);
            // An unsupported version is reported only for a file that passed every other check.
            if (f.problem == null && !f.supported()) {
                f.problem = "has version 0x"
                        + Integer.toHexString(f.version)
                        + ", which the Vita game cannot load";
            }
            return f;
        } catch (IOException e) {
            SaveFile f = new SaveFile();
            f.problem = "cannot be read";
            return f;
        }
    }

    /**
     * Returns at most max + 64 KiB bytes. Callers detect an over-cap file by a length greater than
     * max.
     */
    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        // Read until EOF, but stop once past the cap.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // Stop at max + 1 bytes, not max, so a longer file stays distinguishable from one of
            // exactly max bytes.
            if (out.size() > max) break;
        }
        return out.toByteArray();
    }
}
