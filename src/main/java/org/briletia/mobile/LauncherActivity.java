/*
 * Runs the launcher's single screen. onCreate loads config.ini from the app's external files
 * directory into the four setting fields, reads the package's version name and registers the
 * install-status receiver; onDestroy raises the cancel flag and unregisters that receiver. Each
 * button handler reads its fields on the main thread, then hands a job to run, which executes it
 * on the one worker thread and posts the returned text to the result view. Jobs that need more UI
 * work afterwards (restart, enabling the install button, patch polling) post it to the main
 * handler themselves. installUpdate uses the result that checkUpdate stored when it enabled the
 * install button.
 */
package org.briletia.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The launcher's one screen: the settings, a button per job and a text view
 * that shows the last result. Jobs that touch the disk or the network run on
 * a worker thread and post their text back.
 */
public class LauncherActivity extends Activity {

    /** config.ini's keys, and the fields that hold them. */
    private static final String[] KEYS = {"lobby", "stun", "user", "secret"};
    /**
     * Parallel to KEYS: index i pairs the key KEYS[i] with the field FIELDS[i], so both arrays
     * must keep the same length and order.
     */
    private static final int[] FIELDS = {R.id.lobby, R.id.stun, R.id.user, R.id.secret};

    /**
     * One thread runs jobs one at a time in tap order, so two jobs never write config.ini or use
     * the network at the same moment.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Carries results and view changes from the worker back to the main thread, where views may be
     * touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Passed to Update.download and set by onDestroy.
     */
    private final AtomicBoolean cancel = new AtomicBoolean();
    /**
     * The app's external files directory, which holds config.ini, the game and saves folders and
     * the patch files.
     */
    private File dir;
    private Ini ini;
    /**
     * The package's versionName, sent with bug reports and passed to Update.check and
     * Update.download.
     */
    private String version;
    /**
     * Written on the main thread by the post in checkUpdate and read by installUpdate.
     */
    private Update.Result update;

