package org.briletia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.List;

import org.junit.Test;

/** Update's rules where the check and install jobs don't reach. */
public class UpdateTest {

    @Test
    public void parsesAndComparesVersions() {
        assertArrayEquals(new int[] {1, 2, 3, 0}, Update.parseVersion(" v1.2.3-beta2"));
        assertNull(Update.parseVersion("1."));
        assertNull(Update.parseVersion("1.2.3.4.5"));
        assertNull(Update.parseVersion("1.x"));
        assertNull(Update.parseVersion("1234567"));
        assertEquals(-1, Update.compare(Update.parseVersion("0.9.9"), Update.parseVersion("0.10")));
        assertEquals(0, Update.compare(Update.parseVersion("1"), Update.parseVersion("1.0.0.0")));
    }

    static String release(String tag, String published, String body, boolean draft, boolean pre, String digest) {
        return "{\"tag_name\":\"" + tag + "\",\"html_url\":\"https://github.com/r/" + tag + "\",\"published_at\":\""
                + published + "\",\"draft\":" + draft + ",\"prerelease\":" + pre + ",\"body\":" + body
                + ",\"assets\":[{\"name\":\"BrileTiaMobile-" + tag + "-arm64.apk\",\"size\":5,"
                + "\"browser_download_url\":\"https://github.com/d/" + tag + "\",\"digest\":" + digest + "}]}";
    }

    @Test
    public void evaluateOffersTheNewestAndNotesOfEveryNewer() {
        String sha = "\"sha256:" + "AB".repeat(32) + "\"";
        Update.Result r = Update.evaluate("[" + String.join(",",
                release("v0.9.0", "2026-01-01", "\"## Android\\nold\"", false, false, sha),
                release("v0.3.0", "2026-03-01", "\"- Android: three\"", false, false, sha),
                release("v0.2.0-beta", "2026-02-01", "\"## Android\\nfirst two\"", false, false, "null"),
                release("v0.2.0", "2026-02-02", "\"## Android\\nsecond two\"", false, false, sha),
                release("v0.4.0", "2026-04-01", "null", false, false, sha),
                release("v0.5.0", "2026-05-01", "\"\"", true, false, sha),
                release("v0.6.0", "2026-06-01", "\"\"", false, true, sha)) + ",{\"assets\":[]}]", "0.1.0");
        assertTrue(r.ok && r.haveTarget);
        assertEquals("0.9.0", r.latest);
        assertEquals("https://github.com/r/v0.9.0", r.page);
        assertEquals("ab".repeat(32), r.asset.sha256);
        assertEquals("## BrileTia Mobile v0.9.0\n\n## Android\nold\n\n## BrileTia Mobile v0.4.0\n\n(no Android-specific notes)\n\n"
                + "## BrileTia Mobile v0.3.0\n\n(no Android-specific notes)\n\n## BrileTia Mobile v0.2.0-beta\n\n## Android\nfirst two", r.notes);

        r = Update.evaluate("[" + release("v0.1.0", "2026-01-01", "\"\"", false, false, sha) + "]", "0.1.0");
        assertTrue(r.ok && !r.haveTarget);
        r = Update.evaluate("{}", "0.1.0");
        assertFalse(r.ok);
        assertEquals("unexpected answer from the update server", r.error);
    }

    @Test
    public void mobileNotesKeepMobileSectionsAndBullets() {
        assertEquals("## Mobile\nall of it\n\n## PC\n* Android: fixed\n  still the bullet",
                Update.mobileNotes("intro Android\n## Mobile\nall of it\n## PC\n- PC only\n* Android: fixed\n"
                        + "  still the bullet\n- Androids are not a word match\n## Other\n- nothing"));
    }

    @Test
    public void noteLinesTagAndCleanMarkdown() {
        List<String[]> lines = Update.noteLines("\n# Title #\n### Sub\n---\n\n"
                + "- [x] **done** [link](https://x)\n    - nested\n```\n# raw\n```\n> quoted \\*star\n<!-- hidden -->\n\n");
        String[][] expected = {{"H", "Title"}, {"h", "Sub"}, {"", ""}, {"b", "\u2022 done link"},
            {"b", "        \u2022 nested"}, {"t", "# raw"}, {"t", "quoted *star"}};
        assertEquals(expected.length, lines.size());
        for (int i = 0; i < expected.length; i++) assertArrayEquals(expected[i], lines.get(i));
    }

    @Test
    public void onlyGitHubOverHttpsIsAllowed() throws Exception {
        assertTrue(Update.hostAllowed(new URL("https://objects.githubusercontent.com/a")));
        assertTrue(Update.hostAllowed(new URL("https://GitHub.com/a")));
        assertFalse(Update.hostAllowed(new URL("http://github.com/a")));
        assertFalse(Update.hostAllowed(new URL("https://github.com.evil.example/a")));
        assertFalse(Update.hostAllowed(new URL("https://githubusercontent.com/a")));
    }
}
