package org.briletia.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks GitHub releases for a newer launcher APK and installs it through
 * PackageInstaller. Downloads are HTTPS-only and restricted to GitHub hosts,
 * and the SHA-256 GitHub recorded for the asset must match the downloaded
 * bytes before the installer session is committed.
 */
final class Update {
    static final String RELEASES_PAGE = "https://github.com/example-owner/BrileTia-PC/releases";
    /**
     * A window of most-recent releases (not only /releases/latest) so a user
     * who skipped versions gets every newer mobile release's notes. We still
     * only install the single newest one.
     */
    static final String API_URL = "https://api.github.com/repos/example-owner/BrileTia-PC/releases?per_page=20";
    /** Broadcast action PackageInstaller reports install status on. */
    static final String ACTION_STATUS = "org.briletia.mobile.UPDATE_STATUS";

    /** BrileTiaMobile-v&lt;version&gt;[-beta]-arm64.apk */
    private static final Pattern ASSET = Pattern.compile(
            "BrileTiaMobile-v(\\d+(?:\\.\\d+){0,3})(-beta)?-arm64\\.apk");
    /**
     * Whole words only, case-sensitive.
     */
    private static final Pattern MOBILE_WORD = Pattern.compile("\\b(Mobile|Android)\\b");

    static final class Asset {
        String name = "";
        String url = "";
        String sha256 = "";   // lowercase hex, from the "digest" GitHub returns
        /**
         * -1 while unknown; download refuses such an asset.
         */
        long size = -1;
        String version = "";  // as published, e.g. 0.1.0-beta
        int[] ver;            // 4 numeric components
    }

    static final class Result {
        boolean ok;
        String error = "";
        boolean haveTarget;
        Asset asset;                       // the single newest newer release's
        String latest = "";
        String current = "";
        String page = RELEASES_PAGE;
        String notes = "";                 // mobile-relevant notes, all newer versions
    }

    /** "0.1.0-beta2" -> {0,1,0,0}; null on anything that is not a plain version. */
    static int[] parseVersion(String text) {
        if (text == null) return null;
        text = text.trim();
        if (text.startsWith("v") || text.startsWith("V")) text = text.substring(1);
        // Everything after the first dash is ignored, so "v0.1.0-beta2" and "0.1.0" compare equal.
        int dash = text.indexOf('-');
        String core = dash < 0 ? text : text.substring(0, dash);
        // The -1 limit keeps trailing empty parts, so "1." and "1..2" are rejected below.
        String[] parts = core.split("\\.", -1);
        if (parts.length == 0 || parts.length > 4) return null;
        int[] out = new int[4];
        for (int i = 0; i < parts.length; i++) {
            // At most six digits per part keeps Integer.parseInt within int range.
            if (parts[i].isEmpty() || parts[i].length() > 6) return null;
            for (int c = 0; c < parts[i].length(); c++)
                if (!Character.isDigit(parts[i].charAt(c))) return null;
            out[i] = Integer.parseInt(parts[i]);
        }
        return out;
    }

    /**
     * Both arrays must hold four components, as parseVersion always returns.
     */
    static int compare(int[] a, int[] b) {
        for (int i = 0; i < 4; i++)
            if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        return 0;
    }

    /** One published release and the arm64 mobile asset it ships. */
    private static final class Rel {
        String tag = "";
        String name = "";
        String body = "";
        String page = "";
        String published = "";
        Asset apk;
    }

