/*
 * Callback pair reporting whether a registration succeeded, or why it failed.
 */
package com.selvodex.pwsdk.register;

public interface PW_RegisterInterface {
    void registerSuccess();
    void registerFail(String error);
}
