/*
 * Runs a password reset screen: the user enters a phone number, requests an SMS code, then submits
 * the code and the new password typed twice. onCreate reads the time of the next allowed SMS from
 * shared preferences. It then starts a background thread that posts to the handler every 200 ms,
 * so the code button shows a live countdown. Network calls to the password service run on new
 * threads. The close button and a successful reset both finish the activity and start a login on
 * another thread.
 */
package com.selvodex.pwsdk.forget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_PassWordService;

public class PW_ForgetPasswordActivity extends Activity implements View.OnClickListener {

    private EditText phoneEdit ;
    private EditText codeEdit ;
    private EditText newPass1Edit ;
    private EditText newPass2Edit ;

    private ImageButton eyesShowBtn ;
    private ImageButton confirmBtn ;
    private ImageButton closeBtn ;
    private ImageButton phoneCancelBtn ;
    private ImageButton codeCancelBtn ;
    private ImageButton pw1CancelBtn ;
    private ImageButton pw2CancelBtn ;
    private TextView smsBtn ;

    /**
     * Epoch milliseconds before which another code cannot be requested. It is shared by the
     * countdown, the saved instance state and the preferences key "next_sms_time1". It must be set
     * before refreshSmsLabel runs, because comparing it unboxes the value.
     */
    private  Long nextSmsTime1 = null ;
    private Boolean clickClose = false ;

    /**
     * When true, the next toggle reveals the first new password. It starts true, so the first tap
     * shows plain text.
     */
    private Boolean showPw = true ;

    /**
     * Binds each field and button from the inflated layout and routes every button's clicks to
     * onClick. It must run after setContentView, or the lookups find nothing.
     */
    private void addBtnInfo () {
        phoneEdit = findViewById(R.id.pw_forgetpw_phone);
        codeEdit = findViewById(R.id.pw_forgetpw_code);
        newPass1Edit = findViewById(R.id.pw_forgetpw_newpw1);
        newPass2Edit = findViewById(R.id.pw_forgetpw_newpw2);

        eyesShowBtn = findViewById(R.id.pw_forget_password_show);
        closeBtn = findViewById(R.id.pw_forgetpw_closeBtn);
        confirmBtn = findViewById(R.id.pw_forgetpw_btn);
        phoneCancelBtn = findViewById(R.id.phone_cancel_btn) ;
        codeCancelBtn = findViewById(R.id.code_cancel_btn) ;
        pw1CancelBtn = findViewById(R.id.password_cancel_btn) ;
        pw2CancelBtn = findViewById(R.id.pw_cancel_btn) ;

        smsBtn = findViewById(R.id.pw_forgetPw_code_btn) ;
        eyesShowBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);

