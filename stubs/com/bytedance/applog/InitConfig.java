/* Stand-in for the Toutiao report SDK's configuration; it keeps the app id and channel. */
package com.bytedance.applog;

public final class InitConfig {
    final String appId;
    final String channel;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void setUriConfig(int value) {
    }

    public void setEnablePlay(boolean value) {
    }

    public void setLogger(ILogger logger) {
    }

    public void setAbEnable(boolean value) {
    }
}
