package com.selvodex.pwsdk.floatview.userinfo;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_FloatViewController;
import com.selvodex.pwsdk.service.PW_UserInfoService;

/**
 * Shows the page PW_UserInfoService last set (the user centre or a notice link); back closes it
 * and brings the float menu back.
 */
public class PW_UserInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_user_info_layout);
        WebView webView = findViewById(R.id.pw_userinfo_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(PW_UserInfoService.getInstance().getUserCenterUrl());
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
        PW_FloatViewController.getInstance().showFloatView();
    }
}
