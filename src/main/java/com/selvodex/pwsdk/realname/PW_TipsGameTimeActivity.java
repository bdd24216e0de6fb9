/*
 * Shows a fixed game-time notice whose confirm button decides how login continues. onCreate()
 * allows login unless PW_MainService has isIndulge set and the user's indulgence_is_login is not
 * 1. On confirm the page closes, and nothing more happens if the game login already succeeded. If
 * login is allowed it is reported as successful. Otherwise the user's indulgence message is shown
 * and the stored session is cleared before login starts again.
 */
package com.selvodex.pwsdk.realname;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;

/**
 * 警告界面
 */
public class PW_TipsGameTimeActivity extends Activity {
      private ImageButton confirmBtn;        // 确认按钮
      private boolean isCanLogin;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_tips_game_time_layout);
         confirmBtn = findViewById(R.id.pw_tips_game_time_ok_btn);
         confirmBtn.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 confirmAct();
             }
         });

        isCanLogin = true;
        if(PW_MainService.getInstance().isIndulge){
            if(PW_MainService.getInstance().getPwUserInfo().indulgence_is_login!=1){
                // 提示信息,不允许登陆游戏
                isCanLogin = false;
            }
        }
    }

    /**
     * 确认后继续登录或返回登录界面
     */
    private void confirmAct(){
        finish();
        if(PW_MainService.getInstance().loginGameSuccess){
            return;
        }
        if(isCanLogin){
            PW_MainService.getInstance().loginSuccess();
            return;
        }else{
            PW_MainService.getInstance().showToastMessage(PW_MainService.getInstance().getPwUserInfo().indulgence);
        }

        // Turning off auto_login in "pw_sdk_info" and clearing the user info both happen before
        // login() runs. commit() writes synchronously, so the flag is stored by then.
        SharedPreferences sharedPreferences = PW_MainService.getInstance().getContext()
                .getSharedPreferences( "pw_sdk_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("auto_login", false);
        editor.commit();
        PW_MainService.getInstance().setPwUserInfo(null);
        PW_MainService.getInstance().login();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on both key down and key up, leaving the confirm button as the only
        // exit.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    }