    /** PackageInstaller's answers to a committed update. */
    private final BroadcastReceiver status = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra counts as STATUS_FAILURE, so such an intent falls to the
            // message branch.
            int s = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (s == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The system asks the user to confirm the install.
                startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class));
            } else {
                // Any status other than success or pending shows the installer's message text, for
                // example "no space left".
                show(s == PackageInstaller.STATUS_SUCCESS ? "The update is installed"
                        : intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.launcher);
        dir = getExternalFilesDir(null);
        ini = new Ini(new File(dir, "config.ini"));
        try {
            // The app's own package is always installed, so a lookup failure is treated as an
            // impossible state.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Registered before any install can be committed, and not exported, so only broadcasts
        // aimed at this app's package reach it.
        registerReceiver(status, new IntentFilter(Update.ACTION_STATUS), RECEIVER_NOT_EXPORTED);
        // Read here rather than on the worker, so that a late read can't overwrite what the
        // user has begun to type.
        for (int i = 0; i < KEYS.length; i++) {
            // A key that config.ini lacks gives null and is shown as an empty field.
            String value = ini.get(KEYS[i]);
            ((EditText) findViewById(FIELDS[i])).setText(value == null ? "" : value);
        }
    }

    @Override
    protected void onDestroy() {
        // Set before shutdown, which lets the queued and running jobs finish but accepts no new
        // ones.
        cancel.set(true);
        unregisterReceiver(status);
        worker.shutdown();
        super.onDestroy();
    }

    private String field(int id) {
        // Trimmed so stray spaces around a typed host, name or code never reach config.ini or the
        // network.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void show(CharSequence text) {
        ((TextView) findViewById(R.id.result)).setText(text);
    }

    /** Runs job on the worker and shows the text it returns; a null text shows nothing. */
    private void run(Callable<CharSequence> job) {
        // LauncherTest.await keeps waiting while the result still reads this text.
        show("Working\u2026");
        worker.execute(() -> {
            CharSequence text;
            try {
                text = job.call();
            } catch (Exception e) {
                // Any exception becomes its toString as the result, so a failing job still
                // replaces "Working…".
                text = e.toString();
            }
            CharSequence shown = text;
            main.post(() -> {
                // A null text leaves the view as it is, for jobs such as save and installData that
                // post their own follow-up.
                if (shown != null) show(shown);
            });
        });
    }

    public void save(View v) {
        String[] values = new String[KEYS.length];
        // Values are read here on the main thread, because the job runs on the worker, where views
        // must not be touched.
        for (int i = 0; i < KEYS.length; i++) values[i] = field(FIELDS[i]);
        run(() -> {
            for (int i = 0; i < KEYS.length; i++) ini.set(KEYS[i], values[i]);
            // Posted only after every key has been written, so the restarted launcher reads the
            // new config.ini.
            main.post(() -> RestartActivity.restartInto(this, new Intent(this, LauncherActivity.class)));
            return null;
        });
    }

    public void check(View v) {
        String lobby = field(R.id.lobby), stun = field(R.id.stun);
        boolean upnp = ((CheckBox) findViewById(R.id.upnp)).isChecked();
        run(() -> {
            Net.Check c = Net.check(lobby, stun, upnp);
            // With upnpTried false the last line reads "UPnP: not attempted"; when it was tried it
            // reads "mapped, " or "failed, " followed by c.upnp.
            return c.verdict + "\nLobby: " + c.lobby + "\nAddress: " + c.endpoint + "\nUPnP: "
                    + (!c.upnpTried ? "not attempted" : (c.upnpOk ? "mapped, " : "failed, ") + c.upnp);
        });
    }

    /**
     * NONE performs no action and only lists the friends and requests; the four handlers below
     * pass their own action code.
     */
    public void friends(View v) { session(Net.NONE); }

    public void request(View v) { session(Net.REQUEST); }

    public void accept(View v) { session(Net.ACCEPT); }

    public void decline(View v) { session(Net.DECLINE); }

    public void remove(View v) { session(Net.REMOVE); }

    private void session(int action) {
        String lobby = field(R.id.lobby), user = field(R.id.user), secret = field(R.id.secret);
        // The friend code field, used as the target of request, accept, decline and remove.
        String other = field(R.id.friend);
        run(() -> {
            Net.Friends s = Net.session(lobby, user, secret, action, other);
            // An identity failure is checked before the general one, and either returns only its
            // message, with no list.
            if (!s.identityOk) return s.identityError;
            if (!s.ok) return s.error;
            StringBuilder b = new StringBuilder("Your code: ").append(s.code).append('\n');
            if (s.acted) b.append(s.actionMsg).append('\n');
            // For example "Friends, 1 of 1 online:" when the single friend is online.
            b.append("Friends, ").append(s.online()).append(" of ").append(s.friends.size())
                    .append(" online:\n");
            for (Net.Person p : s.friends) {
                b.append(p.name).append(" (").append(p.id).append("), ")
                        .append(p.online ? "online" : "offline")
                        .append(p.joinCode.isEmpty() ? "" : ", join code " + p.joinCode).append('\n');
            }
            // Both headings are always added, even when their lists are empty.
            people(b.append("Requests to you:\n"), s.incoming);
            people(b.append("Your requests:\n"), s.outgoing);
            return b;
        });
    }

    private static void people(StringBuilder b, List<Net.Person> list) {
        for (Net.Person p : list) b.append(p.name).append(" (").append(p.id).append(")\n");
    }

    public void report(View v) {
        String lobby = field(R.id.lobby), user = field(R.id.user), secret = field(R.id.secret);
        // The commit string from resources and the version name are sent along with each report.
        String subject = field(R.id.subject), body = field(R.id.body), commit = getString(R.string.commit);
        run(() -> {
            Net.Report r = Net.report(lobby, user, secret, subject, body, version, commit);
            // A negative count, such as the -1 returned when no lobby host is set, leaves the
            // "Reports left" line out.
            return r.msg + (r.left >= 0 ? "\nReports left: " + r.left : "");
        });
    }

    public void reports(View v) {
        String lobby = field(R.id.lobby), user = field(R.id.user), secret = field(R.id.secret);
        run(() -> Net.bugLog(lobby, user, secret));
    }

    public void installData(View v) {
        File game = new File(dir, "game");
        run(() -> {
            // Sfo.read gives null for a missing, truncated or foreign file, and all three take
            // this branch.
            Sfo sfo = Sfo.read(new File(game, "sce_sys/param.sfo"));
            if (sfo == null) return "No game data: put the game in " + game;
            // Fields missing from param.sfo read as empty strings, so the line is still built.
            String title = sfo.get("TITLE") + " (" + sfo.get("TITLE_ID") + ") " + sfo.get("APP_VER");
            // A null return means the patch job was started; any other value is the reason it was
            // refused.
            String refused = Patcher.start(new File(dir, "patch.sig").getPath(),
                    new File(dir, "patch.pack").getPath(), game.getPath(), false);
            if (refused != null) return title + "\n" + refused;
            // Polling starts on the main thread, and returning null keeps "Working…" until the
            // first poll replaces it.
            main.post(() -> poll(title));
            return null;
        });
    }

    /** Shows the patch job's progress until it ends. */
    private void poll(String title) {
        // p[0] is the job state, p[1] the bytes done and p[2] the total bytes.
        long[] p = Patcher.progress();
        if (p[0] == Patcher.DONE) {
            show(title + "\ninstalled");
        } else if (p[0] == Patcher.FAILED) {
            show(title + "\n" + Patcher.error());
        } else {
            show(title + "\n" + p[1] + " of " + p[2] + " bytes");
            // Re-runs every 200 ms until the state becomes DONE or FAILED; each interim text ends
            // in " bytes".
            main.postDelayed(() -> poll(title), 200);
        }
    }

    public void checkSaves(View v) {
        File saves = new File(dir, "saves");
        run(() -> {
            // The filter skips subdirectories; the result is null when the saves folder is
            // missing.
            File[] files = saves.listFiles(File::isFile);
            if (files == null || files.length == 0) return "No save files: put them in " + saves;
            // Sorted so files are listed in a stable order, for example a.bin before b.bin.
            Arrays.sort(files);
            StringBuilder b = new StringBuilder();
            for (File f : files) {
                SaveFile s = SaveFile.inspect(f);
                // A null problem means the file passed, and its version is shown in hex, for
                // example 0x25.
                b.append(f.getName()).append(": ").append(s.problem != null ? s.problem
                        : "ok, version 0x" + Integer.toHexString(s.version)).append('\n');
            }
            return b;
        });
    }

    public void checkUpdate(View v) {
        run(() -> {
            Update.Result r = Update.check(version);
            if (!r.ok) return r.error;
            if (!r.haveTarget) return "BrileTia Mobile " + version + " is up to date";
            // The stored result and the button change are posted, because views and this field are
            // used on the main thread.
            main.post(() -> {
                update = r;
                findViewById(R.id.install_update).setEnabled(true);
            });
            SpannableStringBuilder b = new SpannableStringBuilder("Version " + r.latest + " is out\n\n");
            for (String[] line : Update.noteLines(r.notes)) {
                int start = b.length();
                b.append(line[1]).append('\n');
                // Tag "H" gives a bold line at 1.25 times the size, "h" a bold line at normal
                // size, and any other tag a plain line.
                if (line[0].equals("H") || line[0].equals("h"))
                    b.setSpan(new StyleSpan(Typeface.BOLD), start, b.length(), 0);
                if (line[0].equals("H"))
                    b.setSpan(new RelativeSizeSpan(1.25f), start, b.length(), 0);
            }
            return b.append('\n').append(r.page);
        });
    }

    public void installUpdate(View v) {
        // Read on the main thread before the job runs, so a later check that replaces update does
        // not change this download.
        Update.Asset asset = update.asset;
        run(() -> {
            String refused = Update.download(this, asset, version,
                    (done, total) -> main.post(() -> show(done + " of " + total + " bytes")), cancel);
            // A null refusal means the package was handed to the installer; the final outcome
            // arrives later through the status receiver.
            return refused != null ? refused : "Installing BrileTia Mobile " + asset.version + "\u2026";
        });
    }
}
