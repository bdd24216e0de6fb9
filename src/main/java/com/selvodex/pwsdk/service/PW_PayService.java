/*
 * Starts in-game purchases and reports their outcome to the payment backend, using asynchronous
 * OkHttp POSTs whose callbacks run on OkHttp's background threads. pay checks the logged-in user
 * (login_status_action codes 4, 3 and 2 when isIndulge is set) and may ask the server whether the
 * recharge is allowed. pay2 then builds a query-string payUrl on top of mainUrl and either places
 * a test order or opens PW_PayWebActivity, with payUrl exposed through getPayUrl. pay2 also
 * records cpOrderId and curPrice on the singleton, which checkPay, cancelPay and reportPurchase
 * read later. Separate entry points create server orders, send purchase data for delivery, and
 * handle other indulgence checks and accumulated amounts.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.applog.GameReportHelper;
import com.selvodex.pwsdk.pay.PW_ConsumeInterface;
import com.selvodex.pwsdk.pay.PW_OrderInterface;
import com.selvodex.pwsdk.pay.PW_PayInterface;
import com.selvodex.pwsdk.pay.PW_PayWebActivity;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.util.PW_Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 支付相关操作
 */
public class PW_PayService {
    /**
     * Created on the first getInstance call and reused after that, so payUrl, cpOrderId, curPrice
     * and payInterface are shared by every caller.
     */
    private static PW_PayService _instance = null;
    /**
     * Set in the constructor and ends in "?", so pay2 appends "cp_order_id=" straight after it
     * with no leading "&".
     */
    private String mainUrl = "";
    /**
     * Stays an empty string until pay2 runs, and each pay2 call replaces it.
     */
    private String payUrl = "";
    /**
     * Receives cancelPay and checkPay forwards; it may be null, and both forwarding methods test
     * for that.
     */
    private PW_PayInterface payInterface;

    private PW_PayService() {
        mainUrl = "https://admin.gamesdk.example/Public/pay?";
    }

    /**
     * Only recharge_id is sent to getIndulgence; the other arguments are carried unchanged into
     * pay2 if the server allows the recharge. A transport failure is ignored and a JSON error is
     * only printed, so in those cases the user gets no feedback and no payment starts.
     */
    private void checkCanPay(String cp_order_id,
                             int price,
                             String role_id,
                             String role_name,
                             int role_level,
                             String server_id,
                             String product_id,
                             String recharge_id,
                             String product_name,
                             String notify_url
    ) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Map payData = new HashMap<String, String>();
        payData.put("recharge_id", recharge_id);

