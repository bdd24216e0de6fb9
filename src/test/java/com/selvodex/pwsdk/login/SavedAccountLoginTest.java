/*
 * Tests the saved-account screen shown on the second login. setUp logs in once by hand, clears the
 * captured script messages and calls login() again, so each test starts on PW_LoginAutoActivity
 * with only new messages visible. One test checks that the confirm label counts down from 3 to 1
 * second and that the login happens only when it runs out. The other replaces the account and
 * checks that auto login is switched off.
 */
package com.selvodex.pwsdk.login;

import static harness.AppHarness.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SavedAccountLoginTest {

    @Before
    public void setUp() throws Exception {
        reset();
        GameServerStandIn.addUser("player01", "secret123");
        PW_LoginActivity login = loginScreen();
        fill(login, "player01", "secret123");
        click(login, R.id.pw_login_loginBtn);
        waitFor("first login", () -> scriptMessageOrNull("login") != null);
        // Clearing the messages means later checks see only logins after this point.
        scriptMessages.clear();
        // The account from the first login is saved, so this call opens the auto-login screen.
        PW_MainService.getInstance().login();
    }

    @Test
    public void savedAccountLogsInAfterThreeSecondCountdown() {
        PW_LoginAutoActivity auto = follow(PW_LoginAutoActivity.class);
        TextView button = auto.findViewById(R.id.pw_auto_login_confirm_button);
        assertEquals("player01", ((TextView) auto.findViewById(R.id.pw_auto_login_username_edit)).getText().toString());
        assertEquals("登录（3秒）", button.getText().toString());
        advance(Duration.ofSeconds(1));
        assertEquals("登录（2秒）", button.getText().toString());
        advance(Duration.ofSeconds(1));
        assertEquals("登录（1秒）", button.getText().toString());
        // No login is sent while one second of the countdown is left.
        assertNull(scriptMessageOrNull("login"));
        advance(Duration.ofSeconds(1));
        waitFor("auto login screen closed", auto::isFinishing);
        waitFor("game login callback", () -> scriptMessageOrNull("login") != null);
    }

    @Test
    public void replaceAccountOpensManualLogin() {
        PW_LoginAutoActivity auto = follow(PW_LoginAutoActivity.class);
        click(auto, R.id.pw_cancel_auto_login_button);
        assertTrue(auto.isFinishing());
        PW_LoginActivity login = follow(PW_LoginActivity.class);
        // The manual screen is filled in with the saved account name.
        assertEquals("player01", ((EditText) login.findViewById(R.id.pw_login_username)).getText().toString());
        // The read defaults to true, so false here means the flag was written off.
        assertFalse(app().getSharedPreferences("pw_sdk_info", 0).getBoolean("auto_login", true));
        // Five seconds, past the three-second countdown, still bring no login.
        advance(Duration.ofSeconds(5));
        assertNull(scriptMessageOrNull("login"));
    }
}
