/*
 * Saves one fixed version string in SharedPreferences on accept and removes it on withdraw.
 * isAccepted is true only when the stored value equals that string, so any other stored version
 * counts as not accepted. Writes use apply, which updates the in-memory preferences at once and
 * writes to disk later.
 */
package com.cocos.game;

import android.content.Context;

/** Stores the privacy policy version the user has accepted. */
public final class PrivacyConsent {

    private static final String PREFERENCES = "android_privacy_consent";
    private static final String KEY_VERSION = "accepted_version";

    private PrivacyConsent() {
    }

    public static void accept(final Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(KEY_VERSION,
                        "2026-09-22").apply();
    }

    public static boolean isAccepted(final Context context) {
        return "2026-09-22".equals(
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                        .getString(KEY_VERSION, ""));
    }

    public static void withdraw(final Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().remove(KEY_VERSION).apply();
    }
}
