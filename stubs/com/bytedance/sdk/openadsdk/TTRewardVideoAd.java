/* Stand-in for a loaded reward ad: showing it plays to the end, rewards and closes at once. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Callbacks run synchronously inside showRewardVideoAd and nothing is shown; the real SDK opens
 * its own ad screen and calls back later.
 */
public final class TTRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onRewardArrived(boolean verified, int type, Bundle extra);

        void onSkippedVideo();

        void onVideoError();

        void onRewardVerify(boolean verified, int amount, String name, int code, String message);
    }

    public final class MediationManager {
        public boolean isReady() {
            return !destroyed;
        }

        public void destroy() {
            destroyed = true;
        }
    }

    private final MediationManager mediationManager = new MediationManager();
    private RewardAdInteractionListener listener;
    private boolean destroyed;

    public MediationManager getMediationManager() {
        return mediationManager;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener value) {
        listener = value;
    }

    public void showRewardVideoAd(Activity activity) {
        if (destroyed || listener == null) return;
        listener.onAdShow();
        listener.onVideoComplete();
        listener.onRewardArrived(true, 0, new Bundle());
        listener.onAdClose();
    }
}
