/*
 * Wraps a PW_NewFloatView and a three-button menu inflated from a fixed layout resource. Touching
 * the float view makes it report moves, which the menu follows, and it sets the menu's visibility.
 * Clicking toggles the menu, and opening it schedules a HIDE message that closes it 3 s later.
 * Each menu button hides the float view, then opens either a user-info page through
 * PW_UserInfoService or PW_LoginExitActivity.
 */
package com.selvodex.pwsdk.floatview;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.floatview.userinfo.PW_LoginExitActivity;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_UserInfoService;

public class PW_FloatViewMax extends FrameLayout {

    private Context mContext;

    private static final int HIDE = 0;

    private ImageButton exitBtn,peopleBtn,giftBtn;

    private PW_NewFloatView pwNewFloatView;

    private LinearLayout linearLayout;

    private boolean isCanHide;

    /**
     * This handler binds to the looper of the constructing thread. Every HIDE message that arrives
     * closes the menu.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == HIDE){
                isCanHide = true;
                if (isCanHide){
                    linearLayout.setVisibility(GONE);
                }
            }
        }
    };

    public PW_FloatViewMax(Context context) {
        super(context);
        init(context);
    }

    /**
     * Returning false from the touch listener leaves the event unconsumed, so the click listener
     * on the same view still fires.
     */
    private void floatViewAct(){
        pwNewFloatView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                pwNewFloatView.startMove(new PW_FloatOnTouchInterface() {
                    @Override
                    public void isMoveShow(Integer visibility) {
                        linearLayout.setVisibility(visibility);
                    }

                    @Override
                    public void touchMove(float x, float y) {
                        linearLayout.setX(x);
                        linearLayout.setY(y);
                    }
                });
                return false;
            }
        });


        pwNewFloatView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pwNewFloatView.clickAct(new PW_FloatClickInterface() {
                    @Override
                    public void isClickAct(boolean isOpen) {
                        // Clearing the pending HIDE first means only the latest opening counts.
                        // Opening at 0 s, closing, and reopening at 2 s closes the menu at 5 s,
                        // not at 3 s.
                        handler.removeMessages(HIDE);

                        if (isOpen){
                            linearLayout.setVisibility(View.VISIBLE);
                            handler.sendEmptyMessageDelayed(HIDE,3000);
                        }else{
                            linearLayout.setVisibility(GONE);
                        }
                    }
                });
            }
        });

        peopleBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
                openUserInfo();
            }
        });

        // The gift button follows the same path as the people button, so both open the user-info
        // page.
        giftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
                openUserInfo();
            }
        });

        exitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
                // The intent is built and started with PW_MainService's context, not with this
                // view's mContext.
                Context context = PW_MainService.getInstance().getContext();
                Intent intent = new Intent(context, PW_LoginExitActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * The views are found by generated R ids. floatViewAct must run after these lookups, because
     * it dereferences every one of them.
     */
    private void init(Context context) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.pw_widget_float_view_max, null);

        exitBtn = view.findViewById(R.id.pw_float_backBtn);
        peopleBtn = view.findViewById(R.id.pw_float_peopleBtn);
        giftBtn = view.findViewById(R.id.pw_float_giftBtn);
        pwNewFloatView = view.findViewById(R.id.pw_new_float_view);
        linearLayout = view.findViewById(R.id.pw_float_ll_menu);

        addView(view);
        floatViewAct();
    }

    /**
     * Hides the float view, then asks it to hide itself. The menu layout's visibility is left as
     * it is.
     */
    public void hide(){
        pwNewFloatView.setVisibility(GONE);
        pwNewFloatView.hideView();
    }

    /**
     * Reads the game pack id and user id from PW_MainService's user info and passes them, with the
     * literal 123456 as the second argument, to PW_UserInfoService.
     */
    public void openUserInfo(){
        String gameId = PW_MainService.getInstance().getPwUserInfo().game_pack_id;
        String userId = PW_MainService.getInstance().getPwUserInfo().user_id;
        PW_UserInfoService.getInstance().openUserInfoUrl(gameId,123456,userId);
    }


    public void show(){
        pwNewFloatView.setVisibility(View.VISIBLE);
        pwNewFloatView.showView();
    }
}
