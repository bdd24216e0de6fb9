/*
 * Collects a name and an ID number and sends them to PW_RealNameService on a background thread,
 * closing on success and toasting the error otherwise. onCreate() decides whether the user may
 * enter the game. The answer is no when there is no user info, or when PW_MainService has
 * isIndulge set and the user's indulgence_is_login is not 1. That decision drives the close
 * button, which either finishes and reports login success or goes through backLogin(). The back
 * key is swallowed and the font scale is held at 1.
 */
package com.selvodex.pwsdk.realname;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_RealNameService;

/**
 * 实名认证界面
 */
public class PW_RealNameActivity extends Activity {
    private ImageButton closeBtn;        // 关闭按钮
    private ImageButton confirmBtn;        // 确认按钮
    private EditText realNameEdit;      // 姓名
    private EditText identifyEdit;      // 身份证号码
    private boolean isCanLogin;         // 是否允许登陆


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    @Override
    public Resources getResources() {
        // Resetting to a default configuration whenever the font scale is not 1 keeps the layout
        // at its designed text size whatever the system font setting is.
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            Configuration config=new Configuration();
            config.setToDefaults();
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_real_name_layout);
        closeBtn = findViewById(R.id.pw_realName_close);
        confirmBtn = findViewById(R.id.pw_realName_btn);
        realNameEdit = findViewById(R.id.pw_realName_edit);
        identifyEdit = findViewById(R.id.pw_identify_edit);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                realNameAct();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the game login has already succeeded, closing just dismisses the page.
                if(PW_MainService.getInstance().loginGameSuccess){
                    finish();
                    return;
                }
                if(isCanLogin){
                    finish();
                    PW_MainService.getInstance().loginSuccess();
                }else{
                    backLogin();
                }
            }
        });
        isCanLogin = true;
        // This early return comes after the listeners are set, so both buttons still work and
        // closing goes to backLogin().
        if(PW_MainService.getInstance().getPwUserInfo()==null){
            isCanLogin = false;
            return;
        }
        if (PW_MainService.getInstance().isIndulge) {
            if (PW_MainService.getInstance().getPwUserInfo().indulgence_is_login != 1) {
                // 提示信息,不允许登陆游戏
                isCanLogin = false;
            }
        }
    }
    /**
     * Makes backLogin() need two presses: the first only shows the user's indulgence message, and
     * the second leaves.
     */
    private boolean okBack = false;
    private void backLogin(){
        if(!okBack){
            okBack = true;
            if(PW_MainService.getInstance().getPwUserInfo()==null){
                return;
            }
            PW_MainService.getInstance().showToastMessage(PW_MainService.getInstance().getPwUserInfo().indulgence);
            return;
        }
        // On the second press the page finishes and shows the message again. It then turns off
        // auto_login in the "pw_sdk_info" preferences and drops the user info, all before login()
        // runs; commit() writes synchronously.
        finish();
        if(PW_MainService.getInstance().getPwUserInfo()!=null){
            PW_MainService.getInstance().showToastMessage(PW_MainService.getInstance().getPwUserInfo().indulgence);
        }
        SharedPreferences sharedPreferences = PW_MainService.getInstance().getContext()
                .getSharedPreferences( "pw_sdk_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("auto_login", false);
        editor.commit();
        PW_MainService.getInstance().setPwUserInfo(null);
        PW_MainService.getInstance().login();
    }
    /**
     * 实名认证
     */
    private void realNameAct(){
        final String realname = realNameEdit.getText().toString().trim();
        final String identifyNum = identifyEdit.getText().toString().trim();
        if("".equals(realname)){
            PW_MainService.getInstance().showToastMessage("请输入姓名");
            return;
        }
        // The ID must be at least 10 characters after trimming, so a 9-character entry is refused
        // without contacting the service.
        if(identifyNum.length()<10){
            PW_MainService.getInstance().showToastMessage("请输入有效的身份证号");
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                PW_RealNameService.getInstance().authenticationAct(realname, identifyNum, new PW_RealNameInterface() {
                    @Override
                    public void sendFailure(String err) {
                        PW_MainService.getInstance().showToastMessage(err);
                    }

                    @Override
                    public void sendSuccess() {
                        finish();
                    }
                });
            }
        };
        // The request runs on a new thread rather than the UI thread.
        new Thread(run).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
