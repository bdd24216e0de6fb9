/*
 * Tests the forgotten-password screen. The first test asks for an SMS reset code and checks the
 * button's 60-second countdown: the label counts down with the button disabled, then the original
 * label comes back. It then submits the code and a new password, checks that the screen closes and
 * its countdown stops, and logs in on the reopened login screen with the new password. The second
 * test stops the server before submitting and checks that the failure toast appears and the screen
 * stays open.
 */
package com.selvodex.pwsdk.forget;

import static harness.AppHarness.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.login.PW_LoginActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {
    /**
     * Used both as the account name and as the number the SMS code is sent to.
     */
    private static final String PHONE = "13900000002";

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void resetBySmsCodeWithCooldownThenNewPasswordLogsIn() throws Exception {
        GameServerStandIn.addUser(PHONE, "oldpass123");
        PW_LoginActivity login = loginScreen();
        click(login, R.id.pw_forgetTv1);
        ActivityController<PW_ForgetPasswordActivity> screen = followScreen(PW_ForgetPasswordActivity.class);
        PW_ForgetPasswordActivity forget = screen.get();
        TextView smsButton = forget.findViewById(R.id.pw_forgetPw_code_btn);
        text(forget, R.id.pw_forgetpw_phone, PHONE);
        click(forget, R.id.pw_forgetPw_code_btn);
        // The countdown starts at the click, before the server has answered.
        assertEquals("60s", smsButton.getText().toString());
        assertFalse(smsButton.isEnabled());
        waitFor("reset SMS code", () -> GameServerStandIn.smsCode(PHONE, "reset") != null);
        // After 59 of the 60 seconds the label reads 1s and the button is still disabled.
        advance(Duration.ofSeconds(59));
        waitFor("countdown 1s", () -> "1s".equals(smsButton.getText().toString()));
        assertFalse(smsButton.isEnabled());
        // The last second ends the countdown, so the button is enabled and gets its original label
        // back.
        advance(Duration.ofSeconds(1));
        waitFor("SMS button enabled again", smsButton::isEnabled);
        assertEquals("获取验证码", smsButton.getText().toString());

        // The code is the one the server issued for this phone under the purpose "reset".
        text(forget, R.id.pw_forgetpw_code, GameServerStandIn.smsCode(PHONE, "reset"));
        text(forget, R.id.pw_forgetpw_newpw1, "newpass456");
        text(forget, R.id.pw_forgetpw_newpw2, "newpass456");
        click(forget, R.id.pw_forgetpw_btn);
        waitForToast("忘记密码重新设置成功");
        waitFor("forget screen closed", forget::isFinishing);
        assertFalse("countdown still ticks after the forget screen is gone", ticksAfterDestroy(screen));
        // The reopened login screen needs its agreement box ticked before the new password is
        // tried.
        login = follow(PW_LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.pw_policy_agreement_checkbox)).setChecked(true);
        fill(login, PHONE, "newpass456");
        click(login, R.id.pw_login_loginBtn);
        waitFor("game login callback", () -> scriptMessageOrNull("login") != null);
    }

    @Test
    public void resetWithoutServerSaysItFailed() {
        PW_LoginActivity login = loginScreen();
        // The server is stopped after the login screen is up, so only the reset request fails.
        GameServerStandIn.stop();
        click(login, R.id.pw_forgetTv1);
        PW_ForgetPasswordActivity forget = follow(PW_ForgetPasswordActivity.class);
        text(forget, R.id.pw_forgetpw_phone, PHONE);
        text(forget, R.id.pw_forgetpw_code, "1234");
        text(forget, R.id.pw_forgetpw_newpw1, "newpass456");
        text(forget, R.id.pw_forgetpw_newpw2, "newpass456");
        click(forget, R.id.pw_forgetpw_btn);
        waitForToast("忘记密码重置失败");
        // A failed reset leaves the screen open so the user can try again.
        assertFalse(forget.isFinishing());
    }

    private static void text(PW_ForgetPasswordActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }
}
