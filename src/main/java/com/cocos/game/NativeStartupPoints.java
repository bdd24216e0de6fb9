/*
 * Keeps each listed startup point ID once per process, timestamps it in seconds, and queues it
 * until NativeStartupAnalytics accepts it. record queues a point and at once calls flushToNative,
 * which sends the queue in chunks of up to 200 through report and removes a chunk only after
 * report returns true. takePendingJson drains the queue instead and returns only IDs, without
 * timestamps. Every method is synchronized on the class.
 */
package com.cocos.game;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Deduplicates startup points and queues them for submission. */
public final class NativeStartupPoints {

    /**
     * Never cleared, so a point that was sent or taken by takePendingJson is not queued again.
     */
    private static final Set<Integer> recorded = new HashSet<>();
    private static final ArrayList<StartupPoint> pending = new ArrayList<>();

    private NativeStartupPoints() {
    }

    /** Submits queued startup events in batches of up to 200. */
    public static synchronized void flushToNative() {
        if (!NativeStartupAnalytics.hasRequestInterface()
                && !NativeStartupAnalytics.getSkip()) {
            return;
        }
        try {
            while (!pending.isEmpty()) {
                final int count = Math.min(pending.size(), 200);
                final JSONArray events = new JSONArray();
                for (int index = 0; index < count; index++) {
                    final StartupPoint point = pending.get(index);
                    events.put(new JSONObject()
                            .put("event_id", point.eventId).put("ts", point.timestamp));
                }
                // False means no context or transport yet; the loop stops and the chunk stays
                // queued for the next flush.
                if (!NativeStartupAnalytics.report(new JSONObject()
                        .put("events", events).toString())) {
                    return;
                }
                // With 450 pending, the loop sends 200, then 200, then 50.
                pending.subList(0, count).clear();
            }
        } catch (final Exception exception) {
            // An exception ends the flush and leaves the unsent points queued.
            Log.w("NativeStartupPoints", "Cannot submit startup events", exception);
        }
    }

    /** Records the first occurrence of a startup point. */
    public static synchronized void record(final int pointId) {
        // Unlisted IDs are ignored, and Set.add returns false on a repeat, so each point is queued
        // once.
        if (!isStartupPoint(pointId) || !recorded.add(pointId)) return;
        pending.add(new StartupPoint(pointId));
        flushToNative();
    }

    /** Returns the queued event IDs as a list string and clears the queue. */
    public static synchronized String takePendingJson() {
        final ArrayList<Integer> ids = new ArrayList<>();
        for (final StartupPoint point : pending) {
            ids.add(point.eventId);
        }
        // Formats as "[10010, 10020]"; an empty queue gives "[]".
        final String json = ids.toString();
        pending.clear();
        return json;
    }

    private static boolean isStartupPoint(final int pointId) {
        switch (pointId) {
            case 10010:
            case 10011:
            case 10012:
            case 10013:
            case 10014:
            case 10020:
            case 10021:
            case 10022:
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10030:
            case 10031:
            case 10040:
            case 10050:
            case 10060:
            case 10070:
            case 10080:
            case 10090:
                return true;
            default:
                return false;
        }
    }

    private static final class StartupPoint {
        final int eventId;
        /**
         * Whole seconds since the epoch, fixed when record creates the point.
         */
        final long timestamp = System.currentTimeMillis() / 1000L;

        StartupPoint(final int id) {
            eventId = id;
        }
    }
}
