/*
 * Registers a phone account through the register screen opened from login, and checks the password
 * rules that stop it. The success path requests an SMS code, reads it back from GameServerStandIn,
 * and expects the screen to close, the game to get its login event and the server to hold the new
 * password.
 */
package com.selvodex.pwsdk.register;

import static harness.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.login.PW_LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private static final String PHONE = "13700000003";

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void registerByPhoneLogsIn() {
        PW_RegisterActivity register = openRegister();
        text(register, R.id.pw_register_phone_edit, PHONE);
        click(register, R.id.pw_code_btn);
        // The code arrives asynchronously, so the test polls until the server holds one for this
        // phone and purpose.
        waitFor("register SMS code", () -> GameServerStandIn.smsCode(PHONE, "register") != null);
        text(register, R.id.pw_register_smsCode_edit, GameServerStandIn.smsCode(PHONE, "register"));
        text(register, R.id.pw_register_PW_edit, "newpass123");
        text(register, R.id.pw_register_againPW_edit, "newpass123");
        click(register, R.id.regBtn);
        waitFor("register screen closed", register::isFinishing);
        waitFor("game login callback", () -> scriptMessageOrNull("login") != null);
        assertEquals("newpass123", GameServerStandIn.user(PHONE).get("password"));
    }

    @Test
    public void registerRefusesShortAndUnequalPasswords() {
        PW_RegisterActivity register = openRegister();
        text(register, R.id.pw_register_phone_edit, PHONE);
        // No code was requested; the password checks below refuse the form either way.
        text(register, R.id.pw_register_smsCode_edit, "123456");
        // A seven-character password is refused with the length toast.
        text(register, R.id.pw_register_PW_edit, "pass123");
        click(register, R.id.regBtn);
        waitForToast("请输入8到18位有效字符");
        text(register, R.id.pw_register_PW_edit, "newpass123");
        // Passwords of valid length that differ in one character get the mismatch toast.
        text(register, R.id.pw_register_againPW_edit, "newpass124");
        click(register, R.id.regBtn);
        waitForToast("两次密码不一致");
        // Neither refusal creates the account or closes the screen.
        assertNull(GameServerStandIn.user(PHONE));
        assertFalse(register.isFinishing());
    }

    private static PW_RegisterActivity openRegister() {
        PW_LoginActivity login = loginScreen();
        click(login, R.id.pw_login_registerBtn);
        // Login finishes as it opens register, so the next started activity is the register
        // screen.
        assertTrue(login.isFinishing());
        return follow(PW_RegisterActivity.class);
    }

    private static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }
}
