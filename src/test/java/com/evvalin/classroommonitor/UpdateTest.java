/*
 * Tests the update path: AppUpdateChecker reading published version JSON, ApkInstallHelper's
 * download, verify and install steps, and ForceUpdateHelper run from heartbeat commands. The
 * portal is built on a temporary folder, and the tests rely on it answering from files written
 * there with publish(). app.apk is 40000 random bytes, and the SHA-256 hex of those bytes is what
 * the tests pass as the expected hash.
 */
package com.evvalin.classroommonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PortalStub portal;
    private RobolectricHost host;
    private String apkSha;

    @Before
    public void setUp() throws Exception {
        portal = new PortalStub(folder.getRoot());
        host = new RobolectricHost();
        byte[] apk = new byte[40000];
        // A fixed seed gives the same bytes, and so the same hash, on every run.
        new Random(7).nextBytes(apk);
        Files.write(folder.newFile("app.apk").toPath(), apk);
        apkSha = ApkInstallHelper.toHex(MessageDigest.getInstance("SHA-256").digest(apk));
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private void publish(String path, String json) throws Exception {
        // The path is relative to the folder root. For example, "api/versions" creates the api
        // directory first.
        File f = new File(folder.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static void awaitForceUpdate() throws Exception {
        // Joins each update thread for up to 10 s so the assertions see its results. When no such
        // thread is running, it returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("cm-force-update".equals(t.getName())) t.join(10000);
        }
    }

    @Test
    public void aForceUpdateCommandDownloadsAndOpensTheInstaller() throws Exception {
        publish("version-info.json", "{\"android_url\":\"https://portal.example/app.apk\",\"android_version\":\"1.3.0\","
                + "\"sha256_android\":\"" + apkSha + "\"}");
        StudentPresenceService.start(host.app, "student");
        host.settle();
        String id = host.app.getSharedPreferences("cm_android", 0).getString("client_id", "");

        // With install permission refused, the expected result is the unknown-sources settings
        // screen plus a notification asking the user to allow it.
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
        // With no parameters the url is empty, so the url and sha come from version-info.json.
        portal.queueCommand(id, "force_update", null);
        host.advance(Duration.ofSeconds(15));
        awaitForceUpdate();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.app).getNextStartedActivity().getAction());
        assertEquals("Allow install from this app, then tap Install again", host.notificationText(4202));

        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // An explicit url and sha skip the version check altogether.
        portal.queueCommand(id, "install_update", new JSONObject().put("url", "https://portal.example/app.apk").put("sha256", apkSha));
        host.advance(Duration.ofSeconds(15));
        awaitForceUpdate();
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The force-update file is opened through a content URI from the app's file provider,
        // never through a file path.
        assertEquals("content://com.evvalin.classroommonitor.debug.fileprovider/cm_updates/ClassroomMonitor-ForceUpdate.apk",
                view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());
    }

    @Test
    public void checkFindsAnUpdateOrTheLatest() throws Exception {
        // 1.3.0 must count as newer than the running build, and 1.2.8 must not.
        publish("version-info.json", "{\"android_url\":\"https://portal.example/app.apk\",\"android_version\":\"1.3.0\"}");
        AppUpdateChecker.Info info = AppUpdateChecker.check();
        assertEquals("available", info.messageKey);
        assertTrue(info.updateAvailable);
        assertEquals("1.3.0", info.availableVersion);
        publish("version-info.json", "{\"android_url\":\"https://portal.example/app.apk\",\"android_version\":\"1.2.8\"}");
        info = AppUpdateChecker.check();
        assertEquals("latest", info.messageKey);
        assertTrue(info.upToDate);
    }

    @Test
    public void theCatalogRowForThisBuildOverridesVersionInfo() throws Exception {
        publish("version-info.json", "{\"android_url\":\"https://portal.example/old.apk\",\"android_version\":\"1.3.0\","
                + "\"android_notes\":\"tip notes\"}");
        // The expected pick is the first release row marked is_latest (1.6.0), not the later 9.0
        // row or rows from other channels or packages. Its url, sha and date replace
        // version-info's, while the notes still come from version-info.
        publish("api/versions", "{\"success\":true,\"platforms\":{\"android\":["
                + "{\"channel\":\"student\",\"version\":\"5.0\",\"url\":\"https://portal.example/s.apk\"},"
                + "{\"channel\":\"debug\",\"package\":\"com.other.debug\",\"version\":\"5.1\",\"url\":\"https://portal.example/o.apk\"},"
                + "{\"channel\":\"debug\",\"version\":\"1.4.0\",\"url\":\"https://portal.example/d.apk\"},"
                + "{\"channel\":\"release\",\"version\":\"1.5.0\",\"url\":\"https://portal.example/r1.apk\"},"
                + "{\"channel\":\"release\",\"version\":\"1.6.0\",\"url\":\"https://portal.example/r2.apk\",\"is_latest\":true,"
                + "\"sha256\":\"" + apkSha + "\",\"released_at_display\":\"Dec 1\",\"release_notes\":\"row notes\"},"
                + "{\"channel\":\"release\",\"version\":\"9.0\",\"url\":\"https://portal.example/r3.apk\",\"is_latest\":true}]}}");
        AppUpdateChecker.Info info = AppUpdateChecker.check();
        assertEquals("1.6.0", info.availableVersion);
        assertEquals("https://portal.example/r2.apk", info.apkUrl);
        assertEquals(apkSha, info.sha256);
        assertEquals("Dec 1", info.releaseDate);
        assertEquals("tip notes", info.releaseNotes);
    }

    @Test
    public void checkOutcomesWithoutAUsableVersion() throws Exception {
        // Nothing is published yet, so the request gets a 404. Each check() makes a fresh request.
        assertEquals("failed", AppUpdateChecker.check().messageKey);
        assertEquals("HTTP 404", AppUpdateChecker.check().messageDetail);
        publish("version-info.json", "{}");
        assertEquals("no_apk", AppUpdateChecker.check().messageKey);
        publish("version-info.json", "{\"android_url\":\"https://portal.example/app.apk\"}");
        assertEquals("version_unknown", AppUpdateChecker.check().messageKey);
        // With no version field, the version is read from the file name, ignoring the "-debug"
        // part and the query.
        publish("version-info.json", "{\"android_url\":\"https://portal.example/ClassroomMonitor-Android-1.3.0-debug.apk?x=1\"}");
        assertEquals("1.3.0", AppUpdateChecker.check().availableVersion);
    }

    @Test
    public void versionsCompareByNumberWithoutDebugSuffixes() {
        // Missing parts count as zero, parts compare as numbers so 1.10 is above 1.9, and "8rc1"
        // ranks below 10. The suffix is removed with trimming, ignoring case, even mid-string:
        // "1.2-debug.8" becomes "1.2.8", and null becomes "".
        assertEquals(0, AppUpdateChecker.compareVersions("1.2", "1.2.0"));
        assertEquals(0, AppUpdateChecker.compareVersions("1.2.8-debug", "1.2.8"));
        assertTrue(AppUpdateChecker.compareVersions("1.2.8rc1", "1.2.10") < 0);
        assertTrue(AppUpdateChecker.compareVersions("1.10", "1.9") > 0);
        assertEquals("1.2.8", AppUpdateChecker.stripLegacyDebugSuffix(" 1.2.8-DEBUG "));
        assertEquals("1.2.8", AppUpdateChecker.stripLegacyDebugSuffix("1.2-debug.8"));
        assertEquals("", AppUpdateChecker.stripLegacyDebugSuffix(null));
    }

    @Test
    public void downloadBranches() throws Exception {
        File dest = ApkInstallHelper.updateApkFile(host.app);
        String url = "https://portal.example/app.apk";
        // The cancel flag is set before the start. The result is cancelled, yet a file is still
        // expected at dest.
        AtomicBoolean cancel = new AtomicBoolean(true);
        ApkInstallHelper.DownloadResult r = ApkInstallHelper.downloadApk(host.app, url, apkSha, dest, null, cancel);
        assertTrue(r.cancelled);
        assertTrue(dest.isFile());

        cancel.set(false);
        assertTrue(ApkInstallHelper.downloadApk(host.app, url, apkSha, dest, null, cancel).ok);
        new File(folder.getRoot(), "app.apk").delete();
        // The source is gone but the call still succeeds with dest, so a file already at dest
        // whose hash matches is reused.
        r = ApkInstallHelper.downloadApk(host.app, url, apkSha, dest, null, cancel);
        assertTrue(r.ok);
        assertEquals(dest, r.apk);

        // A fresh destination with no source gives the 404 message. Then 2000 zero bytes fail the
        // hash check, and the bad file is deleted.
        r = ApkInstallHelper.downloadApk(host.app, url, apkSha, dest = ApkInstallHelper.forceApkFile(host.app), null, null);
        assertEquals("APK download failed (HTTP 404)", r.message);
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), new byte[2000]);
        r = ApkInstallHelper.downloadApk(host.app, url, apkSha, dest, null, null);
        assertEquals("APK integrity check failed (hash mismatch)", r.message);
        assertFalse(dest.exists());
    }

    @Test
    public void installNeedsTheFileAndSizesReadAsBytes() {
        // A missing file gives an error text and starts no activity.
        assertEquals("APK file missing", ApkInstallHelper.launchInstall(host.app, ApkInstallHelper.forceApkFile(host.app)));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // Sizes below 1024 read in bytes. Above that, 1024-based units with one decimal are used:
        // 1536 reads as 1.5 KB, and 2·1024·1024 reads as 2.0 MB.
        assertEquals("1023 B", ApkInstallHelper.formatBytes(1023));
        assertEquals("1.5 KB", ApkInstallHelper.formatBytes(1536));
        assertEquals("2.0 MB", ApkInstallHelper.formatBytes(2 * 1024 * 1024));
    }
}
