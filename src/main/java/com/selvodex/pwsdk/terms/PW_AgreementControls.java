/*
 * Builds the agreement line as one SpannableString with two clickable ranges. Each range opens a
 * Dialog showing a terms layout, which its close button dismisses. requireAccepted acts as a gate
 * for login actions. bind must run after the activity's content view holding
 * pw_policy_agreement_links is set, or findViewById returns null.
 */
package com.selvodex.pwsdk.terms;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.selvodex.playwahlesdk.R;

/**
 * The agreement checkbox and the 《用户协议》《隐私政策》 links of the login screens (layout
 * pw_privacy_agreement). Logging in is refused until the box is checked.
 */
public final class PW_AgreementControls {

    /**
     * The private constructor allows only the static helpers to be used.
     */
    private PW_AgreementControls() {
    }

    public static void bind(final Activity activity) {
        TextView links = activity.findViewById(R.id.pw_policy_agreement_links);
        // Each anchor passed to addLink must occur in this text, and indexOf finds its first
        // match.
        String text = "我已阅读并同意《用户协议》和《隐私政策》";
        SpannableString spannable = new SpannableString(text);
        addLink(activity, spannable, text, "《用户协议》",
                R.layout.pw_terms_service_layout, R.id.pw_term_service_closeBtn);
        addLink(activity, spannable, text, "《隐私政策》",
                R.layout.pw_secrecy_clause_layout, R.id.pw_secrecy_clause_closeBtn);
        links.setText(spannable);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        links.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns true when the box is checked; otherwise it shows a toast and returns false, so the
     * caller stops the login.
     */
    public static boolean requireAccepted(Activity activity) {
        CheckBox checkBox = activity.findViewById(R.id.pw_policy_agreement_checkbox);
        if (checkBox.isChecked()) {
            return true;
        }
        Toast.makeText(activity, "请先阅读并同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show();
        return false;
    }

    private static void addLink(final Activity activity, SpannableString spannable, String text,
                                String anchor, final int layout, final int closeId) {
        // A missing anchor gives -1, and setSpan then throws; for example 《用户协议》 starts at index 7
        // of the bind text, so its span covers 7 to 13.
        int start = text.indexOf(anchor);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // A new dialog is built on every tap; closeId must exist in the given layout, or
                // findViewById returns null.
                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(layout);
                dialog.findViewById(closeId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }, start, start + anchor.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
