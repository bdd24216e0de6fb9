/*
 * Shows the text passed in the "des" extra with a single acknowledge button. The "type" extra, 0
 * by default, decides what the button does after closing: type 1 also logs the user out through
 * PW_MainService, and 0 or any other value only closes. The back key is swallowed in both key
 * handlers, so the button is the only way out.
 */
package com.selvodex.pwsdk.realname;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;

/**
 * 警告界面
 */
public class PW_TipsContentActivity extends Activity {
     private ImageButton okBtn;        // 了解按钮
     private TextView content;      // 内容
     private int actionType;



    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_tips_real_layout);
        actionType = 0; // 默认关闭操作
        okBtn = findViewById(R.id.pw_tips_ok_btn);
        content = findViewById(R.id.pw_tips_content);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okAct();
            }
        });
        content.setText(getIntent().getStringExtra("des"));
        // A missing extra gives 0, the same as the default set above, so the page then only
        // closes.
        actionType = getIntent().getIntExtra("type",0);
    }

    /**
     * 了解
     */
    private void okAct(){
        // finish() runs first for every type, so the logout happens after the page has been asked
        // to close.
        finish();
        if(actionType == 0){
            // 关闭界面操作
            return;
        }
        // 退出账户操作
        if (actionType==1) {
            PW_MainService.getInstance().logout();
            return;
        }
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
