/*
 * Callback whose success carries an order string and whose failed carries nothing.
 */
package com.selvodex.pwsdk.pay;

public interface PW_OrderInterface {
    void success(String order);
    void failed();
}
