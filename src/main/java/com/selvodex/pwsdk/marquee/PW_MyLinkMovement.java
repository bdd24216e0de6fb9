package com.selvodex.pwsdk.marquee;

import android.text.method.LinkMovementMethod;

/**
 * The movement method of the marquee, so that a tap on its link span reaches the span.
 */
public class PW_MyLinkMovement extends LinkMovementMethod {
    private static PW_MyLinkMovement sInstance;

    public static PW_MyLinkMovement getInstance() {
        if (sInstance == null) {
            sInstance = new PW_MyLinkMovement();
        }
        return sInstance;
    }
}
