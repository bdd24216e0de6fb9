/*
 * Handles phone registration and requests for SMS verification codes through one shared singleton.
 * Each action stores its caller's callback and posts a form to the server with OkHttp. The `err`
 * field of the JSON reply decides between the success and failure callbacks. The single
 * `isRegistering` flag is shared by all three actions: it is set before each request and cleared
 * when a reply or network failure arrives. While it is set, `registerAction` and `smsCodeAction`
 * return without doing anything. Callbacks run on OkHttp's background thread, not the UI thread.
 */
package com.selvodex.pwsdk.service;

import com.selvodex.pwsdk.register.PW_RegisterInterface;
import com.selvodex.pwsdk.register.PW_SmsCodeInterface;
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

public class PW_RegisterService {

    /**
     * Created lazily and never reset, so `phone`, `password` and the callbacks persist across
     * calls and screens.
     */
    private static PW_RegisterService _instance = null;
    private String mainUrl;
    private String password;
    private String phone;
    private String code;
    /**
     * True from the moment any of the three actions sends its request until that request's
     * callback clears it. It is a plain field with no synchronization, so two quick calls on
     * different threads could both pass the check.
     */
    private boolean isRegistering;
    private PW_RegisterInterface pwRegisterInterface;
    private PW_SmsCodeInterface pwSmsCodeInterface;

    /**
     * The first call builds the instance and sets its base URL; every later call returns that same
     * object.
     */
    public static PW_RegisterService getInstance() {
        if (_instance == null) {
            _instance = new PW_RegisterService();
            _instance.mainUrl = "https://sdkserver-v2.example/";
        }
        return _instance;
    }

    public String getPassword(){
        return password;
    }

    public String getPhone(){
        return phone;
    }

    /**
     * The callback is stored before the busy check. A call rejected because a request is pending
     * still replaces the interface, and the pending request then reports to the new one.
     */
    public void registerAction(String phone, String code, String password, PW_RegisterInterface pwRegisterInterface){
        this.pwRegisterInterface = pwRegisterInterface;
        if (isRegistering){
            return;
        }

        // Closed registration shows a toast and returns without calling `registerFail`, so the
        // caller gets no callback in that case.
        if (!PW_MainService.getInstance().isOpenRegister()){
            PW_MainService.getInstance().showToastMessage("注册未开放");
            return;
        }


        // Kept on the instance so `getPhone` and `getPassword` can return the submitted values
        // after the request completes.
        this.phone = phone;
        this.password = password;
        this.code = code;
        isRegistering = true;
        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, String> form = new HashMap<>();
        form.put("phone", phone);
        form.put("password", password);
        form.put("code", code);
        Request request = new Request.Builder()
                .url(mainUrl + "account/registerPhone")
                .post(PW_Util.getRequestBody(form))
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                PW_Util.printMsg("PW_RegisterService", "注册失败");
                // The flag is cleared before notifying, so a callback that retries immediately is
                // not rejected as busy.
                isRegistering = false;
                PW_RegisterService.this.pwRegisterInterface.registerFail("注册失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Cleared before the body is read, so a parse error below still leaves the service
                // free for the next call.
                isRegistering = false;
                try {
                    String responseText = response.body().string();
                    PW_Util.printMsg("PW_RegisterService", "::" + responseText);
                    JSONObject jsonObject = new JSONObject(responseText);
                    int errCode = jsonObject.getInt("err");
                    // Only an `err` of 200 counts as success. Any other value passes the server's
                    // `msg` to `registerFail`; a missing field or non-JSON body falls into the
                    // catch with a fixed message.
                    if (errCode == 200) {

                        PW_RegisterService.this.pwRegisterInterface.registerSuccess();
                        return;
                    }
                    String msg = jsonObject.getString("msg");
                    PW_RegisterService.this.pwRegisterInterface.registerFail(msg);
                } catch (Exception ex) {
                    PW_RegisterService.this.pwRegisterInterface.registerFail("注册失败");
                }
            }
        });
    }

    /**
     * Same flow as `registerAction`, but only the phone is sent, with action "register". Success
     * means the server accepted the code request, not that registration happened.
     */
    public void smsCodeAction(String phone, PW_SmsCodeInterface pwSmsCodeInterface){

        this.pwSmsCodeInterface = pwSmsCodeInterface;
        if (isRegistering){
            return;
        }

        if (!PW_MainService.getInstance().isOpenRegister()){
            PW_MainService.getInstance().showToastMessage("注册未开放");
            return;
        }


        this.phone = phone;
        // Setting the flag here also blocks `registerAction` until this code request replies,
        // since both share it.
        isRegistering = true;
        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, String> form = new HashMap<>();
        form.put("phone", phone);
        form.put("action", "register");
        Request request = new Request.Builder()
                .url(mainUrl + "account/getSmsCode")
                .post(PW_Util.getRequestBody(form))
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isRegistering = false;
                PW_RegisterService.this.pwSmsCodeInterface.fail("获取短信失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                isRegistering = false;
                try {
                    String responseText = response.body().string();
                    PW_Util.printMsg("PW_RegisterService", "::" + responseText);
                    JSONObject jsonObject = new JSONObject(responseText);
                    int errCode = jsonObject.getInt("err");
                    if (errCode == 200) {
                        PW_RegisterService.this.pwSmsCodeInterface.success();
                        return;
                    }
                    String msg = jsonObject.getString("msg");
                    PW_RegisterService.this.pwSmsCodeInterface.fail(msg);
                } catch (Exception ex) {
                    PW_RegisterService.this.pwSmsCodeInterface.fail("获取短信失败");
                }
            }
        });
    }

    /**
     * Unlike `smsCodeAction`, this skips the busy check and the open-registration check and sends
     * action "bind". It still sets `isRegistering`, so while its request is pending,
     * `registerAction` and `smsCodeAction` are ignored.
     */
    public void smsCodeBindAction(String phone, PW_SmsCodeInterface pwSmsCodeInterface){

        this.pwSmsCodeInterface = pwSmsCodeInterface;
        this.phone = phone;
        isRegistering = true;
        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, String> form = new HashMap<>();
        form.put("phone", phone);
        form.put("action", "bind");
        Request request = new Request.Builder()
                .url(mainUrl + "account/getSmsCode")
                .post(PW_Util.getRequestBody(form))
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isRegistering = false;
                PW_RegisterService.this.pwSmsCodeInterface.fail("获取短信失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Every reply path, success or failure, clears the shared flag first.
                isRegistering = false;
                try {
                    String responseText = response.body().string();
                    PW_Util.printMsg("PW_RegisterService", "::" + responseText);
                    JSONObject jsonObject = new JSONObject(responseText);
                    int errCode = jsonObject.getInt("err");
                    if (errCode == 200) {
                        PW_RegisterService.this.pwSmsCodeInterface.success();
                        return;
                    }
                    String msg = jsonObject.getString("msg");
                    PW_RegisterService.this.pwSmsCodeInterface.fail(msg);
                } catch (Exception ex) {
                    PW_RegisterService.this.pwSmsCodeInterface.fail("获取短信失败");
                }
            }
        });
    }
}
