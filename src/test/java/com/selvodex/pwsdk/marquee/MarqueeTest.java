/*
 * Checks the scrolling notice laid over the game after login: its text, its link span and where
 * the link leads, and how far it scrolls when reopened. Each test seeds init(), logs player01 in
 * and reads the notice from the last notice overlay on the game activity.
 */
package com.selvodex.pwsdk.marquee;

import static harness.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.floatview.userinfo.PW_UserInfoActivity;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.service.PW_MarqueeService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MarqueeTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** Logs in and returns the shown notice (init runs twice at start, so it is the last overlay). */
    private static PW_MarqueeView loginAndWaitForNotice() {
        GameServerStandIn.addUser("player01", "secret123");
        PW_LoginActivity login = loginScreen();
        fill(login, "player01", "secret123");
        // The one-slot array lets the lambdas store the view they find, so the caller gets that
        // same view.
        PW_MarqueeView[] notice = new PW_MarqueeView[1];
        waitFor("notice ready", () -> (notice[0] = top()) != null);
        // The overlay already exists before the login tap, but its notice stays hidden until
        // login.
        assertEquals(View.GONE, notice[0].getVisibility());
        click(login, R.id.pw_login_loginBtn);
        // top() is read again on each round, so the wait follows whichever overlay is last once
        // login finishes.
        waitFor("notice shown", () -> (notice[0] = top()).getVisibility() == View.VISIBLE);
        return notice[0];
    }

    private static PW_MarqueeView top() {
        PW_MarqueeAllView overlay = lastOverlay(game(), PW_MarqueeAllView.class);
        // Null while no overlay has been added yet keeps waitFor polling instead of throwing.
        return overlay == null ? null : overlay.findViewById(R.id.pw_marquee_view11);
    }

    @Test
    public void longNoticeWithLinkShowsWholeAndOpensPage() {
        String longNotice = "欢迎来到游戏，新版本活动火热进行中，登录即送豪华大礼包，每日签到还有惊喜";
        init().put("marquee", longNotice);
        init().put("marquee_url", "https://cdn.game.example/notice.html");
        PW_MarqueeView notice = loginAndWaitForNotice();
        Spanned text = (Spanned) notice.getText();
        assertTrue(text.toString(), text.toString().startsWith(longNotice + " 《查看详情》"));
        // laid out whole on its one line (no "…"), and the link reads light on the dark bar
        assertEquals(0, notice.getLayout().getEllipsisCount(0));
        // Color.luminance runs from 0 for black to 1 for white, so above 0.5 is the lighter half.
        assertTrue(Color.luminance(notice.getLinkTextColors().getDefaultColor()) > 0.5f);
        PW_UrlSpan[] spans = text.getSpans(0, text.length(), PW_UrlSpan.class);
        assertEquals(1, spans.length);
        assertEquals("《查看详情》", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        // Calling onClick directly skips touch dispatch; the span must then start the user info
        // screen, whose WebView loads marquee_url.
        spans[0].onClick(notice);
        WebView web = follow(PW_UserInfoActivity.class).findViewById(R.id.pw_userinfo_web);
        assertEquals("https://cdn.game.example/notice.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void noticeWithoutLinkIsPlainText() {
        CharSequence text = loginAndWaitForNotice().getText();
        assertEquals("欢迎来到游戏", text.toString());
        // Passes when the text is not Spanned at all, and when it is Spanned but holds no
        // PW_UrlSpan.
        assertFalse(text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), PW_UrlSpan.class).length > 0);
        // opened again while it scrolls, it keeps one scroll: at most 5 px each 50 ms
        PW_MarqueeView notice = top();
        PW_MarqueeService.getInstance().openMarquee();
        // Idling for zero time runs only what is already due, so start is read after the reopen
        // took effect.
        advance(Duration.ZERO);
        int start = notice.getScrollX();
        advance(Duration.ofMillis(300));
        // 300 ms holds six 50 ms ticks at 5 px each, 30 px in all; two scrolls running together
        // would pass that bound.
        assertTrue(notice.getScrollX() - start <= 30);
    }
}
