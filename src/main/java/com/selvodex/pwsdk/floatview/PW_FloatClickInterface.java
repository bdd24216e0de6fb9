package com.selvodex.pwsdk.floatview;

/**
 * Told on a click of the float button whether the menu is now open.
 */
public interface PW_FloatClickInterface {
    void isClickAct(boolean isOpen);
}
