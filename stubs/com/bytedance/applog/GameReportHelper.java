/*
 * Stand-in for the Toutiao report SDK's game events (the real SDK cannot be had here): it records
 * each event in calls, as "name:arguments".
 */
package com.bytedance.applog;

import java.util.ArrayList;
import java.util.List;

public final class GameReportHelper {
    public static final List<String> calls = new ArrayList<>();

    private GameReportHelper() {
    }

    // 登录事件
    public static synchronized void onEventLogin(String method, boolean success) {
        calls.add("login:" + method + "," + success);
    }

    // 升级事件
    public static synchronized void onEventUpgrade(int level) {
        calls.add("level:" + level);
    }

    // 购买事件
    public static synchronized void onEventPurchase(String type, String name, String id, int count, String channel,
            String currency, boolean success, int amount) {
        calls.add("purchase:" + currency + "," + success + "," + amount);
    }
}
