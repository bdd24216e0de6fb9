/*
 * Tests the manual login screen of the SDK. One test logs in with good credentials and checks that
 * the screen closes and the game is told. The other, run at a 360 by 640 dp size, opens each
 * agreement link and checks that its dialog panel fits. It then walks through the refusals for an
 * unticked agreement, an empty account, an empty password and a wrong password, and checks that
 * none of them signed in or closed the screen.
 */
package com.selvodex.pwsdk;

import static harness.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.service.PW_MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void manualLoginClosesScreenAndCallsGame() throws Exception {
        // logIn fills the fields and submits; the screen must then finish and the game must get a
        // login message.
        PW_LoginActivity login = logIn("player01", "secret123");
        waitFor("login screen closed", login::isFinishing);
        waitFor("game login callback", () -> scriptMessageOrNull("login") != null);
        assertTrue(PW_MainService.getInstance().loginGameSuccess);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void loginScreenRefusesMissingAgreementEmptyFieldsAndWrongPassword() throws Exception {
        // The account exists, so the later refusal comes only from the wrong password.
        GameServerStandIn.addUser("player01", "secret123");
        PW_LoginActivity login = loginScreen();
        // each agreement link opens its text in a dialog whose panel fits a 360 dp phone
        TextView links = login.findViewById(R.id.pw_policy_agreement_links);
        Spanned spanned = (Spanned) links.getText();
        // Each clickable span in the links text is one agreement link.
        for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            link.onClick(links);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Positions are checked only after the dialog's decor view has a width.
            waitFor("agreement dialog laid out", () -> dialog.getWindow().getDecorView().getWidth() > 0);
            // The root is the content frame's first child, and the panel is the root's first
            // child.
            ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            View panel = root.getChildAt(0);
            // the root clips to its padding
            assertTrue(panel.getLeft() >= root.getPaddingLeft());
            assertTrue(panel.getRight() <= root.getWidth() - root.getPaddingRight());
            dialog.dismiss();
        }
        fill(login, "player01", "secret123");
        ((CheckBox) login.findViewById(R.id.pw_policy_agreement_checkbox)).setChecked(false);
        click(login, R.id.pw_login_loginBtn);
        waitForToast("请先阅读并同意《用户协议》和《隐私政策》");
        ((CheckBox) login.findViewById(R.id.pw_policy_agreement_checkbox)).setChecked(true);
        // An empty account is rejected before the password is looked at.
        fill(login, "", "secret123");
        click(login, R.id.pw_login_loginBtn);
        waitForToast("请输入帐号");
        fill(login, "player01", "");
        click(login, R.id.pw_login_loginBtn);
        waitForToast("请输入密码");
        fill(login, "player01", "wrongpass1");
        // a shown password is still a text field
        click(login, R.id.pw_showPw_btn);
        int inputType = ((EditText) login.findViewById(R.id.pw_login_password)).getInputType();
        // Showing the password sets exactly the text class plus the visible-password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, inputType);
        click(login, R.id.pw_login_loginBtn);
        waitForToast("登陆失败:账号或密码错误");
        // the refused attempts sent nothing: the right password never signed in
        assertNull(GameServerStandIn.user("player01").get("token"));
        // After every refusal the screen stays open and no login reaches the game.
        assertFalse(login.isFinishing());
        assertNull(scriptMessageOrNull("login"));
    }
}
