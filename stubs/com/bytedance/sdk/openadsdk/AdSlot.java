/* Stand-in for the ad SDK's ad request. */
package com.bytedance.sdk.openadsdk;

/**
 * Drops orientation and user id, which the real AdSlot keeps.
 */
public final class AdSlot {
    final String codeId;

    private AdSlot(String codeId) {
        this.codeId = codeId;
    }

    public static final class Builder {
        private String codeId;

        public Builder setCodeId(String value) {
            codeId = value;
            return this;
        }

        public Builder setOrientation(int value) {
            return this;
        }

        public Builder setUserID(String value) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(codeId);
        }
    }
}
