/*
 * Drives LauncherActivity under Robolectric against the app's external files directory and local
 * servers, acting as a user would. launch builds a fully set-up activity, type fills a field, tap
 * finds a button by its label among the result view's siblings and clicks it, and await runs the
 * main looper until the result text settles. Each test then compares the text a user would read;
 * the other test classes reuse these helpers.
 */
package org.briletia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Each job as a user runs it: fill the fields, tap its button, read the result. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    static File files() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    static LauncherActivity launch() {
        // setup drives the activity through create, start and resume, so onCreate has already
        // filled the fields.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String result(Activity a) {
        return ((TextView) a.findViewById(R.id.result)).getText().toString();
    }

    /** Taps the button that shows label, then waits for the job's last text. */
    static String tap(Activity a, String label) throws Exception {
        // The buttons must be siblings of the result view in one column for tap to find them.
        ViewGroup column = (ViewGroup) a.findViewById(R.id.result).getParent();
        for (int i = 0; i < column.getChildCount(); i++) {
            if (column.getChildAt(i) instanceof Button b && b.getText().toString().equals(label)) {
                // A disabled button fails with its label in the message instead of being clicked.
                assertTrue(label + " is enabled", b.isEnabled());
                b.performClick();
                return await(a);
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Runs the main looper until the result is neither "Working…" nor a progress count. */
    static String await(Activity a) throws Exception {
        // Up to 1000 rounds, each running 50 ms of looper time and sleeping 10 ms of real time so
        // the worker thread can progress, about 10 s of real time in all.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String text = result(a);
            // A text ending in " bytes" is a progress count from the patch poll or a download, so
            // waiting goes on.
            if (!text.equals("Working\u2026") && !text.endsWith(" bytes")) return text;
            Thread.sleep(10);
        }
        throw new AssertionError("the job did not finish: " + result(a));
    }

    @Test
    public void showsTheSettings() throws Exception {
        // No stun key is written, so that field must come up empty.
        Files.writeString(new File(files(), "config.ini").toPath(), "# mine\nlobby = lobby.example:7000\nuser = ann\n");
        LauncherActivity a = launch();
        assertEquals("lobby.example:7000", ((EditText) a.findViewById(R.id.lobby)).getText().toString());
        assertEquals("ann", ((EditText) a.findViewById(R.id.user)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.stun)).getText().toString());
    }

    @Test
    public void savesTheSettingsAndRestarts() throws Exception {
        File config = new File(files(), "config.ini");
        Files.writeString(config.toPath(), "# mine\nuser = old\n");
        LauncherActivity a = launch();
        type(a, R.id.user, "bea");
        type(a, R.id.secret, "pw");
        // Permits everything except exit, which throws instead, so a System.exit on the restart
        // path does not end the test JVM.
        SecurityManager noExit = new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(noExit);
        try {
            // The restart that save posts runs inside await and reaches an exit, so the tap
            // throws; config.ini has been written by then.
            assertThrows(SecurityException.class, () -> tap(a, "Save and restart"));
            // user is replaced in place; lobby, stun and secret are appended in KEYS order, with
            // the empty fields written as empty values.
            assertEquals("# mine\nuser = bea\nlobby = \nstun = \nsecret = pw\n", Files.readString(config.toPath()));
            assertTrue(a.isFinishing());
            Intent forward = shadowOf(a).getNextStartedActivity();
            assertEquals(RestartActivity.class.getName(), forward.getComponent().getClassName());
            // The forwarding intent carries this process's pid.
            assertEquals(Process.myPid(), forward.getIntExtra(RestartActivity.EXTRA_PID, 0));

            var restart = Robolectric.buildActivity(RestartActivity.class, forward);
            // Creating RestartActivity kills that pid, which ShadowProcess records, and then
            // reaches an exit.
            assertThrows(SecurityException.class, restart::create);
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            Intent next = shadowOf(restart.get()).getNextStartedActivity();
            assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
            // Masks out all other flags, so only these two are compared.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } finally {
            // Cleared in finally so later tests run without the exit guard.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void checksTheConnection() throws Exception {
        // Port 0 picks a free port; the socket stays open during the check so the lobby connection
        // succeeds.
        try (ServerSocket lobby = new ServerSocket(0)) {
            LauncherActivity a = launch();
            type(a, R.id.lobby, "127.0.0.1:" + lobby.getLocalPort());
            type(a, R.id.stun, "127.0.0.1");
            ((CheckBox) a.findViewById(R.id.upnp)).setChecked(true);
            String text = tap(a, "Check connection");
            assertTrue(text, text.matches("ready for online play\nLobby: 127.0.0.1:\\d+, sees you as 127.0.0.1:\\d+ \\(\\d+ ms\\)\n"
                    + "Address: 127.0.0.1:\\d+ \\(local address.*\\), NAT: not checked\n"
                    + "UPnP: failed, no UPnP gateway in this stand-in"));
        }
    }

    @Test
    public void friendsRequestAcceptAndRemove() throws Exception {
        LauncherActivity a = launch();
        type(a, R.id.lobby, "127.0.0.1");
        type(a, R.id.user, "Bo");
        type(a, R.id.secret, "b");
        // The first line of the result is "Your code: " followed by the player's code.
        String bo = tap(a, "Friends").split("\n")[0].substring("Your code: ".length());
        type(a, R.id.user, "Cy");
        type(a, R.id.secret, "c");
        type(a, R.id.friend, bo);
        assertTrue(tap(a, "Send request").endsWith("request sent to Bo\nFriends, 0 of 0 online:\n"
                + "Requests to you:\nYour requests:\nBo (" + bo + ")\n"));
        // Cy's code is taken from the same result that the request produced.
        String cy = result(a).split("\n")[0].substring("Your code: ".length());

        type(a, R.id.user, "Bo");
        type(a, R.id.secret, "b");
        type(a, R.id.friend, cy);
        // Bo now sees Cy's pending request.
        assertTrue(tap(a, "Friends").endsWith("Requests to you:\nCy (" + cy + ")\nYour requests:\n"));
        assertTrue(tap(a, "Accept").endsWith("Cy is now your friend\nFriends, 1 of 1 online:\n"
                + "Cy (" + cy + "), online\nRequests to you:\nYour requests:\n"));
        assertTrue(tap(a, "Remove").endsWith("removed Cy\nFriends, 0 of 0 online:\nRequests to you:\nYour requests:\n"));
        // After the removal Cy has no request left, so declining is refused.
        assertTrue(tap(a, "Decline").contains("Cy has sent you no request"));

        type(a, R.id.secret, "wrong");
        // A wrong secret returns only the identity error, with no code or lists.
        assertEquals("the secret does not match this player", tap(a, "Friends"));
    }

    @Test
    public void reportsABugAndListsMyReports() throws Exception {
        LauncherActivity a = launch();
        type(a, R.id.lobby, "127.0.0.1");
        type(a, R.id.user, "Dee");
        // An empty subject is refused, but the count of 5 reports left is still shown.
        assertEquals("the report has no subject\nReports left: 5", tap(a, "Report a bug"));
        assertEquals("no reports filed\n", tap(a, "My reports"));
        type(a, R.id.subject, "Crash on start");
        type(a, R.id.body, "It stops.");
        assertTrue(tap(a, "Report a bug").matches("report #\\d+ filed\nReports left: 4"));
        // The report carries the app's version name and the commit string from resources.
        assertTrue(tap(a, "My reports").matches("#\\d+ Crash on start \\(version 0.1.0, commit dev\\)\n"));
    }

    @Test
    public void installsTheGameData() throws Exception {
        LauncherActivity a = launch();
        File game = new File(files(), "game");
        assertEquals("No game data: put the game in " + game, tap(a, "Install game data"));

        new File(game, "sce_sys").mkdirs();
        Files.write(new File(game, "sce_sys/param.sfo").toPath(),
                SfoTest.sfo("TITLE", "BrileTia", "TITLE_ID", "PCSB00001", "APP_VER", "01.02"));
        // A 64-byte all-zero signature file sits next to the pack.
        Files.write(new File(files(), "patch.sig").toPath(), new byte[64]);
        byte[] pack = new byte[300_000];
        // The last byte is non-zero, so the byte compare below also covers the end of the copy.
        pack[299_999] = 7;
        Files.write(new File(files(), "patch.pack").toPath(), pack);
        assertEquals("BrileTia (PCSB00001) 01.02\ninstalled", tap(a, "Install game data"));
        // The pack must be copied into the game folder byte for byte.
        assertArrayEquals(pack, Files.readAllBytes(new File(game, "patch.pack").toPath()));
    }

    @Test
    public void checksTheSaveFiles() throws Exception {
        LauncherActivity a = launch();
        File saves = new File(files(), "saves");
        assertEquals("No save files: put them in " + saves, tap(a, "Check saves"));
        saves.mkdirs();
        // 10 bytes gives the wrong-size problem; b.bin is a whole save with a good checksum at
        // version 0x25.
        Files.write(new File(saves, "a.bin").toPath(), new byte[10]);
        Files.write(new File(saves, "b.bin").toPath(), SaveFileTest.save(0x25));
        assertEquals("a.bin: wrong size (10 bytes)\nb.bin: ok, version 0x25\n", tap(a, "Check saves"));
    }
}
