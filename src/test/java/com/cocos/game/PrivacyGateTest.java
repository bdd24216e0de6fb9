/*
 * Tests the privacy gate shown before the game. Agreeing stores consent and moves through
 * NativeLaunchActivity to AppActivity, with events 10010 and 10011 posted. Disagreeing finishes
 * the gate without starting anything. Stored consent skips the dialog until it is withdrawn. The
 * dialog's two links open HTTPS agreement pages, and an unusable address closes the page with a
 * toast.
 */
package com.cocos.game;

import static com.cocos.game.StartupTest.posted;
import static harness.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivacyGateTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void agreeStoresConsentRecordsPointsAndStartsGame() throws Exception {
        Robolectric.buildActivity(PrivacyGateActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Consent is polled for rather than asserted at once, since storing it may finish after
        // the click returns.
        waitFor("consent stored", () -> PrivacyConsent.isAccepted(app()));
        // follow launches the started NativeLaunchActivity, which must then start AppActivity.
        follow(NativeLaunchActivity.class);
        nextStarted(AppActivity.class);
        posted(10010);
        posted(10011);
    }

    @Test
    public void disagreeEndsTask() {
        PrivacyGateActivity gate = Robolectric.buildActivity(PrivacyGateActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("gate closed", gate::isFinishing);
        assertFalse(PrivacyConsent.isAccepted(app()));
        // No activity at all may start after a refusal.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void laterStartSkipsDialogUntilConsentWithdrawn() throws Exception {
        PrivacyConsent.accept(app());
        Robolectric.buildActivity(PrivacyGateActivity.class).setup();
        // With consent stored up front, no dialog appears and the gate goes straight on, and the
        // 10012 event carries android_id.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        nextStarted(NativeLaunchActivity.class);
        assertTrue(posted(10012).has("android_id"));
        // After withdrawal, a newly reported 10020 event must omit android_id, so the identifier
        // depends on current consent.
        PrivacyConsent.withdraw(app());
        NativeStartupAnalytics.report(StartupTest.events(10020, 1).toString());
        assertFalse(posted(10020).has("android_id"));
        // A new gate shows the dialog again and starts nothing until it is answered.
        Robolectric.buildActivity(PrivacyGateActivity.class).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void dialogLinksOpenAgreementDocuments() throws Exception {
        Robolectric.buildActivity(PrivacyGateActivity.class).setup();
        // The dialog's view is the message TextView itself, whose text holds the spans.
        TextView text = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        Spanned message = (Spanned) text.getText();
        ClickableSpan[] links = message.getSpans(0, message.length(), ClickableSpan.class);
        String[][] expected = {{"《用户协议》", "https://cdn.game.example/web/user_agreement.html"},
                {"《隐私政策》", "https://cdn.game.example/web/privacy_policy.html"}};
        // Exactly two links are expected, each matched by index to a title that its span covers
        // exactly, and to that title's page.
        assertEquals(2, links.length);
        for (int index = 0; index < 2; index++) {
            ClickableSpan link = links[index];
            assertEquals(expected[index][0],
                    message.subSequence(message.getSpanStart(link), message.getSpanEnd(link)).toString());
            // Clicking with the TextView as widget opens the document activity, which must load
            // the matching HTTPS page.
            link.onClick(text);
            PrivacyDocumentActivity page = follow(PrivacyDocumentActivity.class);
            // webView is read by reflection, since the activity does not expose it.
            WebView web = (WebView) field(PrivacyDocumentActivity.class, "webView").get(page);
            assertEquals(expected[index][1], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void invalidDocumentAddressShowsToastAndCloses() {
        PrivacyGateActivity gate = Robolectric.buildActivity(PrivacyGateActivity.class).setup().get();
        // A blank address is rejected, and so is an http address even with the right host and
        // path.
        String[] addresses = {" ", "http://cdn.game.example/web/privacy_policy.html"};
        for (int index = 0; index < addresses.length; index++) {
            PrivacyDocumentActivity.open(gate, "隐私政策", addresses[index]);
            PrivacyDocumentActivity page = follow(PrivacyDocumentActivity.class);
            // The toast count grows by one for each rejected address, and each page finishes
            // itself.
            assertEquals(index + 1, ShadowToast.shownToastCount());
            assertEquals("协议地址无效", ShadowToast.getTextOfLatestToast());
            assertTrue(page.isFinishing());
        }
    }
}
