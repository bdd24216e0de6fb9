package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selvodex.pwsdk.floatview.PW_FloatViewMax;

/**
 * Holds the float menu laid over the game activity. It is created hidden by init and shown only
 * after login, when the init data enables it.
 */
public class PW_FloatViewController {
    private static PW_FloatViewController _instance;
    private boolean enableFloat = false;
    private PW_FloatViewMax floatView;

    public static PW_FloatViewController getInstance() {
        if (_instance == null) {
            _instance = new PW_FloatViewController();
        }
        return _instance;
    }

    //初始化浮点，预加载到游戏界面上
    public void init(Context context, boolean enable) {
        enableFloat = enable;
        final Activity activity = PW_MainService.getInstance().getActivity();
        // Views may only be built on the UI thread, as in PW_MarqueeService.initMarquee.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                floatView = new PW_FloatViewMax(activity);
                activity.addContentView(floatView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                floatView.hide();
            }
        });
    }

    //显示浮点
    public void showFloatView() {
        if (!enableFloat || floatView == null) return;
        final PW_FloatViewMax view = floatView;
        PW_MainService.getInstance().getActivity().runOnUiThread(new Runnable() {
            public void run() {
                view.show();
            }
        });
    }

    //隐藏浮点
    public void hideFloatView() {
        if (floatView == null) return;
        final PW_FloatViewMax view = floatView;
        PW_MainService.getInstance().getActivity().runOnUiThread(new Runnable() {
            public void run() {
                view.hide();
            }
        });
    }
}
