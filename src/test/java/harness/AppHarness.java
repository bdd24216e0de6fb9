package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.cocos.game.AppActivity;
import com.cocos.lib.JsbBridge;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.service.PW_MainService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.GameServerStandIn;

/**
 * Shared test harness: starts the server stand-in, puts every static singleton of the app back to
 * its first state (one Robolectric sandbox serves all test classes), drives the main looper while
 * background work finishes, and follows the activities the app starts.
 */
public final class AppHarness {
    /** What the native side sent to the script side: {kind, json}. */
    public static final List<String[]> scriptMessages = new ArrayList<>();

    private static final String[] SINGLETONS = {
            "com.selvodex.pwsdk.service.PW_MainService", "com.selvodex.pwsdk.service.PW_PayService",
            "com.selvodex.pwsdk.service.PW_LoginService", "com.selvodex.pwsdk.service.PW_LogoutService",
            "com.selvodex.pwsdk.service.PW_RealNameService", "com.selvodex.pwsdk.service.PW_TouristBindService",
            "com.selvodex.pwsdk.service.PW_MarqueeService", "com.selvodex.pwsdk.service.PW_FloatViewController",
            "com.selvodex.pwsdk.service.PW_WeiXinService", "com.selvodex.pwsdk.service.PW_RegisterService",
            "com.selvodex.pwsdk.service.PW_PassWordService", "com.selvodex.pwsdk.service.PW_UserInfoService",
            "com.cocos.game.NativeChannelConfig", "com.cocos.game.NativeApkUpdater",
            "com.cocos.game.NativeStartupAnalytics", "com.bytedance.sdk.openadsdk.TTAdSdk",
            "com.bun.miitmdid.core.JLibrary", "com.bun.miitmdid.core.MdidSdkHelper",
            "com.selvodex.pwsdk.login.PW_SavedAccountLoginPolicy",
    };

    private AppHarness() {
    }

    /** Call first in every test. */
    public static void reset() throws Exception {
        settlePreviousGame();
        GameServerStandIn.start();
        GameServerStandIn.reset();
        for (String name : SINGLETONS) clearStatics(Class.forName(name));
        setStatic("com.cocos.game.NativeStartupAnalytics", "resourceVersion", "");
        setStatic("com.cocos.game.NativeStartupAnalytics", "subChannel", "");
        for (String field : new String[] {"recorded", "pending"}) {
            ((Collection<?>) field(Class.forName("com.cocos.game.NativeStartupPoints"), field).get(null)).clear();
        }
        // The device's Android ID, which Robolectric leaves unset.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0d3c2b4f6789");
        AppLog.calls.clear();
        GameReportHelper.calls.clear();
        scriptMessages.clear();
        JsbBridge.setCallback(null);
        JsbBridge.setScriptCallback((kind, json) -> {
            synchronized (scriptMessages) {
                scriptMessages.add(new String[] {kind, json});
            }
        });
    }

    /**
     * A game started by the previous test may still be fetching the init data; once it has, its
     * SDK opens the login screen. That start must not land in this test, so wait for it and drop it.
     */
    private static void settlePreviousGame() throws Exception {
        Object previous = field(PW_MainService.class, "_instance").get(null);
        Field pending = field(PW_MainService.class, "needShowLoginActivity");
        for (int round = 0; previous != null && round < 100 && pending.getBoolean(previous); round++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Sets every non-final static field of the class back to null, false or 0. */
    private static void clearStatics(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) continue;
            field.setAccessible(true);
            Class<?> kind = field.getType();
            Object value = null;
            if (kind == boolean.class) value = false;
            else if (kind == int.class) value = 0;
            else if (kind == long.class) value = 0L;
            field.set(null, value);
        }
    }

    private static void setStatic(String type, String name, Object value) throws Exception {
        field(Class.forName(type), name).set(null, value);
    }

    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and lets background threads work until the condition holds (10 s). */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Moves the looper's clock on, running what falls due. */
    public static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Waits for the app to start an activity, then asserts its class. */
    public static Intent nextStarted(Class<? extends Activity> expected) {
        Intent[] found = new Intent[1];
        waitFor("start of " + expected.getSimpleName(), () -> {
            found[0] = shadowOf(app()).getNextStartedActivity();
            return found[0] != null;
        });
        assertEquals(expected.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    /** Waits for the app to start the activity, and creates, starts and resumes it. */
    public static <T extends Activity> T follow(Class<T> expected) {
        return followScreen(expected).get();
    }

    /** As follow, keeping the controller that later destroys the activity. */
    public static <T extends Activity> ActivityController<T> followScreen(Class<T> expected) {
        return Robolectric.buildActivity(expected, nextStarted(expected)).setup();
    }

    /** Destroys the screen, then tells whether its countdown thread still ticks its handler. */
    public static boolean ticksAfterDestroy(ActivityController<? extends Activity> screen) throws Exception {
        screen.pause().stop().destroy();
        Handler handler = (Handler) field(screen.get().getClass(), "handler").get(screen.get());
        Thread.sleep(500);
        handler.removeMessages(0);
        Thread.sleep(500);
        return handler.hasMessages(0);
    }

    /** The game activity; the SDK's init and login run on from here. */
    public static AppActivity startGame() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The login screen the game opens after init, with the agreement ticked. */
    public static PW_LoginActivity loginScreen() {
        startGame();
        PW_LoginActivity login = follow(PW_LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.pw_policy_agreement_checkbox)).setChecked(true);
        return login;
    }

    public static void fill(PW_LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.pw_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.pw_login_password)).setText(password);
    }

    /** Adds the account to the stand-in, fills the game's login screen with it and taps login. */
    public static PW_LoginActivity logIn(String username, String password) {
        GameServerStandIn.addUser(username, password);
        PW_LoginActivity login = loginScreen();
        fill(login, username, password);
        click(login, R.id.pw_login_loginBtn);
        return login;
    }

    /** The game activity the SDK was started with. */
    public static AppActivity game() {
        return (AppActivity) PW_MainService.getInstance().getActivity();
    }

    /** The last overlay of the type laid over the game: init runs twice at start, the last is in use. */
    public static <T extends View> T lastOverlay(Activity game, Class<T> type) {
        ViewGroup content = game.findViewById(android.R.id.content);
        T last = null;
        for (int index = 0; index < content.getChildCount(); index++) {
            if (type.isInstance(content.getChildAt(index))) last = type.cast(content.getChildAt(index));
        }
        return last;
    }

    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + id, view);
        view.performClick();
    }

    /** The last message the native side sent to the script with that kind and field value. */
    public static JSONObject scriptMessage(String kind, String key, String value) throws Exception {
        synchronized (scriptMessages) {
            for (int index = scriptMessages.size() - 1; index >= 0; index--) {
                String[] message = scriptMessages.get(index);
                JSONObject json = new JSONObject(message[1]);
                if (kind.equals(message[0]) && value.equals(json.optString(key))) return json;
            }
        }
        return null;
    }

    /** The script event of that name the game sent, or null. */
    public static Object scriptMessageOrNull(String event) {
        try {
            return scriptMessage("event", "event", event);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Map<String, Object> init() {
        return GameServerStandIn.initData();
    }
}
