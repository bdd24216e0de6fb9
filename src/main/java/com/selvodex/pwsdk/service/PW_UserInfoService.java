/*
 * Opens the account-center screen and reports role data to the server. The two open methods set
 * `userCenterUrl`, which `getUserCenterUrl` exposes, and then start `PW_UserInfoActivity` on the
 * main service's activity through `runOnUiThread`. This lets them be called from any thread.
 * `upUserInfo` is separate: it posts role fields as a form and only logs the outcome.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Intent;

import com.selvodex.pwsdk.floatview.userinfo.PW_UserInfoActivity;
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

public class PW_UserInfoService {

    private static PW_UserInfoService _instance = null;

    /**
     * Overwritten by `getInstance` on first creation; empty only until then.
     */
    private String userCenterMainUrl = "";
    /**
     * Last address chosen by `openUrl` or `openUserInfoUrl`. It is set before the activity is
     * started, so a read during the activity's startup sees the new value.
     */
    private String userCenterUrl = "";

    public String getUserCenterUrl() {
        return userCenterUrl;
    }

    public static PW_UserInfoService getInstance() {
        if (_instance == null) {
            _instance = new PW_UserInfoService();
            _instance.userCenterMainUrl = "https://sdkadmin.example/Public/sdk_account?";
        }
        return _instance;
    }

    public void openUrl(String url){
        userCenterUrl = url;
        final Activity context = PW_MainService.getInstance().getActivity();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(context, PW_UserInfoActivity.class);
                context.startActivity(intent);
            }
        });
    }

    public void openUserInfoUrl(String pid, int roleId, String accountId) {
        String deviceId = PW_MainService.getInstance().getDeviceUUID();
        String token = PW_MainService.getInstance().getPwUserInfo().getToken();
        // Values are appended as-is without URL encoding. For example, pid "12", roleId 5 and
        // accountId "a1" give the base followed by
        // `game_pack_id=12&role_id=5&account_id=a1&imei_id=<device id>&token=<token>`.
        userCenterUrl = userCenterMainUrl + "game_pack_id=" + pid + "&role_id=" + roleId + "&account_id=" + accountId + "&imei_id=" + deviceId + "&token=" + token;
        final Activity context = PW_MainService.getInstance().getActivity();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(context, PW_UserInfoActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * @param s_id 区服ID
     * @param u_id 角色ID
     * @param u_lv_val 角色等级
     * @param u_vip_lv 角色VIP等级,
     * @param c_time 角色创建时间戳,
     * @param u_name 用户昵称,
     */
    public void upUserInfo(int s_id, String u_id, int u_lv_val, int u_vip_lv, long c_time, String u_name) {

        // Only the nickname is URL-encoded as UTF-8 before going into the form. If encoding
        // throws, the raw name is sent.
        try {
            u_name = URLEncoder.encode(u_name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, String> form = new HashMap<>();
        // Numbers become strings by concatenating with "". For example, `s_id` 3 is sent as "3",
        // and `c_time` keeps all digits of the long.
        form.put("s_id", s_id+"");
        form.put("u_id", u_id+"");
        form.put("u_lv", u_lv_val+"");
        form.put("u_vip_lv", u_vip_lv+"");
        form.put("c_time", c_time+"");
        form.put("u_name", u_name);
        Request request = new Request.Builder()
                .url("https://sdkserver-v2.example/" + "DataReporting/info")
                .post(PW_Util.getRequestBody(form))
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                PW_Util.printMsg("PW_UserInfoService", "上传数据失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is closed without being read. Any reply counts as success, and nothing
                // is passed back to the caller.
                response.close();
                PW_Util.printMsg("PW_UserInfoService", "上传数据成功");
            }
        });
    }
}
