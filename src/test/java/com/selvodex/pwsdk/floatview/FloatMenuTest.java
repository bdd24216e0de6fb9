/*
 * Tests the floating menu drawn over the game after login. The float button overlay exists before
 * login but stays hidden until a login succeeds. It then sits at the left edge, halfway down. Taps
 * sent through the game window open the menu, and the people button opens the user centre with an
 * account URL. The back button opens an exit screen, where closing keeps the button and logging
 * out clears the user and hides it.
 */
package com.selvodex.pwsdk.floatview;

import static harness.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.cocos.game.AppActivity;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.floatview.userinfo.PW_LoginExitActivity;
import com.selvodex.pwsdk.floatview.userinfo.PW_UserInfoActivity;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.marquee.PW_MarqueeAllView;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void floatMenuOpensUserCentreAndExitDialog() {
        GameServerStandIn.addUser("player01", "secret123");
        PW_LoginActivity login = loginScreen();
        AppActivity game = game();
        // The overlay is added before login, but its button stays GONE.
        waitFor("float button ready", () -> lastOverlay(game, PW_FloatViewMax.class) != null);
        assertEquals(View.GONE, lastOverlay(game, PW_FloatViewMax.class).findViewById(R.id.pw_new_float_view).getVisibility());
        fill(login, "player01", "secret123");
        click(login, R.id.pw_login_loginBtn);
        // A successful login is what makes the button visible.
        waitFor("float button shown",
                () -> lastOverlay(game, PW_FloatViewMax.class).findViewById(R.id.pw_new_float_view).getVisibility() == View.VISIBLE);
        View overlay = lastOverlay(game, PW_FloatViewMax.class);
        View button = overlay.findViewById(R.id.pw_new_float_view);
        View menu = overlay.findViewById(R.id.pw_float_ll_menu);
        // left edge, top at half the height, where the notice bar shown above does not cover it
        assertEquals(View.VISIBLE, lastOverlay(game, PW_MarqueeAllView.class).findViewById(R.id.pw_marquee_view11).getVisibility());
        assertEquals(0, button.getLeft());
        assertEquals(overlay.getHeight() / 2, button.getTop());

        tap(game, button);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Opening the user centre hides the float button while that screen is up.
        tap(game, overlay.findViewById(R.id.pw_float_peopleBtn));
        assertEquals(View.GONE, button.getVisibility());
        PW_UserInfoActivity centre = follow(PW_UserInfoActivity.class);
        WebView web = centre.findViewById(R.id.pw_userinfo_web);
        PW_UserInfo user = PW_MainService.getInstance().getPwUserInfo();
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must start with the pack id, carry the current account id between separators,
        // and end with the token.
        assertTrue(url, url.startsWith("https://sdkadmin.example/Public/sdk_account?game_pack_id=3&"));
        assertTrue(url, url.contains("&account_id=" + user.user_id + "&"));
        assertTrue(url, url.endsWith("&token=" + user.token));
        // Finishing the user centre brings the button back.
        centre.finish();
        assertEquals(View.VISIBLE, button.getVisibility());

        // performClick is called directly here; only the earlier opens went through the touch
        // path.
        button.performClick();
        overlay.findViewById(R.id.pw_float_backBtn).performClick();
        PW_LoginExitActivity exit = follow(PW_LoginExitActivity.class);
        // Closing the exit screen keeps the session and the button.
        click(exit, R.id.pw_close_btn);
        assertTrue(exit.isFinishing());
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        overlay.findViewById(R.id.pw_float_backBtn).performClick();
        exit = follow(PW_LoginExitActivity.class);
        click(exit, R.id.pw_login_exit_btn);
        // Logging out clears the stored user and hides the button.
        assertNull(PW_MainService.getInstance().getPwUserInfo());
        assertEquals(View.GONE, button.getVisibility());
    }

    /** A finger's tap on the view's centre, sent through the game's window as the screen sends it. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        // Coordinates are relative to the window, since the event is dispatched to the activity
        // and not to the view.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        // Idling the main looper runs any work the tap posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
