package com.selvodex.pwsdk.floatview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The float button of PW_FloatViewMax. A drag moves the button and tells the menu where to follow
 * (closing it meanwhile); a tap opens or closes the menu.
 */
public class PW_NewFloatView extends ImageView {

    private static final float DRAG_SLOP = 10f;

    private PW_FloatOnTouchInterface moveInterface;
    private boolean menuOpen;
    private boolean moving;
    private float downRawX, downRawY, startX, startY;

    public PW_NewFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers who follows the drag of the current touch.
     */
    public void startMove(PW_FloatOnTouchInterface touchInterface) {
        moveInterface = touchInterface;
    }

    public void clickAct(PW_FloatClickInterface clickInterface) {
        menuOpen = !menuOpen;
        clickInterface.isClickAct(menuOpen);
    }

    /**
     * Hidden or shown again, the button starts with its menu closed, so the next tap opens it.
     */
    public void hideView() {
        menuOpen = false;
    }

    public void showView() {
        menuOpen = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = getX();
                startY = getY();
                moving = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!moving && Math.abs(dx) < DRAG_SLOP && Math.abs(dy) < DRAG_SLOP) break;
                moving = true;
                menuOpen = false;
                setX(startX + dx);
                setY(startY + dy);
                if (moveInterface != null) {
                    moveInterface.isMoveShow(GONE);
                    moveInterface.touchMove(getX() + getWidth(), getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The end of a drag is not a tap.
                if (moving) {
                    moving = false;
                    setPressed(false);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
