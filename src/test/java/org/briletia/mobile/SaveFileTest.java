/*
 * Builds save images in memory and checks each problem that SaveFile.inspect reports, along with
 * the null result for a missing file.
 */
package org.briletia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Test;

public class SaveFileTest {

    /** A whole save file with a good checksum. */
    static byte[] save(int version) {
        // SIZE zero bytes, little-endian, so putInt writes its low byte first.
        ByteBuffer b = ByteBuffer.allocate(SaveFile.SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // "DCSD" at offsets 4 to 7 and the version as an int at offset 8.
        b.put(4, (byte) 'D').put(5, (byte) 'C').put(6, (byte) 'S').put(7, (byte) 'D').putInt(8, version);
        CRC32 crc = new CRC32();
        // The CRC32 covers every byte after the first four and is stored in those four, so any
        // later change breaks it.
        crc.update(b.array(), 4, SaveFile.SIZE - 4);
        return b.putInt(0, (int) crc.getValue()).array();
    }

    static String problem(byte[] bytes) throws Exception {
        File f = File.createTempFile("save", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), bytes);
        return SaveFile.inspect(f).problem;
    }

    @Test
    public void reportsEachProblem() throws Exception {
        assertEquals("wrong size (" + (SaveFile.SIZE + 1) + " bytes)", problem(new byte[SaveFile.SIZE + 1]));
        assertEquals("no DCSD header", problem(new byte[SaveFile.SIZE]));
        byte[] damaged = save(0x25);
        // Byte 100 is changed after the checksum was computed.
        damaged[100] = 1;
        assertEquals("is damaged (checksum mismatch)", problem(damaged));
        // Version 0x23 is refused, while PRO_VERSION is accepted.
        assertEquals("has version 0x23, which the Vita game cannot load", problem(save(0x23)));
        assertNull(problem(save(SaveFile.PRO_VERSION)));
        // A missing file gives no result at all, not a result that holds a problem.
        assertNull(SaveFile.inspect(new File("no-such.bin")));
    }
}
