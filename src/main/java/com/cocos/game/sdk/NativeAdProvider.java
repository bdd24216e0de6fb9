package com.cocos.game.sdk;

import android.app.Activity;

import org.json.JSONObject;

/** Ad backend that answers the script's ad requests through the bridge. */
public interface NativeAdProvider {
    /** Called once, before any request, with the game activity and the bridge to answer on. */
    void initialize(Activity activity, NativeSdkBridge bridge);

    /** Runs on the UI thread; every request must end in exactly one answer for callId. */
    void handle(String callId, String action, JSONObject input);

    void onDestroy();
}
