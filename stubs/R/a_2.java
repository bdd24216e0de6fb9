/*
 * Stand-in for the Toutiao report SDK's entry point (the real SDK cannot be had here): it records
 * each call in calls, as "name:argument", so the reports can be checked.
 */
package R;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    public static final List<String> calls = new ArrayList<>();

    private a_2() {
    }

    // 初始化
    public static synchronized void b(Context context, l_2 config) {
        calls.add("init:" + config.appId + "/" + config.channel);
    }

    // 设置当前用户
    public static synchronized void g(String userId) {
        calls.add("user:" + userId);
    }

    public static synchronized void f(Context context) {
        calls.add("resume");
    }

    public static synchronized void e(Context context) {
        calls.add("pause");
    }
}
