package org.briletia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Restarts the app into another activity: the old process is killed and the
 * next intent is started in a fresh task.
 */
public class RestartActivity extends Activity {

    static final String EXTRA_NEXT = "org.briletia.mobile.NEXT";
    static final String EXTRA_PID = "org.briletia.mobile.PID";

    /**
     * Starts this activity with {@code next} and the current pid, then ends
     * the current process.
     */
    static void restartInto(Activity current, Intent next) {
        Intent forward = new Intent(current, RestartActivity.class);
        forward.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        forward.putExtra(EXTRA_NEXT, next);
        // The current pid travels with the intent so the new activity can kill this process if
        // exit(0) below has not ended it yet.
        forward.putExtra(EXTRA_PID, android.os.Process.myPid());

        current.startActivity(forward);
        current.finish();
        // startActivity has already handed the intent to the system, so exiting here does not
        // cancel it.
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        // End the old process before the next activity comes up.
        android.os.Process.killProcess(pid);
        Intent next = getIntent().getParcelableExtra(EXTRA_NEXT);

        if (next != null) {
            // NEW_TASK with CLEAR_TASK clears any existing task for next before it starts, so no
            // old activities remain beneath it.
            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(next);
        }

        finish();
        // This trampoline also ends its own process once next is handed off.
        Runtime.getRuntime().exit(0);
    }

}
