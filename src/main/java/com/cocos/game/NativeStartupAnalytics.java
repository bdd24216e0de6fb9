/*
 * Keeps a persistent random device ID and a skip flag in SharedPreferences and sends startup event
 * batches as JSON POSTs on one daemon worker thread. prepare or initialize must run first to
 * capture the application context; initialize also reads the sub-channel from NativeChannelConfig
 * and installs the default HTTP transport unless one was already set. NativeStartupPoints queues
 * events and calls report, which returns false while no context or transport exists so the queue
 * keeps them; initialize, setRequestInterface and flushPending trigger that flush. The Android ID
 * is added only under privacy consent.
 */
package com.cocos.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns the per-device identifier and direct startup-analytics submissions. */
public final class NativeStartupAnalytics {

    /** Transport that submits one startup request. */
    public interface RequestInterface {
        /**
         * Runs on the worker thread; any exception is logged by the task in report and that batch
         * is not retried.
         */
        void request(JSONObject data) throws IOException, JSONException;
    }

    public static final String REQUEST_URL =
            "https://synthetic-quick.samplestudio.example/web/main/sdk/sdkCommon.php?action=devicePoint";
    private static final String PREFERENCES = "native_startup_analytics";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SKIP = "skip";
    private static final String TAG = "NativeStartupAnalytics";
    /**
     * One thread sends requests in the order report enqueued them; being a daemon, it does not
     * keep the process alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        final Thread thread = new Thread(task, "startup-analytics");
        thread.setDaemon(true);
        return thread;
    });

    private static Context application;
    private static RequestInterface requestInterface;
    private static boolean initialized;
    private static String deviceId;
    private static String androidId;
    /**
     * Empty means res_ver is omitted unless the request JSON carries its own.
     */
    private static String resourceVersion = "";
    private static String subChannel = "";

    private NativeStartupAnalytics() {
    }

    /** Attempts startup points collected before a transport was installed. */
    public static boolean flushPending() {
        // Same guard as flushToNative: with skip on, flushing goes ahead even without a transport,
        // and report then drops each batch by returning true.
        if (!hasRequestInterface() && !getSkip()) return false;
        NativeStartupPoints.flushToNative();
        return true;
    }