        Request request = new Request.Builder()
                .url("https://server.gamesdk.example/" + "payment/getIndulgence")
                .post(PW_Util.getRequestBody(payData))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read outside the try, so only JSONException is handled here and a
                // read failure is thrown out of onResponse.
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("err") == 200) {
                        // Example: {"err":200,"c":{"order_status":0,"indulgence":"…"}} shows the
                        // indulgence text and stops, while order_status 1 goes on to pay2.
                        if (jsonObject.getJSONObject("c").getInt("order_status") == 0) {
                            //提示语
                            String hintMessage = jsonObject.getJSONObject("c").getString("indulgence");
                            PW_MainService.getInstance().showToastMessage(hintMessage);
                        } else {
                            // Runs on the OkHttp thread, which is why pay2 posts its activity
                            // launch through runOnUiThread.
                            pay2(
                                    cp_order_id,
                                    price,
                                    role_id,
                                    role_name,
                                    role_level,
                                    server_id,
                                    product_id,
                                    recharge_id,
                                    product_name,
                                    notify_url
                            );
                        }
                    } else {
                        // A non-200 reply toasts the server's msg, and no payment starts.
                        String errorMsg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage(errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(Call call, IOException throwable) {
            }
        });
    }

    /**
     * Verifies only the order recorded by the most recent pay2, because it sends the shared
     * cpOrderId.
     */
    private void checkCpOrderPay() {
        PW_Util.printMsg("开始校验订单");
        OkHttpClient okHttpClient = new OkHttpClient();
        Map payData = new HashMap<String, String>();
        payData.put("cp_order_id", cpOrderId);

        Request request = new Request.Builder()
                .url("https://server.gamesdk.example/" + "payment/verifyPay")
                .post(PW_Util.getRequestBody(payData))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    PW_Util.printMsg(json);
                    JSONObject jsonObject = new JSONObject(json);
                    int err = jsonObject.getInt("err");
                    // "c.upload" is read before err is checked, so a response without it lands in
                    // the catch and skips reportPurchase even when err is 200.
                    int upload = jsonObject.getJSONObject("c").getInt("upload");
                    // Both branches report the purchase, with isSuccess equal to err == 200;
                    // reportPurchase itself decides whether anything is sent.
                    if (err == 200) {
                        reportPurchase(true, upload);
                        PW_Util.printMsg("校验成功");
                    } else {
                        reportPurchase(false, upload);
                        PW_Util.printMsg("校验失败");
                    }
                } catch (Exception exception) {
                    PW_Util.printMsg("校验失败");
                }
            }

            public void onFailure(Call call, IOException throwable) {
            }
        });
    }

    public static PW_PayService getInstance() {
        if (_instance == null)
            _instance = new PW_PayService();
        return _instance;
    }

    /**
     * Review-mode order placement: it posts the order fields to order_test with pay_channel fixed
     * to "wechat" and does not include price. Success is silent; only a non-200 reply toasts the
     * server msg.
     */
    private void reviewPay(String cp_order_id,
                           int price,
                           String role_id,
                           String role_name,
                           int role_level,
                           String server_id,
                           String product_id,
                           String recharge_id,
                           String product_name,
                           String notify_url) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Map payData = new HashMap<String, String>();
        payData.put("cp_order_id", cp_order_id);
        payData.put("role_id", role_id);
        payData.put("role_name", role_name);
        payData.put("role_level", role_level + "");
        payData.put("server_id", server_id);
        payData.put("product_id", product_id);
        payData.put("recharge_id", recharge_id);
        payData.put("product_name", product_name);
        payData.put("notify_url", notify_url);
        payData.put("pay_channel", "wechat");
        Request request = new Request.Builder()
                .url("https://server.gamesdk.example/" + "payment/order_test")
                .post(PW_Util.getRequestBody(payData))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("err") != 200) {
                        String errorMsg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage(errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(Call call, IOException throwable) {
            }
        });
    }

    /**
     * Sends an event only when isToutiaoSDK is true and the server's upload flag is 1. It uses
     * curPrice from the latest pay2. Example: pay2 with price 600, then a verified reply with
     * upload 1, calls onEventPurchase with "¥", true and 600.
     */
    private void reportPurchase(boolean isSuccess, int upload) {
        //如果是头条SDK上报充值的数据
        if (PW_MainService.getInstance().isToutiaoSDK()) {
            if (upload == 1) {
                GameReportHelper.onEventPurchase(null, null, null, 0, null, "¥", isSuccess, curPrice);
            }
        }
    }

    /**
     * Only forwards the stored order id to the callback; no server request is made.
     */
    public void cancelPay() {
        if (payInterface != null)
            payInterface.cancelPay(cpOrderId);
    }

    /**
     * The callback hears first, then server verification runs whether or not a callback is
     * registered.
     */
    public void checkPay() {
        if (payInterface != null)
            payInterface.checkPay(cpOrderId);
        checkCpOrderPay();
    }

    /**
     * Creates a server-side order for the given pay_channel, with ext always empty. On err 200,
     * c.order_id goes to orderInterface.success. A non-200 reply, a parse error (a missing msg or
     * order_id included) or a transport failure each show the same fixed toast and call
     * orderInterface.failed.
     */
    public void getPayOrderId(
            String cp_order_id,
            String role_id,
            String role_name,
            int role_level,
            String server_id,
            String product_id,
            String recharge_id,
            String product_name,
            String notify_url,
            String pay_channel,
            PW_OrderInterface orderInterface
    ) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Map payData = new HashMap<String, String>();
        payData.put("server_id", server_id);
        payData.put("product_id", product_id);
        payData.put("recharge_id", recharge_id);
        payData.put("product_name", product_name);
        payData.put("notify_url", notify_url);
        payData.put("ext", "");
        payData.put("role_level", role_level + "");
        payData.put("role_name", role_name);
        payData.put("role_id", role_id);
        payData.put("cp_order_id", cp_order_id);
        payData.put("pay_channel", pay_channel);
        Request request = new Request.Builder()
                .url("https://server.gamesdk.example/" + "payment/order")
                .post(PW_Util.getRequestBody(payData))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("err") == 200) {
                        String order_id = jsonObject.getJSONObject("c").getString("order_id");
                        orderInterface.success(order_id);
                    } else {
                        String errorMsg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage("下单失败");
                        orderInterface.failed();
                    }
                } catch (Exception e) {
                    PW_MainService.getInstance().showToastMessage("下单失败");
                    orderInterface.failed();
                }
            }

            public void onFailure(Call call, IOException throwable) {
                PW_MainService.getInstance().showToastMessage("下单失败");
                orderInterface.failed();
            }
        });
    }

    /**
     * Returns an empty string before the first pay2 call.
     */
    public String getPayUrl() {
        return payUrl;
    }

    /**
     * Posts the purchase data and its signature to huaweiNotify and reports delivery through
     * consumeInterface. The numbered toasts tell failures apart: 1 for transport, 2 for a server
     * rejection (msg is only logged), 3 for an unreadable reply.
     */
    public void huaweiPayNotify(String inappPurchaseData, String inappPurchaseDataSignature, PW_ConsumeInterface consumeInterface) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Map payData = new HashMap<String, String>();
        payData.put("inapp_data", inappPurchaseData);
        payData.put("signature", inappPurchaseDataSignature);

        Request request = new Request.Builder()
                .url("https://server.gamesdk.example/" + "payment/huaweiNotify")
                .post(PW_Util.getRequestBody(payData))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("err") == 200) {
                        PW_Util.printMsg("发货成功");
                        consumeInterface.success();
                    } else {
                        PW_Util.printMsg("发货失败");
                        String errorMsg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage("请求发货失败2");
                        PW_Util.printMsg(errorMsg);
                        consumeInterface.failed();
                    }
                } catch (Exception e) {
                    PW_MainService.getInstance().showToastMessage("请求发货失败3");
                    consumeInterface.failed();
                }
            }

            public void onFailure(Call call, IOException throwable) {
                PW_MainService.getInstance().showToastMessage("请求发货失败1");
                consumeInterface.failed();
            }
        });
    }

    /**
     * Declared here but written only by pay2, and read by cancelPay, checkPay, checkCpOrderPay and
     * reportPurchase.
     */
    private String cpOrderId;
    private int curPrice;

    /**
     * Gate in front of pay2. With no user info it toasts and stops. When isIndulge is set, code 4
     * opens the bind screen, code 3 opens real-name verification, and code 2 defers to the server
     * check in checkCanPay. Any other code, or isIndulge false, goes straight to pay2. Example:
     * isIndulge true with login_status_action 1 pays directly.
     */
    public void pay(String cp_order_id,
                    int price,
                    String role_id,
                    String role_name,
                    int role_level,
                    String server_id,
                    String product_id,
                    String recharge_id,
                    String product_name,
                    String notify_url) {
        PW_UserInfo pwUserInfo = PW_MainService.getInstance().getPwUserInfo();
        if (pwUserInfo == null) {
            PW_MainService.getInstance().showToastMessage("帐号信息不存在，请重新登录");
            return;
        }
        if (PW_MainService.getInstance().isIndulge) {
            if (pwUserInfo.login_status_action == 4) {
                //驳回游客充值
                PW_MainService.getInstance().showToastMessage("游客不能充值,请绑定账号");
                PW_TouristBindService.getInstance().startBindActivity();
                return;
            }
            if (pwUserInfo.login_status_action == 3) {
                //跳转
                PW_MainService.getInstance().showToastMessage("充值请实名认证");
                PW_RealNameService.getInstance().startOpenActivity();
                return;
            }
            if (pwUserInfo.login_status_action == 2) {
                checkCanPay(
                        cp_order_id,
                        price,
                        role_id,
                        role_name,
                        role_level,
                        server_id,
                        product_id,
                        recharge_id,
                        product_name,
                        notify_url
                );
                return;
            }
        }
        pay2(
                cp_order_id,
                price,
                role_id,
                role_name,
                role_level,
                server_id,
                product_id,
                recharge_id,
                product_name,
                notify_url
        );
    }

    /**
     * Public, so callers can skip pay's checks, but it still needs a logged-in user because
     * getPwUserInfo().getToken() is called without a null test.
     */
    public void pay2(String cp_order_id,
                     int price,
                     String role_id,
                     String role_name,
                     int role_level,
                     String server_id,
                     String product_id,
                     String recharge_id,
                     String product_name,
                     String notify_url
    ) {
        // The order id and price are stored first because checkPay, cancelPay and reportPurchase
        // read them later; each new call overwrites them, so only the latest order is tracked.
        cpOrderId = cp_order_id;
        curPrice = price;
        int game_id = PW_MainService.getInstance().game_id;
        int game_pack_id = PW_MainService.getInstance().game_pack_id;
        String client_screct = PW_MainService.getInstance().client_screct;
        String token = PW_MainService.getInstance().getPwUserInfo().getToken();
        String imei_id = PW_MainService.getInstance().getDeviceIMEI();
        String device_id = PW_MainService.getInstance().getDeviceUUID();
        String oaid_id = PW_MainService.getInstance().oaid;
        String productName = product_name;
        // Only product_name is URL-encoded. Example: "100 Gems" becomes "100+Gems". If the
        // encoding is refused, the raw name is kept.
        try {
            productName = URLEncoder.encode(product_name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Every value except productName is appended as given, so each is expected to fit in a
        // query string as is.
        payUrl = mainUrl
                + "cp_order_id=" + cp_order_id
                + "&role_id=" + role_id
                + "&role_name=" + role_name
                + "&role_level=" + role_level
                + "&server_id=" + server_id
                + "&product_id=" + product_id
                + "&recharge_id=" + recharge_id
                + "&product_name=" + productName
                + "&notify_url=" + notify_url
                + "&game_id=" + game_id
                + "&game_pack_id=" + game_pack_id
                + "&client_screct=" + client_screct
                + "&token=" + token
                + "&imei_id=" + imei_id
                + "&device_id=" + device_id
                + "&oaid_id=" + oaid_id;
        // reviewPay receives productName in its encoded form, not the raw product_name.
        if (PW_MainService.getInstance().isReview) {
            reviewPay(cp_order_id, price, role_id, role_name, role_level, server_id, product_id,
                    recharge_id, productName, notify_url);
        } else {
            Activity context = PW_MainService.getInstance().getActivity();
            // pay2 can be reached from an OkHttp callback through checkCanPay, so the launch is
            // posted to the UI thread. getActivity must return a live Activity here.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, PW_PayWebActivity.class);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Same flow and numbered toasts as huaweiPayNotify, but it also sends channel and extParam and
     * posts to payNotify.
     */
    public void payNotify(String channel, String extParam, String inappPurchaseData, String inappPurchaseDataSignature, PW_ConsumeInterface consumeInterface) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Map payData = new HashMap<String, String>();
        payData.put("inapp_data", inappPurchaseData);
        payData.put("signature", inappPurchaseDataSignature);
        payData.put("channel", channel);
        payData.put("extParam", extParam);

        Request request = new Request.Builder()
                .url("https://server.gamesdk.example/" + "payment/payNotify")
                .post(PW_Util.getRequestBody(payData))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("err") == 200) {
                        PW_Util.printMsg("发货成功");
                        consumeInterface.success();
                    } else {
                        PW_Util.printMsg("发货失败");
                        String errorMsg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage("请求发货失败2");
                        PW_Util.printMsg(errorMsg);
                        consumeInterface.failed();
                    }
                } catch (Exception e) {
                    PW_MainService.getInstance().showToastMessage("请求发货失败3");
                    consumeInterface.failed();
                }
            }

            public void onFailure(Call call, IOException throwable) {
                PW_MainService.getInstance().showToastMessage("请求发货失败1");
                consumeInterface.failed();
            }
        });
    }

    /**
     * Replaces any earlier callback; passing null turns off forwarding from cancelPay and
     * checkPay.
     */
    public void setPayCallback(PW_PayInterface payInterface) {
        this.payInterface = payInterface;
    }

    /**
     * Does nothing unless isToutiaoSDK is true. It posts an empty body to toutiaoReturn and, on
     * err 200, only logs c.upload; no purchase event is sent.
     */
    public void simulationToutiaoPay() {
        if (!PW_MainService.getInstance().isToutiaoSDK()) {
            return;
        }
        PW_Util.printMsg("请求模拟头条充值回调");
        OkHttpClient okHttpClient = new OkHttpClient();
        Map payData = new HashMap<String, String>();

        Request request = new Request.Builder()
                .url("https://server.gamesdk.example/" + "account/toutiaoReturn")
                .post(PW_Util.getRequestBody(payData))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    PW_Util.printMsg(json);
                    JSONObject jsonObject = new JSONObject(json);
                    int err = jsonObject.getInt("err");
                    int upload = jsonObject.getJSONObject("c").getInt("upload");
                    if (err == 200) {
                        PW_Util.printMsg("模拟头条充值：" + upload);
                    }
                } catch (Exception exception) {
                    PW_Util.printMsg("请求模拟头条充值回调失败");
                }
            }

            public void onFailure(Call call, IOException throwable) {

            }
        });
    }

    /**
     * Same server check as checkCanPay, but the result goes to payCallback with an empty order id:
     * blocked calls cancelPay(""), allowed calls checkPay(""). A non-200 reply only toasts, and
     * parse or transport failures call neither method.
     */
    public void checkCanPaySB(String recharge_id, PW_PayInterface payCallback) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Map payData = new HashMap<String, String>();
        payData.put("recharge_id", recharge_id);

        Request request = new Request.Builder()
                .url("https://server.gamesdk.example/" + "payment/getIndulgence")
                .post(PW_Util.getRequestBody(payData))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("err") == 200) {
                        if (jsonObject.getJSONObject("c").getInt("order_status") == 0) {
                            //提示语
                            String hintMessage = jsonObject.getJSONObject("c").getString("indulgence");
                            PW_MainService.getInstance().showToastMessage(hintMessage);
                            payCallback.cancelPay("");
                        } else {
                            payCallback.checkPay("");
                        }
                    } else {
                        String errorMsg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage(errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(Call call, IOException throwable) {
            }
        });
    }

    /**
     * Sends the amount as a decimal string (600 becomes "600") to incOrderMoney; the reply and any
     * failure are ignored.
     */
    public void rechargePaySB(int price) {
        PW_Util.printMsg("添加累计充值金额:" + price);
        OkHttpClient okHttpClient = new OkHttpClient();
        Map payData = new HashMap<String, String>();
        payData.put("price", price + "");

        Request request = new Request.Builder()
                .url("https://server.gamesdk.example/" + "payment/incOrderMoney")
                .post(PW_Util.getRequestBody(payData))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
            }

            public void onFailure(Call call, IOException throwable) {
            }
        });
    }
}
