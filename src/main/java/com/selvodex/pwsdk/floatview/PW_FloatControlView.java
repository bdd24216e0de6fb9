/*
 * Keeps one static, lazily built floating control that is shared by every caller. The first
 * showView call stores the context and marks the control shown. It then inflates a layout and
 * finds a PW_NewFloatView and a menu LinearLayout by resource name, then wires their touch and
 * click listeners. Every field is static, so all callers share the same views and flag. hideView
 * needs an earlier showView, because pwNewFloatView is only assigned inside createFloatView.
 */
package com.selvodex.pwsdk.floatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_ResourceUtils;

public class PW_FloatControlView {

    private static View rootFloatView;

    public static boolean isShow=false;

    private static PW_NewFloatView pwNewFloatView;

    private static PW_FloatControlView _instance;

    private static Context mContext;

    private static LinearLayout linearLayout;


    /**
     * The body runs only while pwNewFloatView is null. Later showView calls reuse the first
     * inflated layout, even when they pass a different context.
     */
    private static void createFloatView(){

        if (pwNewFloatView == null){
            rootFloatView = LayoutInflater.from(mContext).inflate(PW_ResourceUtils.getLayoutId(mContext,"test_activity_main"),null);
            pwNewFloatView = rootFloatView.findViewById(PW_ResourceUtils.getId(mContext,"pw_new_float_view"));
            pwNewFloatView.setClickable(true);
            linearLayout = rootFloatView.findViewById(PW_ResourceUtils.getId(mContext,"pw_float_ll_menu"));
            touchAction();
        }

    }


    /**
     * Builds the instance on first call without synchronization. The instance holds no state of
     * its own, since every field is static.
     */
    public static PW_FloatControlView getInstance(){
        if (_instance == null){
            _instance = new PW_FloatControlView();

        }
        return _instance;
    }


    public static void hideView(){
        isShow=false;
        pwNewFloatView.hideView();
    }


    /**
     * mContext must be stored before createFloatView runs, because the inflation and resource
     * lookups read it.
     */
    public static void showView(Context context){
        mContext = context;
        isShow = true;
        createFloatView();
        pwNewFloatView.showView();
    }

    /**
     * On each touch event, asks the float view to start a move and moves the menu to the reported
     * x and y. Returning false leaves the event unconsumed, so the click listener below can still
     * fire.
     */
    public static void touchAction(){
        pwNewFloatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pwNewFloatView.startMove(new PW_FloatOnTouchInterface() {
                    @Override
                    public void touchMove(float x, float y) {
                        linearLayout.setX(x);
                        linearLayout.setY(y);
                    }

                    @Override
                    public void isMoveShow(Integer visibility) {

                    }
                });
                return false;
            }
        });

        pwNewFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwNewFloatView.clickAct(new PW_FloatClickInterface() {
                    @Override
                    public void isClickAct(final boolean isOpen) {
                        // The visibility change is posted through runOnUiThread on the activity
                        // held by PW_MainService, so it runs on that activity's UI thread.
                        PW_MainService.getInstance().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isOpen){
                                    linearLayout.setVisibility(View.VISIBLE);
                                }else{
                                    linearLayout.setVisibility(View.GONE);
                                }
                            }
                        });

                    }
                });
            }
        });
    }

}
