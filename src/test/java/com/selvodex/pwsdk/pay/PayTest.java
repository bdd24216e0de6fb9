/*
 * Drives payment through the SDK's entry points: the pay web page and how closing it reports back,
 * the tourist, real-name and minor refusals, review-mode test orders, and the direct order, notify
 * and recharge calls on PW_PayService. Callbacks append tagged strings to results, so each test
 * asserts the exact calls and their order. Logins go through the game's login screen with
 * player01, and GameServerStandIn records the orders and user fields the asserts read.
 */
package com.selvodex.pwsdk.pay;

import static harness.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.bind.PW_TouristBindActivity;
import com.selvodex.pwsdk.bind.PW_TouristBindByPhoneActivity;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.realname.PW_RealNameActivity;
import com.selvodex.pwsdk.realname.PW_TipsGameTimeActivity;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_PayService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Copy-on-write, so callbacks can add entries while waitFor reads the list from the test
     * thread.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final PW_PayInterface payCallback = new PW_PayInterface() {
        // Entries carry the callback's kind as prefix, so "check:" with nothing after it means an
        // empty order id was passed.
        public void checkPay(String id) { results.add("check:" + id); }
        public void cancelPay(String id) { results.add("cancel:" + id); }
    };
    private final PW_ConsumeInterface consume = new PW_ConsumeInterface() {
        public void success() { results.add("success"); }
        public void failed() { results.add("failed"); }
    };

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * The button to tap is passed in so one helper serves account and tourist login; it returns
     * once the login screen is finishing.
     */
    private static void login(int button) {
        GameServerStandIn.addUser("player01", "secret123");
        PW_LoginActivity login = loginScreen();
        fill(login, "player01", "secret123");
        click(login, button);
        waitFor("login", login::isFinishing);
    }

    private static void pay(String cpOrderId) {
        // Every order has the same details and only the cp order id differs, so a test tells its
        // orders apart by that id.
        PW_MainService.getInstance().pay(cpOrderId, 600, "role1", "hero", 12, "s1", "gem60", "r60", "60钻石",
                "https://game.example/notify");
    }

    /** Pays, opens the order page and, when a link is given, lets the page follow it. */
    private static PW_PayWebActivity payPage(String cpOrderId, String link) {
        pay(cpOrderId);
        PW_PayWebActivity page = follow(PW_PayWebActivity.class);
        WebView web = page.findViewById(R.id.pw_pay_web);
        if (link != null) {
            // True means the page's WebView client handles the link itself rather than loading it;
            // the next started intent must be ACTION_VIEW with the same link.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link, started.getDataString());
        }
        return page;
    }

    @Test
    public void payPageShowsOrderAndCloseCancelsOrChecks() {
        login(R.id.pw_login_loginBtn);
        PW_MainService.getInstance().setPayCallback(payCallback);
        PW_PayWebActivity page = payPage("CP1", null);
        String url = shadowOf((WebView) page.findViewById(R.id.pw_pay_web)).getLastLoadedUrl();
        // The order fields and the logged-in user's token travel as query parameters, the product
        // name percent-encoded as UTF-8.
        assertTrue(url, url.startsWith("https://admin.gamesdk.example/Public/pay?cp_order_id=CP1&role_id=role1&"));
        assertTrue(url, url.contains("&product_name=60%E9%92%BB%E7%9F%B3&"));
        assertTrue(url, url.contains("&token=" + PW_MainService.getInstance().getPwUserInfo().token + "&"));
        click(page, R.id.pw_close_btn);
        // A page that never followed a link reports cancelPay when closed, the first entry in
        // results.
        assertTrue(page.isFinishing());
        // Once a payment link has been followed, closing reports checkPay instead, for both link
        // schemes.
        click(payPage("CP2", "weixin://wap/pay?order=CP2"), R.id.pw_close_btn);
        click(payPage("CP3", "alipays://platformapi/startapp?order=CP3"), R.id.pw_close_btn);
        assertEquals(List.of("cancel:CP1", "check:CP2", "check:CP3"), results);
    }

    @Test
    public void payOfTouristGoesToBind() {
        // With indulge set to 1, a tourist login is followed by the bind screen.
        init().put("indulge", 1);
        login(R.id.pw_tourist_button);
        nextStarted(PW_TouristBindActivity.class);
        // A tourist's pay is refused with a toast and leads on to binding by phone.
        pay("CP3");
        waitForToast("游客不能充值,请绑定账号");
        nextStarted(PW_TouristBindByPhoneActivity.class);
    }

    @Test
    public void payWithoutRealNameGoesToFormAndMinorIsRefused() {
        init().put("indulge", 1);
        login(R.id.pw_login_loginBtn);
        // A new account with no real name is first sent to the real-name form.
        nextStarted(PW_RealNameActivity.class);
        pay("CP4");
        waitForToast("充值请实名认证");
        PW_RealNameActivity form = follow(PW_RealNameActivity.class);
        // The direct check refuses too: it shows the real-name toast and calls cancelPay with an
        // empty order id.
        PW_PayService.getInstance().checkCanPaySB("r60", payCallback);
        waitForToast("根据国家防沉迷规定，请先完成实名认证后再充值");
        assertEquals(List.of("cancel:"), results);

        ((EditText) form.findViewById(R.id.pw_realName_edit)).setText("张小明");
        ((EditText) form.findViewById(R.id.pw_identify_edit)).setText("110101201501010011");
        click(form, R.id.pw_realName_btn);
        nextStarted(PW_TipsGameTimeActivity.class);
        // After the form is sent with this id number, pay is refused with the minor toast and no
        // screen opens.
        pay("CP4");
        waitForToast("根据国家防沉迷规定，未成年人暂不支持充值");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void reviewModeSendsTestOrderWithoutPage() {
        // In review mode pay posts the order straight to the server flagged test=true and opens no
        // pay page.
        init().put("is_review", 1);
        login(R.id.pw_login_loginBtn);
        pay("CP5");
        waitFor("test order", () -> !GameServerStandIn.orders().isEmpty());
        Map<String, String> order = GameServerStandIn.orders().get(0);
        assertEquals("CP5", order.get("cp_order_id"));
        assertEquals("true", order.get("test"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void orderIdNotifyAndRechargeCalls() {
        login(R.id.pw_login_loginBtn);
        PW_PayService service = PW_PayService.getInstance();
        service.getPayOrderId("CP6", "role1", "hero", 12, "s1", "gem60", "r60", "60钻石", "https://game.example/notify",
                "wechat", new PW_OrderInterface() {
                    public void success(String order) { results.add("order:" + order); }
                    public void failed() { results.add("order failed"); }
                });
        waitFor("order id", () -> results.size() == 1);
        // The id handed to success is the order_id the server stored for the first order.
        assertEquals("order:" + GameServerStandIn.orders().get(0).get("order_id"), results.get(0));

        String data = "{\"cp_order_id\":\"CP6\"}";
        // Before the order is marked paid the notify fails: consume.failed runs and a toast
        // follows.
        service.payNotify("huawei", "ext", data, "sig", consume);
        waitFor("notify", () -> results.size() == 2);
        assertEquals("failed", results.get(1));
        waitForToast("请求发货失败2");
        GameServerStandIn.markPaid("CP6");
        // After markPaid, huaweiPayNotify with the same data succeeds.
        service.huaweiPayNotify(data, "sig", consume);
        waitFor("huawei notify", () -> results.size() == 3);
        assertEquals("success", results.get(2));

        // For this logged-in, unflagged account the check passes, calling checkPay with an empty
        // id.
        service.checkCanPaySB("r60", payCallback);
        waitFor("pay check", () -> results.size() == 4);
        assertEquals("check:", results.get(3));
        service.rechargePaySB(600);
        // The recharge amount reaches the server as the user's recharge_total, compared as a
        // string.
        waitFor("recharge", () -> "600".equals(GameServerStandIn.user("player01").get("recharge_total")));
    }
}
