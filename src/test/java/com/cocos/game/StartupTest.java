/*
 * Tests app start-up: the branding view's tap targets, the channel configuration read from the
 * package's assets, and the startup analytics points. Each test starts from reset() and either
 * launches the game or calls the native helpers directly. Analytics posts are read back from
 * GameServerStandIn or from a request interface the test installs. The helpers at the bottom cover
 * several needs: they find posts and started intents, build a package with aapt so a channel file
 * can be put under test, and send taps.
 */
package com.cocos.game;

import static harness.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selvodex.pwsdk.login.PW_SavedAccountLoginPolicy;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void brandingAgeBadgeAndRecordNumberRespondToTaps() throws Exception {
        AppActivity game = startGame();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The branding view is the first child of the first child of the content frame.
        StartupBrandingView view = (StartupBrandingView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (String image : new String[] {"background", "logo", "age", "mask"}) {
            // Reflection checks that each of the four image fields was loaded before the view is
            // drawn.
            assertNotNull(image, field(StartupBrandingView.class, image).get(view));
        }
        int exactly = View.MeasureSpec.EXACTLY;
        // Measuring, laying out and drawing at 1080 by 1920 gives the view a real size, so taps
        // land on computed bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly));
        view.layout(0, 0, 1080, 1920);
        view.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        // Tap targets are in a 640-wide design space, so points are scaled by 1080 / 640 = 1.6875;
        // the age badge at (60, 70) is tapped at (101.25, 118.125).
        float scale = 1080 / 640f;
        tap(view, 60 * scale, 70 * scale);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("适龄提示", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("本游戏适合12周岁以上的用户进入。"));
        // recordBounds holds design units, so its centre is scaled the same way before the tap.
        RectF record = (RectF) field(StartupBrandingView.class, "recordBounds").get(view);
        tap(view, record.centerX() * scale, record.centerY() * scale);
        // A tap on the record number must start an ACTION_VIEW intent with this exact URL.
        assertEquals("https://beian.example/record", startedWith(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void channelConfigSetsPackIdAndAutoLogin() {
        startGame();
        waitFor("SDK init request", () -> !GameServerStandIn.initializeRequests().isEmpty());
        // The first SDK init request must carry the pack id 3 from the channel configuration, as a
        // string.
        assertEquals("3", GameServerStandIn.initializeRequests().get(0).get("game_pack_id"));
        assertTrue(PW_SavedAccountLoginPolicy.isAutoLoginEnabled());
    }

    @Test
    public void malformedChannelFileFailsAndMissingFileFallsBack() throws Exception {
        String badFlag = "{\"schemaVersion\":1,\"provider\":\"samplestudio\",\"channel\":\"c\",\"gamePackId\":3,"
                + "\"savedAccountAutoLogin\":\"true\"}";
        // Both inputs must be refused: one is truncated JSON, and the other gives the auto-login
        // flag as the string "true" instead of a boolean.
        for (String bad : new String[] {"{\"schemaVersion\":1,", badFlag}) {
            try {
                NativeChannelConfig.initialize(withChannelFile(bad));
                fail("accepted " + bad);
            } catch (IllegalStateException e) {
                assertEquals("Cannot read APK channel configuration", e.getMessage());
            }
        }
        // With null no channel file is written, so each getter returns the fallback passed to it:
        // 1, false and "main".
        NativeChannelConfig.initialize(withChannelFile(null));
        assertEquals(1, NativeChannelConfig.gamePackId(1));
        assertFalse(NativeChannelConfig.savedAccountAutoLogin(false));
        assertEquals("main", NativeChannelConfig.channel("main"));
    }

    @Test
    public void pointsArePostedWithDeviceIdsChannelAndResourceVersion() throws Exception {
        NativeStartupAnalytics.initialize(app());
        NativeStartupAnalytics.setResourceVersion("2.0.1");
        NativeStartupAnalytics.report(events(10020, 1).toString());
        JSONObject before = posted(10020);
        // Before consent the post has no android_id, but it still carries the resource version set
        // above and the sub channel.
        assertFalse(before.has("android_id"));
        assertEquals("2.0.1", before.getString("res_ver"));
        assertEquals("sample_official", before.getString("sub_channel"));
        PrivacyConsent.accept(app());
        // The report's own res_ver of 2.0.2 must win over the 2.0.1 set earlier.
        NativeStartupAnalytics.report(events(10021, 250).put("res_ver", "2.0.2").toString());
        JSONObject after = posted(10021);
        // The device id must stay the same across consent; only android_id is added.
        assertEquals(before.getString("device_id"), after.getString("device_id"));
        assertEquals("5a1e0d3c2b4f6789", after.getString("android_id"));
        assertEquals("2.0.2", after.getString("res_ver"));
        // Of the 250 events reported, the matched post carries 200.
        assertEquals(200, after.getJSONArray("events").length());
    }

    @Test
    public void pointsWaitForTransportAndSkipDropsThem() throws Exception {
        NativeStartupPoints.record(10013);
        // takePendingJson hands back and drains the queue, so 10013 is not sent later.
        assertEquals("[10013]", NativeStartupPoints.takePendingJson());
        NativeStartupPoints.record(10014);
        // No transport exists yet, so the flush fails and 10014 stays queued.
        assertFalse(NativeStartupAnalytics.flushPending());
        List<JSONObject> sent = new CopyOnWriteArrayList<>();
        NativeStartupAnalytics.setRequestInterface(sent::add);
        // Once initialised with a request interface, the queued 10014 goes to sent and not to the
        // server.
        NativeStartupAnalytics.initialize(app());
        waitFor("queued point sent", () -> sent.size() == 1);
        assertEquals(10014, sent.get(0).getJSONArray("events").getJSONObject(0).getInt("event_id"));
        assertTrue(NativeStartupAnalytics.setSkip(true));
        NativeStartupPoints.record(10020);
        // While skip is on, a recorded point is dropped and is not queued.
        assertEquals("[]", NativeStartupPoints.takePendingJson());
        NativeStartupAnalytics.setSkip(false);
        NativeStartupAnalytics.report(events(10021, 1).toString());
        waitFor("next point sent", () -> sent.size() >= 2);
        assertEquals(2, sent.size());
        assertEquals(10021, sent.get(1).getJSONArray("events").getJSONObject(0).getInt("event_id"));
        // Every send went through the installed interface, so the server saw no device points.
        assertTrue(GameServerStandIn.devicePoints().isEmpty());
    }

    /**
     * Builds {"events": [...]} with count copies of the same event, each with ts 1.
     */
    static JSONObject events(int eventId, int count) throws Exception {
        JSONArray events = new JSONArray();
        for (int index = 0; index < count; index++) events.put(new JSONObject().put("event_id", eventId).put("ts", 1));
        return new JSONObject().put("events", events);
    }

    /** Waits for the analytics post that carries the event. */
    static JSONObject posted(int eventId) throws Exception {
        // A one-element array lets the lambda store the match; the last matching body wins.
        String[] found = new String[1];
        waitFor("post of " + eventId, () -> {
            for (String body : GameServerStandIn.devicePoints()) {
                // The trailing comma stops 10020 from matching a body that holds 100201.
                if (body.contains("{\"event_id\":" + eventId + ",")) found[0] = body;
            }
            return found[0] != null;
        });
        return new JSONObject(found[0]);
    }

    /** Takes the started activities in order until one with the action. */
    static Intent startedWith(String action) {
        Intent[] found = new Intent[1];
        waitFor("start of " + action, () -> {
            // Started intents are consumed in order; those with other actions are discarded, and
            // the loop stops at the first match.
            for (Intent next; found[0] == null && (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (action.equals(next.getAction())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Builds a package with aapt from a manifest and an optional assets folder. */
    static File aapt(String packageName, int versionCode, File assets) throws Exception {
        // A minimal manifest with only the package name and version code goes in a new temp
        // directory.
        File dir = Files.createTempDirectory("aapt").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\"/>");
        File apk = new File(dir, "out.apk");
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()));
        // Assets are packed only when a folder is given.
        if (assets != null) command.addAll(List.of("-A", assets.getPath()));
        // The test fails with the full command line if aapt exits with anything but 0.
        assertEquals(command.toString(), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return apk;
    }

    private static Context withChannelFile(String json) throws Exception {
        File assets = Files.createTempDirectory("assets").toFile();
        if (json != null) Files.writeString(new File(assets, "android-native-channel.json").toPath(), json);
        // A fresh AssetManager that holds only the built package, made through its public
        // constructor.
        AssetManager manager = AssetManager.class.getConstructor().newInstance();
        manager.addAssetPath(aapt("com.selvodex.mkqy", 1337, assets).getPath());
        // Only getAssets is overridden; everything else goes to the application context.
        return new ContextWrapper(app()) {
            @Override
            public AssetManager getAssets() {
                return manager;
            }
        };
    }

    /**
     * DOWN and UP at the same point and time make a plain tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
