/*
 * Keeps the device reported as present to the classroom server by running a foreground service
 * whose worker thread sends a heartbeat on a repeating timer. The static start, stop and
 * teacherForceStop methods only send intents, and onStartCommand either tears the service down or
 * starts a single self-rescheduling tick. Each tick runs one heartbeat cycle. A cycle
 * authenticates when due, sends the heartbeat, acts on any returned commands, and then broadcasts
 * a status and updates the notification. The running, ticksSinceAuth and consecutiveFailures
 * fields are written on the main thread and read on the worker. The role stored in CmPrefs decides
 * between the Teacher and Student labels, flags and notification target.
 */
package com.evvalin.classroommonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.List;

import org.json.JSONObject;

/**
 * Background presence heartbeats that keep this device visible on the Teacher console.
 */
public class StudentPresenceService extends Service {
    /**
     * The same channel and notification id are used by startForeground and updateNotification, so
     * each update replaces the one visible notification instead of adding another.
     */
    private static final String CHANNEL_ID = "cm_student_presence";
    private static final int NOTIF_ID = 4201;

    public static final String ACTION_START = "com.evvalin.classroommonitor.START_PRESENCE";
    public static final String ACTION_STOP = "com.evvalin.classroommonitor.STOP_PRESENCE";
    public static final String ACTION_TEACHER_STOP = "com.evvalin.classroommonitor.TEACHER_STOP";

    /**
     * Status broadcasts with this action are limited to this app's package by setPackage in
     * publishStatus and in the quit-command handler.
     */
    public static final String ACTION_STATUS = "com.evvalin.classroommonitor.PRESENCE_STATUS";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_TEACHER_QUIT = "teacher_quit";
    public static final String EXTRA_PRESENCE_ROLE = "presence_role";

    /** Number of heartbeat ticks between re-authentications. */
    private static final int REAUTH_EVERY_TICKS = 12;

    /**
     * Notification updates and the quit-command handling run on the main thread through this
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The worker thread runs the tick and every network call. It is created in onCreate and quit
     * in onDestroy.
     */
    private HandlerThread workerThread;
    private Handler worker;

    /** Starts high so the first tick authenticates. */
    private int ticksSinceAuth = 999;
    /**
     * Set only in onStartCommand and cleared by stopPresence and onDestroy. The tick, the end of a
     * cycle and notification updates all check it before acting.
     */
    private boolean running = false;
    /**
     * Counts failed cycles in a row. At 2 or more it forces authentication, and any value above 0
     * shortens the delay to the next tick.
     */
    private int consecutiveFailures = 0;

    /**
     * Restarts with whatever role was stored last.
     */
    public static void start(Context ctx) {
        start(ctx, CmPrefs.getPresenceRole(ctx));
    }

