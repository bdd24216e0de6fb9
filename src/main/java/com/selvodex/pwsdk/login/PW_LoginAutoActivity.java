/*
 * Shows a saved account and counts down three seconds before logging it in automatically. The
 * countdown pauses while the agreement box is unchecked, the screen is paused, or a login is
 * already running. The resumed and submitting flags and the checkbox gate the countdown runnable:
 * onResume and the checkbox listener start it, and onPause, finish and replaceAccount stop it.
 * confirmLogin, reached from the countdown or the confirm button, sets submitting and passes the
 * stored type, name and password to PW_LoginService; a failed login clears submitting again.
 */
package com.selvodex.pwsdk.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_LoginService;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.terms.PW_AgreementControls;
import com.selvodex.pwsdk.util.PW_UserInfo;

public class PW_LoginAutoActivity extends Activity {

    /**
     * Read from preferences in onCreate; for any type other than "normal", userName holds the
     * saved WeChat code instead of a name.
     */
    private String userName, passWord, loginType;
    private CheckBox agreementCheckBox;
    private TextView loginButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Example: scheduleAutoLogin shows 3, ticks after one and two seconds show 2 and then 1, and
     * the third tick reaches 0 and calls confirmLogin, about three seconds after scheduling.
     */
    private int secondsRemaining;
    /**
     * Set in onResume and cleared in onPause; the countdown never ticks while it is false.
     */
    private boolean resumed;
    /**
     * True from confirmLogin until loginFail resets it; it blocks a second login, further
     * countdown ticks and replaceAccount.
     */
    boolean submitting;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            // Each tick rechecks every gate, so a pause, an uncheck or a submit between ticks ends
            // the chain because the runnable is not posted again.
            if (!resumed || submitting || !agreementCheckBox.isChecked() || isFinishing()) {
                return;
            }
            secondsRemaining--;
            if (secondsRemaining <= 0) {
                confirmLogin(loginButton);
                return;
            }
            showCountdown();
            handler.postDelayed(this, 1000);
        }
    };

    private void cancelCountdown() {
        handler.removeCallbacks(countdown);
        // Restores the plain label, dropping any seconds the countdown had shown.
        if (loginButton != null) loginButton.setText("登录");
    }

    /**
     * Starts only when the screen is resumed, no login is running, the box is checked and a
     * complete saved account exists. Removing pending callbacks first keeps a single chain when
     * both onResume and the checkbox call this.
     */
    private void scheduleAutoLogin() {
        if (!resumed || submitting || !agreementCheckBox.isChecked()
                || !PW_SavedAccountLoginPolicy.hasSavedAccount(this)) return;
        handler.removeCallbacks(countdown);
        secondsRemaining = 3;
        showCountdown();
        handler.postDelayed(countdown, 1000);
    }

    private void showCountdown() {
        loginButton.setText("登录（" + secondsRemaining + "秒）");
    }

    public void confirmLogin(View view) {
        // submitting stops the button and a countdown tick from both starting a login; if the
        // agreement is not accepted, the method returns before any state changes.
        if (submitting || !PW_AgreementControls.requireAccepted(this)) return;
        cancelCountdown();
        submitting = true;
        PW_MainService.getInstance().canLoginStatusCallback = true;
        startSavedAccountLogin();
    }

    @Override
    public void finish() {
        cancelCountdown();
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_login_auto_layout);
        PW_AgreementControls.bind(this);

        SharedPreferences preferences = getSharedPreferences("pw_sdk_info", MODE_PRIVATE);
        userName = preferences.getString("last_login_username", "");
        passWord = preferences.getString("last_login_password", "");
        loginType = preferences.getString("last_login_type", "normal");
        TextView accountName = findViewById(R.id.pw_auto_login_username_edit);
        // Only normal logins show the name. Other types show a fixed WeChat label and replace
        // userName with the saved WeChat code, which then goes to loginAction as the account.
        if ("normal".equals(loginType)) accountName.setText(userName);
        else {
            accountName.setText("微信用户");
            userName = preferences.getString("last_login_weixin_code", "");
        }
        agreementCheckBox = findViewById(R.id.pw_policy_agreement_checkbox);
        loginButton = findViewById(R.id.pw_auto_login_confirm_button);
        // The box starts checked only when the process-wide switch is on and a saved account
        // exists. Because setChecked runs before the listener is attached, it schedules nothing
        // itself; onResume does that.
        agreementCheckBox.setChecked(PW_SavedAccountLoginPolicy.isAutoLoginEnabled()
                && PW_SavedAccountLoginPolicy.hasSavedAccount(this));
        // Any toggle cancels the countdown, and checking the box again restarts it at 3 seconds
        // rather than continuing.
        agreementCheckBox.setOnCheckedChangeListener((button, isChecked) -> {
            cancelCountdown();
            if (isChecked) scheduleAutoLogin();
        });
    }

    @Override
    protected void onDestroy() {
        // Removes any pending tick so the runnable cannot run after the activity is destroyed.
        handler.removeCallbacks(countdown);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // resumed is cleared before cancelling, so a tick that is already queued also returns
        // early.
        resumed = false;
        cancelCountdown();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before scheduling because scheduleAutoLogin refuses to start while resumed is false.
        resumed = true;
        scheduleAutoLogin();
    }

    public void replaceAccount(View view) {
        if (submitting) return;
        cancelCountdown();
        // Turning auto_login off makes hasSavedAccount return false from now on, so the saved
        // account is no longer logged in automatically; PW_MainService's login is called
        // afterwards and this screen closes.
        getSharedPreferences("pw_sdk_info", MODE_PRIVATE).edit()
                .putBoolean("auto_login", false).apply();
        PW_MainService.getInstance().login();
        finish();
    }

    /**
     * On success the screen closes. On failure, submitting is reset on the main thread so the
     * button works again, and the error is shown as received.
     */
    protected void startSavedAccountLogin() {
        PW_LoginService.getInstance().loginAction(loginType, userName, passWord, new PW_LoginInterface() {
            @Override
            public void loginSuccess(PW_UserInfo userInfo) {
                runOnUiThread(() -> finish());
            }

            @Override
            public void loginFail(String error) {
                runOnUiThread(() -> {
                    submitting = false;
                    PW_MainService.getInstance().showToastMessage(error);
                });
            }
        }, this);
    }

}
