/*
 * Hosts the game: onCreate shows the startup view, creates the script bridge with the ad provider,
 * loads the channel configuration, then initialises the account SDK and starts login. A successful
 * login reaches script as a "login" event posted to the UI thread, and the account-switch callback
 * restarts the app through a helper activity in a new task. Resume and pause keep a foreground
 * flag, attach or detach the updater and forward to the SDK. As the updater's host it builds a
 * full-screen panel on first use, and the panel's button calls back into the updater.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocos.game.ads.GroMoreAdProvider;
import com.cocos.game.sdk.NativeSdkBridge;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.login.PW_SavedAccountLoginPolicy;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_UserInfo;

import org.json.JSONObject;

/**
 * The game activity: shows the startup page, connects the script bridge to the ad provider and
 * the APK updater, starts the account SDK with the channel configuration and logs in. Logging out
 * restarts the app in a fresh process.
 */
public class AppActivity extends Activity implements NativeApkUpdater.Host {

    /**
     * Passed to initSDK as the game id, together with the pack id and the client secret.
     */
    private static final int GAME_ID = 1001;
    /** Used when the channel configuration gives no pack id. */
    private static final int DEFAULT_GAME_PACK_ID = 1;
    private static final String CLIENT_SECRET = "sample-client-secret";

    private NativeSdkBridge bridge;
    private NativeApkUpdater updater;
    /**
     * Set in onResume and cleared in onPause; isUpdaterForeground reports it.
     */
    private boolean foreground;
    /**
     * Null until the first showApkUpdateUi call, which creates it together with the two child
     * views.
     */
    private LinearLayout updatePanel;
    private TextView updateMessage;
    private Button updateAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.addView(new StartupBrandingView(this));
        setContentView(root);

        // Must be assigned before loginSDK, because loginSuccess dereferences bridge.
        bridge = new NativeSdkBridge(this, new GroMoreAdProvider());
        updater = NativeApkUpdater.get(this);

        // A malformed channel file throws here, so a broken package never reaches the SDK.
        NativeChannelConfig.initialize(this);
        // The policy is set before initSDK and loginSDK so that the login started below already
        // uses it; false is passed as the default.
        PW_SavedAccountLoginPolicy.setAutoLoginEnabled(NativeChannelConfig.savedAccountAutoLogin(false));
        PW_MainService sdk = PW_MainService.getInstance();
        // applicationInit runs before initSDK, and both run before loginSDK.
        sdk.applicationInit(getApplication());
        sdk.initSDK(this, GAME_ID, NativeChannelConfig.gamePackId(DEFAULT_GAME_PACK_ID), CLIENT_SECRET);
        sdk.loginSDK(new PW_LoginInterface() {
            @Override
            public void loginSuccess(PW_UserInfo userInfo) {
                JSONObject data = new JSONObject();
                try {
                    // If a put throws, data keeps only what was added before it, and the event is
                    // still sent.
                    data.put("user_id", userInfo.user_id).put("token", userInfo.token);
                } catch (Exception ignored) {
                }
                // The emit is posted to the UI thread, the same thread on which the bridge handles
                // requests.
                runOnUiThread(() -> bridge.emit("login", "success", data, ""));
            }

            @Override
            public void loginFail(String error) {
            }
        }, this::restartForAccount);
    }

    /** A new account starts from a clean process: the helper ends this one and relaunches. */
    private void restartForAccount() {
        runOnUiThread(() -> {
            // The old pid goes with the intent so that the helper can end this process; NEW_TASK
            // starts the helper in its own task.
            Intent restart = new Intent(this, ProcessRestartActivity.class)
                    .putExtra(ProcessRestartActivity.EXTRA_OLD_PID, Process.myPid())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restart);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        // The updater takes this activity as its host again each time it comes to the foreground.
        updater.onResume(this);
        PW_MainService.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        // The flag is cleared and the updater detached before super.onPause, so
        // isUpdaterForeground already returns false during the pause.
        foreground = false;
        updater.detach(this);
        PW_MainService.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the script callback and shuts down the ad provider before the SDK is torn down.
        bridge.destroy();
        PW_MainService.getInstance().destroy();
        super.onDestroy();
    }

    @Override
    public boolean isUpdaterForeground() {
        return foreground;
    }

    @Override
    public void showApkUpdateUi(String message, String action, boolean busy, boolean canStart) {
        // The panel is built only once; later calls change only the text and the button state.
        if (updatePanel == null) {
            updatePanel = new LinearLayout(this);
            updatePanel.setOrientation(LinearLayout.VERTICAL);
            updatePanel.setGravity(Gravity.CENTER);
            updatePanel.setBackgroundColor(Color.argb(200, 0, 0, 0));
            // The panel takes every touch, so the game cannot be entered while an update is due.
            updatePanel.setClickable(true);
            updateMessage = new TextView(this);
            updateMessage.setTextColor(Color.WHITE);
            updateMessage.setTextSize(18);
            updateMessage.setGravity(Gravity.CENTER);
            updatePanel.addView(updateMessage);
            updateAction = new Button(this);
            updateAction.setOnClickListener(view -> updater.confirmOrContinue());
            updatePanel.addView(updateAction);
            // addContentView places the panel over the root frame, above the startup view.
            addContentView(updatePanel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        updateMessage.setText(message);
        updateAction.setText(action);
        // While busy, the button is disabled, so a tap cannot reach confirmOrContinue.
        updateAction.setEnabled(!busy);
    }

    @Override
    public void launchUpdateIntent(Intent intent) {
        startActivity(intent);
    }
}
