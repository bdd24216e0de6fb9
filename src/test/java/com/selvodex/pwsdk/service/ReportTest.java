/*
 * Checks what login, role updates and payment report: the role fields sent to the server, the
 * level and login events given to GameReportHelper, and AppLog set up only when the init data
 * holds toutiao_app_id and toutiao_app_channel. A purchase is reported only once the server has
 * the order paid. payInApp drives the pay page as a player would, following a weixin link and
 * closing the page to start the check.
 */
package com.selvodex.pwsdk.service;

import static harness.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.pay.PW_PayWebActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static String login() {
        logIn("player01", "secret123");
        waitFor("login", () -> PW_MainService.getInstance().loginGameSuccess);
        // The user id the server assigned, which AppLog must be given.
        return GameServerStandIn.user("player01").get("user_id");
    }

    private static void payInApp(String cpOrderId) {
        PW_MainService.getInstance().pay(cpOrderId, 600, "role1", "hero", 12, "s1", "gem60", "r60", "60钻石",
                "https://game.example/notify");
        PW_PayWebActivity page = follow(PW_PayWebActivity.class);
        WebView web = page.findViewById(R.id.pw_pay_web);
        // Following a payment link makes closing the page run the order check rather than a
        // cancel.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?order=" + cpOrderId);
        click(page, R.id.pw_close_btn);
    }

    @Test
    public void roleDataReachesServerAndLevelIsReported() {
        login();
        // Arguments map in order to s_id, u_id, u_lv, u_vip_lv, c_time and u_name, as the asserts
        // below show.
        PW_MainService.getInstance().upperUserInfo(3, "role77", 25, 2, 1700000000L, "勇者");
        waitFor("role report", () -> !GameServerStandIn.roleReports().isEmpty());
        Map<String, String> report = GameServerStandIn.roleReports().get(0);
        assertEquals("3", report.get("s_id"));
        assertEquals("role77", report.get("u_id"));
        assertEquals("25", report.get("u_lv"));
        assertEquals("2", report.get("u_vip_lv"));
        assertEquals("1700000000", report.get("c_time"));
        assertEquals("勇者", report.get("u_name"));
        assertTrue(GameReportHelper.calls.contains("level:25"));
        // without Toutiao ids in the init data the report SDK is neither set up nor told the user
        assertTrue(AppLog.calls.stream().noneMatch(c -> c.startsWith("init:") || c.startsWith("user:")));
    }

    @Test
    public void toutiaoReportsLoginAndPaidPurchaseOnly() {
        init().put("toutiao_app_id", "tt123");
        init().put("toutiao_app_channel", "ch1");
        String userId = login();
        assertTrue(AppLog.calls.contains("init:tt123/ch1"));
        assertTrue(AppLog.calls.contains("user:" + userId));
        // The login event carries an empty first field and true.
        assertTrue(GameReportHelper.calls.contains("login:,true"));

        payInApp("CP8");
        // The unpaid order fails its check, logged under the PW_SDK tag, and no purchase is
        // reported.
        waitFor("unpaid check", () -> ShadowLog.getLogsForTag("PW_SDK").stream().anyMatch(l -> "校验失败".equals(l.msg)));
        assertTrue(GameReportHelper.calls.stream().noneMatch(c -> c.startsWith("purchase:")));
        GameServerStandIn.markPaid("CP8");
        payInApp("CP8");
        // The same order, checked again after markPaid, is reported with currency, success and
        // amount 600.
        waitFor("purchase report", () -> GameReportHelper.calls.contains("purchase:¥,true,600"));
    }
}
