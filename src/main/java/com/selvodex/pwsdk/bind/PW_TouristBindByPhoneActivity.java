/*
 * Binds a tourist account to a phone number, a password and an SMS code. initBtnInfo wires every
 * button to onClick and starts a background thread that posts to handler every 200 ms. handler
 * calls refreshCodeBtn, which derives the SMS button's label and enabled state from nextSmsTime.
 * sendCodeAction moves nextSmsTime 60 seconds ahead and asks PW_RegisterService for a code.
 * judgeIsCanBind validates the three fields and calls PW_TouristBindService.startBind on a new
 * thread, finishing when confirmBind is called back. The back key is disabled, so the screen is
 * left through the back button or a confirmed bind.
 */
package com.selvodex.pwsdk.bind;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.register.PW_SmsCodeInterface;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_RegisterService;
import com.selvodex.pwsdk.service.PW_TouristBindService;

public class PW_TouristBindByPhoneActivity extends Activity implements View.OnClickListener{

    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private ImageButton closeBtn;
    private ImageButton bindBtn;
    private TextView smsBtn;
    private ImageButton showPWBtn;
    /**
     * true means the password is currently hidden and the next toggle will reveal it.
     */
    private boolean showPw = true;
    private ImageButton phoneCancelBtn;
    private ImageButton codeCancelBtn;
    private ImageButton passWordCancelBtn;
    private Long nextSmsTime= 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_tourist_bind_by_phone_layout);
        initBtnInfo();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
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

    private void hideKeyBroad() {
        // Both the focused view and its window token are checked, so nothing happens when no view
        // has focus.
        if (this.getCurrentFocus() != null
                && this.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(this.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void initBtnInfo() {

        phoneEdit = findViewById(R.id.pw_bind_phone_edit);
        passwordEdit = findViewById(R.id.pw_bind_PW_edit);
        codeEdit = findViewById(R.id.pw_bind_smsCode_edit);
        closeBtn = findViewById(R.id.pw_bind_backBtn);
        bindBtn = findViewById(R.id.pw_bind_Btn);
        smsBtn = findViewById(R.id.pw_bind_code_btn);
        showPWBtn = findViewById(R.id.pw_bind_password_show);

        phoneCancelBtn = findViewById(R.id.pw_bind_phone_cancel_btn);
        codeCancelBtn = findViewById(R.id.pw_bind_code_cancel_btn);
        passWordCancelBtn = findViewById(R.id.pw_bind_password_cancel_btn);

        closeBtn.setOnClickListener(this);
        bindBtn.setOnClickListener(this);
        smsBtn.setOnClickListener(this);
        showPWBtn.setOnClickListener(this);
        phoneCancelBtn.setOnClickListener(this);
        codeCancelBtn.setOnClickListener(this);
        passWordCancelBtn.setOnClickListener(this);
        // This icon matches the hidden-password state that showPw starting at true describes.
        showPWBtn.setImageDrawable(getResources().getDrawable(
                R.drawable.pw_password_show));
        // Draws the button once straight away, so its state is correct before the first 200 ms
        // tick.
        refreshCodeBtn();

        // 定时刷新验证码按钮的倒计时
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posts message 0 every 200 ms so the countdown label updates on the handler's
                // thread, until the activity is destroyed. The handler field is set when the
                // activity is constructed, before onCreate starts this thread.
                while (!isDestroyed()) {
                    try {
                        // The sleep comes before the send, so the first tick arrives about 200 ms
                        // after start. An interrupt only prints a stack trace and the loop
                        // continues.
                        Thread.sleep(200);
                        handler.sendEmptyMessage(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }

    private void judgeIsCanBind() {
        // All three values are trimmed before the length checks, so surrounding spaces neither
        // count toward the minimums nor get sent.
        String phone = phoneEdit.getText().toString().trim();
        String pw = passwordEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();

        // Only minimum lengths are checked: 11 for the phone, 8 for the password and 4 for the
        // code. The first failing check shows its toast and stops, so a 10-digit phone with a
        // valid password reports only the phone.
        if(phone.length() < 11){
            PW_MainService.getInstance().showToastMessage("请输入有效的手机号");
            return;
        }

        if(pw.length() < 8){
            PW_MainService.getInstance().showToastMessage("请输入8到18位有效字符");
            return;
        }

        if(code.length() < 4){
            PW_MainService.getInstance().showToastMessage("请输入四位有效验证码");
            return;
        }

        // The bind request runs off the UI thread. cancelBind does nothing, so the screen stays
        // open with its input kept for another try.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PW_TouristBindService.getInstance().startBind(pw, phone, code, new PW_TouristBindInterface() {
                    @Override
                    public void confirmBind() {

                        PW_TouristBindByPhoneActivity.this.finish();
                    }

                    @Override
                    public void cancelBind() {

                    }
                });
            }
        }).start();
    }

    /**
     * nextSmsTime is the epoch millisecond at which the SMS button is enabled again. Its
     * starting value of 0 means enabled at once.
     */
    private void refreshCodeBtn() {
        long currentTime = System.currentTimeMillis();
        if (nextSmsTime <= currentTime) {
            smsBtn.setEnabled(true);
            smsBtn.setText("获取验证码");
        } else {
            // Integer division truncates. With nextSmsTime 59 500 ms ahead the label reads 59s,
            // and during the last 999 ms it reads 0s until nextSmsTime is reached.
            int diffTime = (int) ((nextSmsTime - currentTime) / 1000);
            smsBtn.setText(diffTime + "s");
            smsBtn.setEnabled(false);
        }
    }
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages whose what is 66 are ignored. The polling thread sends 0, which reaches
            // refreshCodeBtn.
            if (msg.what == 66) {

            } else {
                refreshCodeBtn();

            }
        }
    };

    private void refreshShowPassWord() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // setInputType replaces the whole type, so TYPE_CLASS_TEXT is included in both
                // branches alongside the password variation.
                if (showPw) {
                    showPWBtn.setImageDrawable(getResources().getDrawable(
                            R.drawable.pw_eye_open));
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPw = false;
                } else {
                    showPWBtn.setImageDrawable(getResources().getDrawable(
                            R.drawable.pw_password_show));
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPw = true;
                }
            }
        });
    }

    private void sendCodeAction() {
        hideKeyBroad();
        // Unlike in judgeIsCanBind, the phone is not trimmed here, so spaces count toward the
        // 11-character minimum.
        String phone = phoneEdit.getText().toString();
        if(phone.length() < 11){
            PW_MainService.getInstance().showToastMessage("请输入正确的手机号");
            return;
        }

        // The countdown starts before the request is made, and fail only shows a toast. A failed
        // send therefore still locks the button for 60 seconds.
        startSmsCountdown();

        PW_RegisterService.getInstance().smsCodeBindAction(phone, new PW_SmsCodeInterface() {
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

    private void startSmsCountdown() {
        smsBtn.setEnabled(false);
        // The L suffix keeps the arithmetic in long. The following refreshCodeBtn shows 60s or
        // 59s, depending on whether the clock moves between the two reads.
        nextSmsTime = System.currentTimeMillis() + 60 * 1000L;
        refreshCodeBtn();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.pw_bind_backBtn){

            // Finishing and asking the bind service to open its screen is the way back, since the
            // back key is blocked.
            PW_TouristBindByPhoneActivity.this.finish();
            PW_TouristBindService.getInstance().startOpenActivity();

        }else if(id == R.id.pw_bind_Btn){

            judgeIsCanBind();

        }else if(id == R.id.pw_bind_code_btn){

            sendCodeAction();
        }else if(id == R.id.pw_bind_password_show){

            refreshShowPassWord();
        }else if(id == R.id.pw_bind_phone_cancel_btn){

            // Each clear button empties only its own field. onClick already runs on the UI thread,
            // so runOnUiThread executes the runnable at once.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    phoneEdit.setText("");
                }
            });


        }else if(id == R.id.pw_bind_code_cancel_btn){

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    codeEdit.setText("");
                }
            });

        }else if(id == R.id.pw_bind_password_cancel_btn){

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    passwordEdit.setText("");
                }
            });

        }
    }

}
