/*
 * Binds the current guest device to a phone number and then reloads the user record. `startBind`
 * posts the device ID, phone, password, verification code and token. A 200 reply triggers the
 * caller's `confirmBind` and then `refreshUserInfo`, which fetches the user data and hands it to
 * `PW_MainService`. If the refresh fails in any way and the game login has not yet succeeded, it
 * falls back to `PW_MainService.login()`. Two further methods launch the bind screens from a
 * context captured when the singleton is first created.
 */
package com.selvodex.pwsdk.service;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.selvodex.pwsdk.bind.PW_TouristBindActivity;
import com.selvodex.pwsdk.bind.PW_TouristBindByPhoneActivity;
import com.selvodex.pwsdk.bind.PW_TouristBindInterface;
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

import org.json.JSONObject;

public class PW_TouristBindService {
    private static PW_TouristBindService _instance = null;

    private final static String TAG = "PW_TouristBindService";

    private String mainUrl;
    private Context mContext;

    public static PW_TouristBindService getInstance() {
        if (_instance == null) {
            _instance = new PW_TouristBindService();
            _instance.mainUrl = "https://sdkserver-v2.example/";
            // The context is read from `PW_MainService` only once, at first `getInstance`. The
            // main service therefore needs its context set before this class is first used, and
            // later context changes are not seen here.
            _instance.mContext = PW_MainService.getInstance().getContext();
        }
        return _instance;
    }

    /**
     * Failures never reach the interface. A network error or non-200 reply shows a toast, and a
     * parse exception is swallowed silently, so the caller only ever hears about success via
     * `confirmBind`.
     */
    private void sendBind(String password, String phone, String code, final PW_TouristBindInterface pwTouristBindInterface){

        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, String> form = new HashMap<>();
        form.put("udid", PW_MainService.getInstance().getDeviceUUID());
        form.put("password", password);
        form.put("phone", phone);
        form.put("code", code);
        // The token comes from a freshly constructed `PW_UserInfo`, not from the user object held
        // by `PW_MainService`.
        form.put("token", new PW_UserInfo().getToken());
        Request request = new Request.Builder()
                .url(mainUrl + "account/touristBindPhone")
                .post(PW_Util.getRequestBody(form))
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PW_MainService.getInstance().showToastMessage("绑定请求失败");

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseText = response.body().string();
                    PW_Util.printMsg(TAG, "bind success ::" + responseText);
                    JSONObject jsonObject = new JSONObject(responseText);
                    int errCode = jsonObject.getInt("err");
                    if (errCode == 200) {

                        // `confirmBind` runs before the refresh is sent, so the caller is notified
                        // before the updated user info arrives.
                        pwTouristBindInterface.confirmBind();
                        refreshUserInfo();
                        return;
                    }
                    String msg = jsonObject.getString("msg");
                    PW_MainService.getInstance().showToastMessage(msg);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Posts an empty form. On `err` 200, the JSON object under "c" is mapped by Gson into
     * `PW_UserInfo`, stored on the main service, and followed by `checkLoginSuccess`. The
     * network-failure path, the non-200 path and the exception path all end in the same fallback:
     * call `login()` only if `loginGameSuccess` is still false.
     */
    public void refreshUserInfo(){
        OkHttpClient okHttpClient = new OkHttpClient();
        HashMap<String, String> form = new HashMap<>();
        Request request = new Request.Builder()
                .url(mainUrl + "account/getIndulgence")
                .post(PW_Util.getRequestBody(form))
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!PW_MainService.getInstance().loginGameSuccess){
                    PW_MainService.getInstance().login();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseText = response.body().string();
                    PW_Util.printMsg(TAG, "refresh success ::" + responseText);
                    JSONObject jsonObject = new JSONObject(responseText);
                    int errCode = jsonObject.getInt("err");
                    if (errCode == 200) {
                        String userInfoJson = jsonObject.getJSONObject("c").toString();
                        PW_UserInfo userInfo = new Gson().fromJson(userInfoJson, PW_UserInfo.class);
                        PW_MainService.getInstance().setPwUserInfo(userInfo);
                        // Runs only after the new user info is stored, so the login check sees the
                        // refreshed data.
                        PW_MainService.getInstance().checkLoginSuccess();
                        return;
                    }
                    String msg = jsonObject.getString("msg");
                    PW_MainService.getInstance().showToastMessage(msg);
                    if (!PW_MainService.getInstance().loginGameSuccess){
                        PW_MainService.getInstance().login();
                    }
                } catch (Exception ex) {
                    if (!PW_MainService.getInstance().loginGameSuccess){
                        PW_MainService.getInstance().login();
                    }
                }
            }
        });
    }

    /**
     * Public entry that delegates unchanged to `sendBind`.
     */
    public void startBind(String password, String phone, String verifyCode, final PW_TouristBindInterface pwTouristBindInterface){
        sendBind(password, phone, verifyCode, pwTouristBindInterface);
    }

    public void startBindActivity(){
        Intent intent = new Intent(mContext, PW_TouristBindByPhoneActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * 防沉迷 游客弹窗
     */
    public void startOpenActivity(){
        // Skips the guest prompt once the game login has already succeeded.
        if (PW_MainService.getInstance().loginGameSuccess){
            return;
        }

        Intent intent = new Intent(mContext, PW_TouristBindActivity.class);
        mContext.startActivity(intent);
    }
}
