package com.selvodex.pwsdk.floatview;

/**
 * Told while the float button is dragged: where the menu goes, and the menu's visibility.
 */
public interface PW_FloatOnTouchInterface {
    void touchMove(float x, float y);
    void isMoveShow(Integer visibility);
}
