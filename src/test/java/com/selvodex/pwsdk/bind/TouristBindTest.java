/*
 * Tests tourist login followed by binding the account to a phone. A tourist login closes the login
 * screen and opens a bind prompt without telling the game. Binding by phone then asks
 * GameServerStandIn for an SMS code, submits it with a new password, and only then sends the game
 * a login. The bind screen is held through its ActivityController so that, after it finishes, the
 * test can check that its countdown has stopped.
 */
package com.selvodex.pwsdk.bind;

import static harness.AppHarness.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.login.PW_LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TouristBindTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void touristLoginPromptsBindAndBindByPhoneLogsIn() throws Exception {
        PW_LoginActivity login = loginScreen();
        View tourist = login.findViewById(R.id.pw_tourist_button);
        assertEquals(View.VISIBLE, tourist.getVisibility());
        waitFor("login screen laid out", () -> tourist.getWidth() > 0);
        // The tourist button must be as wide as the sibling at index 1 of its parent.
        assertEquals(tourist.getWidth(), ((ViewGroup) tourist.getParent()).getChildAt(1).getWidth());
        click(login, R.id.pw_tourist_button);
        PW_TouristBindActivity prompt = follow(PW_TouristBindActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(View.GONE, prompt.findViewById(R.id.pw_tourist_tips_label).getVisibility());
        // Tourist login alone does not notify the game; that happens after the bind.
        assertNull(scriptMessageOrNull("login"));
        click(prompt, R.id.pw_tourist_bind_btn);
        // The controller is kept so ticksAfterDestroy can destroy the screen later.
        ActivityController<PW_TouristBindByPhoneActivity> screen = followScreen(PW_TouristBindByPhoneActivity.class);
        PW_TouristBindByPhoneActivity bind = screen.get();
        String phone = "13800000001";
        text(bind, R.id.pw_bind_phone_edit, phone);
        click(bind, R.id.pw_bind_code_btn);
        // Codes are held per phone number and purpose, here "bind".
        waitFor("bind SMS code", () -> GameServerStandIn.smsCode(phone, "bind") != null);
        text(bind, R.id.pw_bind_PW_edit, "bindpass123");
        text(bind, R.id.pw_bind_smsCode_edit, GameServerStandIn.smsCode(phone, "bind"));
        click(bind, R.id.pw_bind_Btn);
        waitFor("bind screen closed", bind::isFinishing);
        waitFor("game login callback", () -> scriptMessageOrNull("login") != null);
        // After binding, the server record is no longer a tourist and holds the chosen password.
        assertEquals("false", GameServerStandIn.user(phone).get("tourist"));
        assertEquals("bindpass123", GameServerStandIn.user(phone).get("password"));
        assertFalse("countdown still ticks after the bind screen is gone", ticksAfterDestroy(screen));
    }

    /**
     * Sets an EditText's text directly, without key events.
     */
    private static void text(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }
}
