/*
 * Calls Net and Patcher directly, without the activity: a connection check against a closed port,
 * friend sessions between several players, the five-report limit, and patch jobs that end either
 * DONE or FAILED.
 */
package org.briletia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Net's and Patcher's rules, through the libmain stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    @Test
    public void checkReportsAFailedLobbyAndNoStun() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            // The socket is bound and then closed, leaving a port that refuses connections.
            closed = s.getLocalPort();
        }
        Net.Check c = Net.check("127.0.0.1:" + closed, "", false);
        assertFalse(c.lobbyOk || c.stunOk || c.upnpTried);
        assertEquals("127.0.0.1:" + closed + ": Connection refused", c.lobby);
        assertEquals("no STUN host set", c.endpoint);
        // With no STUN host, natSame is -1.
        assertEquals(-1, c.natSame);
        assertEquals("the lobby cannot be reached", c.verdict);
    }

    @Test
    public void sessionRefusalsAndRequests() {
        assertEquals("no lobby host set", Net.session("", "Eve", "e", Net.NONE, null).error);
        // The first session under a name creates that player and gives back its code.
        String zed = Net.session("h", "Zed", "z", Net.NONE, null).code;
        String amy = Net.session("h", "amy", "a", Net.NONE, null).code;
        // No player has the all-zero code, so the request is made but its action fails.
        Net.Friends eve = Net.session("h", "Eve", "e", Net.REQUEST, "00000000");
        assertTrue(eve.ok && eve.acted && !eve.actionOk);
        assertEquals("no player has the code 00000000", eve.actionMsg);
        // A request to one's own code is refused.
        assertFalse(Net.session("h", "Eve", "e", Net.REQUEST, eve.code).actionOk);

        Net.session("h", "Eve", "e", Net.REQUEST, zed);
        Net.session("h", "Eve", "e", Net.REQUEST, amy);
        Net.session("h", "Zed", "z", Net.ACCEPT, eve.code);
        // Zed has accepted, but amy still holds Eve's request as incoming.
        assertEquals("Eve", Net.session("h", "amy", "a", Net.NONE, null).incoming.get(0).name);
        // Removing a player who is not yet a friend fails.
        assertFalse(Net.session("h", "amy", "a", Net.REMOVE, eve.code).actionOk);
        Net.session("h", "amy", "a", Net.ACCEPT, eve.code);

        eve = Net.session("h", "Eve", "e", Net.NONE, null);
        assertFalse(eve.acted);
        // amy is listed before Zed even though Zed accepted first.
        assertEquals("amy", eve.friends.get(0).name);
        assertEquals("Zed", eve.friends.get(1).name);
        assertEquals(2, eve.online());
        assertTrue(eve.outgoing.isEmpty());
    }

    @Test
    public void reportsRunOutAfterFive() {
        // Without a host the report fails and left is -1.
        Net.Report r = Net.report("", "Fay", "f", "s", "", "1", "c");
        assertFalse(r.ok);
        assertEquals("no lobby host set", r.msg);
        assertEquals(-1, r.left);
        // Five reports with different subjects all succeed, and the count falls to 0.
        for (int i = 0; i < 5; i++) r = Net.report("h", "Fay", "f", "s" + i, "", "1", "c");
        assertTrue(r.ok);
        assertEquals(0, r.left);
        // A sixth report is refused, and left stays 0.
        r = Net.report("h", "Fay", "f", "s", "", "1", "c");
        assertFalse(r.ok);
        assertEquals(0, r.left);
    }

    static long[] finish() throws InterruptedException {
        long[] p;
        while ((p = Patcher.progress())[0] == Patcher.RUNNING) Thread.sleep(10);
        return p;
    }

    @Test
    public void patcherJobsEndDoneOrFailed() throws Exception {
        File dir = Files.createTempDirectory("patch").toFile();
        String sig = new File(dir, "patch.sig").getPath(), pack = new File(dir, "patch.pack").getPath();
        // With the last argument true, a job whose files do not exist still ends DONE.
        assertNull(Patcher.start(sig, pack, dir + "/game", true));
        assertEquals(Patcher.DONE, finish()[0]);
        assertNull(Patcher.start(sig, pack, dir + "/game", false));
        // With false and no pack file, the job starts but ends FAILED.
        assertEquals(Patcher.FAILED, finish()[0]);
        assertEquals("patch pack not found: " + pack, Patcher.error());
        // A 10-byte pack with no signature file gives the signature error instead.
        Files.write(new File(pack).toPath(), new byte[10]);
        assertNull(Patcher.start(sig, pack, dir + "/game", false));
        assertEquals(Patcher.FAILED, finish()[0]);
        assertEquals("the patch has no signature", Patcher.error());
    }
}
