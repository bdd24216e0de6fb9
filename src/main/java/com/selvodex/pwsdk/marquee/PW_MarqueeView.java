/*
 * Scrolls one line of text from right to left by posting itself as a Runnable every 50 ms and
 * moving the scroll position 5 pixels each time. setData() stores the list, shows its first entry
 * and starts the loop. setText() re-measures the text width on every change, and run() uses that
 * width to tell when the text has left the view and must restart from the right edge. When
 * PW_MainService reports a link, the end of the text becomes a clickable PW_UrlSpan, and
 * stopScroll() ends the loop.
 */
package com.selvodex.pwsdk.marquee;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_Util;

import java.util.List;

/**
 * Describe:自定义走马灯
 */
public class PW_MarqueeView extends AppCompatTextView implements Runnable{
    /**
     * 当前要展示的文本数据
     */
    private List<String> mList;

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 是否停止滚动
     */
    private boolean isStop = false;


    /**
     * x坐标
     */
    private int currentScrollX;
    /**
     * 文本宽度
     */
    private int textWidth;

    private String showContent;
    private int endIdx;

    public PW_MarqueeView(Context context) {
        super(context);
        init();
    }

    public PW_MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PW_MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * 测量文本的宽度
     */
    private void measureTextWidth(){
        Paint paint =this.getPaint();
        this.textWidth =  (int)paint.measureText(this.getText().toString());
    }


    /**
     * 记录当前的位置，用于切换效果
     */
    private int currentNews = 0;

    /**
     * 初始化
     */
    public void init() {
        setSingleLine(true);
    }

    /**
     * 设置数据（多条）
     * @param list
     */
    public void setData(List<String> list){

        // A null or empty list leaves the current text and scroll state untouched.
        if(list==null||list.size()==0){
            return ;
        }

        this.mList = list;

        //重置为0
        currentNews = 0;

        showContent = mList.get(currentNews);

        endIdx = showContent.length();
        setContentText();

        this.setTag(showContent);

        startScroll();
    }
    private void setContentText() {
        if(!PW_MainService.getInstance().judgeMarqueeUrl()){
            setText(showContent);
        }else{
            String url = PW_MainService.getInstance().getMarqueeUrl(); // 链接地址
            PW_Util.printMsg("PW_MarqueeView","url + "+url);
            SpannableStringBuilder span = new SpannableStringBuilder(showContent);
            PW_UrlSpan urlSpan = new PW_UrlSpan(url);
            // The span covers the last 6 characters. For text ending in the suffix " 《查看详情》" added
            // by PW_MarqueeAllView, that is 《查看详情》 without the leading space. The zero-width space
            // appended next falls outside the exclusive span, so the link stops short of the end
            // of the text.
            span.setSpan(urlSpan,endIdx-6,endIdx,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append("\u200B");
            setText(span);
            span.removeSpan(urlSpan);
        }
    }

    /**
     * 当前第几次循环
     */
    private final int REPEAT = 1;
    private int repeatCount = REPEAT;

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Swallowing drags keeps the user from scrolling the text by hand, while taps still pass
        // on so the link stays clickable.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {//不响应滑动事件
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void run() {

        // A width below 1 means the text is empty or not yet measured, so when data exists the
        // current entry is set again to get a width.
        if (textWidth < 1) {
            if (mList == null||mList.size()<=0) {
                return;
            }
            nextNews();
        }

        // 5 pixels per 50 ms tick is about 100 pixels per second.
        currentScrollX += 5;// 滚动速度
        scrollTo(currentScrollX, 0);

        // The stop check comes after the scroll step, so one last step still happens. Returning
        // without postDelayed then ends the loop.
        if (isStop) {
            return;
        }
        // Once the scroll passes the text width, the text has fully left on the left side.
        // Restarting at minus the view width puts it just past the right edge, for example -300
        // for a 300-pixel view.
        if (getScrollX() >= textWidth ) {
            // 初始状态
            currentScrollX = -this.getWidth();
            scrollTo(currentScrollX, 0);

            //重复滚动次数耗尽，执行下一条数据
            if(repeatCount>=REPEAT) {
                nextNews();
            }

        }
        postDelayed(this, 50);
    }

    /**
     * 开始滚动
     */
    public void startScroll() {
        isStop = false;
        this.setVisibility(View.VISIBLE);
        // Removing pending callbacks first keeps only one loop running, so repeated setData()
        // calls do not speed up the scroll.
        this.removeCallbacks(this);
        this.post(this);
    }

    private void nextNews(){

        currentNews = currentNews%mList.size();
        showContent = mList.get(currentNews);
        //切换新闻及重置数据
        endIdx = showContent.length();
        setContentText();

        this.setTag(showContent);
    }

    /**
     * 停止滚动
     */
    public void stopScroll() {
        this.isStop = true;
        this.setVisibility(View.GONE);
    }
    /**
     * Every text change, including those from setContentText(), re-measures the width that run()
     * compares against.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        //测量文本宽度
        this.measureTextWidth();

    }
}
