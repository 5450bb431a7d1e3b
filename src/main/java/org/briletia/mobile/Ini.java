package org.briletia.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal {@code ini} editor: {@code key = value} lines, with lines starting
 * with {@code #} treated as comments.
 *
 * <p>Edits the named key in place when present, otherwise appends it, so every
 * other line in the file survives.
 */
final class Ini {

    private final File file;

    Ini(File file) {
        this.file = file;
    }

    /**
     * Missing file gives an empty list. A read error gives whatever lines were built before it,
     * with no error reported. Input is capped at a little over 1 MiB: readAll stops once past the
     * cap, so up to one extra 64 KiB buffer.
     */
    private List<String> lines() {
        List<String> out = new ArrayList<>();
        if (!file.isFile()) return out;

        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = SaveFile.readAll(in, 1 << 20);
            // -1 keeps a trailing blank line, so a file that already ends with
            // a newline round-trips without gaining an empty last entry
            for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n", -1)) {
                out.add(line);
            }
            // Only one empty entry is dropped. "a\n\n" splits to ["a", "", ""] and becomes ["a",
            // ""], which set() writes back as "a\n\n".
            if (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) {
                out.remove(out.size() - 1);
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /**
     * Null for comment lines and lines with no '=', so those never match a key. The key is the
     * text before the first '=', so "a = b = c" has key "a".
     */
    private static String keyOf(String line) {
        String trimmed = line.trim();
        int eq = trimmed.indexOf('=');
        if (trimmed.startsWith("#") || eq < 0) return null;
        return trimmed.substring(0, eq).trim();
    }

    /** The value of {@code key}, or null if the file has no such line. */
    String get(String key) {
        for (String line : lines()) {
            if (key.equals(keyOf(line))) {
                // The value is everything after the first '=', so it may itself contain '='.
                return line.substring(line.indexOf('=') + 1).trim();
            }
        }
        return null;
    }

    /**
     * Sets {@code key} to {@code value}, replacing its line or appending one. The text goes to a
     * temporary file that then takes the file's place, so a failed write leaves the file as it was.
     */
    void set(String key, String value) throws IOException {
        List<String> out = lines();
        boolean replaced = false;
        // The loop does not stop at the first match, so every duplicate line of the key is
        // rewritten.
        for (int i = 0; i < out.size(); i++) {
            if (key.equals(keyOf(out.get(i)))) {
                out.set(i, key + " = " + value);
                replaced = true;
            }
        }
        if (!replaced) out.add(key + " = " + value);

        StringBuilder sb = new StringBuilder();
        // Every line ends in '\n'. CRLF input is written back with LF endings, because the split
        // removed each '\r'.
        for (String line : out) sb.append(line).append('\n');
        File tmp = new File(file.getPath() + ".tmp");
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) throw new IOException("Could not replace " + file);
        } finally {
            tmp.delete(); // nothing left to delete once the rename is done
        }
    }
}
