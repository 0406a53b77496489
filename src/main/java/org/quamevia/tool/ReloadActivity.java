/*
 * reload stores the calling process id in an Intent that starts ReloadActivity in a new task.
 * onCreate then kills that process, launches MainActivity again and ends its own process. Any
 * failure there is shown with ToolKit.errorDialog.
 */
package org.quamevia.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.quamevia.limited.MainActivity;

/**
 * Restarts the application by killing the main process and launching the main activity again.
 */
public class ReloadActivity extends Activity {

    private static final String EXTRA_MAIN_PID = "ReloadActivity.main_pid";

    private static final String MAIN_CLASS_NAME = MainActivity.class.getName();

    /**
     * Create Intent
     *
     * @param context
     * @return
     */
    private static Intent createIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), ReloadActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Records the process that calls reload, which onCreate kills later.
        intent.putExtra(EXTRA_MAIN_PID, android.os.Process.myPid());
        return intent;
    }

    /**
     * @param context
     */
    public static void reload(Activity context) {
        Intent intent = createIntent(context);
        context.startActivity(intent);
    }


    /**
     * @see Activity#onCreate(Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without the extra, -1 is passed on to killProcess.
            int mainBrowserPid = getIntent().getIntExtra(EXTRA_MAIN_PID, -1);
            android.os.Process.killProcess(mainBrowserPid);
            Context context = getApplicationContext();
            Intent restartIntent = new Intent(Intent.ACTION_MAIN);
            // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK.
            restartIntent.setClassName(context.getPackageName(), MAIN_CLASS_NAME);
            restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(restartIntent);
            finish();
            // Ends this process only after the restart has been requested and this activity
            // finished.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable e) {
            ToolKit.errorDialog(this, e);
        }
    }

}
