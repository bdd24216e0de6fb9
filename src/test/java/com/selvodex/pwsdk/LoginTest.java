package com.selvodex.pwsdk;

import static harness.AppHarness.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;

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
        PW_LoginActivity login = logIn("player01", "secret123");
        waitFor("login screen closed", login::isFinishing);
        waitFor("game login callback", () -> scriptMessageOrNull("login") != null);
        assertTrue(PW_MainService.getInstance().loginGameSuccess);
    }

    @Test
    public void loginScreenRefusesMissingAgreementEmptyFieldsAndWrongPassword() throws Exception {
        GameServerStandIn.addUser("player01", "secret123");
        PW_LoginActivity login = loginScreen();
        fill(login, "player01", "secret123");
        ((CheckBox) login.findViewById(R_2.id.pw_policy_agreement_checkbox)).setChecked(false);
        click(login, R_2.id.pw_login_loginBtn);
        waitForToast("请先阅读并同意《用户协议》和《隐私政策》");
        ((CheckBox) login.findViewById(R_2.id.pw_policy_agreement_checkbox)).setChecked(true);
        fill(login, "", "secret123");
        click(login, R_2.id.pw_login_loginBtn);
        waitForToast("请输入帐号");
        fill(login, "player01", "");
        click(login, R_2.id.pw_login_loginBtn);
        waitForToast("请输入密码");
        fill(login, "player01", "wrongpass1");
        click(login, R_2.id.pw_login_loginBtn);
        waitForToast("登陆失败:账号或密码错误");
        // the refused attempts sent nothing: the right password never signed in
        assertNull(GameServerStandIn.user("player01").get("token"));
        assertFalse(login.isFinishing());
        assertNull(scriptMessageOrNull("login"));
    }
}