    /**
     * Anything other than a case-insensitive "teacher" becomes "student", so "TEACHER" gives
     * "teacher" and null gives "student".
     */
    public static void start(Context ctx, String presenceRole) {
        // The role is stored by onStartCommand, which compares it with the one stored before.
        String role = "teacher".equalsIgnoreCase(presenceRole) ? "teacher" : "student";
        if ("teacher".equals(role)) {
            CmPrefs.setTeacherAlsoStreamEnabled(ctx, true);
        }
        Intent i = new Intent(ctx, StudentPresenceService.class);
        i.setAction(ACTION_START);
        i.putExtra(EXTRA_PRESENCE_ROLE, role);
        // From Android O the service must call startForeground soon after startForegroundService,
        // and onStartCommand does so on every start intent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    /**
     * The stop intent is handled in onStartCommand, which stops the loop, posts an offline
     * heartbeat and ends the service.
     */
    public static void stop(Context ctx) {
        Intent i = new Intent(ctx, StudentPresenceService.class);
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }

    /**
     * Stops presence as a teacher-initiated quit, which also unlocks exit.
     */
    public static void teacherForceStop(Context ctx) {
        Intent i = new Intent(ctx, StudentPresenceService.class);
        i.setAction(ACTION_TEACHER_STOP);
        ctx.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
        workerThread = new HandlerThread("cm-presence");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart after START_STICKY, and it is treated as a
        // start using the stored role.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action) || ACTION_TEACHER_STOP.equals(action)) {
            // Exit is unlocked before stopPresence, so it is already set when the stopped
            // broadcast carries teacherQuit.
            boolean teacherQuit = ACTION_TEACHER_STOP.equals(action);
            if (teacherQuit) {
                CmPrefs.setExitUnlocked(this, true);
            }
            stopPresence(true, teacherQuit);
            // START_NOT_STICKY keeps the system from recreating the service after an explicit
            // stop.
            return START_NOT_STICKY;
        }

        if (intent != null && intent.hasExtra(EXTRA_PRESENCE_ROLE)) {
            String role = intent.getStringExtra(EXTRA_PRESENCE_ROLE);
            if (role != null) {
                String before = CmPrefs.getPresenceRole(this);
                CmPrefs.setPresenceRole(this, role);
                // A role change while running resets the failure count and forces authentication
                // on a tick posted right away, so the server sees the new role. This runs on the
                // worker after any tick running now, so its reschedule is removed and one loop stays.
                if (running && !before.equals(CmPrefs.getPresenceRole(this))) {
                    if (worker != null) {
                        worker.post(() -> {
                            ticksSinceAuth = REAUTH_EVERY_TICKS;
                            consecutiveFailures = 0;
                            worker.removeCallbacks(tick);
                            worker.post(tick);
                        });
                    }
                }
            }
        }

        // startForeground runs on every start, even when the loop is already running. This meets
        // the startForegroundService requirement and refreshes the title and label for the current
        // role.
        boolean teacherMode = CmPrefs.isTeacherPresence(this);
        String initialLabel = teacherMode ? "Also Stream connecting…" : "Connecting…";
        startForeground(NOTIF_ID, buildNotification(initialLabel));

        // Repeated starts while running only refresh the notification, so the loop is posted once.
        // Setting ticksSinceAuth to 999 makes the first tick authenticate.
        if (!running) {
            running = true;
            consecutiveFailures = 0;
            ticksSinceAuth = 999;

            CmPrefs.setStudentEnabled(this, true);
            // Teacher mode leaves exit unlocked, while student mode locks it until a teacher quit
            // or teacher mode unlocks it again.
            if (teacherMode) {
                CmPrefs.setExitUnlocked(this, true);
            } else {
                CmPrefs.setExitUnlocked(this, false);
            }

            // Removing before posting keeps a single tick chain even if one is still queued.
            worker.removeCallbacks(tick);
            worker.post(tick);
        }
        return START_STICKY;
    }

    private String installationRole() {
        return CmPrefs.isTeacherPresence(this) ? "Teacher" : "Student";
    }

    private boolean alsoStreamFlag() {
        return CmPrefs.isTeacherPresence(this);
    }

