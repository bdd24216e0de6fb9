/*
 * Checks logoutSDK: it calls the game's callback at once, hides the float button and the notice,
 * and clears the user info. shown counts how many of the two overlays are visible, reading the
 * last overlay of each kind as the one in use.
 */
package com.selvodex.pwsdk.service;

import static harness.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.cocos.game.AppActivity;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.floatview.PW_FloatViewMax;
import com.selvodex.pwsdk.marquee.PW_MarqueeAllView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** How many of the float button and the notice in use are shown. */
    private static int shown(AppActivity game) {
        View button = lastOverlay(game, PW_FloatViewMax.class).findViewById(R.id.pw_new_float_view);
        View notice = lastOverlay(game, PW_MarqueeAllView.class).findViewById(R.id.pw_marquee_view11);
        return (button.getVisibility() == View.VISIBLE ? 1 : 0) + (notice.getVisibility() == View.VISIBLE ? 1 : 0);
    }

    @Test
    public void logoutSdkCallsItsCallbackAndHidesFloatAndNotice() {
        logIn("player01", "secret123");
        AppActivity game = game();
        // Both must be visible after login, or hiding them would prove nothing.
        waitFor("float and notice shown", () -> shown(game) == 2);

        AtomicInteger calls = new AtomicInteger();
        PW_MainService.getInstance().logoutSDK(calls::incrementAndGet);
        assertEquals(1, calls.get());
        assertEquals(0, shown(game));
        assertNull(PW_MainService.getInstance().getPwUserInfo());
        // a null callback keeps the one given before, and logout() then calls it instead of the game's restart
        PW_MainService.getInstance().logoutSDK(null);
        PW_MainService.getInstance().logout();
        // The count went from 1 to 3, so logoutSDK(null) and logout() each called the kept
        // callback once.
        assertEquals(3, calls.get());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets any queued start run; none is found, so the game is not restarted.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
