package com.selvodex.pwsdk.pay;

/**
 * Result callback of the pay page; both carry the game's order id.
 */
public interface PW_PayInterface {
    void checkPay(String cp_order_id);
    void cancelPay(String cp_order_id);
}
