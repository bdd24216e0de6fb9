package com.selvodex.pwsdk;

import static harness.AppHarness.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;

import com.selvodex.playwahlesdk.R_2;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.service.PW_MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void manualLoginClosesScreenAndCallsGame() throws Exception {
        GameServerStandIn.addUser("player01", "secret123");
        startGame();
        PW_LoginActivity login = follow(PW_LoginActivity.class);
        ((EditText) login.findViewById(R_2.id.pw_login_username)).setText("player01");
        ((EditText) login.findViewById(R_2.id.pw_login_password)).setText("secret123");
        ((CheckBox) login.findViewById(R_2.id.pw_policy_agreement_checkbox)).setChecked(true);
        click(login, R_2.id.pw_login_loginBtn);
        waitFor("login screen closed", login::isFinishing);
        waitFor("game login callback", () -> scriptMessageOrNull("login") != null);
        assertTrue(PW_MainService.getInstance().loginGameSuccess);
    }

    private static Object scriptMessageOrNull(String event) {
        try {
            return scriptMessage("event", "event", event);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
