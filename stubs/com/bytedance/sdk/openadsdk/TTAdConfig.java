/* Stand-in for the ad SDK's configuration; it keeps what the caller sets. */
package com.bytedance.sdk.openadsdk;

/**
 * Keeps only the app id and drops every other setting, which the real TTAdConfig keeps.
 */
public final class TTAdConfig {
    final String appId;

    private TTAdConfig(String appId) {
        this.appId = appId;
    }

    public static final class Builder {
        private String appId;

        public Builder appId(String value) {
            appId = value;
            return this;
        }

        public Builder appName(String value) {
            return this;
        }

        public Builder useMediation(boolean value) {
            return this;
        }

        public Builder debug(boolean value) {
            return this;
        }

        public Builder supportMultiProcess(boolean value) {
            return this;
        }

        public Builder allowShowNotify(boolean value) {
            return this;
        }

        public Builder customController(TTCustomController value) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(appId);
        }
    }
}
