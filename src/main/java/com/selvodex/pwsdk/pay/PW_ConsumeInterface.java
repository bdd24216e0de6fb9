package com.selvodex.pwsdk.pay;

/**
 * Result callback of a delivery notification.
 */
public interface PW_ConsumeInterface {
    void success();
    void failed();
}
