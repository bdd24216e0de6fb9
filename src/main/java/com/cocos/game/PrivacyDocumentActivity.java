/*
 * Builds a title bar with a close button above a WebView and loads the URL passed in the intent,
 * refusing to start unless it is HTTPS with a host. JavaScript, DOM storage, file and content
 * access and mixed content are turned off. The WebViewClient blocks navigation to non-HTTPS links,
 * back presses walk WebView history first, and onDestroy tears the WebView down. open packs the
 * title and URL into the intent.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Displays an HTTPS document in a JavaScript-free WebView. */
public final class PrivacyDocumentActivity extends Activity {

    private static final String EXTRA_TITLE = "document_title";
    private static final String EXTRA_URL = "document_url";

    private WebView webView;

    private int dp(final int value) {
        // Converts dp to pixels: at density 2.75, 12 becomes 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static boolean isHttps(final String value) {
        if (value == null || value.trim().isEmpty()) return false;
        final Uri uri = Uri.parse(value);
        // The scheme match ignores case, and a URI with no host, such as an opaque "https:" one,
        // is rejected.
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    }

    static boolean isSecureUrl(final String value) { return isHttps(value); }

    public static void open(
            final Context context, final String title, final String url) {
        final Intent intent = new Intent(
                context, PrivacyDocumentActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        // The intent adds no new-task flag, so callers pass an Activity context.
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // webView is null when onCreate finished early on a bad URL, so the default back handling
        // runs.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        final String url = getIntent().getStringExtra(EXTRA_URL);
        // Exits before building the layout, leaving webView null for onBackPressed and onDestroy.
        if (!isHttps(url)) {
            Toast.makeText(this, "协议地址无效", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);

        final LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(6), dp(8), dp(6));
        final TextView heading = new TextView(this);
        heading.setText(title == null ? "协议" : title);
        heading.setTextColor(Color.rgb(30, 30, 30));
        heading.setTextSize(18);
        // Zero width with weight 1 lets the heading take all width the button leaves.
        bar.addView(heading, new LinearLayout.LayoutParams(
                0, dp(48), 1));
        final Button close = new Button(this);
        close.setText("关闭");
        close.setOnClickListener(view -> finish());
        bar.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        page.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WebView(this);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The safe-browsing setter exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view,
                    final WebResourceRequest request) {
                // Returning true cancels the navigation, so http links and other schemes do
                // nothing while HTTPS pages load in place.
                return !isSecureUrl(request.getUrl().toString());
            }
            @Override
            public boolean shouldOverrideUrlLoading(
                    final WebView view, final String url) {
                return !isSecureUrl(url);
            }
        });
        // Zero height with weight 1 gives the WebView all height below the bar.
        page.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);

        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            // Stops and blanks the page before destroy, and nulling the field makes later back
            // presses skip it.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
