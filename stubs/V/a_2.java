/*
 * Stand-in for the Toutiao report SDK's game events (the real SDK cannot be had here): it records
 * each event in calls, as "name:arguments".
 */
package V;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    public static final List<String> calls = new ArrayList<>();

    private a_2() {
    }

    // 登录事件
    public static synchronized void a(String method, boolean success) {
        calls.add("login:" + method + "," + success);
    }

    // 升级事件
    public static synchronized void d(int level) {
        calls.add("level:" + level);
    }

    // 购买事件
    public static synchronized void b(String type, String name, String id, int count, String channel,
            String currency, boolean success, int amount) {
        calls.add("purchase:" + currency + "," + success + "," + amount);
    }
}