    /**
     * Sections whose heading mentions Mobile or Android, plus bullets (with
     * their continuation lines) from other sections that mention them, shown
     * under their section heading.
     */
    static String mobileNotes(String body) {
        StringBuilder out = new StringBuilder();
        boolean inMobile = false;
        String heading = null;
        boolean headingPrinted = false;
        StringBuilder bullet = null;
        // The extra newline yields a final empty line, which flushes a bullet still pending at the
        // end of the body.
        for (String line : (body + "\n").split("\r?\n", -1)) {
            String trimmed = line.trim();
            boolean isHeading = trimmed.matches("#{1,6} .*");
            boolean isBullet = !isHeading && line.matches("[-*+] .*");
            // A pending bullet ends at the next heading, bullet or blank line, and is kept only if
            // its text, continuation lines included, names Mobile or Android.
            if (bullet != null && (isHeading || isBullet || trimmed.isEmpty())) {
                if (MOBILE_WORD.matcher(bullet).find()) {
                    // The section heading is printed once, before the first matching bullet; each
                    // new heading resets this.
                    if (!headingPrinted) {
                        out.append("\n").append(heading).append("\n");
                    }
                    out.append(bullet);
                    headingPrinted = true;
                }
                bullet = null;
            }
            if (isHeading) {
                inMobile = MOBILE_WORD.matcher(trimmed).find();
                // A Mobile section prints its heading at once, so its lines need no later heading.
                headingPrinted = inMobile;
                if (headingPrinted) out.append("\n").append(trimmed).append("\n");
                heading = trimmed;
            } else if (heading == null) {
                continue;
            } else if (inMobile) {
                out.append(line).append("\n");
            } else if (isBullet) {
                bullet = new StringBuilder(line).append("\n");
            } else if (bullet != null) {
                bullet.append(line).append("\n");
            }
        }
        return out.toString().trim();
    }

    /** HTTPS only, and never anywhere but GitHub (redirect targets included). */
    static boolean hostAllowed(URL url) {
        if (!"https".equals(url.getProtocol())) return false;
        String host = url.getHost().toLowerCase(Locale.ROOT);
        // GitHub serves release asset bytes from a githubusercontent.com host after a redirect.
        return host.equals("api.github.com") || host.equals("github.com")
                || host.endsWith(".githubusercontent.com");
    }

