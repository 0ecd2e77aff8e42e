/*
 * Downloads an APK into the app's cache folder, optionally checks it against a SHA-256 hash, and
 * opens the system package installer for it. downloadApk streams the HTTP body into a destination
 * file, reports progress through a ProgressListener and polls an AtomicBoolean to cancel. It
 * returns failures as a DownloadResult instead of throwing. launchInstall then either sends the
 * user to the unknown-sources settings screen or opens the installer through a FileProvider URI.
 * The hashing, hex and formatting helpers are shared by both paths.
 */
package com.evvalin.classroommonitor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ApkInstallHelper {
    public static final String UPDATE_DIR = "cm-updates";
    public static final String UPDATE_APK_NAME = "ClassroomMonitor-Update.apk";
    public static final String FORCE_APK_NAME = "ClassroomMonitor-ForceUpdate.apk";

    public interface ProgressListener {
        void onStatus(String message);
        void onProgress(long downloaded, long total);
    }

    /**
     * apk can be non-null even when ok is false: HTTP errors, cancellation and most exceptions
     * hand back dest so the caller can retry with it. A hash mismatch returns null because the
     * file has already been deleted. message is never null.
     */
    public static final class DownloadResult {
        public final boolean ok;
        public final File apk;
        public final String message;
        public final boolean cancelled;

        public DownloadResult(boolean ok, File apk, String message, boolean cancelled) {
            this.ok = ok;
            this.apk = apk;
            this.message = message != null ? message : "";
            this.cancelled = cancelled;
        }
    }

    private ApkInstallHelper() {}

    public static File updateDir(Context ctx) {
        return new File(ctx.getCacheDir(), UPDATE_DIR);
    }

    public static File updateApkFile(Context ctx) {
        return new File(updateDir(ctx), UPDATE_APK_NAME);
    }

    public static File forceApkFile(Context ctx) {
        return new File(updateDir(ctx), FORCE_APK_NAME);
    }

    /**
     * exists() is also true when a plain file has this name, so true only means something is at
     * that path; false means mkdirs failed.
     */
    public static boolean ensureDir(Context ctx) {
        File dir = updateDir(ctx);
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Download APK with optional SHA-256 verify.
     *
     * @param cancelFlag  set true to stop mid-download; partial file kept for retry.
     */
    public static DownloadResult downloadApk(
            Context ctx,
            String updateUrl,
            String expectedSha256Hex,
            File dest,
            ProgressListener listener,
            AtomicBoolean cancelFlag
    ) {
        if (ctx == null || updateUrl == null || updateUrl.trim().isEmpty() || dest == null) {
            return new DownloadResult(false, null, "Missing download URL", false);
        }
        if (!ensureDir(ctx)) {
            return new DownloadResult(false, null, "Could not create update folder", false);
        }

        String wantSha = normalizeSha(expectedSha256Hex);
        // The cached copy is reused only when a valid hash was given and the file is over 1024
        // bytes. Without a usable hash the APK is always fetched again.
        if (wantSha != null && dest.isFile() && dest.length() > 1024) {
            String cached = sha256File(dest);
            if (cached != null && cached.equalsIgnoreCase(wantSha)) {
                if (listener != null) {
                    listener.onStatus("Using previously downloaded APK");
                    listener.onProgress(dest.length(), dest.length());
                }
                return new DownloadResult(true, dest, "Ready to install", false);
            }
        }

        HttpURLConnection http = null;
        try {
            if (listener != null) listener.onStatus("Downloading update…");

            http = (HttpURLConnection) new URL(updateUrl.trim()).openConnection();
            // Connecting may take up to 20 s, and each read may block for up to 120 s.
            http.setConnectTimeout(20000);
            http.setReadTimeout(120000);
            http.setInstanceFollowRedirects(true);
            http.setRequestProperty("Connection", "close");
            http.setRequestProperty("User-Agent", "ClassroomMonitor-Android/" + BuildConfig.VERSION_NAME);
            http.connect();
            int code = http.getResponseCode();
            // dest is returned here although this call has not written to it, so any older
            // contents are left as they were.
            if (code < 200 || code >= 300) {
                return new DownloadResult(false, dest, "APK download failed (HTTP " + code + ")", false);
            }

            // getContentLength is -1 when the length is unknown or does not fit in an int, so API
            // 24+ retries with the long variant. The listener can still receive a total of -1.
            long total = http.getContentLength();
            if (total < 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                total = http.getContentLengthLong();
            }

            // The digest is computed only when normalizeSha accepted the hash, so a malformed hash
            // string skips verification without any error.
            MessageDigest md = wantSha != null ? MessageDigest.getInstance("SHA-256") : null;
            long downloaded = 0;
            byte[] buf = new byte[8192];

            // Opening FileOutputStream truncates dest, so every download starts writing from byte
            // zero.
            try (InputStream in = http.getInputStream();
                 FileOutputStream out = new FileOutputStream(dest)) {
                int n;
                while ((n = in.read(buf)) >= 0) {
                    // The flag is checked after each read but before that chunk is written, so the
                    // chunk just read is dropped on cancel.
                    if (cancelFlag != null && cancelFlag.get()) {
                        out.flush();
                        return new DownloadResult(false, dest, "Download cancelled (file kept for retry)", true);
                    }
                    out.write(buf, 0, n);
                    if (md != null) md.update(buf, 0, n);
                    downloaded += n;
                    if (listener != null) listener.onProgress(downloaded, total);
                }
            }

            if (md != null) {
                String got = toHex(md.digest());
                // wantSha is already lowercase, and a mismatch deletes the file so a later call
                // will not treat it as a cache hit.
                if (!got.equalsIgnoreCase(wantSha)) {
                    dest.delete();
                    return new DownloadResult(false, null,
                            "APK integrity check failed (hash mismatch)", false);
                }
            }

            if (listener != null) {
                listener.onStatus("Download complete");
                listener.onProgress(dest.length(), dest.length());
            }
            return new DownloadResult(true, dest, "Ready to install", false);
        } catch (Exception e) {
            // The cancelled field reflects the flag at the moment of failure, so a cancel followed
            // by a read error is reported as cancelled.
            return new DownloadResult(false, dest.isFile() ? dest : null,
                    "APK download error: " + safe(e.getMessage()),
                    cancelFlag != null && cancelFlag.get());
        } finally {
            if (http != null) http.disconnect();
        }
    }

    /**
     * Open system installer (returns error message or null).
     */
    public static String launchInstall(Context ctx, File apk) {
        if (ctx == null || apk == null || !apk.isFile()) {
            return "APK file missing";
        }
        try {
            // On Android 8+ each app needs the user's install permission. The method returns a
            // message and expects the user to call it again after granting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !ctx.getPackageManager().canRequestPackageInstalls()) {
                Intent ask = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()));
                ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(ask);
                return "Allow install from this app, then tap Install again";
            }

            // The authority must match the provider this app declares as package name plus
            // ".fileprovider". A mismatch throws and is reported by the catch below.
            Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", apk);
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, "application/vnd.android.package-archive");
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without this grant the installer could not read the content URI.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(view);
            return null;
        } catch (Exception e) {
            return "Could not open installer: " + safe(e.getMessage());
        }
    }

    public static String sha256File(File f) {
        // Returns null for a missing file or any read or digest error, so callers must check for
        // null before comparing.
        if (f == null || !f.isFile()) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fis = new FileInputStream(f)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = fis.read(buf)) >= 0) md.update(buf, 0, n);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public static String normalizeSha(String sha) {
        if (sha == null) return null;
        String s = sha.trim();
        // Accepts exactly 64 hex digits after trimming, in any case, and lowercases them. Anything
        // else returns null, including blanks.
        if (s.matches("(?i)^[a-f0-9]{64}$")) return s.toLowerCase(Locale.US);
        return null;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x formats a negative byte as unsigned, so (byte)-1 becomes "ff". A 32-byte SHA-256
        // digest gives 64 characters.
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    public static String safe(String s) {
        return s == null ? "unknown" : s;
    }

    /**
     * Units are powers of 1024: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". Negative input
     * falls into the first branch, so -5 gives "-5 B".
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
