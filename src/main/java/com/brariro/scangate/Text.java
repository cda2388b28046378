/*
 * Stateless string helpers for the user interface and storage: numeric version comparison,
 * file-name sanitising, German wording for names, times, page counts and sizes, and folding for
 * search.
 */
package com.brariro.scangate;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Text {
    private Text() {}

    /**
     * Compares dot- or hyphen-separated parts as numbers, and a missing part counts as 0. The
     * result is negative when current is older: "1.2" against "1.10" compares 2 with 10. "1.2"
     * equals "1.2.0", and "1.2-beta" equals "1.2" because "beta" counts as 0.
     */
    static int compareVersions(String current, String latest) {
        String[] a = current.split("[.-]");
        String[] b = latest.split("[.-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0;
            int y = i < b.length ? num(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int num(String part) {
        try {
            // Keeps only the digits, so "3rc1" becomes 31. An empty part or one too long for an
            // int throws and counts as 0.
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Dateiname ohne Pfad- oder Steuerzeichen. */
    static String safeName(String name) {
        // Tab and line breaks are control characters and become "-" before whitespace is
        // collapsed, so "a/b\tc" gives "a-b-c".
        String s = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-").replaceAll("\\s+", " ").trim();
        // A leading dot is prefixed with "_" so the name is neither hidden nor "." or "..".
        if (s.startsWith(".")) {
            s = "_" + s;
        }
        if (s.length() > 80) {
            // Trimming after the cut can leave fewer than 80 characters. A name that is empty at
            // the end becomes "Scan".
            s = s.substring(0, 80).trim();
        }
        return s.isEmpty() ? "Scan" : s;
    }

    static String defaultName(long millis) {
        // The time uses dots instead of a colon, which safeName would replace. The device's
        // default time zone applies.
        return "Scan " + new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.GERMANY).format(new Date(millis));
    }

    static String date(long millis) {
        // A timestamp in the future gives a negative difference and therefore "gerade eben".
        // Minutes are floored, so 150000 ms gives "vor 2 Min.".
        long diff = System.currentTimeMillis() - millis;
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        if (diff < 60_000) {
            return "gerade eben";
        }
        if (diff < 3_600_000) {
            return "vor " + diff / 60_000 + " Min.";
        }
        // Older than an hour but on the same calendar day shows only the time; otherwise the full
        // date and time are shown.
        if (day.format(new Date(millis)).equals(day.format(new Date()))) {
            return "heute " + new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(millis));
        }
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(new Date(millis));
    }

    static String pages(int count) {
        return count == 1 ? "1 Seite" : count + " Seiten";
    }

    static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            // The German locale gives a decimal comma and Formatter rounds half up: 1536 bytes
            // give "2 KB", and 1572864 bytes give "1,5 MB".
            return String.format(Locale.GERMANY, "%.0f KB", bytes / 1024.0);
        }
        return String.format(Locale.GERMANY, "%.1f MB", bytes / (1024.0 * 1024));
    }

    // Für die Suche: Kleinschreibung, ß als ss, Akzente und Umlautpunkte entfernt.
    static String fold(String s) {
        s = s.toLowerCase(Locale.GERMANY).replace("ß", "ss");
        // NFD splits "ü" into "u" plus a combining mark, and \p{M} removes the mark, so "Müller"
        // becomes "muller" and "STRASSE" and "Straße" both become "strasse".
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }
}
