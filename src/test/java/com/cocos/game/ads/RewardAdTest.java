/*
 * Tests the reward-video path through the script bridge. Requests go in through
 * JsbBridge.sendToNative as JSON that carries a callId, and the tests find the answer with the
 * matching callId among the captured script messages. The first test checks the event stages and
 * the reward flag after consent. The second checks refusal before consent and while another video
 * is in progress.
 */
package com.cocos.game.ads;

import static harness.AppHarness.*;
import static org.junit.Assert.*;

import com.cocos.game.PrivacyConsent;
import com.cocos.lib.JsbBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardAdTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void rewardVideoEventsAndRewardReachScript() throws Exception {
        PrivacyConsent.accept(app());
        startGame();
        // Ads are initialised and confirmed before a video is requested.
        send("1", "initAds", "{}");
        waitFor("initAds answer", () -> answer("1") != null);
        assertEquals("success", answer("1").getString("status"));
        send("2", "showRewardVideo", "{\"token\":\"t2\",\"userId\":\"100001\"}");
        waitFor("reward answer", () -> answer("2") != null);
        assertEquals("success", answer("2").getString("status"));
        assertTrue(answer("2").getJSONObject("data").getBoolean("rewarded"));
        List<String> stages = new ArrayList<>();
        // The shared message list is locked while it is iterated.
        synchronized (scriptMessages) {
            for (String[] message : scriptMessages) {
                JSONObject json = new JSONObject(message[1]);
                if (!"rewardVideoEvent".equals(json.optString("event"))) continue;
                assertEquals("t2", json.getJSONObject("data").getString("token"));
                stages.add(json.getJSONObject("data").getString("stage"));
            }
        }
        // Stage events must arrive in this order and carry the request's token.
        assertEquals(List.of("loaded", "shown", "reward"), stages);
    }

    @Test
    public void refusedBeforeConsentAndWhileAnotherRuns() throws Exception {
        startGame();
        // Without consent the request is refused with the consent message.
        send("1", "showRewardVideo", "{}");
        waitFor("answer", () -> answer("1") != null);
        assertEquals("请先同意隐私政策", answer("1").getString("error"));
        PrivacyConsent.accept(app());
        // Two requests sent back to back: the second is refused while the first is still loading
        // or showing.
        send("2", "showRewardVideo", "{}");
        send("3", "showRewardVideo", "{}");
        waitFor("answers", () -> answer("2") != null && answer("3") != null);
        assertEquals("fail", answer("3").getString("status"));
        assertEquals("广告正在加载或展示，请稍后再试", answer("3").getString("error"));
        assertEquals("success", answer("2").getString("status"));
    }

    /**
     * input is placed into the JSON unquoted, so it must itself be valid JSON.
     */
    private static void send(String callId, String action, String input) {
        JsbBridge.sendToNative("request",
                "{\"callId\":\"" + callId + "\",\"action\":\"" + action + "\",\"input\":" + input + "}");
    }

    /**
     * Checked exceptions become AssertionError, so answer can be used inside waitFor lambdas.
     */
    private static JSONObject answer(String callId) {
        try {
            return scriptMessage("response", "callId", callId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
