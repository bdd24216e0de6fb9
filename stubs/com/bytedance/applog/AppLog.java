/*
 * Stand-in for the Toutiao report SDK's entry point (the real SDK cannot be had here): it records
 * each call in calls, as "name:argument", so the reports can be checked.
 */
package com.bytedance.applog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AppLog {
    public static final List<String> calls = new ArrayList<>();

    private AppLog() {
    }

    // 初始化
    public static synchronized void init(Context context, InitConfig config) {
        calls.add("init:" + config.appId + "/" + config.channel);
    }

    // 设置当前用户
    public static synchronized void setUserUniqueID(String userId) {
        calls.add("user:" + userId);
    }

    public static synchronized void onResume(Context context) {
        calls.add("resume");
    }

    public static synchronized void onPause(Context context) {
        calls.add("pause");
    }
}
