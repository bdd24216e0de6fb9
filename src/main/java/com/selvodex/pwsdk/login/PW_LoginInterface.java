/*
 * Login result callbacks: success carries the user info, and failure carries an error message.
 */
package com.selvodex.pwsdk.login;

import com.selvodex.pwsdk.util.PW_UserInfo;

public interface PW_LoginInterface {

    /**
     * 登录成功
     */
    public void loginSuccess(PW_UserInfo userInfo);

    /**
     * 登录失败
     */
    public void loginFail(String error);
}
