/*
 * Runs the SDK's login screen, offering account-and-password, device-bound tourist and WeChat
 * sign-in plus routes to registration and password recovery. Every button goes through onClick,
 * which sets loginType and calls startLogin. startLogin checks the agreement, hides the keyboard,
 * and then either passes the credentials to PW_LoginService or asks PW_WeiXinService for
 * authorization, closing the screen on success. onCreate prefills the fields from the
 * "pw_sdk_info" preferences and hides the WeChat and tourist options when PW_MainService has them
 * turned off. The back key is swallowed, so the screen can only be left through these paths.
 */
package com.selvodex.pwsdk.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.forget.PW_ForgetPasswordActivity;
import com.selvodex.pwsdk.register.PW_RegisterActivity;
import com.selvodex.pwsdk.service.PW_LoginService;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_WeiXinService;
import com.selvodex.pwsdk.terms.PW_AgreementControls;
import com.selvodex.pwsdk.util.PW_UserInfo;

public class PW_LoginActivity extends Activity implements View.OnClickListener {

    private  final static String TAG = "PW_LoginActivity";
    
    private static final int ALERT_WINDOW_PERMISSION_CODE = 100;

    private ImageButton touristBtn;
    private ImageButton loginBtn;
    private ImageButton phoneRegist;
    private ImageButton usernameCancel;
    private ImageButton passwordCancel;
    private RelativeLayout weChatNode;
    private ImageButton weChatBtn;
    private ImageButton passwordIsShowBtn;



        /**
         * Credentials last used: onCreate fills them from the saved preferences, and startLogin
         * overwrites them from the edit boxes for normal login or with the device UUID and an
         * empty password for tourist login.
         */
        public String username = "";
        public String password = "";


    /**
     * One of "normal", "tourist" or "wechat", set by onClick right before startLogin; the "normal"
     * default only matters until a button is pressed.
     */
    public String loginType = "normal";

    /**
     * True while the password is masked, meaning the next tap on the eye button should reveal it;
     * the toggle in onClick flips it together with the icon and the input type.
     */
    private Boolean showPw = true;

    private EditText userNameEdit;
    private EditText passwordEdit;

    private TextView forgetPW;


    /** 隐藏输入法 */
    private void hideKeyBroad(){
        // Only a focused view attached to a window has a token the input method can act on; with
        // no focus there is nothing to hide.
        View currentFocus = this.getCurrentFocus();
        if (currentFocus != null && currentFocus.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }




    private void registToWx(){
    }

    private void sendReqToWx(){
    }

    /**
     * The agreement check comes first, so no branch, WeChat included, runs until the terms are
     * accepted.
     */
    private void startLogin(){
        /** 检查验证协议 */
        if (!PW_AgreementControls.requireAccepted(this)) return;
        hideKeyBroad();

        // Raised before validation, so it is already set even when an empty field makes the method
        // return below.
        PW_MainService.getInstance().canLoginStatusCallback = true;

        // Normal login rereads the edit boxes on every attempt, so values prefilled by onCreate
        // count only if they are still in the fields; an empty account is reported before an empty
        // password.
        if (loginType.equals("normal")) {
            username = userNameEdit.getText().toString();
            password = passwordEdit.getText().toString();

            if (TextUtils.isEmpty(username)) {
                PW_MainService.getInstance().showToastMessage("请输入帐号");
                return;
            }

            if (TextUtils.isEmpty(password)) {
                PW_MainService.getInstance().showToastMessage("请输入密码");
                return;
            }


        }else if (loginType.equals("tourist")){

            // Tourist login uses the device UUID as the account name with an empty password and
            // then reaches the same loginAction call as normal login.
            username = PW_MainService.getInstance().getDeviceUUID();
            password = "";
        }else if(loginType.equals("wechat")){
            // WeChat login skips loginAction entirely: PW_WeiXinService makes the request, and
            // this listener only closes the screen or shows the error.
            PW_WeiXinService.getInstance().sendAuthRequest(new PW_LoginInterface() {
                @Override
                public void loginSuccess(PW_UserInfo userInfo) {
                    // finish goes through runOnUiThread so it runs on the main thread, whatever
                    // thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PW_LoginActivity.this.finish();

                        }
                    });
                }

                @Override
                public void loginFail(String error) {
                    PW_MainService.getInstance().showToastMessage("登陆失败:" + error);
                }
            });

