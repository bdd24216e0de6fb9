/*
 * Decides whether a saved account may be logged in automatically: the stored auto_login flag must
 * be on and the stored login type must have complete credentials. A separate process-wide switch
 * is held in memory.
 */
package com.selvodex.pwsdk.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class PW_SavedAccountLoginPolicy {
    /**
     * Memory only, so it is false at every process start until setAutoLoginEnabled sets it;
     * volatile makes a write from any thread visible to readers.
     */
    private static volatile boolean autoLoginEnabled;
    private PW_SavedAccountLoginPolicy() {}
    public static boolean hasSavedAccount(Context context) {
        SharedPreferences p = context.getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
        if (!p.getBoolean("auto_login", false)) return false;
        String type = p.getString("last_login_type", "");
        // Example: type "normal" with a name but an empty password gives false; any type other
        // than "normal" or "wechat" also gives false.
        if ("normal".equals(type)) return !TextUtils.isEmpty(p.getString("last_login_username", ""))
                && !TextUtils.isEmpty(p.getString("last_login_password", ""));
        return "wechat".equals(type) && !TextUtils.isEmpty(p.getString("last_login_weixin_code", ""));
    }
    public static boolean isAutoLoginEnabled() { return autoLoginEnabled; }
    public static void setAutoLoginEnabled(boolean value) { autoLoginEnabled = value; }
}
