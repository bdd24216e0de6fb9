package com.selvodex.pwsdk.realname;

public interface PW_RealNameInterface {
    /**
     * err is the server's message, or null when the request did not reach it.
     */
    void sendFailure(String err);
    void sendSuccess();
}
