package com.selvodex.pwsdk.realname;

public interface PW_RealNameInterface {
    /**
     * err is the server's message, or null when the request did not reach it or its reply could
     * not be read.
     */
    void sendFailure(String err);
    void sendSuccess();
}
