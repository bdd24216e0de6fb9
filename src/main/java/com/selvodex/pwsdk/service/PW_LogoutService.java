/*
 * Logout makes no server call; logoutAction clears the user first, so anything logoutSuccess
 * triggers already sees no logged-in user.
 */
package com.selvodex.pwsdk.service;

/**
 * 退出登录：清除当前用户后通知游戏
 */
public class PW_LogoutService {
    private static PW_LogoutService _instance = null;

    public static PW_LogoutService getInstance() {
        if (_instance == null) {
            _instance = new PW_LogoutService();
        }
        return _instance;
    }

    public void logoutAction() {
        PW_MainService.getInstance().setPwUserInfo(null);
        PW_MainService.getInstance().logoutSuccess();
    }
}
