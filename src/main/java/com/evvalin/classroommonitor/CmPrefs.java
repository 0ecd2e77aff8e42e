/*
 * Static getters and setters over one private preferences file, shared with CmApiClient's
 * websocket keys. Every write uses apply(), which saves in the background, but later reads in the
 * same process see the new value at once. Defaults stand in for keys that were never written: the
 * student role, a 15-second heartbeat, no teacher stream and no active stream.
 */
package com.evvalin.classroommonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * The app's settings, kept in the "cm_android" preferences.
 */
public final class CmPrefs {
    private static final String FILE = "cm_android";

    private CmPrefs() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getPresenceRole(Context ctx) {
        return prefs(ctx).getString("presence_role", "student");
    }

    public static void setPresenceRole(Context ctx, String role) {
        prefs(ctx).edit().putString("presence_role", role).apply();
    }

    public static void setTeacherAlsoStreamEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean("teacher_also_stream", enabled).apply();
    }

    /** Teacher presence is the teacher role with Also Stream on. */
    public static boolean isTeacherPresence(Context ctx) {
        // Both parts must hold. The role match ignores case, so "Teacher" counts, and the stream
        // flag defaults to false.
        return "teacher".equalsIgnoreCase(getPresenceRole(ctx))
                && prefs(ctx).getBoolean("teacher_also_stream", false);
    }

    public static void setExitUnlocked(Context ctx, boolean unlocked) {
        prefs(ctx).edit().putBoolean("exit_unlocked", unlocked).apply();
    }

    public static void setStudentEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean("student_enabled", enabled).apply();
    }

    public static String getClientId(Context ctx) {
        return prefs(ctx).getString("client_id", null);
    }

    /** The stored client id; the first call makes one and stores it. */
    public static String ensureClientId(Context ctx) {
        String id = getClientId(ctx);
        // An empty stored id is treated like a missing one and replaced with a random UUID string.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(ctx).edit().putString("client_id", id).apply();
        }
        return id;
    }

    public static String deviceLabel(Context ctx) {
        // The ctx argument is not used. Under Robolectric the model reads "robolectric", as the
        // presence tests expect.
        return Build.MODEL;
    }

    public static void setLastStatus(Context ctx, String status, String message) {
        // Status and message go in one edit, so they always change together.
        prefs(ctx).edit().putString("last_status", status).putString("last_status_message", message).apply();
    }

    public static void setCachedUnlockCode(Context ctx, String code) {
        prefs(ctx).edit().putString("unlock_code", code).apply();
    }

    /** Seconds between heartbeats. */
    public static int getHeartbeatInterval(Context ctx) {
        // Falls back to 15 when nothing has been stored.
        return prefs(ctx).getInt("heartbeat_interval", 15);
    }

    public static void setHeartbeatInterval(Context ctx, int seconds) {
        prefs(ctx).edit().putInt("heartbeat_interval", seconds).apply();
    }

    public static boolean isStreamActive(Context ctx) {
        return prefs(ctx).getBoolean("stream_active", false);
    }
}
