/*
 * Keeps one shared marquee overlay on top of the current activity. initMarquee posts work to the
 * UI thread that builds the view, adds it over the activity's content and then sets the enable
 * flag. openMarquee and closeMarquee show or hide that view, and do nothing until the posted work
 * has run.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvodex.pwsdk.marquee.PW_MarqueeAllView;
import com.selvodex.pwsdk.util.PW_Util;

public class PW_MarqueeService {

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * overlay and one enable flag.
     */
    private static PW_MarqueeService _instance;
    /**
     * Set only at the end of the UI-thread runnable in initMarquee, after the view exists and is
     * attached; until then openMarquee and closeMarquee return early.
     */
    private boolean enableMarquee = false;

    private Context _context;
    private PW_MarqueeAllView pwMarqueeAllView;

    public static PW_MarqueeService getInstance() {
        if (_instance == null) {
            _instance = new PW_MarqueeService();
        }
        return _instance;
    }

    //关闭跑马灯
    public void closeMarquee() {
        if (!enableMarquee) return;
        pwMarqueeAllView.hide();
    }

    //初始化跑马灯   预加载
    public void initMarquee(Context context) {
        //跑马灯模块
        _context = context;
        // The host activity comes from PW_MainService, not from the context argument.
        final Activity activity = PW_MainService.getInstance().getActivity();
        // Creating the view and adding it to the activity must happen on the UI thread, so this
        // may run after initMarquee has already returned.
        activity.runOnUiThread(new Runnable() {
            public void run() {

                pwMarqueeAllView = new PW_MarqueeAllView(activity);
                // MATCH_PARENT in both directions makes the overlay cover the whole content area.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                activity.addContentView(pwMarqueeAllView, layoutParams);
                enableMarquee = true;

            }
        });

    }

    //打开跑马灯
    public void openMarquee() {
        if (!enableMarquee) return;
        PW_Util.printMsg("PW_MarqueeService", "pwMarqueeAllView  ===" + pwMarqueeAllView);
        pwMarqueeAllView.show();
    }

}
