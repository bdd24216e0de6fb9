/*
 * Sends account password requests to the SDK server: changing a password with the old one,
 * requesting an SMS code for a reset, and resetting a forgotten password. Each public method
 * forwards to a private one that puts form fields in a map, posts them with a new OkHttpClient
 * through PW_Util.getRequestBody, and handles the reply on OkHttp's callback thread. A reply is
 * JSON whose err field is 200 on success, with user data under c. Only the forgotten-password flow
 * reports back, through a callback kept in a field, and a later call that passes null reuses that
 * stored callback.
 */
package com.selvodex.pwsdk.service;

import com.google.gson.Gson;
import com.selvodex.pwsdk.forget.PW_ForgetPWInterface;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.util.PW_Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PW_PassWordService {
    private static PW_PassWordService _instance;

    private PW_ForgetPWInterface pwInterface;


    public static PW_PassWordService getInstance() {
        if (_instance == null) {
            _instance = new PW_PassWordService();
        }
        return _instance;
    }


    /**
     * Posts username, old password, new password and its repeat to account/resetPswd; no callback
     * exists, so the caller learns nothing of the outcome.
     */
    private void startResetPw(String username, String old_password, String new_password, String repassword) {
        OkHttpClient okHttpClient = new OkHttpClient();

        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("username", username);
        requestMap.put("old_password", old_password);
        requestMap.put("new_password", new_password);
        requestMap.put("repassword", repassword);

        Request request = new Request.Builder()
                .url("https://sdkserver.example/" + "account/resetPswd")
                .post(PW_Util.getRequestBody(requestMap))
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getInt throws JSONException when err is absent or not a number, and the
                    // catch below only prints it.
                    int err = jsonObject.getInt("err");
                    if (err == 200) {
                        JSONObject c = jsonObject.getJSONObject("c");
                        String userJsonStr = c.toString();
                        Gson gson = new Gson();
                        PW_UserInfo userInfo = gson.fromJson(userJsonStr, PW_UserInfo.class);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Sends the phone together with a fixed action of reset to account/getSmsCode; the outcome
     * reaches the user only as a toast.
     */
    private void startSmsAct(String phone) {
        OkHttpClient okHttpClient = new OkHttpClient();

        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("phone", phone);
        requestMap.put("action", "reset");
        Request request = new Request.Builder()
                .url("https://sdkserver.example/" + "account/getSmsCode")
                .post(PW_Util.getRequestBody(requestMap))
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Reading the body and parsing sit under one catch of Exception, so an I/O error,
                // bad JSON or a missing msg all end in the same failure toast.
                try {
                    String result = response.body().string();

                    JSONObject jsonObject = new JSONObject(result);
                    int err = jsonObject.getInt("err");
                    // For example err 200 shows the success toast, while any other value shows the
                    // server's own msg text.
                    if (err == 200) {
                        PW_MainService.getInstance().showToastMessage("验证码发送成功");
                    } else {
                        String msg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage(msg);
                    }
                } catch (Exception e) {
                    PW_MainService.getInstance().showToastMessage("获取短信失败");
                }
            }
        });

    }


    private void startForgetPw(String username, String phone, String code, String password, String repassword, PW_ForgetPWInterface theInterface) {
        // A null argument keeps the callback stored by an earlier call; the field is read later on
        // OkHttp's thread in every outcome below.
        if (theInterface != null) pwInterface = theInterface;

        OkHttpClient okHttpClient = new OkHttpClient();

        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("username", username);
        requestMap.put("phone", phone);
        requestMap.put("password", password);
        requestMap.put("repassword", repassword);
        requestMap.put("code", code);

        Request request = new Request.Builder()
                .url("https://sdkserver.example/" + "account/forgetPass")
                .post(PW_Util.getRequestBody(requestMap))
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is reported to the caller as a failed reset.
                pwInterface.resetPWFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result = response.body().string();
                    PW_Util.printMsg("PW_PassWordService", "result : --------- " + result);

                    JSONObject jsonObject = new JSONObject(result);
                    int err = jsonObject.getInt("err");
                    // Only err 200 counts as success: c is parsed into PW_UserInfo, a success
                    // toast is shown, then resetPWSuccess runs; any other err value calls
                    // resetPWFailure.
                    if (err == 200) {
                        JSONObject c = jsonObject.getJSONObject("c");
                        String userJsonStr = c.toString();
                        Gson gson = new Gson();
                        PW_UserInfo userInfo = gson.fromJson(userJsonStr, PW_UserInfo.class);

                        PW_MainService.getInstance().showToastMessage("忘记密码重新设置成功");

                        pwInterface.resetPWSuccess();
                    } else {
                        pwInterface.resetPWFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pwInterface.resetPWFailure();
                }
            }
        });

    }


    //忘记密码
    public void forgetPasswordAct(String username, String phone, String code, String password, String repassword, PW_ForgetPWInterface theInterface) {
        // Passes every argument through unchanged to the private request method.
        startForgetPw(username, phone, code, password, repassword, theInterface);
    }

    //重置密码
    public void resetPasswordAct(String username, String old_password, String new_password, String repassword) {
        // Has no callback parameter, unlike forgetPasswordAct.
        startResetPw(username, old_password, new_password, repassword);
    }


    //发送短信验证码
    public void sendCodeAct(String phone) {
        // Passes the phone number unchanged to the private request method.
        startSmsAct(phone);
    }


}
