/*
 * Stand-in for the Cocos engine's script bridge (the engine cannot be had here). The native side
 * registers with setCallback and answers with sendToScript; the script side's part is played by
 * sendToNative, which delivers a message to the native callback, and by setScriptCallback, which
 * receives what the native side sends.
 */
package com.cocos.lib;

public final class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback nativeCallback;
    private static ICallback scriptCallback;

    private JsbBridge() {
    }

    public static synchronized void setCallback(ICallback callback) {
        nativeCallback = callback;
    }

    public static void sendToScript(String arg0, String arg1) {
        ICallback target;
        synchronized (JsbBridge.class) {
            target = scriptCallback;
        }
        if (target != null) target.onScript(arg0, arg1);
    }

    /** The script side's jsb.bridge.sendToNative. */
    public static void sendToNative(String arg0, String arg1) {
        ICallback target;
        synchronized (JsbBridge.class) {
            target = nativeCallback;
        }
        if (target != null) target.onScript(arg0, arg1);
    }

    /** The script side's jsb.bridge.onNative. */
    public static synchronized void setScriptCallback(ICallback callback) {
        scriptCallback = callback;
    }
}
