/*
 * Restarts the app: the pid of the process to end is read from EXTRA_OLD_PID. After a 120 ms
 * delay, that process is killed if it is a different one. After a second 120 ms delay, the
 * package's launcher intent is started in a fresh, cleared task, and this helper's own task is
 * removed.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

/**
 * 结束旧进程后重新拉起应用启动 Activity 的辅助 Activity。
 */
public class ProcessRestartActivity extends Activity {

    /**
     * Intent extra key for the pid to kill; a missing extra yields -1, which skips the kill.
     */
    public static final String EXTRA_OLD_PID = "com.cocos.game.extra.OLD_PID";

    /**
     * Used for both delays, so the launcher starts about 240 ms after onCreate.
     */
    private static final long OLD_PROCESS_EXIT_GRACE_MS = 120L;
    private static final String TAG = "AccountRestart";

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        final int oldPid = getIntent().getIntExtra(EXTRA_OLD_PID, -1);
        handler.postDelayed(() -> relaunch(oldPid), OLD_PROCESS_EXIT_GRACE_MS);
    }

    private void relaunch(int oldPid) {
        // The positive check rejects a missing extra, and the pid comparison keeps the helper from
        // killing its own process.
        if (oldPid > 0 && oldPid != Process.myPid()) {
            // 结束旧进程（不结束当前进程）
            Process.killProcess(oldPid);
        }

        // The second delay gives the killed process time to exit before the launcher activity is
        // started again.
        handler.postDelayed(() -> {
            try {
                Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launch == null) {
                    throw new IllegalStateException("Package launcher intent is unavailable");
                }
                // NEW_TASK with CLEAR_TASK starts the launcher activity as the root of a cleared
                // task, so no activities from before the restart remain in that task.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(launch);
                overridePendingTransition(0, 0);
                finishAndRemoveTask();
            } catch (Exception e) {
                Log.e(TAG, "restart helper launch failed", e);
                // On failure the helper only finishes; no restart happens.
                finish();
            }
        }, OLD_PROCESS_EXIT_GRACE_MS);
    }
}
