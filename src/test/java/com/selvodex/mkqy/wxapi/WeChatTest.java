/*
 * Tests WeChat login and sharing by driving the WeChat library both ways. Outgoing requests are
 * read as the next started activity, which must target the WeChat package. Incoming answers are
 * built as a BaseResp, sent through MMessageActV2, and received by building WXEntryActivity from
 * the intent that was started. The tests check that a good login answer closes the login screen
 * and reaches the game, that each share calls its listener once, and that cancelled or failed
 * answers still close the entry screen.
 */
package com.selvodex.mkqy.wxapi;

import static harness.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.service.PW_MainService;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void weChatAnswerLogsIn() {
        PW_LoginActivity login = loginScreen();
        click(login, R.id.pw_wechat_login_btn);
        // A successful auth answer that carries the code the SDK must store.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wxcode-1";
        WXEntryActivity entry = answer(resp);
        assertTrue(entry.isFinishing());
        waitFor("login screen closed", login::isFinishing);
        waitFor("game login callback", () -> scriptMessageOrNull("login") != null);
        // The code from the answer is saved under last_login_weixin_code in the pw_sdk_info
        // preferences.
        assertEquals("wxcode-1", app().getSharedPreferences("pw_sdk_info", 0).getString("last_login_weixin_code", ""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void webPageAndImageSharesReachWeChatAndCallListenerOnce() {
        loginScreen();
        AtomicInteger shared = new AtomicInteger();
        PW_MainService.getInstance().shareWeiXin("https://game.example/share", "快乐魔法", "一起来玩", shared::incrementAndGet);
        // The web page URL is sent in the request extras unchanged.
        assertEquals("https://game.example/share", request().getString("_wxwebpageobject_webpageUrl"));
        answer(new SendMessageToWX.Resp());
        assertEquals(1, shared.get());
        PW_MainService.getInstance().shareWeiXin("native-startup/logo.png", shared::incrementAndGet);
        assertTrue(request().getByteArray("_wximageobject_imageData").length > 0);
        answer(new SendMessageToWX.Resp());
        // A second answer to the same image share must not call the listener again, so the count
        // stays at 2.
        answer(new SendMessageToWX.Resp());
        assertEquals(2, shared.get());
    }

    @Test
    public void cancelledShareIsNotReportedAndFailedAnswerCloses() {
        loginScreen();
        AtomicInteger shared = new AtomicInteger();
        PW_MainService.getInstance().shareWeiXin("https://game.example/share", "快乐魔法", "一起来玩", shared::incrementAndGet);
        request();
        SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled share still closes the entry screen but does not count as shared.
        assertTrue(answer(cancelled).isFinishing());
        assertEquals(0, shared.get());
        SendMessageToWX.Resp failed = new SendMessageToWX.Resp();
        failed.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        assertTrue(answer(failed).isFinishing());
    }

    /** The request the WeChat library sent to the WeChat app. */
    private static Bundle request() {
        // Takes the next started activity and fails if there is none.
        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no request reached WeChat", sent);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        return sent.getExtras();
    }

    /** WeChat's answer, delivered the way the WeChat app sends it. */
    private static WXEntryActivity answer(BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Targets this app's package with the token and content URI the library checks on the
        // receiving side.
        args.targetPkgName = app().getPackageName();
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp?appid=wx0000000000000001";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The answer is serialised into the bundle, together with the same token under
        // wx_token_key.
        bundle.putString("wx_token_key", args.token);
        args.bundle = bundle;
        MMessageActV2.send(app(), args);
        // send starts an intent for WXEntryActivity; the activity is built from it and taken
        // through setup.
        return Robolectric.buildActivity(WXEntryActivity.class, nextStarted(WXEntryActivity.class)).setup().get();
    }
}