    /**
     * The tick runs on the worker and reschedules itself after each cycle. With an interval of 15
     * it waits 15000 ms. After 3 failures it waits min(15000, 5000+3000) = 8000 ms, and failures
     * cap at 4, which gives 9000 ms. Any result below 4000 ms is raised to 4000 ms.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            doHeartbeatCycle();

            int intervalMs = 1000 * CmPrefs.getHeartbeatInterval(StudentPresenceService.this);
            if (consecutiveFailures > 0) {
                intervalMs = Math.min(intervalMs, 5000 + Math.min(consecutiveFailures, 4) * 1000);
            }
            if (worker != null) {
                worker.postDelayed(this, Math.max(4000, intervalMs));
            }
        }
    };

    private void doHeartbeatCycle() {
        // Later steps may replace this id with one returned by the server.
        String clientId = CmPrefs.ensureClientId(this);
        String label = CmPrefs.deviceLabel(this);
        String role = installationRole();
        boolean alsoStream = alsoStreamFlag();

        // After an authentication sets the counter to 0, twelve ticks raise it to 12, so the
        // thirteenth tick authenticates again.
        boolean doAuthenticate = ticksSinceAuth >= REAUTH_EVERY_TICKS || consecutiveFailures >= 2;
        if (doAuthenticate) {
            CmApiClient.Result auth = CmApiClient.authenticate(clientId, label, label, role, alsoStream);
            // A failed authentication counts as a failure and skips the heartbeat. The counter is
            // left unchanged, so the next tick retries authentication.
            if (!auth.ok) {
                consecutiveFailures++;
                publishStatus("error", auth.message, clientId, false);
                CmPrefs.setLastStatus(this, "error", auth.message);
                updateNotification("Offline: " + safeShort(auth.message));
                return;
            }
            ticksSinceAuth = 0;
            if (auth.json != null) {
                String returnedId = auth.json.optString("client_id", clientId);
                // Only an id starting with "AND_" replaces the local id, which is then written to
                // the "cm_android" preferences file under "client_id".
                if (returnedId != null && returnedId.startsWith("AND_")) {
                    clientId = returnedId;
                    getSharedPreferences("cm_android", MODE_PRIVATE).edit().putString("client_id", clientId).apply();
                }
                String unlockCode = auth.json.optString("unlock_code", "");
                if (unlockCode != null && !unlockCode.isEmpty()) {
                    CmPrefs.setCachedUnlockCode(this, unlockCode);
                }
                if (auth.json.has("config") && auth.json.optJSONObject("config") != null) {
                    // If the config object has no heartbeat_interval, the interval becomes 15.
                    int interval = auth.json.optJSONObject("config").optInt("heartbeat_interval", 15);
                    CmPrefs.setHeartbeatInterval(this, interval);
                }
                CmApiClient.storeWebSocketEndpointsFromAuth(this, auth);
            }
        } else {
            ticksSinceAuth++;
        }

        // Streaming is reported as active if either the stored flag says so or the screen-stream
        // service is running.
        CmApiClient.Result hb = CmApiClient.heartbeat(clientId, false, role, alsoStream, CmPrefs.isStreamActive(this) || ScreenStreamService.isRunning());
        // A 404 on the heartbeat triggers one re-authentication and one retried heartbeat. If that
        // authentication fails, hb stays failed and falls through to the failure branch below.
        if (!hb.ok && hb.httpCode == 404) {
            CmApiClient.Result auth = CmApiClient.authenticate(clientId, label, label, role, alsoStream);
            if (auth.ok) {
                ticksSinceAuth = 0;
                // The reply's id, unlock code and config are kept as after the tick's own
                // authentication, so the retry uses the new id.
                if (auth.json != null) {
                    String returnedId = auth.json.optString("client_id", clientId);
                    if (returnedId.startsWith("AND_")) {
                        clientId = returnedId;
                        getSharedPreferences("cm_android", MODE_PRIVATE).edit().putString("client_id", clientId).apply();
                    }
                    String unlockCode = auth.json.optString("unlock_code", "");
                    if (!unlockCode.isEmpty()) CmPrefs.setCachedUnlockCode(this, unlockCode);
                    JSONObject config = auth.json.optJSONObject("config");
                    if (config != null) CmPrefs.setHeartbeatInterval(this, config.optInt("heartbeat_interval", 15));
                }
                CmApiClient.storeWebSocketEndpointsFromAuth(this, auth);
                hb = CmApiClient.heartbeat(clientId, false, role, alsoStream, CmPrefs.isStreamActive(this) || ScreenStreamService.isRunning());
            }
        }

        // A stop during this cycle keeps its stopped status; the reply is not applied.
        if (!running) return;
        if (hb.ok) {
            consecutiveFailures = 0;
            if (hb.json != null) {
                // The heartbeat reply may also carry an unlock code, which is cached the same way
                // as the one from authentication.
                String unlockCode = hb.json.optString("unlock_code", "");
                if (unlockCode != null && !unlockCode.isEmpty()) {
                    CmPrefs.setCachedUnlockCode(this, unlockCode);
                }
            }
            List<JSONObject> cmds = CmApiClient.commandObjectsFromHeartbeat(hb);
            for (JSONObject o : cmds) {
                if (o == null) continue;
                String action = o.optString("command", "");
                // Any of these four commands stops presence. On the main thread it unlocks exit,
                // broadcasts a stopped status with teacherQuit, and sends the teacher-stop intent.
                // The return skips the remaining commands and the online status.
                if ("stop_presence".equals(action) || "quit_client".equals(action) || "force_quit".equals(action) || "close_client".equals(action)) {
                    main.post(() -> {
                        CmPrefs.setExitUnlocked(this, true);
                        Intent st = new Intent(ACTION_STATUS);
                        st.setPackage(getPackageName());
                        st.putExtra(EXTRA_STATUS, "stopped");
                        st.putExtra(EXTRA_TEACHER_QUIT, true);
                        st.putExtra(EXTRA_CLIENT_ID, CmPrefs.getClientId(this));
                        sendBroadcast(st);
                        teacherForceStop(this);
                    });
                    return;
                }

                // Update commands receive an empty parameters object when none is sent.
                if ("force_update".equals(action) || "install_update".equals(action)) {
                    JSONObject params = o.optJSONObject("parameters");
                    if (params == null) params = new JSONObject();
                    ForceUpdateHelper.handleHeartbeatCommand(this, params);
                }
            }

            publishStatus("online", "", clientId, false);
            CmPrefs.setLastStatus(this, "online", "");
            // In teacher mode the text also shows the role, and a running screen stream adds a
            // "Live screen" prefix.
            String txt = alsoStream
                    ? "Also Stream: " + label + " [" + role + "] (" + clientId + ")"
                    : "Online as " + label + " (" + clientId + ")";
            if (ScreenStreamService.isRunning()) {
                txt = "Live screen · " + txt;
            }
            updateNotification(txt);
        } else {
            // Setting the counter to 12 makes the next tick authenticate even after a single
            // failure.
            consecutiveFailures++;
            ticksSinceAuth = REAUTH_EVERY_TICKS;
            publishStatus("error", hb.message, clientId, false);
            CmPrefs.setLastStatus(this, "error", hb.message);
            updateNotification("Heartbeat failed: " + safeShort(hb.message));
        }
    }

    /**
     * Runs on the main thread from onStartCommand.
     */
    private void stopPresence(boolean sendOfflineHeartbeat, boolean teacherQuit) {
        // Clearing the flag first makes a tick that is already running end at its next run and
        // drops its notification update.
        running = false;
        if (worker != null) {
            worker.removeCallbacks(tick);
        }
        String role = installationRole();
        boolean alsoStream = alsoStreamFlag();
        // The also-stream setting is cleared only when the service was in teacher mode.
        CmPrefs.setStudentEnabled(this, false);
        if (alsoStream) {
            CmPrefs.setTeacherAlsoStreamEnabled(this, false);
        }
        try {
            // Exceptions are ignored so the rest of the stop still runs.
            ScreenStreamService.stop(this);
        } catch (Exception ignored) {
        }

        if (sendOfflineHeartbeat) {
            String clientId = CmPrefs.getClientId(this);
            // An offline heartbeat is sent only for an id with the "AND_" prefix.
            if (clientId != null && clientId.startsWith("AND_") && worker != null) {
                // The heartbeat is posted to the worker as an immediate message, and quitSafely in
                // onDestroy still delivers messages already due, so it runs before the thread
                // ends.
                worker.post(() -> CmApiClient.heartbeat(clientId, true, role, alsoStream, false));
            }
        }

        CmPrefs.setLastStatus(this, "stopped", "");
        publishStatus("stopped", "", CmPrefs.getClientId(this), teacherQuit);
        // Passing true removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Null error and client id values are replaced by empty strings, and the current stored role
     * is attached.
     */
    private void publishStatus(String status, String error, String clientId, boolean teacherQuit) {
        Intent i = new Intent(ACTION_STATUS);
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_STATUS, status);
        i.putExtra(EXTRA_ERROR, error == null ? "" : error);
        i.putExtra(EXTRA_CLIENT_ID, clientId != null ? clientId : "");
        i.putExtra(EXTRA_TEACHER_QUIT, teacherQuit);
        i.putExtra(EXTRA_PRESENCE_ROLE, CmPrefs.getPresenceRole(this));
        sendBroadcast(i);
    }

