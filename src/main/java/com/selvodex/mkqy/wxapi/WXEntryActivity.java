/*
 * Receives the WeChat SDK result of a login or share request and turns it into a call on
 * PW_MainService. onCreate hands the launching intent and this activity to handleIntentWeiXin, and
 * the outcome is routed in onResp. The back key is swallowed, so the screen closes only through
 * the finish calls in onResp.
 */
package com.selvodex.mkqy.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.selvodex.pwsdk.service.PW_MainService;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity
        implements IWXAPIEventHandler {

    //登录微信返回
    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    // 分享微信返回
    private static final int RETURN_MSG_TYPE_SHARE = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself is passed as the event-handler argument; this is the only place in
        // the class where the launching intent is used.
        PW_MainService.getInstance().handleIntentWeiXin(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on both key down and key up, so the user cannot leave this screen by
        // hand.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Any error code other than ERR_OK closes the activity without a login or share.
        switch (baseResp.errCode) {
            // A denied or cancelled authorisation shows the same login-failure toast, whatever
            // kind of request it answered.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                PW_MainService.getInstance().showToastMessage("微信登录失败");
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                // getType separates a login reply (1) from a share reply (2). Any other type
                // matches no case and calls no finish.
                switch (baseResp.getType()) {
                    case RETURN_MSG_TYPE_LOGIN:
                        // The cast holds because type 1 replies are SendAuth.Resp. Its code is
                        // handed unchanged to loginWeiXin.
                        String code = ((SendAuth.Resp) baseResp).code;

                        PW_MainService.getInstance().loginWeiXin(code);
                        finish();
                        break;
                    case RETURN_MSG_TYPE_SHARE:
                        PW_MainService.getInstance().sharedSuccessWeiXin();
                        finish();
                        break;
                }
                break;
            default:
                finish();
                break;
        }
    }
}
