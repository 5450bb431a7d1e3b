/*
 * Tests Ini against real temporary files: replacing a key in place, appending new keys, keeping
 * comments and blank lines, reading a missing file, and reporting a write that fails.
 */
package org.briletia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class IniTest {

    @Test
    public void replacesInPlaceAppendsAndKeepsOtherLines() throws Exception {
        File f = File.createTempFile("config", ".ini");
        f.deleteOnExit();
        // Has a CRLF line, a commented-out key and a value that itself contains "=".
        Files.writeString(f.toPath(), "# user = commented\r\nuser = old\nx = a = b\n\n");
        Ini ini = new Ini(f);
        // Only the first "=" separates the key, so the value keeps "a = b".
        assertEquals("a = b", ini.get("x"));
        ini.set("user", "new");
        ini.set("lobby", "host:1");
        // The commented line stays a comment, the CRLF ending is written back as "\n", and the new
        // key goes after the trailing blank line.
        assertEquals("# user = commented\nuser = new\nx = a = b\n\nlobby = host:1\n", Files.readString(f.toPath()));
        assertEquals("new", ini.get("user"));
    }

    @Test
    public void missingFileHasNoKeysAndIsCreatedBySet() throws Exception {
        // The nanoTime suffix gives a name that does not exist yet, so Ini starts with no file at
        // all.
        File f = new File(System.getProperty("java.io.tmpdir"), "missing-" + System.nanoTime() + ".ini");
        f.deleteOnExit();
        Ini ini = new Ini(f);
        assertNull(ini.get("user"));
        ini.set("user", "ann");
        assertEquals("ann", ini.get("user"));
    }

    @Test
    public void aWriteThatFailsIsReported() throws Exception {
        File notADirectory = File.createTempFile("config", ".ini");
        notADirectory.deleteOnExit();
        // The parent is a regular file, so config.ini cannot be created under it.
        Ini ini = new Ini(new File(notADirectory, "config.ini"));
        // The failure must reach the caller as an IOException and must not be dropped.
        assertThrows(IOException.class, () -> ini.set("user", "ann"));
    }
}
