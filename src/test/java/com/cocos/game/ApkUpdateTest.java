/*
 * Drives AppActivity's update panel through the script bridge. An apkUpdate request is sent via
 * JsbBridge, and an archive built by aapt is served by GameServerStandIn. The tests cover the
 * unknown-sources permission round trip and feed installer results back through the updater's own
 * status PendingIntent. The panel is read by reflection on the updateMessage and updateAction
 * fields, so renaming those fields breaks these tests. Success, each failure status with its retry
 * action, and refusal of a wrong package or a lower version code are all checked.
 */
package com.cocos.game;

import static com.cocos.game.StartupTest.aapt;
import static harness.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.cocos.lib.JsbBridge;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * Prefixed to each served path when the request URL is built.
     */
    private static final String CDN = "https://cdn.game.example";

    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() throws Exception {
        reset();
        // Each test starts from a freshly set-up AppActivity after reset.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void updateDownloadsAsksPermissionAndInstalls() throws Exception {
        // Starting without install permission forces the 允许安装 stage.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        // Version 1400 passes the version check that 1200 fails in
        // updateWithLowerVersionIsRefused.
        serve("/update/mkqy.apk", "com.selvodex.mkqy", 1400);
        // A non-empty message is shown as given; an empty one gives the default text asserted in
        // assertRefused.
        request("/update/mkqy.apk", "发现新版本，请更新");
        assertPanel("发现新版本，请更新", "立即更新");
        action().performClick();
        assertPanel("正在下载更新…", "立即更新");
        // The button stays disabled while downloading.
        assertFalse(action().isEnabled());
        // The download finishes asynchronously, so the test polls until the button turns into the
        // permission action.
        waitFor("permission stage", () -> "允许安装".contentEquals(action().getText()));
        assertEquals("请允许本应用安装更新，返回后将继续安装", message());
        // The settings screen is opened for this package only, via a package: URI.
        assertEquals("package:com.selvodex.mkqy",
                StartupTest.startedWith(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).getDataString());
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming the activity makes it check the permission again and move on toward
        // installing.
        controller.pause().resume();
        assertEquals("正在准备安装更新…", message());
        waitFor("installing", () -> "正在安装更新，请按系统提示完成安装".equals(message()));
        // The final result reaches the panel only through the status broadcast.
        installerAnswers(PackageInstaller.STATUS_SUCCESS);
        assertPanel("更新已安装，请重新打开游戏", "重新打开");
    }

    @Test
    public void failedInstallsOfferReinstallOrNewDownload() throws Exception {
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        serve("/update/mkqy.apk", "com.selvodex.mkqy", 1400);
        request("/update/mkqy.apk", "");
        action().performClick();
        // Statuses are paired by index with the expected message and button; the conflict case
        // offers a new download instead of a reinstall.
        int[] statuses = {PackageInstaller.STATUS_FAILURE_ABORTED, PackageInstaller.STATUS_FAILURE_STORAGE,
                PackageInstaller.STATUS_FAILURE, PackageInstaller.STATUS_FAILURE_CONFLICT};
        String[][] shown = {{"安装已取消，请安装更新后继续游戏", "重新安装"}, {"安装空间不足，请清理后重试", "重新安装"},
                {"安装未完成，请重试", "重新安装"}, {"更新包与当前应用不匹配，请联系游戏客服", "重试下载"}};
        for (int index = 0; index < statuses.length; index++) {
            waitFor("installing", () -> "正在安装更新，请按系统提示完成安装".equals(message()));
            installerAnswers(statuses[index]);
            assertPanel(shown[index][0], shown[index][1]);
            // Tapping restarts the install after the first three statuses and the download after
            // the conflict, which the check after the loop confirms.
            action().performClick();
        }
        assertEquals("正在下载更新…", message());
    }

    @Test
    public void updateForAnotherPackageIsRefused() throws Exception {
        assertRefused("com.example.other", 1400, "更新包与当前应用不匹配，请联系游戏客服");
    }

    /** Separate from the test above: Robolectric caches a parsed archive by its path. */
    @Test
    public void updateWithLowerVersionIsRefused() throws Exception {
        assertRefused("com.selvodex.mkqy", 1200, "更新包版本过低，请联系游戏客服");
    }

    /**
     * A refused archive never opens an install session, which the last assertion checks.
     */
    private void assertRefused(String packageName, int versionCode, String text) throws Exception {
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        serve("/update/refused.apk", packageName, versionCode);
        request("/update/refused.apk", "");
        assertPanel("检测到新版本，请更新后进入游戏", "立即更新");
        action().performClick();
        waitFor("refusal", () -> "重试下载".contentEquals(action().getText()));
        assertEquals(text, message());
        assertTrue(app().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    private static void serve(String path, String packageName, int versionCode) throws Exception {
        // aapt builds a real archive with the given package and version code, and its bytes are
        // served under path.
        GameServerStandIn.putFile(path, Files.readAllBytes(aapt(packageName, versionCode, null).toPath()));
    }

    private static void request(String path, String message) throws Exception {
        // The call is tagged with callId u, and the bridge's response with the same callId must
        // report success before the test goes on.
        JsbBridge.sendToNative("request", new JSONObject().put("callId", "u").put("action", "apkUpdate")
                .put("input", new JSONObject().put("url", CDN + path).put("message", message)).toString());
        assertEquals("success", scriptMessage("response", "callId", "u").getString("status"));
    }

    /** Fires the updater's own status PendingIntent with the installer's extras. */
    private static void installerAnswers(int status) throws Exception {
        // The session id serves as the request code of the updater's PendingIntent, so the newest
        // session, the one with the highest id, locates it.
        int session = 0;
        for (PackageInstaller.SessionInfo info : app().getPackageManager().getPackageInstaller().getAllSessions()) {
            session = Math.max(session, info.getSessionId());
        }
        Intent result = new Intent(app(), ApkInstallResultReceiver.class).setAction("com.selvodex.mkqy.APK_UPDATE_RESULT");
        // FLAG_NO_CREATE returns an existing PendingIntent or null, so only the one the updater
        // registered, with a matching action and component, can be found.
        PendingIntent sender = PendingIntent.getBroadcast(app(), session, result,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("status receiver of session " + session, sender);
        sender.send(app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status));
        // Idling the main looper delivers the broadcast and lets the panel update before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast is unchecked; any reflection failure surfaces as an AssertionError.
     */
    private <T> T view(String name) {
        try {
            return (T) field(AppActivity.class, name).get(controller.get());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String message() {
        return this.<TextView>view("updateMessage").getText().toString();
    }

    private Button action() {
        return view("updateAction");
    }

    private void assertPanel(String message, String action) {
        assertEquals(message, message());
        assertEquals(action, action().getText().toString());
    }
}