    private static synchronized String getAndroidId() {
        // Consent is checked on every call, so the cached ID is not returned after consent is
        // withdrawn.
        if (!hasPrivacyConsent()) return "";
        if (androidId != null) return androidId;
        try {
            final String value = Settings.Secure.getString(
                    application.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Blank values and one fixed value are not cached, so a later call reads Settings
            // again.
            if (value != null && !value.trim().isEmpty()
                    && !"9774d56d682e549c".equals(value.trim())) {
                androidId = value.trim();
            }
        } catch (final Exception exception) {
            Log.w(TAG, "Cannot read consented Android ID; sending local UUID only");
        }
        // Empty on no consent, a read failure or a rejected value; callers then leave android_id
        // out.
        return androidId != null ? androidId : "";
    }

    private static synchronized String getDeviceId() {
        // The first call reuses the stored ID or generates a UUID and saves it with apply, which
        // writes to disk later; later calls return the cached field.
        if (deviceId != null) return deviceId;
        if (application == null) {
            throw new IllegalStateException("Startup analytics is not initialized");
        }
        deviceId = preferences().getString(KEY_DEVICE_ID, "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            preferences().edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /** Whether statistics submission is suppressed. */
    public static synchronized boolean getSkip() {
        // False before prepare, so the stored flag suppresses nothing until a context exists.
        return application != null && preferences().getBoolean(KEY_SKIP, false);
    }

    private static synchronized boolean hasPrivacyConsent() {
        return application != null && PrivacyConsent.isAccepted(application);
    }

    public static synchronized boolean hasRequestInterface() {
        return application != null && requestInterface != null;
    }

    /**
     * The flush runs after the class lock is released; flushToNative holds the NativeStartupPoints
     * lock and then calls synchronized methods here, the same order record uses, so holding this
     * lock first would invert that order.
     */
    public static void initialize(final Context context) {
        synchronized (NativeStartupAnalytics.class) {
            prepare(context);
            // prepare runs on every call and may replace the context, but the sub-channel and
            // default transport are set up only once.
            if (!initialized) {
                subChannel = readSubChannel();
                if (requestInterface == null) {
                    // A transport installed earlier through setRequestInterface is kept.
                    requestInterface = data -> post(REQUEST_URL, data);
                }
                initialized = true;
            }
        }
        NativeStartupPoints.flushToNative();
    }

    private static String mainChannel() {
        return "samplestudio";
    }

    private static void post(final String url, final JSONObject data)
            throws IOException, JSONException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx status falls into the non-2xx branch below and
            // is only logged.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            final byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
            // The fixed length is the UTF-8 byte count, not the character count, so multibyte text
            // is sized correctly.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            final int status = connection.getResponseCode();
            // Non-2xx statuses are logged and return normally, so the caller does not retry.
            if (status < 200 || status >= 300) {
                Log.w(TAG, "Startup HTTP status: " + status);
                return;
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[1024];
                for (int length; (length = input.read(buffer)) != -1; ) {
                    // Caps the body at 65536 bytes: after 65000 bytes, a 1024-byte chunk gives
                    // 66024 and throws.
                    if (output.size() + length > 65536) {
                        throw new IllegalStateException("Startup response too large");
                    }
                    output.write(buffer, 0, length);
                }
                // A response without err reads as -1 and is logged as an error; a non-JSON body
                // throws JSONException to the caller.
                final int error = new JSONObject(output.toString("UTF-8")).optInt("err", -1);
                if (error != 0) Log.w(TAG, "Startup API error: " + error);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static SharedPreferences preferences() {
        return application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized void prepare(final Context context) {
        // Stores the application context rather than the caller's, and loads or creates the device
        // ID right away.
        application = context.getApplicationContext();
        getDeviceId();
    }

    private static String readSubChannel() {
        try {
            NativeChannelConfig.initialize(application);
            // Uses the configured channel, falling back to the main channel string when the config
            // is missing or lacks the key, then trims it.
            return NativeChannelConfig.channel(mainChannel()).trim();
        } catch (final Exception | LinkageError exception) {
            Log.w(TAG, "Cannot read startup sub-channel", exception);
            return "";
        }
    }

    /** Enqueues one serialized startup request for background submission. */
    public static synchronized boolean report(final String json) {
        // With skip on, the batch counts as handled, so the caller removes it from its queue.
        if (getSkip()) return true;
        final RequestInterface transport = requestInterface;
        final Context appContext = application;
        // False tells NativeStartupPoints to keep the batch for a later flush.
        if (appContext == null || transport == null) return false;
        try {
            final JSONObject source = new JSONObject(json);
            final JSONArray events = source.optJSONArray("events");
            if (events == null || events.length() == 0) {
                Log.w(TAG, "Startup request has no events");
                // Returns true so an empty batch is treated as handled, not retried.
                return true;
            }
            final JSONArray submittedEvents = new JSONArray();
            // Only the first 200 events are sent and the rest of this request is discarded;
            // batches from NativeStartupPoints hold at most 200.
            for (int index = 0; index < Math.min(events.length(), 200); index++) {
                submittedEvents.put(events.get(index));
            }
            if (subChannel.isEmpty()) {
                subChannel = readSubChannel();
            }
            final JSONObject payload = new JSONObject()
                    .put("events", submittedEvents)
                    .put("os", "android")
                    .put("app_ver", "1.3.37")
                    .put("channel", mainChannel())
                    .put("sub_channel", subChannel);
            // The request's own res_ver wins over the value from setResourceVersion; " 2 " becomes
            // "2", and when both are empty the field is left out.
            final String requestVersion = source.optString(
                    "res_ver", resourceVersion).trim();
            if (!requestVersion.isEmpty()) payload.put("res_ver", requestVersion);
            // Read on the caller's thread, so consent granted after enqueueing does not add the ID
            // to this request.
            final boolean consentAtRequestTime = hasPrivacyConsent();
            worker.execute(() -> {
                try {
                    // Skip is checked again on the worker, so turning it on after enqueueing still
                    // cancels queued requests.
                    if (!getSkip()) {
                        payload.put("device_id", getDeviceId());
                        if (consentAtRequestTime) {
                            final String androidId = getAndroidId();
                            if (!androidId.isEmpty()) payload.put("android_id", androidId);
                        }
                        // Drop the Android ID if consent was withdrawn in the meantime.
                        if (!hasPrivacyConsent()) payload.remove("android_id");
                        transport.request(payload);
                    }
                } catch (final Exception exception) {
                    Log.w(TAG, "Startup request failed", exception);
                }
            });
        } catch (final Exception exception) {
            Log.w(TAG, "Cannot enqueue startup request", exception);
        }
        // Also true after a parse failure, so a malformed batch is dropped rather than kept
        // queued.
        return true;
    }

    /** Installs the transport used for startup requests. */
    public static void setRequestInterface(final RequestInterface value) {
        synchronized (NativeStartupAnalytics.class) {
            // A null value makes hasRequestInterface false, so report returns false and events
            // stay queued.
            requestInterface = value;
        }
        // Flushed outside the class lock for the same lock-order reason as in initialize.
        NativeStartupPoints.flushToNative();
    }

    /** Records the active resource version used by subsequent startup requests. */
    public static synchronized void setResourceVersion(final String value) {
        resourceVersion = value == null ? "" : value.trim();
    }

    /** Saves the statistics suppression flag without changing the device ID. */
    public static synchronized boolean setSkip(final boolean value) {
        // Before prepare, nothing is saved and the caller gets false.
        if (application == null) return false;
        preferences().edit().putBoolean(KEY_SKIP, value).apply();
        return true;
    }
}
