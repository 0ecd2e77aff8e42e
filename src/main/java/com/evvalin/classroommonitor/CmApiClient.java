/*
 * Posts JSON bodies to the portal's authenticate and heartbeat endpoints and wraps each answer in
 * a Result. authenticate and heartbeat build the body and hand it to postJson. They turn any
 * exception into a failed Result with code 0 instead of throwing, so callers only need to look at
 * Result.ok. Two helpers then read the parsed answer: the heartbeat's command list, and the
 * authentication's websocket endpoints. The endpoints are written to the same "cm_android"
 * preferences that CmPrefs uses.
 */
package com.evvalin.classroommonitor;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The portal's client API at BuildConfig.API_BASE: authentication and presence heartbeats.
 */
public final class CmApiClient {
    private CmApiClient() {}

    /**
     * An immutable answer. The json field is null when the request threw or the body was not a
     * JSON object.
     */
    public static final class Result {
        public final boolean ok;
        /** 0 when no HTTP answer came. */
        public final int httpCode;
        public final String message;
        public final JSONObject json;

        public Result(boolean ok, int httpCode, String message, JSONObject json) {
            this.ok = ok;
            this.httpCode = httpCode;
            // The message is never null. A success carries "" and an HTTP failure carries text
            // such as "HTTP 404".
            this.message = message != null ? message : "";
            this.json = json;
        }
    }

    public static Result authenticate(String clientId, String hostname, String displayName, String role, boolean alsoStream) {
        try {
            // The version comes from AppUpdateChecker.localVersionName(), so the portal learns
            // which build is running.
            JSONObject body = new JSONObject()
                    .put("client_id", clientId)
                    .put("hostname", hostname)
                    .put("display_name", displayName)
                    .put("platform", "android")
                    .put("role", role)
                    .put("also_stream", alsoStream)
                    .put("version", AppUpdateChecker.localVersionName());
            return postJson("/api/clients/authenticate", body);
        } catch (Exception e) {
            // Reached both when the body cannot be built and when the request fails, for example
            // when there is no connection. Either way the result is ok false with httpCode 0.
            return new Result(false, 0, ApkInstallHelper.safe(e.getMessage()), null);
        }
    }

    public static Result heartbeat(String clientId, boolean offline, String role, boolean alsoStream, boolean streaming) {
        try {
            JSONObject body = new JSONObject()
                    .put("client_id", clientId)
                    .put("status", offline ? "offline" : "online")
                    .put("role", role)
                    .put("also_stream", alsoStream)
                    .put("streaming", streaming);
            return postJson("/api/clients/heartbeat", body);
        } catch (Exception e) {
            return new Result(false, 0, ApkInstallHelper.safe(e.getMessage()), null);
        }
    }

    /** The heartbeat answer's "commands" array; empty when it has none. */
    public static List<JSONObject> commandObjectsFromHeartbeat(Result hb) {
        List<JSONObject> out = new ArrayList<>();
        // A null Result, a null json, or a missing or non-array "commands" key all give an empty
        // list.
        JSONArray arr = hb != null && hb.json != null ? hb.json.optJSONArray("commands") : null;
        for (int i = 0; arr != null && i < arr.length(); ++i) {
            // optJSONObject yields null for an entry that is not an object, so the list can hold
            // null elements.
            out.add(arr.optJSONObject(i));
        }
        return out;
    }

    /** Keeps each endpoint of the answer's "websocket" object in the preferences as "ws_" + its name. */
    public static void storeWebSocketEndpointsFromAuth(Context ctx, Result auth) {
        JSONObject ws = auth != null && auth.json != null ? auth.json.optJSONObject("websocket") : null;
        if (ws == null) return;
        // The file is the same "cm_android" file CmPrefs reads. Old "ws_" keys that are absent
        // from this answer are left untouched.
        SharedPreferences.Editor ed = ctx.getSharedPreferences("cm_android", Context.MODE_PRIVATE).edit();
        for (Iterator<String> it = ws.keys(); it.hasNext(); ) {
            String name = it.next();
            // A non-string value is stored as its text. For example, the name "commands" is stored
            // under "ws_commands".
            ed.putString("ws_" + name, ws.optString(name, ""));
        }
        ed.apply();
    }

    /**
     * Makes one POST per call, and the connection is always disconnected in the finally block.
     */
    private static Result postJson(String path, JSONObject body) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BuildConfig.API_BASE + path).openConnection();
            // A timeout throws out of postJson, and the public caller turns it into a Result with
            // code 0.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(18000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Asks for a fresh connection on every call rather than a reused one.
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "ClassroomMonitor-Android/" + AppUpdateChecker.localVersionName());
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Only 2xx counts as ok. Any other code reads the error stream instead, so the body of
            // a 404 can still be parsed.
            boolean ok = code >= 200 && code < 300;
            String text = AppUpdateChecker.readAll(ok ? conn.getInputStream() : conn.getErrorStream());
            // Only a body that starts with "{" is parsed; an array or HTML gives null json. A
            // malformed object throws to the caller's catch.
            JSONObject json = text.trim().startsWith("{") ? new JSONObject(text) : null;
            return new Result(ok, code, ok ? "" : "HTTP " + code, json);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
