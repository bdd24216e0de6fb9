/*
 * Callback for a share action that reports only success.
 */
package com.selvodex.pwsdk.login;

public interface PW_ShareInterface {

    /**
     * 分享成功
     */
    public void shareSuccess();



}