    /**
     * Channels exist only from Android O. Low importance keeps the ongoing notification quiet.
     */
    private void ensureChannel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Panel presence",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Keeps this Android device visible on the Teacher console");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private Notification buildNotification(String text) {
        // Tapping the notification opens the teacher or student screen for the current role.
        // SINGLE_TOP reuses that screen when it is already on top.
        Intent open = new Intent(this, CmPrefs.isTeacherPresence(this) ? TeacherActivity.class : StudentActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = CmPrefs.isTeacherPresence(this) ? "Classroom Monitor (Also Stream)" : "Classroom Monitor";
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Built and posted on the main thread, so the running check and notify happen in order with
     * stopPresence.
     */
    private void updateNotification(String text) {
        main.post(() -> {
            // After a stop, an in-flight cycle's update would bring the removed notification back.
            if (!running) return;
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.notify(NOTIF_ID, buildNotification(text));
            }
        });
    }

    /**
     * Messages over 80 characters are cut to their first 80, and null becomes an empty string.
     */
    private static String safeShort(String msg) {
        if (msg == null) return "";
        return msg.length() > 80 ? msg.substring(0, 80) : msg;
    }

    /**
     * Clearing running and removing the tick stops the loop, and quitSafely still lets an already
     * posted offline heartbeat run.
     */
    @Override
    public void onDestroy() {
        running = false;
        if (worker != null) {
            worker.removeCallbacks(tick);
        }
        if (workerThread != null) {
            workerThread.quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
