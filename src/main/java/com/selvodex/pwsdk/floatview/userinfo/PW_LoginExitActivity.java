/*
 * Shows a full-screen confirmation for logging out and closes itself without a transition
 * animation. The exit button logs out through the main service before closing. Any other button
 * closes the screen and shows the floating view again. The back key is consumed, so the only way
 * out is one of these buttons.
 */
package com.selvodex.pwsdk.floatview.userinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_FloatViewController;
import com.selvodex.pwsdk.service.PW_MainService;

public class PW_LoginExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_login_exit_layout);
    }

    /**
     * This is a click handler that takes the clicked view. Only the view with the exit button id
     * causes a logout. Every other view that reaches this method just dismisses the screen and
     * restores the floating view.
     */
    public void btnOnClickAction(View view) {
        if (view.getId() == R.id.pw_login_exit_btn){
            PW_MainService.getInstance().logout();
            finish();
        } else  {
            finish();
            PW_FloatViewController.getInstance().showFloatView();
        }
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on both key down and key up, so the system never handles it.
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
