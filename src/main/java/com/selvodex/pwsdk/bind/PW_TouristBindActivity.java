/*
 * Shows the prompt that follows a tourist login and decides whether that login may go ahead.
 * onCreate reads the main service's isIndulge flag and the user info, stores the verdict in
 * isCanLogin and sets the labels. onClickAct then reads isCanLogin. Confirm either completes the
 * login or resets it and starts login again. The bind button moves to the phone-binding screen.
 * The back key is disabled, so these buttons are the only way out.
 */
package com.selvodex.pwsdk.bind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;

public class PW_TouristBindActivity extends Activity {

    private TextView tipsLabel;
    private TextView okLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_tourist_bind_layout);
        tipsLabel = findViewById(R.id.pw_tourist_tips_label);
        okLabel = findViewById(R.id.pw_tourist_ok_des);
        isCanLogin = true;
        // Login is blocked only when isIndulge is set and indulgence_is_login is any value other
        // than 1. In that case the confirm label becomes a return-to-login prompt and the user
        // info's indulgence text is shown.
        if (PW_MainService.getInstance().isIndulge && PW_MainService.getInstance().getPwUserInfo().indulgence_is_login != 1) {
            isCanLogin = false;
            okLabel.setText("返回登录");
            tipsLabel.setText(PW_MainService.getInstance().getPwUserInfo().indulgence);
            tipsLabel.setVisibility(View.VISIBLE);
        }else {
            tipsLabel.setVisibility(View.GONE);
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0,0 suppresses the exit transition animation.
        overridePendingTransition(0,0);
    }

    /**
     * 是否可以允许登录
     */
    private boolean isCanLogin;

    public void onClickAct(View v) {
        int id = v.getId();

        if(id == R.id.pw_confirm_btn){
            // The activity finishes before either branch runs, so it closes whether login proceeds
            // or restarts.
            this.finish();
            if (isCanLogin) {
                PW_MainService.getInstance().loginSuccess();
            }else{
                // The auto_login flag in pw_sdk_info is cleared with a synchronous commit, and the
                // cached user info is dropped, before login is called again.
                SharedPreferences.Editor editor = PW_MainService.getInstance().getContext()
                        .getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE).edit();
                editor.putBoolean("auto_login",false);
                editor.commit();
                PW_MainService.getInstance().setPwUserInfo(null);
                PW_MainService.getInstance().login();
            }
        }else if(id == R.id.pw_tourist_bind_btn){
            // Opens the phone-binding screen and closes this one. Leaving that screen goes through
            // the bind service's startOpenActivity, not through the back stack.
            Intent intent = new Intent(this, PW_TouristBindByPhoneActivity.class);
            this.startActivity(intent);
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

}
