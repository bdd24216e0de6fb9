/*
 * Registers an account by phone: onCreate binds the four inputs and three buttons, and onClick
 * routes each tap by view id. sendSmsCode and register check the inputs locally and show a toast
 * for the first check that fails before they call PW_RegisterService. After a successful
 * registration, the activity logs in with the phone and password the service returns, passing
 * itself as the context, and finishes once login succeeds. The hardware back key is swallowed, so
 * the back button is the only way back to login.
 */
package com.selvodex.pwsdk.register;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.service.PW_LoginService;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_RegisterService;
import com.selvodex.pwsdk.util.PW_UserInfo;

/**
 * Phone registration: phone, SMS code and a password entered twice. A new account is logged in at
 * once; the back button returns to the login screen.
 */
public class PW_RegisterActivity extends Activity implements View.OnClickListener {

    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private EditText passwordAgainEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every id looked up below must come from this layout; otherwise findViewById returns null
        // and the setOnClickListener calls throw.
        setContentView(R.layout.pw_regist_layout);
        phoneEdit = findViewById(R.id.pw_register_phone_edit);
        codeEdit = findViewById(R.id.pw_register_smsCode_edit);
        passwordEdit = findViewById(R.id.pw_register_PW_edit);
        passwordAgainEdit = findViewById(R.id.pw_register_againPW_edit);
        findViewById(R.id.pw_code_btn).setOnClickListener(this);
        findViewById(R.id.regBtn).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ids are compared one at a time; a view with any other id does nothing.
        int id = view.getId();
        if (id == R.id.pw_code_btn) {
            sendSmsCode();
        } else if (id == R.id.regBtn) {
            register();
        } else if (id == R.id.backBtn) {
            // The screen closes before login() is called, so the login screen reopens in its
            // place.
            finish();
            PW_MainService.getInstance().login();
        }
    }

    private void sendSmsCode() {
        String phone = phoneEdit.getText().toString().trim();
        // Only the trimmed length is checked: any text of 11 or more characters is sent, and "
        // 1380013800" (10 after trimming) is rejected with a toast.
        if (phone.length() < 11) {
            PW_MainService.getInstance().showToastMessage("请输入有效的手机号");
            return;
        }
        // Both callbacks only show a toast, and the code button stays enabled, so each tap sends a
        // new request.
        PW_RegisterService.getInstance().smsCodeAction(phone, new PW_SmsCodeInterface() {
            @Override
            public void success() {
                PW_MainService.getInstance().showToastMessage("验证码已发送");
            }

            @Override
            public void fail(String error) {
                PW_MainService.getInstance().showToastMessage(error);
            }
        });
    }

    /**
     * Same minimum lengths as the bind and password screens: phone 11, code 4, password 8.
     */
    private void register() {
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        // The checks run in order and stop at the first failure, so an empty form reports only the
        // phone message.
        if (phone.length() < 11) {
            PW_MainService.getInstance().showToastMessage("请输入有效的手机号");
            return;
        }
        if (code.length() < 4) {
            PW_MainService.getInstance().showToastMessage("请输入四位有效验证码");
            return;
        }
        // The password is trimmed first, so spaces at either end don't count: " abc12345 " counts
        // as 8 characters and passes.
        if (password.length() < 8) {
            PW_MainService.getInstance().showToastMessage("请输入8到18位有效字符");
            return;
        }
        // The confirmation is trimmed the same way, so "pass1234 " matches "pass1234".
        if (!password.equals(passwordAgainEdit.getText().toString().trim())) {
            PW_MainService.getInstance().showToastMessage("两次密码不一致");
            return;
        }
        PW_RegisterService.getInstance().registerAction(phone, code, password, new PW_RegisterInterface() {
            @Override
            public void registerSuccess() {
                // The shared flag on PW_MainService is set to true before the login call below
                // starts.
                PW_MainService.getInstance().canLoginStatusCallback = true;
                PW_RegisterService service = PW_RegisterService.getInstance();
                // The phone and password come from PW_RegisterService's getters, not from the edit
                // fields.
                PW_LoginService.getInstance().loginAction("normal", service.getPhone(), service.getPassword(),
                        new PW_LoginInterface() {
                            @Override
                            public void loginSuccess(PW_UserInfo userInfo) {
                                // finish is posted to the UI thread because the login callback may
                                // arrive on another thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void loginFail(String error) {
                                // On login failure the screen stays open and shows only this
                                // toast.
                                PW_MainService.getInstance().showToastMessage("登陆失败:" + error);
                            }
                        }, PW_RegisterActivity.this);
            }

            @Override
            public void registerFail(String error) {
                PW_MainService.getInstance().showToastMessage(error);
            }
        });
    }

    @Override
    public void finish() {
        // Calling overridePendingTransition(0, 0) right after finish removes the closing
        // animation.
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // As on the login screen, back is swallowed; the back button returns to login.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true on both key down and key up consumes back, so the default finish
            // never runs.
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