            // This return keeps the WeChat case from falling through to loginAction below.
            return;
        }

        // Normal and tourist logins meet here. The screen closes only on success and stays open on
        // failure so the user can try again.
        PW_LoginService.getInstance().loginAction(loginType,username, password, new PW_LoginInterface() {
            @Override
            public void loginSuccess(PW_UserInfo userInfo) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PW_LoginActivity.this.finish();

                                }
                            });
            }

            @Override
            public void loginFail(String error) {
                PW_MainService.getInstance().showToastMessage( "登陆失败:" + error);
            }
        }, this);
    }

    /**
     * After super.finish, passing zero for both animations removes the exit transition, which also
     * applies when onClick closes this screen after opening another.
     */
    @Override
    public void finish() {
        super.finish();


        // 取消过渡动画
        overridePendingTransition(0, 0);
    }

    /**
     * Dispatches on the clicked view's id. The three login buttons set loginType and call
     * startLogin, while register and forget-password open their own activity and close this one.
     */
    @Override
    public void onClick (View view){
        int id = view.getId();
        if (id == R.id.pw_tourist_button) {
            loginType = "tourist";
            startLogin();
        } else if (id == R.id.pw_login_loginBtn) {

            loginType = "normal";
            startLogin();
        }else if (id == R.id.pw_wechat_login_btn) {

            // The WeChat setting is checked again even though onCreate hides that node, so a
            // disabled option can only produce a toast.
            if (!PW_MainService.getInstance().isOpenWxLogin()) {
                PW_MainService.getInstance().showToastMessage("快捷登录暂未开放");
                return;
            }

            loginType = "wechat";
            startLogin();
        }else if (id == R.id.pw_login_registerBtn) {

            if (!PW_MainService.getInstance().isOpenRegister()){
                PW_MainService.getInstance().showToastMessage("注册未开放");
                return;
            }

            // This screen is finished after starting registration, so leaving registration does
            // not return here.
            Intent intent = new Intent(this, PW_RegisterActivity.class);
            startActivity(intent);
            finish();
        }else if (id == R.id.pw_username_cancel) {
            // onClick already runs on the main thread, so runOnUiThread clears the field at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userNameEdit.setText("");
                }
            });
        }else if (id == R.id.pw_password_cancel){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    passwordEdit.setText("");

                }
            });
        }else if (id == R.id.pw_showPw_btn){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With showPw true the field is masked, so this branch reveals the text,
                    // switches to the open-eye icon and records the shown state by setting showPw
                    // to false.
                    if (showPw){
                        passwordIsShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_eye_open));
                        passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        showPw = false;
                    }else {
                        passwordIsShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show));
                        passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        showPw = true;
                    }
                }
            });
        }else if (id == R.id.pw_forgetTv1) {
            // As with registration, the screen closes after the forgot-password activity is
            // started.
            Intent intent = new Intent(this, PW_ForgetPasswordActivity.class);
            startActivity(intent);
            finish();

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The system UI flags are applied before super.onCreate and setContentView, hiding the
        // status and navigation bars in immersive mode so the layout fills the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 布局延伸到状态栏下面
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 布局延伸到导航栏下面
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pw_login_layout);

        // Called after setContentView, so the layout is already in place when the agreement
        // controls are bound.
        PW_AgreementControls.bind(this);

        forgetPW = findViewById(R.id.pw_forgetTv1);

        touristBtn = findViewById(R.id.pw_tourist_button);
        loginBtn = findViewById(R.id.pw_login_loginBtn);
        phoneRegist = findViewById(R.id.pw_login_registerBtn);
        usernameCancel = findViewById(R.id.pw_username_cancel);
        weChatNode = findViewById(R.id.pw_wechat_login_node);
        weChatBtn = findViewById(R.id.pw_wechat_login_btn);

        userNameEdit = findViewById(R.id.pw_login_username);
        passwordEdit = findViewById(R.id.pw_login_password);
        passwordIsShowBtn = findViewById(R.id.pw_showPw_btn);
        passwordCancel = findViewById(R.id.pw_password_cancel);


        touristBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        phoneRegist.setOnClickListener(this);
        usernameCancel.setOnClickListener(this);
        passwordIsShowBtn.setOnClickListener(this);
        passwordCancel.setOnClickListener(this);
        weChatBtn.setOnClickListener(this);
        forgetPW.setOnClickListener(this);
        // Starts with the closed-eye icon, which matches the masked state that showPw true stands
        // for.
        passwordIsShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show));
        SharedPreferences preferences =getSharedPreferences("pw_sdk_info",MODE_PRIVATE);
        username = preferences.getString("last_login_username","");
        password = preferences.getString("last_login_password","");
        // The saved password is filled in only when a saved username exists; otherwise both fields
        // keep their layout defaults.
        if (!(TextUtils.isEmpty(username))){
            userNameEdit.setText(username);
            passwordEdit.setText(password);
        }

        // A disabled WeChat login removes its whole node from the layout, not just the button.
        if (!PW_MainService.getInstance().isOpenWxLogin()){
            weChatNode.setVisibility(View.GONE);
        }

        if (!PW_MainService.getInstance().isCanTouristLogin){
            touristBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on both key-down and key-up, so the system never closes this
        // screen on back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Only delegates to the superclass; finish calls it with 0, 0.
     */
    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }
}
