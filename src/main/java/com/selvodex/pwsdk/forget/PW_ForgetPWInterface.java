/*
 * Callbacks that report whether a password reset succeeded or failed.
 */
package com.selvodex.pwsdk.forget;

public interface PW_ForgetPWInterface {
    void resetPWSuccess();
    void resetPWFailure();
}
