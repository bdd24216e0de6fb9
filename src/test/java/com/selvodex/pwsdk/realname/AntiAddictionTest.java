/*
 * Follows the anti-addiction paths that indulge turns on at login: a tourist is sent back to
 * login, a new account must fill the real-name form, and a minor is kept out unless the server
 * allows minor play. Each path is judged by the screens the app starts, the toasts it shows, and
 * whether a login event reached the script side through scriptMessageOrNull. idCard builds valid
 * id numbers for a chosen age, so one form yields an adult or a minor.
 */
package com.selvodex.pwsdk.realname;

import static harness.AppHarness.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cocos.game.ProcessRestartActivity;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.bind.PW_TouristBindActivity;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_RealNameService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    /**
     * Both the refusal toast and the status screen show exactly this text.
     */
    private static final String MINOR_TEXT = "根据国家防沉迷规定，未成年人仅可在规定时间内进入游戏";

    @Before
    public void setUp() throws Exception {
        reset();
        // Every test needs the checks, so indulge goes into the init data before any game starts.
        init().put("indulge", 1);
    }

    @Test
    public void touristIsSentBackToLogin() {
        click(loginScreen(), R.id.pw_tourist_button);
        PW_TouristBindActivity prompt = follow(PW_TouristBindActivity.class);
        // The bind prompt's confirm label reads as a way back to login, and the tips line under it
        // is shown.
        assertEquals("返回登录", ((TextView) prompt.findViewById(R.id.pw_tourist_ok_des)).getText().toString());
        TextView tips = prompt.findViewById(R.id.pw_tourist_tips_label);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals("游客账号请绑定手机号后进入游戏", tips.getText().toString());
        click(prompt, R.id.pw_confirm_btn);
        follow(PW_LoginActivity.class);
        // No login event reached the game, so the tourist did not get in.
        assertNull(scriptMessageOrNull("login"));
    }

    @Test
    public void realNameFormLetsAdultIn() {
        realNameForm("adult01", idCard(30));
        waitFor("game login callback", () -> scriptMessageOrNull("login") != null);
        // The server keeps the id number sent on the form for that user.
        assertEquals(idCard(30), GameServerStandIn.user("adult01").get("idcard"));
    }

    @Test
    public void minorWaitsUnlessAllowedAndStatusCheckLogsOut() {
        realNameForm("minor01", idCard(10));
        PW_TipsGameTimeActivity tips = follow(PW_TipsGameTimeActivity.class);
        // Counting toasts first means an older toast with the same text cannot satisfy the wait.
        int toasts = ShadowToast.shownToastCount();
        click(tips, R.id.pw_tips_game_time_ok_btn);
        waitFor("minor toast", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(MINOR_TEXT, ShadowToast.getTextOfLatestToast());
        // The login screen opens again after the refusal; it is a fresh screen, so its agreement
        // box is ticked by hand below.
        PW_LoginActivity login = follow(PW_LoginActivity.class);
        assertNull(scriptMessageOrNull("login"));

        GameServerStandIn.setMinorPlayAllowed(true);
        ((CheckBox) login.findViewById(R.id.pw_policy_agreement_checkbox)).setChecked(true);
        click(login, R.id.pw_login_loginBtn);
        PW_TipsGameTimeActivity allowed = follow(PW_TipsGameTimeActivity.class);
        // the minor may play now, and the tips do not say otherwise
        TextView tipsText = allowed.findViewById(R.id.pw_tips_game_time_content);
        assertFalse(tipsText.getText().toString().contains("不在可游戏时段"));
        click(allowed, R.id.pw_tips_game_time_ok_btn);
        waitFor("game login callback", () -> scriptMessageOrNull("login") != null);

        GameServerStandIn.setMinorPlayAllowed(false);
        // Checking status after the server withdraws permission opens the tips screen with the
        // minor text.
        PW_RealNameService.getInstance().checkGameStatus();
        PW_TipsContentActivity status = follow(PW_TipsContentActivity.class);
        assertEquals(MINOR_TEXT, ((TextView) status.findViewById(R.id.pw_tips_content)).getText().toString());
        click(status, R.id.pw_tips_ok_btn);
        // Confirming it starts ProcessRestartActivity and leaves the SDK no longer logged into the
        // game.
        nextStarted(ProcessRestartActivity.class);
        assertFalse(PW_MainService.getInstance().loginGameSuccess);
    }

    /** Logs a new account in (login_status_action 3) and sends the real-name form. */
    private static void realNameForm(String username, String idCard) {
        GameServerStandIn.addUser(username, "secret123");
        PW_LoginActivity login = loginScreen();
        fill(login, username, "secret123");
        click(login, R.id.pw_login_loginBtn);
        PW_RealNameActivity form = follow(PW_RealNameActivity.class);
        // While the form is shown, no login event has reached the game.
        assertNull(scriptMessageOrNull("login"));
        ((EditText) form.findViewById(R.id.pw_realName_edit)).setText("张三");
        ((EditText) form.findViewById(R.id.pw_identify_edit)).setText(idCard);
        click(form, R.id.pw_realName_btn);
        waitFor("real-name form closed", form::isFinishing);
    }

    /** A valid id number of someone born the given number of years ago (ISO 7064 MOD 11-2). */
    private static String idCard(int age) {
        // Six fixed digits, the birth date as yyyyMMdd and a three-digit sequence make the
        // 17-digit body.
        String body = "110101" + LocalDate.now().minusYears(age).format(DateTimeFormatter.BASIC_ISO_DATE) + "001";
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        // Each digit times its weight is summed; the remainder mod 11 picks the check character,
        // so remainder 0 gives 1 and remainder 2 gives X.
        for (int i = 0; i < 17; i++) sum += (body.charAt(i) - '0') * weights[i];
        return body + "10X98765432".charAt(sum % 11);
    }
}
