package com.selvodex.pwsdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_PayService;

public class PW_PayWebActivity extends Activity {
    private WebView webView;
    private boolean isNextStep = false;
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_pay_web_layout);

        webView = findViewById(R.id.pw_pay_web);
        WebSettings webSetting = webView.getSettings();
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setDefaultTextEncodingName("utf-8");
        webSetting.setJavaScriptEnabled(true);//加载js
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        String payUrl = PW_PayService.getInstance().getPayUrl();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //处理微信支付
                if(url.startsWith("weixin://wap/pay?")){
                    // isNextStep is set only after startActivity returns, so a launch that throws
                    // leaves it false. In both cases the WebView does not load the link itself.
                    try {
                        //启动微信支付
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                        isNextStep = true;
                    }catch (Exception  e){
                    }
                    return true;
                }
                //处理支付宝支付
                if(url.startsWith("alipays:")||url.startsWith("alipay")){
                    // Unlike the branch above, isNextStep is set even when the launch throws.
                    try {
                        //启动支付宝APP
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }catch (Exception e) {

                    }
                    isNextStep = true;
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
        });
        // The flag is reset before loading, so only links followed from this page count as a
        // reached step.
        isNextStep = false;
        webView.loadUrl(payUrl);
    }

    public void closeAction(View v){

        if(isNextStep){
            //启动查询服务
            PW_PayService.getInstance().checkPay();
            //退出
            finish();
        }else{
            //取消支付操作
            PW_PayService.getInstance().cancelPay();
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key in both onKeyDown and onKeyUp keeps the system from closing the
        // page without a check or cancel.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
