/*
 * Callback pair: success, or fail carrying an error text.
 */
package com.selvodex.pwsdk.register;

public interface PW_SmsCodeInterface {
    void success();
    void fail(String error);
}
