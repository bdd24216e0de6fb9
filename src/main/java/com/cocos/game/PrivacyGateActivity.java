/*
 * Gates game start on a stored privacy consent: on create it initializes startup analytics and
 * records a startup point, then either launches the game at once when consent was stored earlier
 * or shows a dialog that cannot be dismissed. Accepting stores consent, records another point,
 * notifies the Application if it implements PrivacyConsentAware, and launches the game. Refusing,
 * or pressing back, ends the whole task. The game activity's class name is read from manifest
 * meta-data, and the incoming intent's data and extras are forwarded to it.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public final class PrivacyGateActivity extends Activity {
    private static final String TAG = "PrivacyGate";
    /**
     * Manifest meta-data key whose string value must be the fully qualified class name of the
     * activity started after consent; launchGame treats a missing or empty value as a
     * configuration error.
     */
    private static final String NEXT_ACTIVITY_META = "com.cocos.game.PRIVACY_NEXT_ACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeStartupAnalytics.initialize(this);
        NativeStartupPoints.record(10010);
        // Returning here means the dialog is never built once consent is stored; launchGame
        // finishes this activity on success.
        if (PrivacyConsent.isAccepted(this)) {
            NativeStartupAnalytics.initialize(this);
            NativeStartupPoints.record(10012);
            launchGame();
            return;
        }
        showConsentDialog();
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole task instead of only this activity, so the user cannot get past the
        // gate without choosing.
        finishAndRemoveTask();
    }

    private void showConsentDialog() {
        String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        String message = "欢迎使用《" + appName + "》\n\n"
                + "请您在使用前仔细阅读并充分理解《用户协议》和《隐私政策》。点击“同意并继续”即表示您同意上述协议，我们将在您同意后启动游戏及相关SDK服务。";
        SpannableString spannable = new SpannableString(message);
        // Links are found by searching the built message, so each anchor must appear in it
        // verbatim; if it does not, that phrase simply stays unclickable.
        addDocumentLink(spannable, message, "《用户协议》", "用户协议",
                "https://cdn.game.example/web/user_agreement.html");
        addDocumentLink(spannable, message, "《隐私政策》", "隐私政策",
                "https://cdn.game.example/web/privacy_policy.html");

        TextView contentView = new TextView(this);
        contentView.setText(spannable);
        contentView.setTextColor(Color.rgb(51, 51, 51));
        contentView.setTextSize(16);
        contentView.setLineSpacing(0, 1.25f);
        // ClickableSpan only reacts to taps when the TextView uses LinkMovementMethod; the
        // transparent highlight hides the tap highlight.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setHighlightColor(Color.TRANSPARENT);
        int horizontalPadding = dp(24);
        contentView.setPadding(horizontalPadding, dp(8), horizontalPadding, 0);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("用户协议与隐私政策")
                .setView(contentView)
                .setCancelable(false)
                .setNegativeButton("不同意并退出", (d, which) -> finishAndRemoveTask())
                .setPositiveButton("同意并继续", (d, which) -> {
                    // Consent is stored before the launch, so even if launchGame then fails, the
                    // next start skips the dialog.
                    PrivacyConsent.accept(this);
                    NativeStartupAnalytics.initialize(this);
                    NativeStartupPoints.record(10011);
                    notifyApplicationConsentGranted();
                    launchGame();
                })
                .create();
        // Together with setCancelable(false), this means only the two buttons can close the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void addDocumentLink(
            SpannableString spannable,
            String source,
            String anchor,
            String title,
            String url
    ) {
        // Only the first occurrence of the anchor is linked.
        int start = source.indexOf(anchor);
        if (start < 0) {
            return;
        }
        // The span covers start up to start + anchor length, exclusive; for example a 6-character
        // anchor at index 30 covers indices 30 to 35.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyDocumentActivity.open(PrivacyGateActivity.this, title, url);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                paint.setColor(Color.rgb(33, 110, 210));
                paint.setUnderlineText(true);
            }
        }, start, start + anchor.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void launchGame() {
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(
                    getPackageName(),
                    PackageManager.GET_META_DATA
            );
            // A missing meta-data bundle and a missing key both become an empty string, so both
            // reach the exception below and the error dialog.
            String nextActivity = applicationInfo.metaData == null
                    ? ""
                    : applicationInfo.metaData.getString(NEXT_ACTIVITY_META, "");
            if (nextActivity.isEmpty()) {
                throw new IllegalStateException("未配置同意后的启动 Activity");
            }

            Intent next = new Intent();
            // A wrong class name makes startActivity throw, which also lands in the catch block.
            next.setClassName(this, nextActivity);
            Intent current = getIntent();
            if (current != null) {
                // Forwards the launch URI and extras so that whatever started the gate still
                // reaches the game activity.
                next.setData(current.getData());
                if (current.getExtras() != null) {
                    next.putExtras(current.getExtras());
                }
            }
            startActivity(next);
            // Finishing removes the gate from the back stack, so back from the game does not
            // return to it.
            finish();
        } catch (Exception e) {
            Log.e(TAG, "Unable to launch game after privacy consent", e);
            new AlertDialog.Builder(this)
                    .setTitle("启动失败")
                    .setMessage("游戏启动配置异常，请重新安装或联系客服。")
                    .setCancelable(false)
                    .setPositiveButton("退出", (dialog, which) -> finishAndRemoveTask())
                    .show();
        }
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, dp(24) gives 66.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void notifyApplicationConsentGranted() {
        Application application = getApplication();
        if (application instanceof PrivacyConsentAware) {
            ((PrivacyConsentAware) application).onPrivacyConsentGranted();
        }
    }
}
