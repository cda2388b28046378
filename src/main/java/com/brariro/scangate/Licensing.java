package com.brariro.scangate;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lizenz-Verwaltung: Ablage, Geräte-Kennung, Aktivierung.
 *
 * Das Verifizieren übernimmt {@link License}; hier bleiben nur die App-spezifischen
 * Teile: Ablageort {@code lizenz.json}, Aktivierung am Portal und die
 * Lizenz-Verzeichnisse der anderen NeoOffice-Apps (ein Kauf wirkt für alle).
 */
final class Licensing {

    private Licensing() {
    }

    /** Ablage der Lizenz (JSON mit {@code license} und {@code signature}). */
    static File file(Context context) {
        // current() reads only this path and store() renames into it, so a licence under any other
        // name is never found.
        return new File(context.getFilesDir(), "lizenz.json");
    }

    /** Eigene rohe Geräte-Kennung (Android-ID). */
    static String rawDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Fallback, falls die Android-ID nicht lesbar ist.
        return id == null ? "" : id;
    }

    /** Geräte-Hash aus der Android-ID. */
    static String device(Context context) {
        return License.deviceHash(rawDeviceId(context));
    }

    static String today() {
        // Locale.ROOT keeps ASCII digits whatever the device language. The date follows the
        // device's default time zone and is passed to License as today's date.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    /** Lesbarer Gerätename, wird bei der Aktivierung mitgeschickt. */
    static String deviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // If the model already begins with the maker (ignoring case), the model is used alone:
        // "abc" + "ABC 5" gives "ABC 5", while "abc" + "Z5" gives "Abc Z5".
        if (!manufacturer.isEmpty()
                && model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return model;
        }
        return (manufacturer.isEmpty()
                ? ""
                : Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1) + " ")
                + model;
    }

    /** Autoritäten der Lizenz-Verzeichnisse aller NeoOffice-Apps. */
    static final String[] AUTHORITIES = {
            "com.brariro.sheetcore.license",
            "com.brariro.writecore.license",
            "com.brariro.pagesight.license",
            "com.brariro.slidebeam.license",
            "com.brariro.visenotes.license",
            "com.brariro.scangate.license",
            "com.brariro.vectorslate.license",
    };

    /**
     * Sucht eine gültige Lizenz: zuerst in der eigenen Datei, dann in den
     * Verzeichnissen der anderen NeoOffice-Apps. Jede Fundstelle wird von
     * {@link License} geprüft.
     */
    static License.Info current(Context context) {
        // Hash and date are computed once, so every candidate licence is checked against the same
        // values.
        String deviceHash = device(context);
        String today = today();
        // Holds the own file's result even when it is invalid. That way its error is reported if
        // no other app supplies a valid licence.
        License.Info last = null;
        try {
            File file = file(context);
            if (file.exists()) {
                last = License.verifyJson(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                        deviceHash, today);
                if (last.valid) {
                    return last;
                }
            }
        } catch (Exception ignored) {
            // nicht prüfbar — die Verzeichnisse zählen als nächstes.
        }
        // Eigene Autorität nicht abfragen.
        String own = context.getPackageName() + ".license";
        // The array order is the search order, and the first valid licence wins.
        for (String authority : AUTHORITIES) {
            // own matches this app's entry in AUTHORITIES; its file was already read above.
            if (authority.equals(own)) {
                continue;
            }
            try (android.database.Cursor cursor = context.getContentResolver().query(
                    android.net.Uri.parse("content://" + authority + "/lizenz"), null, null, null, null)) {
                // A null or empty cursor means this app offers nothing, so the search moves to the
                // next authority.
                if (cursor == null || !cursor.moveToFirst()) {
                    continue;
                }
                // Only the first column of the first row is read. It must hold the whole JSON with
                // license and signature.
                String json = cursor.getString(0);
                License.Info info = License.verifyJson(json, deviceHash, today);
                if (info.valid) {
                    // The licence is copied locally before returning, so later calls find it in
                    // the own file. If storing throws, the catch moves on to the next authority.
                    store(context, json);
                    return info;
                }
            } catch (Exception ignored) {
                // nicht erreichbar, unlesbar oder nicht speicherbar — nächste Autorität
            }
        }
        // With no valid licence anywhere, the own file's failed result is preferred over a generic
        // "not activated".
        if (last != null) {
            return last;
        }
        License.Info none = new License.Info();
        none.error = "Noch nicht aktiviert.";
        return none;
    }

    /** Schreibt die Lizenz-Datei über eine Temp-Datei, damit ein Absturz keine halbe Datei hinterlässt. */
    private static void store(Context context, String json) throws Exception {
        // The temp file sits in the same directory, so renameTo stays on one file system.
        java.io.File tmp = new java.io.File(context.getFilesDir(), "lizenz.json.tmp");
        try (java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file(context))) {
            throw new IllegalStateException("Lizenz nicht gespeichert");
        }
    }

    /**
     * Aktiviert den Produktschlüssel am Portal (blockierend — vom
     * Hintergrund-Thread rufen). Die zurückgeschickte Lizenz wird gegen den
     * eingebetteten Schlüssel geprüft und abgelegt.
     *
     * @return die verifizierte Lizenz
     * @throws IllegalStateException mit Nutzertext bei Server-/Verbindungsfehlern
     * @throws IllegalArgumentException bei ungültigem Schlüsselformat
     */
    static License.Info activate(Context context, String key, String version) throws Exception {
        // An empty result means the key was malformed; the message states the expected 5×5 layout.
        String normalized = License.normalizeKey(key);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(
                    "Der Produktschlüssel hat 25 Zeichen (5 Gruppen zu je 5).");
        }
        org.json.JSONObject body = new org.json.JSONObject()
                .put("key", normalized)
                .put("device", device(context))
                .put("device_name", deviceName())
                .put("product", "NeoOffice-Android")
                .put("version", version);
        String responseText;
        int httpCode;
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                    new java.net.URL(
                            "https://activation.example/portal/api/lizenz/aktivieren")
                            .openConnection();
            // Connect timeout 15 s, read timeout 30 s, so a hanging server blocks the calling
            // thread for a bounded time per phase.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            httpCode = connection.getResponseCode();
            // For status 400 and above the body comes from getErrorStream, which may be null; the
            // loop then leaves the buffer empty.
            try (java.io.InputStream in = httpCode >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream()) {
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int len;
                while (in != null && (len = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, len);
                }
                responseText = buffer.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception connectionFailure) {
            throw new IllegalStateException(
                    "Keine Verbindung zum Aktivierungsserver. Bitte einmalig "
                            + "mit dem Internet verbinden (WLAN oder mobile Daten).");
        }
        org.json.JSONObject response;
        try {
            // An empty or non-JSON body reports only the HTTP code.
            response = new org.json.JSONObject(responseText);
        } catch (Exception unreadable) {
            throw new IllegalStateException(
                    "Aktivierung fehlgeschlagen (HTTP " + httpCode + ").");
        }
        // The server's own error text is shown when present; otherwise a message with the HTTP
        // code is used.
        if (httpCode >= 400 || !response.optBoolean("ok")) {
            throw new IllegalStateException(response.optString("error",
                    "Aktivierung fehlgeschlagen (HTTP " + httpCode + ")."));
        }
        // A missing license or signature makes getString throw a JSONException, not an
        // IllegalStateException.
        String lic = response.getString("license");
        String sig = response.getString("signature");
        // Dem Server nicht blind glauben: die Antwort wird gegen den eingebetteten Schlüssel geprüft.
        License.Info check = License.verify(lic, sig, device(context), today(),
                "DMTDyVo9QUilfW9txAgNYB9bZSBV4E2Wzg5hg3WCH6o=");
        // Device hash and date are recomputed for the check, so a licence issued for another
        // device or date range fails here.
        if (!check.valid) {
            throw new IllegalStateException("Die Antwort des Servers ist ungültig: "
                    + check.error);
        }
        // Stored in the same license/signature form that current() reads back.
        store(context, new org.json.JSONObject()
                .put("license", lic).put("signature", sig).toString());
        return check;
    }
}