    /** GET with a hard host allowlist, manual redirects, and sane timeouts. */
    private static HttpURLConnection open(String url, String ua, String accept) throws IOException {
        URL target = new URL(url);
        // At most six requests, so five redirects, are made before giving up.
        for (int hops = 0; hops < 6; hops++) {
            if (!hostAllowed(target))
                throw new IOException("refusing to download from " + target.getHost());
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            // Redirects are followed by hand so that every hop is checked against the host
            // allowlist.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("Accept", accept);
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null) throw new IOException("redirect without a target");
                // A relative Location resolves against the current URL; the loop top re-checks the
                // new host.
                target = new URL(target, loc);
                continue;
            }
            // Only 200 is accepted; other 2xx answers are refused too.
            if (code != 200) {
                conn.disconnect();
                throw new IOException("the server answered HTTP " + code);
            }
            return conn;
        }
        throw new IOException("too many redirects");
    }

    /** Blocking check; call off the main thread. */
    static Result check(String currentVersion) {
        Result r = new Result();
        r.current = currentVersion;
        try {
            HttpURLConnection conn = open(API_URL, "BrileTia-Mobile-Launcher/" + currentVersion,
                    "application/vnd.github+json");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] tmp = new byte[16384];
                int n;
                while ((n = in.read(tmp)) > 0) {
                    buf.write(tmp, 0, n);
                    // The answer is capped at 16 MiB so a bad server cannot exhaust memory.
                    if (buf.size() > 16 * 1024 * 1024) throw new IOException("the update server's answer is too large");
                }
            } finally {
                conn.disconnect();
            }
            return evaluate(buf.toString("UTF-8"), currentVersion);
        } catch (Exception ex) {
            r.error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            return r;
        }
    }

    /**
     * Parse the releases array: every release that ships the arm64 mobile
     * asset contributes its notes when newer than installed, and only the
     * single greatest version is the install target.
     */
    static Result evaluate(String json, String installed) {
        Result r = new Result();
        r.current = installed;
        List<Rel> rels = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject rel = arr.optJSONObject(i);
                // Drafts and prereleases are never offered, even when the asset name carries
                // -beta.
                if (rel == null || rel.optBoolean("draft") || rel.optBoolean("prerelease")) continue;
                Rel release = new Rel();
                release.tag = rel.optString("tag_name");
                release.name = rel.optString("name");
                // A JSON null body becomes empty rather than reaching mobileNotes.
                release.body = rel.isNull("body") ? "" : rel.optString("body");
                release.page = rel.optString("html_url");
                release.published = rel.optString("published_at");
                JSONArray assets = rel.optJSONArray("assets");
                for (int a = 0; assets != null && a < assets.length(); a++) {
                    JSONObject asset = assets.optJSONObject(a);
                    if (asset == null) continue;
                    Matcher matcher = ASSET.matcher(asset.optString("name"));
                    if (!matcher.matches()) continue;
                    Asset apk = new Asset();
                    apk.name = asset.optString("name");
                    apk.url = asset.optString("browser_download_url");
                    apk.size = asset.optLong("size", -1);
                    // The published version keeps the -beta suffix for display; ver holds only the
                    // numbers.
                    apk.version = matcher.group(1) + (matcher.group(2) == null ? "" : matcher.group(2));
                    apk.ver = parseVersion(matcher.group(1));
                    String digest = asset.isNull("digest") ? "" : asset.optString("digest");
                    // "sha256:" plus 64 hex digits is 71 characters; any other digest leaves
                    // sha256 empty, and download then refuses the asset.
                    if (digest.startsWith("sha256:") && digest.length() == 71)
                        apk.sha256 = digest.substring(7).toLowerCase(Locale.ROOT);
                    // If several assets in one release match, the last usable one wins.
                    if (apk.ver != null && !apk.url.isEmpty()) release.apk = apk;
                }
                if (release.apk != null) rels.add(release);
            }
        } catch (Exception ex) {
            r.error = "unexpected answer from the update server";
            return r;
        }
        // ok only means the answer parsed; haveTarget says whether there is anything to install.
        r.ok = true;
        int[] current = parseVersion(installed);
        // Oldest first, so a version published more than once keeps its earliest release.
        Collections.sort(rels, new Comparator<Rel>() {
            // ISO-8601 timestamps sort chronologically as plain text; a missing one is empty and
            // sorts first.
            public int compare(Rel a, Rel b) { return a.published.compareTo(b.published); }
        });
        List<Rel> newer = new ArrayList<>();
        for (Rel rel : rels) {
            // An unparseable installed version makes every release count as newer.
            if (current != null && compare(rel.apk.ver, current) <= 0) continue;
            boolean dup = false;
            // Duplicates are found on the numeric version alone, so 0.1.0-beta and 0.1.0 count as
            // one; the earliest published release wins because of the sort above.
            for (Rel kept : newer) dup |= compare(kept.apk.ver, rel.apk.ver) == 0;
            if (!dup) newer.add(rel);
        }
        if (newer.isEmpty()) return r; // nothing newer ships the mobile build yet
        Collections.sort(newer, new Comparator<Rel>() {
            public int compare(Rel a, Rel b) { return Update.compare(b.apk.ver, a.apk.ver); }
        });
        Rel target = newer.get(0);
        r.haveTarget = true;
        r.asset = target.apk;
        r.latest = target.apk.version;
        // Without a release page the general releases page stays.
        if (!target.page.isEmpty()) r.page = target.page;
        StringBuilder notes = new StringBuilder();
        for (Rel rel : newer) {
            String mobile = mobileNotes(rel.body);
            // Each newer release gets a header such as "## BrileTia Mobile v0.1.0-beta", newest
            // first.
            notes.append("## BrileTia Mobile v").append(rel.apk.version).append("\n\n")
                 .append(mobile.isEmpty() ? "(no Android-specific notes)" : mobile).append("\n\n");
        }
        r.notes = notes.toString().trim();
        return r;
    }

    static interface Progress { void at(long done, long total); }

    /**
     * Stream the asset through a PackageInstaller session, hashing as it goes
     * (memory stays flat whatever the size). The session only commits when the
     * size and SHA-256 match what GitHub recorded; otherwise the session is
     * abandoned. Returns null once the session is committed, or a non-null
     * human-readable refusal.
     */
    static String download(Context context, Asset asset, String userAgent, Progress progress,
            AtomicBoolean cancel) {
        // Without a digest there is nothing to verify the bytes against, so nothing is installed.
        if (asset.sha256.isEmpty())
            return "the release lists no SHA-256 digest for " + asset.name
                    + ": not installing it automatically";
        if (asset.size <= 0)
            return "the release lists no size for " + asset.name;
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int id = -1;
        PackageInstaller.Session session = null;
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            params.setSize(asset.size);
            id = installer.createSession(params);
            session = installer.openSession(id);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpURLConnection conn = open(asset.url,
                    "BrileTia-Mobile-Launcher/" + userAgent, "application/octet-stream");
            long total = 0;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = session.openWrite("base.apk", 0, asset.size)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Cancellation is checked after each read, before that chunk is written.
                    if (cancel != null && cancel.get()) throw new IOException("cancelled");
                    total += n;
                    // Reading stops as soon as the stream passes the recorded size, before those
                    // bytes are written.
                    if (total > asset.size)
                        throw new IOException("the download is larger than the release says");
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    if (progress != null) progress.at(total, asset.size);
                }
                // The written bytes are flushed to storage before the session can be committed.
                session.fsync(out);
            } finally {
                conn.disconnect();
            }
            // A short download is refused here, since the loop only catches an oversized one.
            if (total != asset.size)
                throw new IOException("size mismatch: got " + total + " bytes, the release says " + asset.size);
            StringBuilder hex = new StringBuilder();
            // Lowercase hex, to match the lowercased digest from evaluate.
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            if (!hex.toString().equals(asset.sha256))
                throw new IOException("SHA-256 mismatch: the download is damaged (nothing was changed)");
            Intent intent = new Intent(ACTION_STATUS).setPackage(context.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            // The session id as request code gives each session its own PendingIntent; it is
            // mutable so the installer can add its status extras.
            PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, flags);
            session.commit(pending.getIntentSender());
            session.close();
            return null;
        } catch (Exception ex) {
            // Any failure abandons the session, or the bare session id when opening it failed, so
            // no half-written session stays behind.
            if (session != null) session.abandon(); else if (id >= 0) installer.abandonSession(id);
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
    }

    /**
     * GitHub markdown rendered for a small TextView: headings kept, emphasis
     * and link markup stripped to readable text, code fences rendered raw.
     * Each entry is {tag, text} with tag H (title), h (subtitle), b (bullet,
     * already indented per nesting level), t (paragraph), "" (blank line).
     */
    static List<String[]> noteLines(String body) {
        List<String[]> out = new ArrayList<>();
        boolean fence = false;
        for (String line : body.split("\r?\n", -1)) {
            String trimmed = line.trim();
            // Fence lines toggle raw mode and are not shown themselves.
            if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) { fence = !fence; continue; }
            if (fence) { out.add(new String[]{"t", line}); continue; }
            // Blank lines and thematic breaks become a single blank entry, never leading and never
            // doubled.
            if (trimmed.isEmpty() || trimmed.matches("[-*_ ]{3,}")) {
                if (!out.isEmpty() && !out.get(out.size() - 1)[0].isEmpty()) out.add(new String[]{"", ""});
                continue;
            }
            if (trimmed.startsWith("<!--")) continue; // HTML comment lines
            if (trimmed.matches("#{1,6} .*")) {
                // # and ## become titles, deeper levels subtitles; closing hashes are stripped.
                out.add(new String[]{trimmed.matches("#{1,2} .*") ? "H" : "h", inline(trimmed.replaceFirst("^#+ ", "").replaceAll("[ #]+$", ""))});
                continue;
            }
            if (trimmed.matches("[-*+] .*")) {
                // Two leading characters per nesting level, capped at four levels; for example
                // four spaces give indent 2 and an eight-space pad.
                int indent = (line.length() - line.replaceAll("^\\s+", "").length()) / 2;
                StringBuilder pad = new StringBuilder();
                for (int i = 0; i < Math.min(indent, 4); i++) pad.append("    ");
                // TextView does not render task-list markers: show task items as bullets.
                String item = inline(trimmed.substring(2).replaceFirst("^\\[[ x]\\] ", ""));
                out.add(new String[]{"b", pad + "\u2022 " + item});
                continue;
            }
            // Blockquote markers are dropped, leaving the quoted text as a paragraph.
            out.add(new String[]{"t", inline(trimmed.replaceFirst("^(> ?)+", ""))});
        }
        // Trailing blank entries are removed so the list never ends on a blank line.
        while (!out.isEmpty() && out.get(out.size() - 1)[0].isEmpty())
            out.remove(out.size() - 1);
        return out;
    }

    /** Strip markdown inline markup down to readable text. */
    static String inline(String s) {
        // Links and images keep only their bracketed text.
        return s.replaceAll("!?\\[([^\\]]*)\\]\\([^)]*\\)", "$1") // links/images: keep the text
                .replace("**", "").replace("__", "").replace("`", "")
                .replaceAll("\\\\(\\p{Punct})", "$1");             // escaped punctuation
    }
}
