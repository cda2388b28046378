package com.brariro.scangate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's own update check: reads ScanGate's APK file record out of the
 *  feed and hands a newer release over to Vise Yard. The automatic check runs
 *  at most once per interval and stays quiet; the manual check answers
 *  visibly. */
final class Updater {

    static final String PROGRAM = "ScanGate";
    /**
     * 43,200,000 ms.
     */
    private static final long AUTO_INTERVAL = 12 * 60 * 60 * 1000L; // twice a day
    private static volatile boolean busy; // one check at a time

    /** The own APK file record out of a feed document. */
    static final class Release {
        String version = "";
        String url = "";
        String sha256 = "";
        long size;
    }

    private Updater() {}

    /** The Vise Yard package that distributes ScanGate. */
    static final String MARKET = "com.brariro.viseyard";

    static String ownVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    /** Silent background check, at most once per interval. */
    static void auto(Activity activity) {
        SharedPreferences preferences = Exporter.prefs(activity);
        long last = preferences.getLong("update_check", 0);
        long now = System.currentTimeMillis();
        // A clock set back before the stored time triggers a check instead of waiting.
        if (now - last < AUTO_INTERVAL && now >= last) return;
        // The time is stored before the check, so a failed check also waits a full interval.
        preferences.edit().putLong("update_check", now).apply();
        check(activity, false);
    }

    /** @param visible manual check: every answer speaks up */
    static void check(Activity activity, boolean visible) {
        if (busy) return;
        busy = true;
        Work.background(() -> {
            Release feed = null;
            // This failure message is cleared only once fetching and parsing succeed. Any
            // exception, including a missing "programs" array, shows it.
            String message = "Die Download-Seite ist gerade nicht erreichbar. "
                    + "Bitte später erneut versuchen.";
            try {
                feed = parse(get(Ui.updateUrl()));
                message = null;
            } catch (Exception e) { /* answered below */ }
            final String finalMessage = message;
            final Release finalFeed = feed;
            Work.ui(() -> {
                busy = false;
                // The result may arrive after the activity has closed.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (finalMessage != null) {
                    if (visible) // the auto check stays silent on failure
                        Ui.show(Ui.dialog(activity, "Update")
                                .setMessage(finalMessage).setPositiveButton("OK", null));
                } else if (finalFeed != null && !finalFeed.version.isEmpty()
                        && Text.compareVersions(finalFeed.version, ownVersion(activity)) > 0) {
                    offer(activity, finalFeed);
                } else if (visible) {
                    Ui.show(Ui.dialog(activity, "Kein Update nötig")
                            .setMessage(PROGRAM + " " + ownVersion(activity)
                                    + " ist die neueste Version.")
                            .setPositiveButton("OK", null));
                }
            });
        });
    }

    /** Own file record out of the feed's program list; null when ScanGate is
     *  not listed. */
    static Release parse(String json) throws Exception {
        // The first entry named ScanGate wins.
        JSONArray programs = new JSONObject(json).getJSONArray("programs");
        for (int app = 0; app < programs.length(); app++) {
            JSONObject item = programs.getJSONObject(app);
            if (!PROGRAM.equals(item.optString("name"))) {
                continue;
            }
            JSONObject apk = item.getJSONObject("files").getJSONObject("apk");
            Release release = new Release();
            release.version = item.optString("version");
            release.url = apk.optString("archive_url", apk.optString("url"));
            // The archive url first, the plain url otherwise.
            if (release.url.isEmpty()) release.url = apk.optString("url");
            // The hash is lowercased, and size is 0 when missing.
            release.sha256 = apk.optString("sha256").toLowerCase(Locale.ROOT);
            release.size = apk.optLong("size");
            return release;
        }
        return null;
    }

    private static String get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connect timeout 10 s, read timeout 15 s.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
                // Reading stops once the body exceeds 4 MiB (4,194,304 bytes).
                if (buffer.size() > 4 * 1024 * 1024)
                    throw new IllegalStateException("zu groß");
            }
            return buffer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Offers the newer release and points to Vise Yard. */
    private static void offer(Activity activity, Release newer) {
        Ui.show(Ui.dialog(activity, "Update verfügbar")
                .setMessage(PROGRAM + " " + newer.version + " ist verfügbar "
                        + "(installiert: " + ownVersion(activity) + ").\n\n"
                        + "Updates gibt es über Vise Yard.\n\nDeine Scans und Einstellungen bleiben erhalten.")
                .setPositiveButton("In Vise Yard öffnen",
                        (dialog, which) -> openMarket(activity))
                .setNegativeButton("Später", null));
    }

    /** Hands the update over to Vise Yard: straight to this app's page when
     *  the Yard is installed, otherwise its download site in the browser. */
    static void openMarket(Activity activity) {
        String pkg = activity.getPackageName();
        // Only the last package segment is passed, e.g. "com.brariro.scangate" gives "scangate".
        Intent yard = new Intent(Intent.ACTION_MAIN)
                .setClassName(MARKET, "com.brariro.viseyard.MainActivity")
                .putExtra("app", pkg.substring(pkg.lastIndexOf('.') + 1));
        try {
            // Starting an explicit component throws when Vise Yard is not installed, which leads
            // to the browser fallback.
            activity.startActivity(yard);
        } catch (Exception yardMissing) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://updates.example/download/")));
            } catch (Exception noBrowser) { /* nothing to open */ }
        }
    }

}
