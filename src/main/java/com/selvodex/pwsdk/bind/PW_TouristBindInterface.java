/*
 * Callbacks for the tourist bind prompt: bind now, or decline.
 */
package com.selvodex.pwsdk.bind;

public interface PW_TouristBindInterface {
    void confirmBind();
    void cancelBind();
}
