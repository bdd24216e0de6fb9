/*
 * Checks how the init data shapes the login screen and what happens when init fails. Flags in
 * init() hide the tourist and wechat buttons and close registration; a server that is down leads
 * to retry dialogs whose button opens login once it is back; a secret the server refuses ends in a
 * failure toast.
 */
package com.selvodex.pwsdk.service;

import static harness.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.login.PW_LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void initFlagsHideTouristAndWeChatAndCloseRegister() {
        init().put("open_register", 0);
        init().put("open_tourist_login", 0);
        init().put("open_wx_login", 0);
        PW_LoginActivity login = loginScreen();
        View tourist = login.findViewById(R.id.pw_tourist_button);
        assertEquals(View.GONE, tourist.getVisibility());
        // nothing of the tourist button shows: its label has no room either
        ViewGroup touristNode = (ViewGroup) tourist.getParent();
        // Widths are only known after layout, which runs as the looper idles.
        waitFor("login screen laid out", () -> touristNode.getWidth() > 0);
        assertEquals(0, touristNode.getChildAt(1).getWidth());
        assertEquals(View.GONE, login.findViewById(R.id.pw_wechat_login_node).getVisibility());
        click(login, R.id.pw_login_registerBtn);
        waitForToast("注册未开放");
        // With registration closed the tap only shows a toast; no screen starts and login stays
        // open.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void failedInitAsksToRetryAndRetryOpensLogin() {
        // With the server stopped, no request can succeed, so both retry chains run out.
        GameServerStandIn.stop();
        startGame();
        // initSDK and the pending login each run a retry chain; each ends in a dialog
        waitFor("retry dialogs", () -> ShadowDialog.getShownDialogs().size() == 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("初始化失败,请重试", shadowOf(dialog).getMessage().toString());
        // While the dialogs are up, no activity has been started.
        assertNull(shadowOf(app()).getNextStartedActivity());
        GameServerStandIn.start();
        // The server is back before the tap, so the retried init succeeds and opens the login
        // screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(PW_LoginActivity.class);
    }

    @Test
    public void refusedInitRetriesThenSaysItFailed() {
        // the server refuses every request signed with a secret it does not know
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PW_MainService.getInstance().initSDK(host, 1001, 1, "not-the-secret");
        waitForToast("初始化失败");
    }
}
