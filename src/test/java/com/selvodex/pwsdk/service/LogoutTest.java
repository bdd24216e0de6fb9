package com.selvodex.pwsdk.service;

import static harness.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cocos.game.AppActivity;
import com.selvodex.playwahlesdk.R_2;
import com.selvodex.pwsdk.floatview.PW_FloatViewMax;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.marquee.PW_MarqueeAllView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** Init runs twice at start, so the shown float button and notice are the last overlays. */
    private static int shown(AppActivity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        View button = null, notice = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof PW_FloatViewMax) button = child.findViewById(R_2.id.pw_new_float_view);
            if (child instanceof PW_MarqueeAllView) notice = child.findViewById(R_2.id.pw_marquee_view11);
        }
        return (button.getVisibility() == View.VISIBLE ? 1 : 0) + (notice.getVisibility() == View.VISIBLE ? 1 : 0);
    }

    @Test
    public void logoutSdkCallsItsCallbackAndHidesFloatAndNotice() {
        GameServerStandIn.addUser("player01", "secret123");
        AppActivity game = startGame();
        PW_LoginActivity login = follow(PW_LoginActivity.class);
        ((EditText) login.findViewById(R_2.id.pw_login_username)).setText("player01");
        ((EditText) login.findViewById(R_2.id.pw_login_password)).setText("secret123");
        ((CheckBox) login.findViewById(R_2.id.pw_policy_agreement_checkbox)).setChecked(true);
        click(login, R_2.id.pw_login_loginBtn);
        waitFor("float and notice shown", () -> shown(game) == 2);

        AtomicInteger calls = new AtomicInteger();
        PW_MainService.getInstance().logoutSDK(calls::incrementAndGet);
        assertEquals(1, calls.get());
        assertEquals(0, shown(game));
        assertNull(PW_MainService.getInstance().getPwUserInfo());
        // a null callback keeps the one given before, and logout() then calls it instead of the game's restart
        PW_MainService.getInstance().logoutSDK(null);
        PW_MainService.getInstance().logout();
        assertEquals(3, calls.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
