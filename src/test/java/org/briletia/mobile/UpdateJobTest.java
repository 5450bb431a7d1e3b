/*
 * Checks and installs updates end to end through a local HTTPS release server. Before each test it
 * serves a new temporary releases folder, and afterwards it stops the server. Each release is a
 * tag folder holding notes.md and an arm64 apk. The launcher's update buttons and its
 * install-status receiver are driven with the LauncherTest helpers and Robolectric's
 * PackageInstaller.
 */
package org.briletia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Checking for and installing an update, against the GitHub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    File releases;
    HttpsServer github;

    @Before
    public void startGitHub() throws Exception {
        releases = Files.createTempDirectory("releases").toFile();
        // The server's key store is read from the target folder.
        github = GitHub.start(releases, new File("target/github.p12"), "changeit".toCharArray());
    }

    @After
    public void stopGitHub() {
        github.stop(0);
    }

    /**
     * Lays out one release under its tag and returns the apk file, so a test can alter it
     * afterwards.
     */
    File release(String tag, byte[] apk, String notes) throws Exception {
        File dir = new File(releases, tag);
        dir.mkdirs();
        Files.writeString(new File(dir, "notes.md").toPath(), notes);
        File f = new File(dir, "BrileTiaMobile-" + tag + "-arm64.apk");
        Files.write(f.toPath(), apk);
        return f;
    }

    @Test
    public void showsTheNotesAndInstallsTheUpdate() throws Exception {
        // The notes hold an Android section and a PC section; only the Android part must be shown.
        release("v0.2.0", new byte[100_000], "## Android\n- **Faster** start\n## PC\n- only PC");
        LauncherActivity a = LauncherTest.launch();
        // The heading mark is dropped, "- **Faster**" becomes a bullet with plain text, and the
        // release page comes last.
        assertEquals("Version 0.2.0 is out\n\nBrileTia Mobile v0.2.0\n\nAndroid\n\u2022 Faster start\n\n"
                + "https://github.com/example-owner/BrileTia-PC/releases/tag/v0.2.0", LauncherTest.tap(a, "Check for updates"));

        assertEquals("Installing BrileTia Mobile 0.2.0\u2026", LauncherTest.tap(a, "Install update"));
        // The download passed its check, so one install session exists to look up.
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        // The committed session's status receiver: the stand-in sends no status, so the test does.
        IntentSender committed = ReflectionHelpers.getField(
                Shadow.extract(installer.openSession(installer.getAllSessions().get(0).getSessionId())), "statusReceiver");
        committed.sendIntent(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        assertEquals("The update is installed", LauncherTest.await(a));
    }

    @Test
    public void refusesADamagedDownload() throws Exception {
        File apk = release("v0.3.0", new byte[1000], "");
        LauncherActivity a = LauncherTest.launch();
        LauncherTest.tap(a, "Check for updates");
        byte[] other = new byte[1000];
        other[0] = 1;
        // The apk is changed after the check, so its hash no longer matches the one the check
        // recorded.
        Files.write(apk.toPath(), other);
        assertEquals("SHA-256 mismatch: the download is damaged (nothing was changed)", LauncherTest.tap(a, "Install update"));
        // No install session is opened for a damaged download.
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void upToDateWhenNothingIsNewer() throws Exception {
        // A release with the app's own version is not newer, so the install button stays disabled.
        release("v0.1.0", new byte[10], "");
        LauncherActivity a = LauncherTest.launch();
        assertEquals("BrileTia Mobile 0.1.0 is up to date", LauncherTest.tap(a, "Check for updates"));
        assertFalse(a.findViewById(R.id.install_update).isEnabled());
    }

    @Test
    public void receiverAsksTheUserOrShowsTheFailure() throws Exception {
        LauncherActivity a = LauncherTest.launch();
        // Any intent will do as the confirmation to start; the test only compares its action.
        Intent confirm = new Intent(Settings.ACTION_SETTINGS);
        a.sendBroadcast(new Intent(Update.ACTION_STATUS).setPackage(a.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        LauncherTest.await(a);
        // A pending user action must start the intent carried in EXTRA_INTENT.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.sendBroadcast(new Intent(Update.ACTION_STATUS).setPackage(a.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space left"));
        // A failure status shows the installer's message as the result.
        assertEquals("no space left", LauncherTest.await(a));
    }
}
