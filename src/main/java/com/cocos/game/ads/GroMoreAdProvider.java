/*
 * Serves two bridge actions on the main thread: "initAds" starts the ad SDK, and "showRewardVideo"
 * loads and shows one rewarded video, then answers the bridge call when that video ends. Startup
 * is shared: every caller is queued in initWaiters, and completeInit releases them all with one
 * result, using a generation counter to discard results from older attempts. Each video request
 * becomes a RewardSession held in active. SDK callbacks are reposted to the main handler, and each
 * one checks isActive so that callbacks arriving after the session has ended do nothing. finish is
 * the single exit: it clears active, cancels the session's timers, responds once and destroys the
 * ad.
 */
package com.cocos.game.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.cocos.game.PrivacyConsent;
import com.cocos.game.sdk.NativeAdProvider;
import com.cocos.game.sdk.NativeSdkBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class GroMoreAdProvider implements NativeAdProvider {
  private static final String TAG = "GroMoreAdProvider";
  private static final long LOAD_TIMEOUT_MILLIS = 45000L;
  /**
   * Replaces the load timeout once showing begins, because setTimeout keeps only one timer per
   * session.
   */
  private static final long SHOW_TIMEOUT_MILLIS = 600000L;
  private static final long INIT_TIMEOUT_MILLIS = 20000L;
  /**
   * Grace period after a close without reward or after a video error, so that a late
   * onRewardArrived can still turn the outcome into success.
   */
  private static final long COMPLETION_ERROR_DELAY_MILLIS = 3000L;

  /**
   * SDK callbacks are reposted here so that the flags and session fields are read and written on
   * the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<Consumer<String>> initWaiters = new ArrayList<>();
  private Activity activity;
  private NativeSdkBridge bridge;
  private boolean configured;
  private boolean ready;
  private boolean starting;
  private boolean destroyed;
  /**
   * Incremented on each startup attempt; timeouts and SDK callbacks carry the value they were
   * created with, and completeInit ignores them if it no longer matches.
   */
  private int initGeneration;
  private Runnable initTimeout;
  /**
   * Holds at most one request at a time; while it is non-null, further show requests are rejected.
   */
  private RewardSession active;

  @Override
  public void initialize(Activity activity, NativeSdkBridge bridge) {
    this.activity = activity;
    this.bridge = bridge;
  }

  @Override
  public void handle(String callId, String action, JSONObject input) {
    Log.e(TAG, "Handle action=" + action
        + ", privacyAccepted=" + PrivacyConsent.isAccepted(activity)
        + ", ready=" + ready
        + ", starting=" + starting);
    // After onDestroy, activity is null, but destroyed is tested first, so the short-circuit never
    // reaches activity.
    if (destroyed || activity.isFinishing() || activity.isDestroyed()) {
      bridge.fail(callId, action, "广告界面已销毁");
      return;
    }
    if (!PrivacyConsent.isAccepted(activity)) {
      bridge.fail(callId, action, "请先同意隐私政策");
      return;
    }
    if ("initAds".equals(action)) {
      ensureReady(error -> {
        if (error == null) {
          bridge.success(callId, action, new JSONObject());
        } else {
          bridge.fail(callId, action, error);
        }
      });
      return;
    }
    if (!"showRewardVideo".equals(action)) {
      bridge.fail(callId, action, "不支持的广告动作: " + action);
      return;
    }
    if (active != null) {
      bridge.fail(callId, action, "广告正在加载或展示，请稍后再试");
      return;
    }
    RewardSession session = new RewardSession();
    session.callId = callId;
    // Without a "token" field, events for this request are tagged with the callId instead.
    session.token = input.optString("token", callId);
    // Set before startup finishes, so a second show request made during initialization is rejected
    // by the check above.
    active = session;
    ensureReady(error -> {
      // The session may already have ended, for example through onDestroy, while startup was
      // pending.
      if (!isActive(session)) return;
      if (error != null) {
        finish(session, "fail", error);
        return;
      }
      load(session, input.optString("userId", ""));
    });
  }

  @Override
  public void onDestroy() {
    // Both finish and completeInit return early once destroyed is true, so they must run before
    // the flag is set, or pending callers would never get a reply.
    if (active != null) finish(active, "fail", "广告界面已销毁");
    if (starting) completeInit(initGeneration, "广告界面已销毁");
    destroyed = true;
    main.removeCallbacksAndMessages(null);
    initWaiters.clear();
    activity = null;
  }

  private void ensureReady(Consumer<String> done) {
    if (ready) {
      done.accept(null);
      return;
    }
    // The app ID literal is checked against a seven-digit pattern starting with 5 before any SDK
    // call; on a mismatch the caller gets an error and is not queued.
    if (!"5001121".matches("5[0-9]{6}")) {
      done.accept("未配置有效的穿山甲 Android App ID");
      return;
    }
    initWaiters.add(done);
    // A caller arriving during startup just waits in initWaiters for the same result.
    if (starting) return;
    starting = true;
    int generation = ++initGeneration;
    // If this fires first, ready stays false, so the next ensureReady starts a new generation, and
    // a late success from this attempt is then discarded.
    initTimeout = () -> completeInit(generation, "GroMore 初始化超时");
    main.postDelayed(initTimeout, INIT_TIMEOUT_MILLIS);
    try {
      // TTAdSdk.init runs at most once per provider; configured stays true after a failed start,
      // so a retry only calls start again.
      if (!configured) {
        TTAdSdk.init(
            activity.getApplicationContext(),
            new TTAdConfig.Builder()
                .appId("5001121")
                .appName("快乐魔法")
                .useMediation(true)
                .debug(false)
                .supportMultiProcess(false)
                .allowShowNotify(true)
                .customController(new TTCustomController() {
                  @Override
                  public boolean isCanUseLocation() {
                    return false;
                  }

                  @Override
                  public boolean isCanUsePhoneState() {
                    return false;
                  }

                  @Override
                  public boolean isCanUseAndroidId() {
                    return false;
                  }

                  @Override
                  public boolean isCanUseWifiState() {
                    return false;
                  }

                  @Override
                  public boolean alist() {
                    return false;
                  }

                  @Override
                  public boolean isCanUseWriteExternal() {
                    return false;
                  }

                  @Override
                  public boolean isCanUsePermissionRecordAudio() {
                    return false;
                  }
                })
                .build());
        configured = true;
      }
      TTAdSdk.start(new TTAdSdk.Callback() {
        @Override
        public void success() {
          main.post(() -> {
            Log.i(TAG, "GroMore initialization succeeded");
            completeInit(generation, null);
          });
        }

        @Override
        public void fail(int code, String message) {
          main.post(() -> {
            Log.e(TAG, "GroMore initialization failed: " + code + ": " + message);
            completeInit(generation, code + ": " + message);
          });
        }
      });
    } catch (Exception e) {
      // A synchronous throw resolves all waiters before ensureReady returns.
      completeInit(generation, e.toString());
    }
  }

  // Ignores results from stale initialization attempts.
  private void completeInit(int generation, String error) {
    // Rejects results after destruction, results when no start is pending, and results from an
    // older generation.
    if (destroyed || !starting || generation != initGeneration) return;
    starting = false;
    ready = error == null;
    main.removeCallbacks(initTimeout);
    // Waiters run from a copy, with the shared list already cleared, so a waiter that calls
    // ensureReady again adds to a fresh list instead of the one being iterated.
    ArrayList<Consumer<String>> waiting = new ArrayList<>(initWaiters);
    initWaiters.clear();
    for (Consumer<String> waiter : waiting) waiter.accept(error);
  }

  private void load(RewardSession session, String userId) {
    // The 45-second load timeout is armed before the request, so a listener that never calls back
    // still ends the session.
    setTimeout(session, LOAD_TIMEOUT_MILLIS, "广告加载超时");
    try {
      AdSlot slot = new AdSlot.Builder()
          .setCodeId("102345678")
          .setOrientation(1)
          .setUserID(userId)
          .build();
      TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
        @Override
        public void onError(int code, String message) {
          main.post(() -> finish(session, "fail", code + ": " + message));
        }

        @Override
        public void onRewardVideoCached() {
          // The no-argument variant relies on the ad kept by onRewardVideoAdLoad; if none was
          // kept, show returns on the null ad and the load timeout decides the outcome.
          main.post(() -> show(session, session.ad));
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
          main.post(() -> retain(session, ad));
        }

        @Override
        public void onRewardVideoCached(TTRewardVideoAd ad) {
          main.post(() -> show(session, ad));
        }
      });
    } catch (Exception e) {
      finish(session, "fail", e.toString());
    }
  }

  private void retain(RewardSession session, TTRewardVideoAd ad) {
    if (!isActive(session)) {
      dispose(ad);
      return;
    }
    // The first ad delivered is kept; later ones are neither kept nor destroyed here.
    if (session.ad == null) session.ad = ad;
  }

  private void show(RewardSession session, TTRewardVideoAd ad) {
    if (!isActive(session)) {
      dispose(ad);
      return;
    }
    // showing stops the two cached callbacks from showing the same session twice.
    if (session.showing || ad == null) return;
    retain(session, ad);
    try {
      if (!PrivacyConsent.isAccepted(activity) || activity.isFinishing() || activity.isDestroyed()) {
        finish(session, "fail", "当前无法展示广告");
        return;
      }
      if (ad.getMediationManager() == null || !ad.getMediationManager().isReady()) {
        finish(session, "fail", "广告未就绪");
        return;
      }
      session.showing = true;
      ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
        @Override
        public void onAdShow() {
          main.post(() -> {
            if (!isActive(session)) return;
            session.shown = true;
            event(session, "shown");
          });
        }

        @Override
        public void onAdVideoBarClick() {}

        @Override
        public void onAdClose() {
          main.post(() -> {
            if (!isActive(session) || session.closeHandled) return;
            session.closeHandled = true;
            if (session.rewarded) finish(session, "success", "");
            else {
              // With no reward yet, cancelling waits 3 seconds: a close at 0 s followed by a
              // reward at 1 s finishes as success, while no reward by 3 s finishes as cancel.
              session.cancelTask = () -> finish(session, "cancel", "未达到奖励条件");
              main.postDelayed(session.cancelTask, COMPLETION_ERROR_DELAY_MILLIS);
            }
          });
        }

        @Override
        public void onVideoComplete() {}

        @Override
        public void onRewardArrived(boolean verified, int type, Bundle ext) {
          main.post(() -> {
            // A reward counts only after onAdShow and only if verified; repeated reward callbacks
            // are ignored.
            if (!isActive(session) || !session.shown || !verified || session.rewarded) return;
            session.rewarded = true;
            // A pending video-error failure is withdrawn once the reward arrives.
            if (session.errorTask != null) main.removeCallbacks(session.errorTask);
            event(session, "reward");
            // If the ad was already closed, the reward finishes the call; otherwise the close
            // handler finishes it.
            if (session.closeHandled) finish(session, "success", "");
          });
        }

        @Override
        public void onSkippedVideo() {}

        @Override
        public void onVideoError() {
          main.post(() -> {
            // Errors after a reward are ignored; each new error restarts the 3-second wait before
            // failing.
            if (!isActive(session) || session.rewarded) return;
            if (session.errorTask != null) main.removeCallbacks(session.errorTask);
            session.errorTask = () -> finish(session, "fail", "广告播放失败");
            main.postDelayed(session.errorTask, COMPLETION_ERROR_DELAY_MILLIS);
          });
        }

        @Override
        public void onRewardVerify(boolean verified, int amount, String name, int code, String message) {}
      });
      event(session, "loaded");
      // The 10-minute show timeout replaces the load timeout just before the ad is displayed.
      setTimeout(session, SHOW_TIMEOUT_MILLIS, "广告展示超时");
      ad.showRewardVideoAd(activity);
    } catch (Exception e) {
      finish(session, "fail", e.toString());
    }
  }

  private void event(RewardSession session, String stage) {
    JSONObject data = new JSONObject();
    try {
      data.put("token", session.token);
      data.put("stage", stage);
    } catch (Exception ignored) {}
    // Progress events are always sent with status "success" and do not answer the original call.
    bridge.emit("rewardVideoEvent", "success", data, "");
  }

  private void finish(RewardSession session, String status, String error) {
    // The first of timeout, error, close, cancel or destroy to arrive wins; later calls return
    // here.
    if (!isActive(session)) return;
    if ("fail".equals(status)) {
      Log.e(TAG, "Reward video failed: " + error);
    } else if ("cancel".equals(status)) {
      Log.w(TAG, "Reward video cancelled: " + error);
    }
    // Clearing active first turns any later callback for this session into a no-op.
    active = null;
    if (session.timeoutTask != null) main.removeCallbacks(session.timeoutTask);
    if (session.cancelTask != null) main.removeCallbacks(session.cancelTask);
    if (session.errorTask != null) main.removeCallbacks(session.errorTask);
    JSONObject data = new JSONObject();
    // "rewarded" tells the caller whether a verified reward arrived; a cancel, for example,
    // reports false.
    try { data.put("rewarded", session.rewarded); } catch (Exception ignored) {}
    bridge.respond(session.callId, "showRewardVideo", status, data, error);
    dispose(session.ad);
    session.ad = null;
  }

  private boolean isActive(RewardSession session) {
    return !destroyed && active == session;
  }

  private void dispose(TTRewardVideoAd ad) {
    try {
      // Cleanup errors are only logged, so finish always completes after responding.
      if (ad != null && ad.getMediationManager() != null) ad.getMediationManager().destroy();
    } catch (Exception e) {
      Log.w(TAG, "Ad cleanup failed", e);
    }
  }

  private void setTimeout(RewardSession session, long millis, String error) {
    // Each call replaces the previous timer, so at most one timeout is pending per session.
    if (session.timeoutTask != null) main.removeCallbacks(session.timeoutTask);
    session.timeoutTask = () -> finish(session, "fail", error);
    main.postDelayed(session.timeoutTask, millis);
  }

  /**
   * Per-request state, created in handle and released through finish.
   */
  private static final class RewardSession {
    String callId;
    String token;
    TTRewardVideoAd ad;
    boolean showing;
    boolean shown;
    boolean rewarded;
    boolean closeHandled;
    Runnable timeoutTask;
    Runnable cancelTask;
    Runnable errorTask;
  }
}
