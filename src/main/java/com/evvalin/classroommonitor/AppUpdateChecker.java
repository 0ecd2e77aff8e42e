/*
 * Decides whether a newer Android build can be installed by reading a version-info JSON document
 * from the configured API base, optionally overriding its fields with one row picked from a
 * versions catalog, and comparing the result with the local version name. check() drives the whole
 * flow and packs every outcome, including network failure, into an immutable Info carrying a
 * message key. Version strings lose a "-debug" suffix and are compared part by part as dotted
 * integers. Catalog rows are filtered by whether this build's package is a debug package, then
 * ranked by channel.
 */
package com.evvalin.classroommonitor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdateChecker {
   /**
    * Group 1 is the dotted version.
    */
   private static final Pattern APK_VER = Pattern.compile("ClassroomMonitor-Android-([0-9.]+)(-debug)?\\.apk", Pattern.CASE_INSENSITIVE);

   private AppUpdateChecker() {
   }

   public static String localVersionName() {
      // This is also the version sent in the User-Agent header of every request fetchJson makes.
      return displayVersionName(BuildConfig.VERSION_NAME);
   }

   public static String displayVersionName(String raw) {
      return stripLegacyDebugSuffix(raw);
   }

   public static String stripLegacyDebugSuffix(String raw) {
      if (raw == null) {
         return "";
      } else {
         String v = raw.trim();
         // A trailing "-debug" in any letter case is cut off, so "1.2.8-DEBUG" gives "1.2.8".
         // Otherwise every exact lowercase "-debug" is removed wherever it sits, so "1.2-debug.3"
         // gives "1.2.3". Null gives "".
         return v.toLowerCase(Locale.US).endsWith("-debug") ? v.substring(0, v.length() - 6).trim() : v.replace("-debug", "").trim();
      }
   }

   /** @deprecated Use {@link #stripLegacyDebugSuffix(String)} */
   @Deprecated
   public static String stripDebugSuffix(String raw) {
      return stripLegacyDebugSuffix(raw);
   }

   /**
    * Never throws: any exception from the version-info fetch or the parsing ends in a "failed"
    * Info. A failing catalog fetch is swallowed inside fetchAndroidCatalog, and the version-info
    * values are kept.
    */
   public static Info check() {
      String local = displayVersionName(BuildConfig.VERSION_NAME);
      String localBase = local;

      try {
         JSONObject tip = fetchJson(BuildConfig.API_BASE + "/version-info.json");
         String apkUrl = tip != null ? tip.optString("android_url", "").trim() : "";
         String sha = tip != null ? tip.optString("sha256_android", "").trim() : "";
         String androidVer = tip != null ? tip.optString("android_version", "").trim() : "";
         String releaseDate = tip != null ? tip.optString("release_date", "").trim() : "";
         String notes = "";
         if (tip != null) {
            // "android_release_notes" wins over "android_notes", and catalog notes are used only
            // when both are empty.
            notes = tip.optString("android_release_notes", "").trim();
            if (notes.isEmpty()) {
               notes = tip.optString("android_notes", "").trim();
            }
         }

         // Any non-empty catalog value replaces the version-info value for URL, version, checksum
         // and release date.
         JSONObject row = fetchAndroidCatalog();
         if (row != null) {
            // "url" is preferred and "android_url" is the fallback key in the catalog row.
            String catUrl = row.optString("url", row.optString("android_url", "")).trim();
            String catVer = row.optString("version", "").trim();
            String catSha = row.optString("sha256", "").trim();
            if (!catUrl.isEmpty()) {
               apkUrl = catUrl;
            }
            if (!catVer.isEmpty()) {
               androidVer = catVer;
            }
            if (!catSha.isEmpty()) {
               sha = catSha;
            }
            String relDisplay = row.optString("released_at_display", "").trim();
            if (!relDisplay.isEmpty()) {
               releaseDate = relDisplay;
            }
            String rn = row.optString("release_notes", "").trim();
            if (notes.isEmpty() && !rn.isEmpty()) {
               notes = rn;
            }
         }
         if (androidVer.isEmpty() && !apkUrl.isEmpty()) {
            // For example, ".../ClassroomMonitor-Android-1.3.0.apk?x=1" gives "1.3.0"; a name that
            // does not match leaves the version empty.
            androidVer = parseVersionFromApkUrl(apkUrl);
         }
         if (apkUrl.isEmpty()) {
            return new Info(local, localBase, "", "", "", releaseDate, notes, false, false, "no_apk", "");
         } else if (androidVer.isEmpty()) {
            return new Info(local, localBase, "", apkUrl, sha, releaseDate, notes, false, false, "version_unknown", "");
         } else {
            // Equal or newer local builds count as up to date. Local "1.2.8" against remote
            // "1.2.10" compares 8 with 10 in the third part, giving -1 and so "available".
            int cmp = compareVersions(localBase, androidVer);
            if (cmp >= 0) {
               return new Info(local, localBase, androidVer, apkUrl, sha, releaseDate, notes, false, true, "latest", local);
            } else {
               return new Info(local, localBase, androidVer, apkUrl, sha, releaseDate, notes, true, false, "available", androidVer);
            }
         }
      } catch (Exception e) {
         return new Info(local, localBase, "", "", "", "", "", false, false, "failed", ApkInstallHelper.safe(e.getMessage()));
      }
   }

   private static JSONObject fetchAndroidCatalog() {
      try {
         JSONObject data = fetchJson(BuildConfig.API_BASE + "/api/versions?platform=android");
         if (data != null && data.optBoolean("success", false)) {
            JSONObject platforms = data.optJSONObject("platforms");
            JSONArray arr = platforms != null ? platforms.optJSONArray("android") : null;
            if (arr == null) {
               arr = data.optJSONArray("versions");
            }
            if (arr != null && arr.length() != 0) {
               String localPkg = BuildConfig.APPLICATION_ID;
               // With the shown APPLICATION_ID ending in ".debug", this is true, so only
               // sideload-family rows are eligible.
               boolean wantDebugPkg = localPkg.endsWith(".debug");
               JSONObject latestMatch = null;
               int bestRank = 99;

               for (int i = 0; i < arr.length(); ++i) {
                  JSONObject row = arr.optJSONObject(i);
                  // A row with no "platform" key is treated as android.
                  if (row != null && "android".equalsIgnoreCase(row.optString("platform", "android"))) {
                     String channel = row.optString("channel", "").toLowerCase(Locale.US);
                     String pkg = row.optString("package", "");
                     boolean rowDebugPkg = pkg != null && pkg.endsWith(".debug");
                     boolean rowSideloadFamily = rowDebugPkg || "debug".equals(channel) || "studentteacher".equals(channel) || "release".equals(channel);
                     boolean pkgMatch;
                     if (wantDebugPkg) {
                        // A debug build accepts a row only if it is in the sideload family and its
                        // package is empty or identical to the local one. Other builds accept any
                        // row whose package is not a debug package.
                        pkgMatch = rowSideloadFamily && (pkg == null || pkg.isEmpty() || pkg.equals(localPkg));
                     } else {
                        pkgMatch = !rowDebugPkg;
                     }

                     if (pkgMatch) {
                        int rank = channelRank(channel);
                        boolean isLatest = row.optBoolean("is_latest", false);
                        // The lowest rank wins. Among rows of equal rank, a later row marked
                        // is_latest replaces the held one, while later rows not marked is_latest
                        // do not.
                        if (latestMatch == null || rank < bestRank || rank == bestRank && isLatest) {
                           latestMatch = row;
                           bestRank = rank;
                        }
                        // Scanning stops at the first is_latest row ranked 0 or 1 that is reached,
                        // so rows after it are never examined.
                        if (isLatest && rank <= 1) {
                           break;
                        }
                     }
                  }
               }

               return latestMatch;
            } else {
               return null;
            }
         } else {
            return null;
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Lower numbers are preferred when picking a catalog row. Channels are lowercased before this
    * call, and unknown or empty channels rank 9.
    */
   private static int channelRank(String channel) {
      if (channel == null) {
         return 9;
      } else {
         switch (channel) {
            case "studentteacher":
            case "release":
               return 0;
            case "debug":
               return 1;
            case "student":
               return 2;
            case "teacher":
               return 3;
            default:
               return 9;
         }
      }
   }

   public static String parseVersionFromApkUrl(String url) {
      if (url != null && !url.isEmpty()) {
         String path = url;
         // The query string is dropped before taking the file name.
         int q = url.indexOf('?');
         if (q >= 0) {
            path = url.substring(0, q);
         }

         int slash = path.lastIndexOf('/');
         String name = slash >= 0 ? path.substring(slash + 1) : path;
         Matcher m = APK_VER.matcher(name);
         if (m.find()) {
            return m.group(1);
         }
         return "";
      }
      return "";
   }

   /**
    * Returns a negative value when a is older, so "1.2" and "1.2.0" compare equal because missing
    * parts count as 0.
    */
   public static int compareVersions(String a, String b) {
      String[] pa = splitParts(a);
      String[] pb = splitParts(b);
      int n = Math.max(pa.length, pb.length);

      for (int i = 0; i < n; ++i) {
         int va = i < pa.length ? parsePart(pa[i]) : 0;
         int vb = i < pb.length ? parsePart(pb[i]) : 0;
         if (va != vb) {
            return Integer.compare(va, vb);
         }
      }
      return 0;
   }

   private static String[] splitParts(String v) {
      String base = stripLegacyDebugSuffix(v);
      // An empty or null version gives no parts, so it compares equal to "0" and below "1.0".
      return base.isEmpty() ? new String[0] : base.split("\\.");
   }

   /**
    * Only the leading digits count: "3rc1" gives 3, while "rc1" and digit runs too large for an
    * int give 0.
    */
   private static int parsePart(String p) {
      if (p != null && !p.isEmpty()) {
         StringBuilder digits = new StringBuilder();

         for (int i = 0; i < p.length(); ++i) {
            char c = p.charAt(i);
            if (c < '0' || c > '9') {
               break;
            }
            digits.append(c);
         }

         if (digits.length() == 0) {
            return 0;
         }
         try {
            return Integer.parseInt(digits.toString());
         } catch (NumberFormatException e) {
            return 0;
         }
      }
      return 0;
   }

   private static JSONObject fetchJson(String urlStr) throws Exception {
      HttpURLConnection conn = null;
      try {
         // This sets a JVM-wide system property, and the "Connection: close" header below also
         // asks the server not to reuse the socket.
         System.setProperty("http.keepAlive", "false");
         conn = (HttpURLConnection)(new URL(urlStr)).openConnection();
         conn.setConnectTimeout(12000);
         conn.setReadTimeout(18000);
         conn.setInstanceFollowRedirects(true);
         conn.setRequestProperty("Accept", "application/json");
         conn.setRequestProperty("Connection", "close");
         conn.setRequestProperty("User-Agent", "ClassroomMonitor-Android/" + localVersionName());
         conn.connect();
         int code = conn.getResponseCode();
         // On a non-2xx status the error stream is still read in full before the "HTTP code"
         // exception is thrown, and its body is discarded.
         InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
         String body = readAll(in);
         if (code >= 200 && code < 300) {
            // An invalid JSON body makes the org.json constructor throw, which check() reports as
            // "failed".
            return new JSONObject(body);
         }
         throw new IllegalStateException("HTTP " + code);
      } finally {
         // Runs on both success and failure, so the connection is released even when reading or
         // parsing throws.
         if (conn != null) {
            conn.disconnect();
         }

      }
   }

   /**
    * Every line, including the last, gets a '\n' appended. The try-with-resources block closes the
    * reader, and with it the stream it wraps.
    */
   static String readAll(InputStream in) throws Exception {
      if (in == null) {
         return "";
      } else {
         StringBuilder sb = new StringBuilder();

         try (
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
         ) {
            String line;
            while ((line = br.readLine()) != null) {
               sb.append(line).append('\n');
            }
         }

         return sb.toString();
      }
   }

   /**
    * Every null string argument becomes "", so callers never see null fields. check() never sets
    * updateAvailable and upToDate both to true; both are false for "no_apk", "version_unknown" and
    * "failed".
    */
   public static final class Info {
      public final String localVersion;
      public final String localVersionBase;
      public final String availableVersion;
      public final String apkUrl;
      public final String sha256;
      public final String releaseDate;
      public final String releaseNotes;
      public final boolean updateAvailable;
      public final boolean upToDate;
      /**
       * check() sets this to one of "no_apk", "version_unknown", "latest", "available" or
       * "failed".
       */
      public final String messageKey;
      /**
       * For "latest" this holds the local version, for "available" the remote version, and for
       * "failed" text derived from the exception message. It is empty for the other keys.
       */
      public final String messageDetail;

      public Info(String localVersion, String localVersionBase, String availableVersion, String apkUrl, String sha256, String releaseDate, String releaseNotes, boolean updateAvailable, boolean upToDate, String messageKey, String messageDetail) {
         this.localVersion = localVersion != null ? localVersion : "";
         this.localVersionBase = localVersionBase != null ? localVersionBase : "";
         this.availableVersion = availableVersion != null ? availableVersion : "";
         this.apkUrl = apkUrl != null ? apkUrl : "";
         this.sha256 = sha256 != null ? sha256 : "";
         this.releaseDate = releaseDate != null ? releaseDate : "";
         this.releaseNotes = releaseNotes != null ? releaseNotes : "";
         this.updateAvailable = updateAvailable;
         this.upToDate = upToDate;
         this.messageKey = messageKey != null ? messageKey : "";
         this.messageDetail = messageDetail != null ? messageDetail : "";
      }
   }
}
