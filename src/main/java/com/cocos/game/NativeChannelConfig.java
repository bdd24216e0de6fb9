/*
 * Loads a JSON file from the APK assets once, validates it, and keeps it in a static field that
 * the three getters read under the class lock. Before initialize runs, or when the asset is absent
 * and an empty object is stored, each getter returns the caller's fallback. A malformed or
 * unreadable file makes initialize throw IllegalStateException and leaves the field null, so a
 * later call tries again.
 */
package com.cocos.game;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;

/** Reads the channel configuration bundled in the APK assets. */
public final class NativeChannelConfig {

    private static JSONObject config;

    private NativeChannelConfig() {
    }

    public static synchronized String channel(final String fallback) {
        return config != null ? config.optString("channel", fallback) : fallback;
    }

    public static synchronized int gamePackId(final int fallback) {
        return config != null ? config.optInt("gamePackId", fallback) : fallback;
    }

    public static synchronized void initialize(final Context context) {
        // Once any object is stored, including the empty one for a missing asset, the file is not
        // read again.
        if (config != null) return;
        try (InputStream input = context.getAssets().open("android-native-channel.json")) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            for (int length; (length = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, length);
            }
            final JSONObject value = new JSONObject(output.toString("UTF-8"));
            // schemaVersion must be exactly 1, provider must equal the fixed string, channel must
            // be non-empty and gamePackId positive; a missing key makes getInt or getString throw
            // JSONException, which the outer catch wraps.
            if (value.getInt("schemaVersion") != 1 || !"samplestudio".equals(value.getString("provider"))
                    || value.getString("channel").isEmpty() || value.getInt("gamePackId") <= 0) {
                throw new IllegalArgumentException("Invalid native channel configuration");
            }
            // The key is optional, but when present it must be a JSON boolean, so the string
            // "true" is rejected even though optBoolean would accept it.
            if (value.has("savedAccountAutoLogin")
                    && !(value.get("savedAccountAutoLogin") instanceof Boolean)) {
                throw new IllegalArgumentException("Invalid saved account login configuration");
            }
            config = value;
        } catch (final FileNotFoundException ignored) {
            // A missing asset is not an error: the empty object makes every getter return its
            // fallback and stops further reads.
            config = new JSONObject();
        } catch (final Exception exception) {
            throw new IllegalStateException("Cannot read APK channel configuration", exception);
        }
    }

    public static synchronized boolean savedAccountAutoLogin(final boolean fallback) {
        return config != null ? config.optBoolean("savedAccountAutoLogin", fallback) : fallback;
    }
}
