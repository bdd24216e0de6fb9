/*
 * Runs an in-app replacement of the running APK as one state machine. prepare or onResume takes a
 * required update address, download fetches the file on the worker thread into the cache
 * directory, and continueInstall checks foreground, install permission and the file before writing
 * it into a PackageInstaller session. The install result comes back through receiveInstallResult.
 * Worker tasks post their outcomes to the main Handler and drop them once the generation counter
 * has moved on. SharedPreferences keep the address, ready flag, session id and confirmation intent
 * so a flow can resume after a process restart, and every state change reaches the attached Host
 * through publish.
 */
package com.cocos.game;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single owner of an APK replacement flow. The public methods are intended for
 * the UI thread; download and PackageInstaller work runs on one daemon worker.
 */
public final class NativeApkUpdater {
    /**
     * Callbacks into the visible screen. isUpdaterForeground gates every intent launch and install
     * step, and showApkUpdateUi receives the message, button label, busy flag and whether the
     * start button applies.
     */
    public interface Host {
        boolean isUpdaterForeground();
        void showApkUpdateUi(String message, String action, boolean busy, boolean canStart);
        void launchUpdateIntent(Intent intent);
    }

    /**
     * Stages of the flow. IDLE and FAILED are the only stages where publish reports that the user
     * can start, and DOWNLOADING, STAGING and INSTALLING are the ones shown as busy.
     */
    private enum UpdateStage {
        IDLE, DOWNLOADING, READY, PERMISSION, STAGING, INSTALLING,
        CONFIRM, FAILED, SUCCESS
    }