        phoneCancelBtn.setOnClickListener(this);
        codeCancelBtn.setOnClickListener(this);
        pw1CancelBtn.setOnClickListener(this);
        pw2CancelBtn.setOnClickListener(this);
        smsBtn.setOnClickListener(this);
    }

    /**
     * The keyboard is hidden before finish, while this window still has the focused view. login is
     * then called off the UI thread.
     */
    private void closeActivity() {
        hideKeyBroad();
        finish();
        clickClose = true ;

        new Thread(new Runnable() {
            @Override
            public void run() {
                PW_MainService.getInstance().login();
            }
        }).start();
    }

    /**
     * getCurrentFocus can be null when no view has focus. The check skips hiding in that case
     * instead of asking for a token from nothing.
     */
    private void hideKeyBroad () {
        View view = this.getCurrentFocus() ;
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

   /**
    * Toggles only the first new-password field between visible and masked text; the second field
    * keeps its layout input type. Adding the flags works like OR because the class and variation
    * bits do not overlap.
    */
   private void refreshShowPassWord () {
       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               if (showPw) {
                   eyesShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_eye_open)) ;
                   newPass1Edit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_CLASS_TEXT);
                   showPw = false ;
               } else {
                   eyesShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show)) ;
                   newPass1Edit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                   showPw = true ;
               }
           }
       });

   }

    /**
     * A deadline that has passed, or is 0, enables the button with its default label. Otherwise
     * the remaining time shows as whole seconds, truncated: 45800 ms left shows "45s", and the
     * final partial second shows "0s".
     */
    private void refreshSmsLabel () {
        long currentTime = System.currentTimeMillis();
        if (nextSmsTime1 <= currentTime) {
            smsBtn.setEnabled(true);
            smsBtn.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
        } else {
            int leftSecs = (int) ((nextSmsTime1 - currentTime) / 1000);
            smsBtn.setText(leftSecs + "s");
            smsBtn.setEnabled(false);
        }
    }

    /**
     * Checks run locally and stop at the first failure with a toast: a trimmed phone number of at
     * least 11 characters, a code of at least 4, a password of at least 8, and two matching
     * passwords.
     */
    private void sendPasswordReq () {
        final String userId = phoneEdit.getText().toString().trim() ;
        final String smsCode = codeEdit.getText().toString().trim() ;
        final String newPw1 = newPass1Edit.getText().toString().trim() ;
        final String newPw2 = newPass2Edit.getText().toString().trim() ;

        if (userId.length() < 11) {
            PW_MainService.getInstance().showToastMessage("\u8bf7\u8f93\u5165\u6709\u6548\u7684\u624b\u673a\u53f7");
            return ;
        }

        if (smsCode.length() < 4) {
            PW_MainService.getInstance().showToastMessage("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u9a8c\u8bc1\u7801");
            return ;
        }

        if (newPw1.length() < 8 ) {
            PW_MainService.getInstance().showToastMessage("\u5bc6\u7801\u683c\u5f0f\u4e0d\u6b63\u786e");
            return ;
        }

        if (!newPw1.equals(newPw2)) {
            PW_MainService.getInstance().showToastMessage("\u4e24\u6b21\u5bc6\u7801\u4e0d\u4e00\u81f4");
            return ;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The phone number is passed as both of the first two arguments. On success the
                // screen closes through closeActivity, which also starts the login.
                PW_PassWordService.getInstance().forgetPasswordAct(userId,userId, smsCode,
                        newPw1, newPw2, new PW_ForgetPWInterface() {
                            @Override
                            public void resetPWFailure() {
                                PW_MainService.getInstance().showToastMessage("\u5fd8\u8bb0\u5bc6\u7801\u91cd\u7f6e\u5931\u8d25");
                            }
                            @Override
                            public void resetPWSuccess() {
                                closeActivity();
                            }
                        });
            }
        }).start();

    }

    /**
     * Disables the button at once and sets a deadline 60 × 1000 = 60000 ms from now. commit writes
     * the deadline synchronously, so reopening the screen within that minute resumes the
     * countdown.
     */
    private void startSmsCountdown () {
        smsBtn.setEnabled(false);
        final long expiresTime = System.currentTimeMillis() + 60 * 1000 ;

        SharedPreferences sharedPreferences = this.getSharedPreferences("pw_sdk_info1",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("next_sms_time1", expiresTime);
        editor.commit();
        nextSmsTime1 = expiresTime ;
        refreshSmsLabel();
    }

    /**
     * Applies the same 11-character phone rule as submit. The countdown starts before the request
     * thread, so further taps are blocked whether the send succeeds or not.
     */
    private void startSendSms () {
        final String phoneStr = phoneEdit.getText().toString().trim() ;
        if (phoneStr.length() < 11){
            PW_MainService.getInstance().showToastMessage("\u8bf7\u8f93\u5165\u6709\u6548\u7684\u624b\u673a\u53f7");
            return ;
        }
        startSmsCountdown();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PW_PassWordService.getInstance().sendCodeAct(phoneStr);
            }
        }).start();
    }

    @Override
    public void finish() {
        // Passing 0, 0 right after finish removes the closing animation.
        super.finish();
        overridePendingTransition(0,0);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requests immersive full-screen mode, hiding the navigation and status bars, before the
        // content view is set.
        getWindow().getDecorView().setSystemUiVisibility(
                 View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE  );

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_forget_password_layout);
        addBtnInfo();
        eyesShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show)) ;
        SharedPreferences sharedPreferences = getSharedPreferences("pw_sdk_info1",Context.MODE_PRIVATE);
        // The default of 0 means no countdown is pending, so the button starts enabled.
        nextSmsTime1 = sharedPreferences.getLong("next_sms_time1", 0);
        refreshSmsLabel();
        // Ticks the countdown label on the UI thread every 200 ms
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends once the activity is destroyed; interruptions are logged and
                // ticking continues.
                while (!isDestroyed()) {

                    try {
                        Thread.sleep(200);
                        // Message 0 reaches the handler, which refreshes the label. The sleep
                        // comes first, so the first tick after onCreate is 200 ms late, but
                        // onCreate has already drawn the label once.
                        handler.sendEmptyMessage(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // This runs after onCreate, so the saved value replaces the one just read from
        // preferences.
        nextSmsTime1 = savedInstanceState.getLong("next_send_time1") ;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the deadline under "next_send_time1", which differs from the preferences key
        // "next_sms_time1".
        outState.putLong("next_send_time1",nextSmsTime1);
        super.onSaveInstanceState(outState);
    }


    /**
     * The no-argument Handler binds to the looper of the thread that creates this activity, the UI
     * thread. That lets the ticker thread update views safely through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with what equal to 99 do nothing. Every other message, including the
            // ticker's 0, refreshes the countdown label.
            if (msg.what == 99){

            } else {
                refreshSmsLabel() ;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Clicks arrive on the UI thread, so each runOnUiThread here runs its task immediately.
        // Each clear button empties only its own field.
        int viewId = view.getId() ;
        if(viewId == R.id.pw_forgetpw_closeBtn) {
            closeActivity();
        } else if (viewId == R.id.phone_cancel_btn){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    phoneEdit.setText("");
                }
            });

        } else if (viewId == R.id.code_cancel_btn){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    codeEdit.setText("");
                }
            });

        } else if (viewId == R.id.password_cancel_btn){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newPass1Edit.setText("");
                }
            });

        } else if (viewId == R.id.pw_cancel_btn){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newPass2Edit.setText("");
                }
            });

        } else if (viewId == R.id.pw_forgetPw_code_btn){
            startSendSms();

        } else if (viewId == R.id.pw_forget_password_show){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshShowPassWord() ;
                }
            });

        } else if (viewId == R.id.pw_forgetpw_btn){
            sendPasswordReq();

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key down and key up, so only the close button or a successful reset
        // leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true ;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true ;
        }
        return super.onKeyUp(keyCode, event);
    }
}
