package com.cocos.game.sdk;

import android.app.Activity;
import android.util.Log;

import com.cocos.game.NativeApkUpdater;
import com.cocos.lib.JsbBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries script requests to the native side and the answers back through the engine's script
 * bridge. A request is sent as ("request", {callId, action, input}); the answer comes back as
 * ("response", {callId, action, status, data, error}) and events as ("event", {event, status,
 * data, error}). apkUpdate ({url, message}) goes to the APK updater, every other action to the ad
 * provider.
 */
public final class NativeSdkBridge implements JsbBridge.ICallback {
    private static final String TAG = "NativeSdkBridge";

    private final Activity activity;
    private final NativeAdProvider adProvider;

    public NativeSdkBridge(Activity activity, NativeAdProvider adProvider) {
        this.activity = activity;
        this.adProvider = adProvider;
        adProvider.initialize(activity, this);
        JsbBridge.setCallback(this);
    }

    @Override
    public void onScript(String kind, String request) {
        if (!"request".equals(kind)) return;
        // Script calls arrive on the engine thread; the provider and the updater run on the UI
        // thread.
        activity.runOnUiThread(() -> handle(request));
    }

    private void handle(String text) {
        String callId = "";
        String action = "";
        try {
            JSONObject request = new JSONObject(text);
            callId = request.getString("callId");
            action = request.getString("action");
            JSONObject input = request.optJSONObject("input");
            if (input == null) input = new JSONObject();
            if ("apkUpdate".equals(action)) {
                NativeApkUpdater.get(activity).prepare(input.getString("url"), input.optString("message"));
                success(callId, action, new JSONObject());
            } else {
                adProvider.handle(callId, action, input);
            }
        } catch (JSONException exception) {
            Log.w(TAG, "Malformed script request", exception);
            fail(callId, action, "请求格式错误");
        }
    }

    public void success(String callId, String action, JSONObject data) {
        respond(callId, action, "success", data, "");
    }

    public void fail(String callId, String action, String error) {
        respond(callId, action, "fail", new JSONObject(), error);
    }

    public void respond(String callId, String action, String status, JSONObject data, String error) {
        try {
            send("response", message(status, data, error).put("callId", callId).put("action", action));
        } catch (JSONException exception) {
            Log.w(TAG, "Cannot answer " + action, exception);
        }
    }

    public void emit(String event, String status, JSONObject data, String error) {
        try {
            send("event", message(status, data, error).put("event", event));
        } catch (JSONException exception) {
            Log.w(TAG, "Cannot send event " + event, exception);
        }
    }

    public void destroy() {
        JsbBridge.setCallback(null);
        adProvider.onDestroy();
    }

    private static JSONObject message(String status, JSONObject data, String error) throws JSONException {
        return new JSONObject().put("status", status).put("data", data == null ? new JSONObject() : data)
                .put("error", error == null ? "" : error);
    }

    private static void send(String kind, JSONObject message) {
        JsbBridge.sendToScript(kind, message.toString());
    }
}
