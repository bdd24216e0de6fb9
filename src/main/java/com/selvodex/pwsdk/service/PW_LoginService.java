/*
 * Logs a user in by posting a signed form to one of three account endpoints chosen by login type.
 * On an err of 200 it maps the c object into PW_UserInfo, stores it and its bind_phone flag on
 * PW_MainService, and saves the login for auto-login. It then tells the listener and finally calls
 * checkLoginSuccess. A network error, a non-200 err and any parse exception all go through
 * loginFail. The request is asynchronous, so the user is not yet set when loginAction returns.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selvodex.pwsdk.login.PW_LoginInterface;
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

/**
 * 登录服务：账号密码、游客（设备UUID）和微信（授权code）登录
 */
public class PW_LoginService {
    /**
     * Created lazily on the first getInstance call.
     */
    private static PW_LoginService _instance = null;

    public static PW_LoginService getInstance() {
        if (_instance == null) {
            _instance = new PW_LoginService();
        }
        return _instance;
    }

    /**
     * type is "normal" (username, password), "tourist" (username is the device UUID, sent as the
     * common udid field) or "wechat" (username is the WeChat auth code). The listener is called on
     * the OkHttp thread; activity may be null.
     */
    public void loginAction(final String type, final String username, final String password,
                            final PW_LoginInterface loginInterface, Activity activity) {
        Map<String, String> form = new HashMap<>();
        String path;
        if ("wechat".equals(type)) {
            path = "account/wxLogin";
            form.put("code", username);
        } else if ("tourist".equals(type)) {
            path = "account/touristLogin";
        } else {
            path = "account/login";
            form.put("username", username);
            form.put("password", password);
        }
        // path is appended to mainUrl as is, with no separator added between them.
        Request request = new Request.Builder()
                .url(PW_MainService.getInstance().mainUrl + path)
                .post(PW_Util.getRequestBody(form))
                .build();
        // A new OkHttpClient is built for each call, and enqueue returns at once without waiting
        // for the response.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loginFail(loginInterface, "网络连接失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A null body or a body that is not JSON throws into the catch below, which
                    // reports 登录失败.
                    String result = response.body().string();
                    PW_Util.printMsg("PW_LoginService", "login ::" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    // getInt throws when err is missing, which also ends in the generic failure;
                    // any other err passes the server's msg, or 登录失败 when msg is absent.
                    if (jsonObject.getInt("err") != 200) {
                        loginFail(loginInterface, jsonObject.optString("msg", "登录失败"));
                        return;
                    }
                    // Only the c object is mapped; Gson ignores keys that PW_UserInfo lacks, and
                    // missing keys keep the defaults null or 0.
                    PW_UserInfo userInfo = new Gson().fromJson(jsonObject.getJSONObject("c").toString(), PW_UserInfo.class);
                    PW_MainService service = PW_MainService.getInstance();
                    service.setPwUserInfo(userInfo);
                    service.bind_phone = userInfo.bind_phone;
                    // The login is saved only after the user is stored, so a failed login never
                    // overwrites the previous auto-login data.
                    saveLogin(type, username, password);
                    if (loginInterface != null) {
                        loginInterface.loginSuccess(userInfo);
                    }
                    // The listener is told before checkLoginSuccess runs.
                    service.checkLoginSuccess();
                } catch (Exception e) {
                    loginFail(loginInterface, "登录失败");
                }
            }
        });
    }

    /**
     * The error is dropped when no listener was given.
     */
    private void loginFail(PW_LoginInterface loginInterface, String error) {
        if (loginInterface != null) {
            loginInterface.loginFail(error);
        }
    }

    //保存本次登录，供下次自动登录
    private void saveLogin(String type, String username, String password) {
        SharedPreferences.Editor editor = PW_MainService.getInstance().getContext()
                .getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE).edit();
        // auto_login is set on every successful login; for a tourist only the type is stored.
        editor.putBoolean("auto_login", true);
        editor.putString("last_login_type", type);
        // Keys written for one type are not cleared for the others, so an earlier username,
        // password or code stays in the file.
        if ("normal".equals(type)) {
            editor.putString("last_login_username", username);
            editor.putString("last_login_password", password);
        } else if ("wechat".equals(type)) {
            editor.putString("last_login_weixin_code", username);
        }
        editor.commit();
    }
}
