package org.briletia.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher's network calls: thin wrappers over natives in libmain, each
 * of which answers with records that are parsed here.
 */
final class Net {

    /** Parsed result of the online check. */
    static final class Check {
        boolean lobbyOk, stunOk, upnpOk, upnpTried;
        String verdict = "", lobby = "", endpoint = "", upnp = "";
        int natSame = -1; // -1 not checked, 0 symmetric, 1 endpoint-independent
    }

    /** Runs the online check and parses the records it returns. */
    static Check check(String lobbyHost, String stunHost, boolean doUpnp) {
        Check c = new Check();
        // Each record must carry at least the fields read below. A shorter record throws
        // ArrayIndexOutOfBoundsException. Later records of the same kind overwrite earlier ones.
        for (String[] f : lines(onlineCheck(lobbyHost, stunHost, doUpnp))) {
            if (f[0].equals("verdict")) {
                c.verdict = f[1];
            } else if (f[0].equals("lobby")) {
                c.lobbyOk = f[1].equals("1");
                // Lobby fields are ok flag, host text, address seen by the lobby (may be empty)
                // and round trip in ms. The ms value is shown only on success.
                c.lobby = f[2] + (f[3].isEmpty() ? "" : ", sees you as " + f[3])
                        + (c.lobbyOk ? " (" + f[4] + " ms)" : "");
            } else if (f[0].equals("stun")) {
                c.stunOk = f[1].equals("1");
                // Field 5 must be an integer, or parseInt throws NumberFormatException. The shown
                // text covers 1, 0 and any other value.
                c.natSame = Integer.parseInt(f[5]);
                String nat = c.natSame == 1 ? "endpoint-independent (good)"
                        : c.natSame == 0 ? "symmetric (direct connections likely fail)"
                        : "not checked";
                // Without a public address only the message is shown.
                c.endpoint = f[3].isEmpty() ? f[2]
                        : f[3] + ":" + f[4] + " " + f[2] + ", NAT: " + nat;
            } else if (f[0].equals("upnp")) {
                // upnpTried separates "not attempted" from "attempted and failed".
                c.upnpTried = f[1].equals("1");
                c.upnpOk = f[2].equals("1");
                c.upnp = f[3];
            }
        }
        return c;
    }

    static final class Person {
        String id, name, joinCode = "";
        boolean online;
    }

    /** Parsed result of one friends call. */
    static final class Friends {
        /**
         * identityOk starts true, so a reply without an "identity" record counts as a good
         * identity.
         */
        boolean identityOk = true, ok, acted, actionOk;
        String identityError = "", error = "", code = "", actionMsg = "";
        final List<Person> friends = new ArrayList<>();
        final List<Person> incoming = new ArrayList<>();
        final List<Person> outgoing = new ArrayList<>();

        int online() {
            int n = 0;
            for (Person p : friends) if (p.online) n++;
            return n;
        }
    }

    /** The result of a bug report. */
    static final class Report {
        boolean ok;
        String msg = "";
        /**
         * Stays -1 when no "result" record arrives.
         */
        int left = -1;
    }

    // Actions for session().
    static final int NONE = 0, REQUEST = 1, ACCEPT = 2, DECLINE = 3, REMOVE = 4;

    /** Runs a friends action (one of NONE..REMOVE) and parses the records it returns. */
    static Friends session(String host, String user, String secret,
            int action, String other) {
        Friends s = new Friends();
        // A null other is sent to the native side as "".
        for (String[] f : lines(friends(
                host, user, secret, action, other == null ? "" : other))) {
            switch (f[0]) {
                case "state" -> {
                    s.ok = f[1].equals("1");
                    s.error = f[2];
                }
                case "identity" -> {
                    s.identityOk = f[1].equals("1");
                    s.identityError = f[2];
                }
                case "code" -> s.code = f[1];
                case "action" -> {
                    s.acted = true;
                    s.actionOk = f[1].equals("1");
                    s.actionMsg = f[2];
                }
                case "friend" -> {
                    Person p = new Person();
                    p.id = f[1];
                    p.name = f[2];
                    p.online = f[3].equals("1");
                    p.joinCode = f[4];
                    s.friends.add(p);
                }
                // Pending requests carry only id and name. joinCode stays "" and online stays
                // false.
                case "in", "out" -> {
                    Person p = new Person();
                    p.id = f[1];
                    p.name = f[2];
                    (f[0].equals("in") ? s.incoming : s.outgoing).add(p);
                }
                // Unknown record kinds are ignored.
                default -> {
                }
            }
        }
        // Friends online first; within each group, alphabetical and stable.
        Collections.sort(s.friends, (a, b) -> a.online == b.online
                ? a.name.compareToIgnoreCase(b.name)
                : a.online ? -1 : 1);
        return s;
    }

    /** Files a bug report and parses the result record. */
    static Report report(String host, String user, String secret,
            String subject, String body, String version, String commit) {
        Report r = new Report();
        for (String[] f : lines(bugReport(
                host, user, secret, subject, body, version, commit))) {
            // If several "result" records arrive, the last wins. With none, ok is false, msg ""
            // and left -1.
            if (!f[0].equals("result")) continue;
            r.ok = f[1].equals("1");
            r.msg = f[2];
            r.left = Integer.parseInt(f[3]);
        }
        return r;
    }

    /** One record per line, tab-separated: kind, then its fields. */
    static List<String[]> lines(String records) {
        List<String[]> out = new ArrayList<>();
        // Empty lines are skipped. A trailing "\r" would stay in the last field.
        for (String line : records.split("\n")) {
            // Limit -1 keeps trailing empty fields. "lobby\t0\thost\t\t" still gives f[3] and f[4]
            // as "".
            if (!line.isEmpty()) out.add(line.split("\t", -1));
        }
        return out;
    }

    private static native String onlineCheck(
            String host, String stunHost, boolean doUpnp);

    private static native String bugReport(String host, String user,
            String secret, String subject, String body,
            String version, String commit);

    /** Returns newline-separated records of tab-separated fields. */
    private static native String friends(String host, String user,
            String secret, int action, String other);

    static native String bugLog(String host, String user, String secret);

    static {
        // Net and Patcher load the same pair. A repeat loadLibrary of an already loaded library is
        // a no-op, so whichever class initialises first does the load.
        System.loadLibrary("SDL3");
        System.loadLibrary("main");
    }
}