    private final Context context;
    private final SharedPreferences saved;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs downloads and session writes one at a time. Being a daemon, it does not
     * keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "APK-Update");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Cancellation token. clearRequirement and download increment it, and each worker task
     * captures the value it started with. A result whose captured value no longer matches is
     * dropped, or for a staged session, abandoned.
     */
    private volatile int generation;

    /**
     * Update URL currently required. null means no update is pending, and publish then shows
     * nothing.
     */
    private String address;
    private UpdateStage stage = UpdateStage.IDLE;
    private String message = "检测到新版本，请更新后进入游戏";
    /**
     * -1 means no PackageInstaller session is owned.
     */
    private int sessionId = -1;
    private File downloaded;
    private Intent confirmation;
    /**
     * These two flags make sure the settings screen and the confirmation intent are launched only
     * once per attempt. confirmOrContinue resets them when the user asks again.
     */
    private boolean permissionLaunched;
    private boolean confirmationLaunched;
    /**
     * Held weakly so the updater, a process-wide singleton, does not keep a finished screen alive.
     */
    private WeakReference<Host> host = new WeakReference<>(null);

    private static NativeApkUpdater instance;

    private NativeApkUpdater(Context context) {
        this.context = context;
        saved = context.getSharedPreferences("apk-update-install", Context.MODE_PRIVATE);
        // Saved state belongs to the build that wrote it. If the installed version code or last
        // update time differs, for example a stored originCode of 5 against an installed 6 after a
        // successful update, the stale session, URL and ready flag are cleared.
        if (saved.getLong("originCode", -1L) != installedCode()
                || saved.getLong("originStamp", -1L) != installedStamp()) {
            saved.edit().clear().apply();
        }
    }

    public static synchronized NativeApkUpdater get(Context context) {
        // The application context is stored so the singleton does not hold on to an Activity.
        if (instance == null) instance = new NativeApkUpdater(context.getApplicationContext());
        return instance;
    }

    public void attach(Host next) {
        host = new WeakReference<>(next);
        // Pushes the current state at once so a newly shown screen does not start blank.
        publish();
    }

    public void detach(Host owner) {
        // Only the current owner may detach, so a stale screen being destroyed cannot clear a
        // newer host.
        if (host.get() == owner) host.clear();
    }

    public boolean isInProgress() {
        return address != null && stage != UpdateStage.IDLE && stage != UpdateStage.FAILED;
    }

    /**
     * Order matters here: a finished SUCCESS state is cleared first. A new address then tries to
     * restore a pending confirmation, then an already downloaded file, and falls back to a clean
     * state. The address is assigned after clearRequirement, which sets it to null.
     */
    public void prepare(String updateUrl, String updateMessage) {
        if (stage == UpdateStage.SUCCESS) clearRequirement();
        if (!updateUrl.equals(address)) {
            boolean restored = false;
            String confirmationUri = saved.getString("confirmation", null);
            int persistedSession = saved.getInt("sessionId", -1);
            // Restoration requires the same URL, a stored confirmation intent and a session id
            // that PackageInstaller still knows about. Any exception while checking simply leaves
            // restored false.
            if (updateUrl.equals(saved.getString("url", null)) && confirmationUri != null && persistedSession >= 0) {
                try {
                    if (context.getPackageManager().getPackageInstaller().getSessionInfo(persistedSession) != null) {
                        confirmation = Intent.parseUri(confirmationUri, 0);
                        sessionId = persistedSession;
                        stage = UpdateStage.CONFIRM;
                        message = "请按系统提示确认安装更新";
                        restored = true;
                    }
                } catch (Exception ignored) { }
            }
            // ready.apk is the name the download step renames its finished file to. The apkReady
            // flag is written only after that rename.
            if (!restored && updateUrl.equals(saved.getString("url", null)) && saved.getBoolean("apkReady", false)) {
                File currentDownload = new File(new File(context.getCacheDir(), "apk-update"), "ready.apk");
                if (currentDownload.isFile()) {
                    downloaded = currentDownload;
                    stage = UpdateStage.READY;
                    message = "下载完成，正在准备安装…";
                    restored = true;
                }
            }
            if (!restored) clearRequirement();
            address = updateUrl;
        }
        // The caller's message replaces the default only while nothing is in progress. An empty or
        // null message keeps the default text.
        if (stage == UpdateStage.IDLE) {
            message = updateMessage == null || updateMessage.isEmpty()
                    ? "检测到新版本，请更新后进入游戏" : updateMessage;
        }
        publish();
        if (stage == UpdateStage.CONFIRM && !confirmationLaunched) launchConfirmation();
        else if (stage == UpdateStage.READY) continueInstall();
    }

    public void onResume(Host visibleHost) {
        attach(visibleHost);
        // Returning from the settings screen with permission now granted resumes the install. A
        // READY stage that was deferred while in the background resumes as well.
        if (stage == UpdateStage.READY
                || stage == UpdateStage.PERMISSION && canInstall()) {
            continueInstall();
        } else if (stage == UpdateStage.CONFIRM && !confirmationLaunched) {
            launchConfirmation();
        }
    }

    /**
     * Single entry point for the update button. What it does depends on the stage, and in
     * DOWNLOADING, STAGING or INSTALLING it does nothing.
     */
    public void confirmOrContinue() {
        if (address == null) return;
        if (stage == UpdateStage.IDLE || stage == UpdateStage.FAILED) {
            // A file still present after a failure is reinstalled without downloading it again.
            if (downloaded != null && downloaded.isFile()) continueInstall();
            else download();
        } else if (stage == UpdateStage.READY) {
            continueInstall();
        } else if (stage == UpdateStage.PERMISSION) {
            permissionLaunched = false;
            continueInstall();
        } else if (stage == UpdateStage.CONFIRM) {
            confirmationLaunched = false;
            launchConfirmation();
        } else if (stage == UpdateStage.SUCCESS) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) launch(launch.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    public void clearRequirement() {
        // Bumping the generation first makes any running download or staging task drop its result.
        // The owned session is abandoned before its id is forgotten.
        generation++;
        if (sessionId >= 0) abandon(sessionId);
        saved.edit().clear().apply();
        sessionId = -1;
        address = null;
        downloaded = null;
        confirmation = null;
        permissionLaunched = false;
        confirmationLaunched = false;
        stage = UpdateStage.IDLE;
    }

    private void download() {
        // A new generation per download invalidates any earlier download still running on the
        // worker.
        final int expectedGeneration = ++generation;
        final String expectedAddress = address;
        stage = UpdateStage.DOWNLOADING;
        message = "正在下载更新…";
        publish();
        worker.execute(() -> {
            File directory = new File(context.getCacheDir(), "apk-update");
            File temporary = new File(directory, "download.apk");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new ApkUpdateDownload.Failure("无法保存更新包，请检查存储空间");
                }
                ApkUpdateDownload.fetch(expectedAddress, temporary,
                        new ApkUpdateDownload.Listener() {
                            private long lastReport;

                            @Override
                            public boolean isCancelled() {
                                // The downloader polls this, so clearRequirement or a newer
                                // download stops the transfer.
                                return generation != expectedGeneration;
                            }

                            @Override
                            public void progress(long transferred, long total) {
                                long now = SystemClock.elapsedRealtime();
                                // Reports are throttled to one every 250 ms, except the final one
                                // where transferred equals total, which always goes through.
                                if (now - lastReport < 250 && transferred != total) return;
                                lastReport = now;
                                // With a known total, 3 MB of 4 MB gives 3145728 * 100 / 4194304 =
                                // 75%. With a total of 0 or less it shows size instead, so 5242880
                                // bytes gives "5.0 MB".
                                String progress = total > 0
                                        ? transferred * 100 / total + "%"
                                        : String.format(Locale.US, "%.1f MB", transferred / 1048576.0);
                                main.post(() -> {
                                    if (generation == expectedGeneration) {
                                        message = "正在下载更新… " + progress;
                                        publish();
                                    }
                                });
                            }
                        });
                // Validation runs before the generation check, so a file that is not valid fails
                // the attempt even if the attempt was also cancelled.
                validateApk(temporary);
                if (generation != expectedGeneration) {
                    temporary.delete();
                    return;
                }
                File completed = new File(directory, "ready.apk");
                // Evaluated as (exists and delete failed) or rename failed. A leftover ready.apk
                // that cannot be removed stops the rename from being tried.
                if (completed.exists() && !completed.delete() || !temporary.renameTo(completed)) {
                    throw new ApkUpdateDownload.Failure("保存更新包失败，请重试");
                }
                main.post(() -> {
                    if (generation != expectedGeneration) return;
                    downloaded = completed;
                    // The origin fields tie this saved state to the current build, so the
                    // constructor discards it once a different build is installed.
                    saved.edit().putLong("originCode", installedCode())
                            .putLong("originStamp", installedStamp())
                            .putString("url", address).putBoolean("apkReady", true).apply();
                    stage = UpdateStage.READY;
                    message = "下载完成，正在准备安装…";
                    publish();
                    // Installation starts right after the download without another tap.
                    // continueInstall defers it if the screen is not in front.
                    continueInstall();
                });
            } catch (Exception exception) {
                temporary.delete();
                fail(expectedGeneration, exception instanceof ApkUpdateDownload.Failure
                        ? exception.getMessage() : "更新下载失败，请检查网络和存储空间后重试");
            }
        });
    }

    private void continueInstall() {
        // Checks run in a fixed order: foreground, then install permission, then the file. Each
        // failing check leaves a stage that onResume or confirmOrContinue can resume from.
        if (!foreground()) {
            stage = UpdateStage.READY;
            publish();
            return;
        }
        if (!canInstall()) {
            stage = UpdateStage.PERMISSION;
            message = "请允许本应用安装更新，返回后将继续安装";
            publish();
            if (!permissionLaunched) {
                permissionLaunched = true;
                // Opens the per-app unknown-sources setting once. onResume continues when
                // canInstall turns true.
                launch(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName())));
            }
            return;
        }
        // If the file is gone, for example because the cache was cleared, the flow falls back to a
        // fresh download.
        if (downloaded == null || !downloaded.isFile()) {
            stage = UpdateStage.IDLE;
            download();
            return;
        }

        // The generation is read but not incremented, so a clearRequirement during staging still
        // cancels this task.
        final int expectedGeneration = generation;
        final File source = downloaded;
        stage = UpdateStage.STAGING;
        message = "正在准备安装更新…";
        publish();
        worker.execute(() -> {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            int createdSession = -1;
            try {
                // The file is validated again because it may have been restored from a previous
                // process.
                validateApk(source);
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(context.getPackageName());
                params.setSize(source.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.setInstallReason(PackageManager.INSTALL_REASON_USER);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later this asks that the user not be prompted for an
                    // update of this app itself. The install result may still report that user
                    // action is pending.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
                }
                createdSession = installer.createSession(params);
                int staged = createdSession;
                PackageInstaller.Session session = installer.openSession(staged);
                try (FileInputStream input = new FileInputStream(source);
                     OutputStream output = session.openWrite("base.apk", 0, source.length())) {
                    // Copies source.length() bytes into the session with
                    // ApkUpdateDownload.MAX_BYTES as the limit, stopping when the generation
                    // changes.
                    ApkUpdateDownload.copy(input, output, source.length(),
                            ApkUpdateDownload.MAX_BYTES, new ApkUpdateDownload.Listener() {
                        @Override
                        public boolean isCancelled() {
                            return generation != expectedGeneration;
                        }

                        @Override
                        public void progress(long transferred, long total) {
                        }
                    });
                    // fsync makes sure the written bytes are persisted in the session before the
                    // session is closed and committed.
                    session.fsync(output);
                } finally {
                    session.close();
                }

                // The session id is published and committed only on the main thread, where the
                // state fields live. The generation check abandons a session that was staged for a
                // cancelled attempt.
                main.post(() -> {
                    if (generation != expectedGeneration) {
                        abandon(staged);
                        return;
                    }
                    sessionId = staged;
                    // The id is saved before commit because installResult ignores any broadcast
                    // whose session id does not match the saved value.
                    saved.edit().putInt("sessionId", staged)
                            .putLong("originCode", installedCode())
                            .putLong("originStamp", installedStamp())
                            .putString("url", address).apply();
                    stage = UpdateStage.INSTALLING;
                    message = "正在安装更新，请按系统提示完成安装";
                    publish();
                    try {
                        PackageInstaller.Session committedSession = installer.openSession(staged);
                        try {
                            Intent result = new Intent(context, ApkInstallResultReceiver.class)
                                    .setAction(context.getPackageName() + ".APK_UPDATE_RESULT");
                            // The request code is the session id, so each session gets its own
                            // PendingIntent. On Android 12 and later the intent must be mutable so
                            // PackageInstaller can add its status extras.
                            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? PendingIntent.FLAG_MUTABLE : 0);
                            committedSession.commit(PendingIntent.getBroadcast(
                                    context, staged, result, flags).getIntentSender());
                        } finally {
                            committedSession.close();
                        }
                    } catch (Exception exception) {
                        abandon(staged);
                        fail(expectedGeneration, "无法启动安装，请重试");
                    }
                });
            } catch (Exception exception) {
                // A session created before a failure is abandoned so it does not linger in
                // PackageInstaller.
                if (createdSession >= 0) abandon(createdSession);
                fail(expectedGeneration, exception instanceof ApkUpdateDownload.Failure
                        ? exception.getMessage() : "无法准备安装，请检查存储空间后重试");
            }
        });
    }

    private void launchConfirmation() {
        // Does nothing when there is no intent, it was already launched, or the screen is not in
        // front. onResume retries in the last case.
        if (confirmation == null || confirmationLaunched || !foreground()) return;
        confirmationLaunched = true;
        launch(new Intent(confirmation).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Hands a PackageInstaller result to the updater on the main thread. */
    public static void receiveInstallResult(Context applicationContext, Intent result) {
        // get recreates the singleton if the process was restarted for this broadcast.
        // installResult then restores the address from preferences.
        NativeApkUpdater updater = get(applicationContext);
        if (Looper.myLooper() == Looper.getMainLooper()) updater.installResult(result);
        else updater.main.post(() -> updater.installResult(result));
    }

    private void installResult(Intent result) {
        int receivedSession = result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        int persistedSession = saved.getInt("sessionId", -1);
        // Broadcasts for any session other than the one saved, including stale ones from abandoned
        // attempts, are ignored.
        if (receivedSession < 0 || receivedSession != persistedSession) return;
        sessionId = receivedSession;
        if (address == null) address = saved.getString("url", null);
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // STATUS_PENDING_USER_ACTION carries the system confirmation intent. It is saved as a
            // URI so prepare can relaunch it after a restart.
            confirmation = result.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation == null) {
                abandon(receivedSession);
                fail(generation, "无法打开系统安装确认，请重试");
                return;
            }
            saved.edit().putString("confirmation", confirmation.toUri(0)).apply();
            confirmationLaunched = false;
            stage = UpdateStage.CONFIRM;
            message = "请按系统提示确认安装更新";
            publish();
            launchConfirmation();
            return;
        }

        // Any final status ends the session, so the saved state is wiped and no session remains
        // owned.
        saved.edit().clear().apply();
        sessionId = -1;
        confirmation = null;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            stage = UpdateStage.SUCCESS;
            message = "更新已安装，请重新打开游戏";
            publish();
            return;
        }
        // For these statuses the file itself is not usable, so it is deleted and publish offers to
        // download again instead of reinstalling.
        if (status == PackageInstaller.STATUS_FAILURE_INVALID
                || status == PackageInstaller.STATUS_FAILURE_CONFLICT
                || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
            if (downloaded != null) downloaded.delete();
            downloaded = null;
        }
        String reason;
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            reason = "安装已取消，请安装更新后继续游戏";
        } else if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
            reason = "安装空间不足，请清理后重试";
        } else if (status == PackageInstaller.STATUS_FAILURE_INVALID
                || status == PackageInstaller.STATUS_FAILURE_CONFLICT) {
            reason = "更新包与当前应用不匹配，请联系游戏客服";
        } else {
            reason = "安装未完成，请重试";
        }
        // Uses the current generation, so the failure shows unless a reset happens before the
        // posted task runs.
        fail(generation, reason);
    }

    /** Worker-safe user-facing failure. */
    private void fail(int expectedGeneration, String reason) {
        // Always posted, even from the main thread, so callers on either thread share one path.
        // The generation check drops failures from cancelled attempts.
        main.post(() -> {
            if (generation != expectedGeneration) return;
            stage = UpdateStage.FAILED;
            message = reason == null ? "更新失败，请重试" : reason;
            Log.w("NativeApkUpdater", "Update did not complete");
            publish();
        });
    }

    private void abandon(int target) {
        try {
            // Errors are ignored, since the session may already be finished or gone.
            context.getPackageManager().getPackageInstaller().abandonSession(target);
        } catch (Exception ignored) {
        }
    }

    private boolean canInstall() {
        // Before Android 8.0 there is no per-app install permission to request, so this is treated
        // as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
    }

    private boolean foreground() {
        Host current = host.get();
        return current != null && current.isUpdaterForeground();
    }

    private void launch(Intent intent) {
        Host current = host.get();
        // Intents are started only while the host is in front. A throwing launch becomes a FAILED
        // stage instead of crashing.
        if (current == null || !current.isUpdaterForeground()) return;
        try {
            current.launchUpdateIntent(intent);
        } catch (Exception exception) {
            fail(generation, "无法打开系统安装界面，请重试");
        }
    }

    private void publish() {
        Host current = host.get();
        // With no address there is nothing to show, so even an attached host gets no call.
        if (address == null || current == null) return;
        boolean busy = stage == UpdateStage.DOWNLOADING || stage == UpdateStage.STAGING
                || stage == UpdateStage.INSTALLING;
        String action;
        if (stage == UpdateStage.PERMISSION) action = "允许安装";
        else if (stage == UpdateStage.CONFIRM) action = "继续安装";
        else if (stage == UpdateStage.SUCCESS) action = "重新打开";
        else if (stage == UpdateStage.FAILED) action = downloaded == null ? "重试下载" : "重新安装";
        else action = "立即更新";
        current.showApkUpdateUi(message, action, busy,
                stage == UpdateStage.IDLE || stage == UpdateStage.FAILED);
    }

    /**
     * Rejects files that do not parse as an APK, belong to another package, or have a version code
     * below the installed one. An equal version passes, so installed 12 and archive 12 is accepted
     * while archive 11 throws.
     */
    private void validateApk(File candidate) throws ApkUpdateDownload.Failure {
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(
                candidate.getAbsolutePath(), 0);
        if (archive == null) {
            throw new ApkUpdateDownload.Failure("更新地址未返回有效 APK 文件，请联系游戏客服");
        }
        if (!context.getPackageName().equals(archive.packageName)) {
            throw new ApkUpdateDownload.Failure("更新包与当前应用不匹配，请联系游戏客服");
        }
        if (versionCode(archive) < installedCode()) {
            throw new ApkUpdateDownload.Failure("更新包版本过低，请联系游戏客服");
        }
    }

    private long installedCode() {
        try {
            return versionCode(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0));
        } catch (Exception exception) {
            // -1 on lookup failure never matches a real saved code, so the constructor clears
            // saved state in that case.
            return -1L;
        }
    }

    private long installedStamp() {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception exception) {
            return -1L;
        }
    }

    private static long versionCode(PackageInfo info) {
        // Android 9 and later return the full long version code. Older releases fall back to the
        // int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }
}
