/*
 * Wraps a scrolling PW_MarqueeView and a close button in one RelativeLayout, inflated by either
 * constructor. show() reads the marquee text and link address from PW_MainService and, when there
 * is text, hands it to the marquee on the activity's UI thread. hide() and the close button both
 * stop the scroll and hide the text. The close button also hides itself, while hide() leaves it as
 * it is; a later show() makes both visible again.
 */
package com.selvodex.pwsdk.marquee;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;

import java.util.ArrayList;
import java.util.List;

public class PW_MarqueeAllView extends RelativeLayout{
    private PW_MarqueeView pwMarqueeView;   // 文字
    private ImageButton closeBtn;   // 关闭按钮
    private Context _mContext;

    public PW_MarqueeAllView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public PW_MarqueeAllView(Context context) {
        super(context);
        initLayout(context);
    }

    private void initLayout(Context context){
        View parentView = LayoutInflater.from(context).inflate(R.layout.pw_marquee_all_view_layout,null);
        pwMarqueeView = parentView.findViewById(R.id.pw_marquee_view11);
        closeBtn = parentView.findViewById(R.id.pw_close_marquee_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pwMarqueeView.setVisibility(View.GONE);
                pwMarqueeView.stopScroll();
                closeBtn.setVisibility(View.GONE);
            }
        });
        addView(parentView);
    }

    /**
     * 判断是否有跑马灯
     */
    private void isShowMarquee(){
        String marquee = PW_MainService.getInstance().getMarqueeText();
        String url =  PW_MainService.getInstance().getMarqueeUrl();
        // The service reports missing values as the literal string "null", so text is shown only
        // when it differs from that. An address other than "null" adds the 7-character suffix "
        // 《查看详情》", whose last 6 characters PW_MarqueeView can turn into a link.
        if(!marquee.equals("null")){
            final List<String> news = new ArrayList<>();
            if(!url.equals("null")){
                marquee = marquee + " 《查看详情》";
            }
            news.add(marquee);
            // Posting to the activity's UI thread lets show() be called from any thread, because
            // the view changes below must run on the UI thread.
            PW_MainService.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeBtn.setVisibility(View.VISIBLE);
                    pwMarqueeView.setVisibility(View.VISIBLE);
                    pwMarqueeView.setData(news);
                    pwMarqueeView.setMovementMethod(PW_MyLinkMovement.getInstance());
                }
            });
        }
    }

    /**
     * 隐藏文字
     */
    public void hide(){
        pwMarqueeView.setVisibility(View.GONE);
        pwMarqueeView.stopScroll();
    }

    /**
     * 显示文字
     */
    public void show(){
        isShowMarquee();
    }
}
