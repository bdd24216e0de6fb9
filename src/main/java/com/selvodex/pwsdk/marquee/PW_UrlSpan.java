package com.selvodex.pwsdk.marquee;

import android.text.style.ClickableSpan;
import android.view.View;

import com.selvodex.pwsdk.service.PW_UserInfoService;

/**
 * The marquee's 《查看详情》 link: a tap opens its page in the SDK's web page.
 */
public class PW_UrlSpan extends ClickableSpan {
    private final String url;

    public PW_UrlSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        PW_UserInfoService.getInstance().openUrl(url);
    }
}
