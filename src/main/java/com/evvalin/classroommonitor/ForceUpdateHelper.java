/*
 * Carries out an update command on its own thread and reports each step through a single
 * low-importance notification. If the command's parameters give a url, that url and sha256 are
 * used directly. If the url is empty, AppUpdateChecker.check() chooses the APK instead.
 * ApkInstallHelper then downloads into the force-update file and launches the installer. Every
 * message replaces the previous one because all of them share one notification id.
 */
package com.evvalin.classroommonitor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.io.File;

import org.json.JSONObject;

/**
 * Carries out a teacher's force_update / install_update command: downloads the APK that the
 * command names (or the portal's newer one) and opens the system installer.
 */
public final class ForceUpdateHelper {
    private static final String CHANNEL_ID = "cm_force_update";
    /**
     * The fixed id makes each show() call replace the previous text. AppStart reads it as 4202.
     */
    private static final int NOTIF_ID = 4202;

    private ForceUpdateHelper() {}

    /** Returns at once; the download runs on a thread of its own. */
    public static void handleHeartbeatCommand(Context ctx, JSONObject parameters) {
        // The application context is used so the background thread does not hold on to the caller.
        Context app = ctx.getApplicationContext();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        if (nm != null) {
            // The channel must exist before show() posts anything. Creating it again on a later
            // command is harmless.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "App update", NotificationManager.IMPORTANCE_LOW));
        }
        new Thread(() -> run(app, parameters), "cm-force-update").start();
    }

    private static void run(Context ctx, JSONObject parameters) {
        // Missing keys give "" through optString. Values are trimmed, so a blank url counts as
        // empty.
        String url = parameters.optString("url", "").trim();
        String sha = parameters.optString("sha256", "").trim();
        if (url.isEmpty()) {
            // This runs a network request on the update thread, never on the caller's thread.
            AppUpdateChecker.Info info = AppUpdateChecker.check();
            if (!info.updateAvailable) {
                // For example, an up-to-date app shows "No update to install (latest)".
                show(ctx, "No update to install (" + info.messageKey + ")", 0, 0);
                return;
            }
            url = info.apkUrl;
            // Both values come from the portal's answer, replacing whatever sha the parameters
            // held.
            sha = info.sha256;
        }
        File dest = ApkInstallHelper.forceApkFile(ctx);
        // The trailing null passes no cancel flag, so this download runs to its end.
        ApkInstallHelper.DownloadResult r = ApkInstallHelper.downloadApk(ctx, url, sha, dest,
                new ApkInstallHelper.ProgressListener() {
                    // Keeps the last status text so that each progress line can add byte counts to
                    // it.
                    private String status = "";

                    @Override
                    public void onStatus(String message) {
                        status = message;
                        show(ctx, message, 0, 0);
                    }

                    @Override
                    public void onProgress(long downloaded, long total) {
                        // When total is unknown (0 or less), only the downloaded amount is shown
                        // and no progress bar is set.
                        show(ctx, status + " " + ApkInstallHelper.formatBytes(downloaded)
                                + (total > 0 ? " / " + ApkInstallHelper.formatBytes(total) : ""), downloaded, total);
                    }
                }, null);
        if (!r.ok) {
            show(ctx, r.message, 0, 0);
            return;
        }
        // Returns null on success, which leaves the last progress notification showing. Otherwise
        // it returns an error text, such as "APK file missing".
        String err = ApkInstallHelper.launchInstall(ctx, r.apk);
        if (err != null) {
            show(ctx, err, 0, 0);
        }
    }

    private static void show(Context ctx, String text, long done, long total) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle("Classroom Monitor update")
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher);
        if (total > 0) {
            // The multiplication is done in long arithmetic before the cast. For example, 20000 of
            // 40000 bytes gives 50.
            b.setProgress(100, (int) (done * 100 / total), false);
        }
        nm.notify(NOTIF_ID, b.build());
    }
}
