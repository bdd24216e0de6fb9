/*
 * Runs real-name verification and play-time notices by posting to the backend and opening the
 * related screens. getInstance takes the main service's Context once, and the start*Activity
 * methods use it to launch their screens. authenticationAct sends the name and ID number together
 * with the current user's id and token, then reports through PW_RealNameInterface and refreshes
 * user info on success. checkGameStatus asks whether login is allowed and, when it is not, opens a
 * tips screen with the server's text.
 */
package com.selvodex.pwsdk.service;

import android.content.Context;
import android.content.Intent;

import com.selvodex.pwsdk.realname.PW_RealNameActivity;
import com.selvodex.pwsdk.realname.PW_RealNameInterface;
import com.selvodex.pwsdk.realname.PW_TipsContentActivity;
import com.selvodex.pwsdk.realname.PW_TipsGameTimeActivity;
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

/**
 * @Description: 有关实名认证操作
 */
public class PW_RealNameService {
    /**
     * The constructor is public, but only instances made through getInstance get _context set.
     */
    private static PW_RealNameService _instance = null;
    private final String TAG = "PW_RealNameService";
    private Context _context;

    public PW_RealNameService() {
    }

    public static PW_RealNameService getInstance() {
        if (_instance == null) {
            _instance = new PW_RealNameService();
            // The Context is read once, when the instance is created, and later changes in the
            // main service are not picked up.
            _instance._context = PW_MainService.getInstance().getContext();
        }
        return _instance;
    }

    /**
     * Requires a logged-in user, because getPwUserInfo() is dereferenced for user_id and token
     * without a null check.
     */
    private void startAuthentication(String full_name, String idcard, PW_RealNameInterface realNameInterface) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Map requestData = new HashMap<String, String>();
        requestData.put("user_id", PW_MainService.getInstance().getPwUserInfo().user_id);
        requestData.put("full_name", full_name);
        requestData.put("idcard", idcard);
        requestData.put("token", PW_MainService.getInstance().getPwUserInfo().token);

        Request request = new Request.Builder()
                .url("https://server.gamesdk.example/" + "account/realAuth")
                .post(PW_Util.getRequestBody(requestData))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("err") == 200) {
                        realNameInterface.sendSuccess();
                        // The caller is told of success before the user info refresh starts.
                        PW_TouristBindService.getInstance().refreshUserInfo();
                    } else {
                        String errorMsg = jsonObject.getString("msg");
                        realNameInterface.sendFailure(errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    realNameInterface.sendFailure(null);
                }
            }

            // A null message marks a transport failure or an unreadable reply; a server rejection
            // passes its msg.
            public void onFailure(Call call, IOException throwable) {
                realNameInterface.sendFailure(null);
            }
        });
    }

    public void authenticationAct(String full_name, String idcard, PW_RealNameInterface realNameInterface) {
        startAuthentication(full_name, idcard, realNameInterface);
    }

    /**
     * Posts an empty body; only err 200 with c.indulgence_is_login equal to 0 opens a tips screen
     * (type 1). Other replies, parse errors and transport failures do nothing.
     */
    public void checkGameStatus() {
        OkHttpClient okHttpClient = new OkHttpClient();
        Map requestData = new HashMap<String, String>();
        Request request = new Request.Builder()
                .url("https://server.gamesdk.example/" + "account/getIndulgenceStatus")
                .post(PW_Util.getRequestBody(requestData))
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                PW_Util.printMsg(json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("err") == 200) {
                        if (jsonObject.getJSONObject("c").getInt("indulgence_is_login") == 0) {
                            String content = jsonObject.getJSONObject("c").getString("indulgence");
                            startTipsActivity(content, 1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(Call call, IOException throwable) {
            }
        });
    }

    public void startHintActivity() {
        Intent intent = new Intent(_context, PW_TipsGameTimeActivity.class);
        _context.startActivity(intent);
    }

    public void startOpenActivity() {
        Intent intent = new Intent(_context, PW_RealNameActivity.class);
        _context.startActivity(intent);
    }

    /**
     * @param content 要显示的文本
     * @param type    提示类型
     * @description 启动提示页
     */
    public void startTipsActivity(String content, int type) {
        // The target screen reads the text under "des" and the kind under "type"; checkGameStatus
        // passes type 1.
        Intent intent = new Intent(_context, PW_TipsContentActivity.class);
        intent.putExtra("des", content);
        intent.putExtra("type", type);
        _context.startActivity(intent);
    }

}
