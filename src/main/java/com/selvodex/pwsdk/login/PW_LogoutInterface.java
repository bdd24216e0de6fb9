/*
 * Single callback telling the caller that logging out has succeeded.
 */
package com.selvodex.pwsdk.login;

public interface PW_LogoutInterface {

    /**
     * 退出登录成功
     */
    public void logoutSuccess();
}
