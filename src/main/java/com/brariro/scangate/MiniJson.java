/*
 * Reads one flat JSON object into an ordered map. A one-element int array serves as a shared
 * cursor, so parse, value and string can each advance the same read position. Strings, numbers,
 * true, false and null become map values; a nested object or array is scanned past and stored as
 * null.
 */
package com.brariro.scangate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Winziger JSON-Leser für flache Objekte. Arrays und verschachtelte Objekte
 * werden nur übersprungen (Wert null), nie ausgewertet.
 */
final class MiniJson {

    private MiniJson() {
    }

    /** Parst ein JSON-Objekt in eine Karte (Zahlen als Double, Wahrheitswerte als Boolean). */
    static Map<String, Object> parse(String text) {
        Map<String, Object> out = new LinkedHashMap<>();
        // A one-element array is used so the helpers can move the position and the caller sees the
        // new value.
        int[] i = {0};
        i[0] = skip(text, i[0]);
        if (i[0] >= text.length() || text.charAt(i[0]) != '{') {
            throw new IllegalArgumentException("kein Objekt");
        }
        i[0]++;
        while (true) {
            i[0] = skip(text, i[0]);
            // A '}' seen here ends the object, whether the object is empty or a comma came just
            // before it. If the text ends early, charAt throws StringIndexOutOfBoundsException
            // rather than IllegalArgumentException.
            if (text.charAt(i[0]) == '}') {
                break;
            }
            String key = string(text, i);
            i[0] = skip(text, i[0]);
            if (text.charAt(i[0]++) != ':') {
                throw new IllegalArgumentException(": erwartet");
            }
            i[0] = skip(text, i[0]);
            // A repeated key overwrites the earlier value but keeps its first position in the
            // LinkedHashMap.
            out.put(key, value(text, i));
            i[0] = skip(text, i[0]);
            // The separator is consumed before it is checked, so after a ',' the loop starts on
            // the next key.
            char sep = text.charAt(i[0]++);
            if (sep == '}') {
                break;
            }
            if (sep != ',') {
                throw new IllegalArgumentException(", erwartet");
            }
        }
        return out;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** Einen Wert lesen; Zeichenketten, Zahlen, Wahrheitswerte, Verschachteltes übersprungen. */
    private static Object value(String s, int[] i) {
        char c = s.charAt(i[0]);
        if (c == '"') {
            return string(s, i);
        }
        // These literal checks only compare prefixes, so "nullx" is read as null and then fails at
        // the separator check.
        if (s.startsWith("null", i[0])) {
            i[0] += 4;
            return null;
        }
        if (s.startsWith("true", i[0])) {
            i[0] += 4;
            return Boolean.TRUE;
        }
        if (s.startsWith("false", i[0])) {
            i[0] += 5;
            return Boolean.FALSE;
        }
        if (c == '{' || c == '[') {
            // Braces and brackets share one depth counter, so "[1,{\"a\":\"]\"}]" is skipped as a
            // whole. The ']' inside the string is ignored, and the cursor stops just after the
            // final ']'.
            int depth = 0;
            int j = i[0];
            boolean inString = false;
            while (j < s.length()) {
                char cc = s.charAt(j);
                if (inString) {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // string.
                    if (cc == '\\') { j++; }
                    else if (cc == '"') { inString = false; }
                } else if (cc == '"') { inString = true; }
                else if (cc == '{' || cc == '[') { depth++; }
                else if (cc == '}' || cc == ']') {
                    if (--depth == 0) {
                        i[0] = j + 1;
                        return null;
                    }
                }
                j++;
            }
            throw new IllegalArgumentException("Ende fehlt");
        }
        // Zahl
        int start = i[0];
        // This collects the run of number characters, for example "-1.5e3" gives -1500.0. An
        // unexpected character leaves an empty run, and parseDouble then throws
        // NumberFormatException.
        while (i[0] < s.length() && "+-.0123456789eE".indexOf(s.charAt(i[0])) >= 0) {
            i[0]++;
        }
        return Double.parseDouble(s.substring(start, i[0]));
    }

    /** Eine Zeichenkette lesen (mit den üblichen JSON-Escapes). */
    private static String string(String s, int[] i) {
        if (s.charAt(i[0]) != '"') {
            throw new IllegalArgumentException("\" erwartet");
        }
        StringBuilder b = new StringBuilder();
        int j = i[0] + 1;
        while (true) {
            if (j >= s.length()) {
                throw new IllegalArgumentException("Zeichenkette offen");
            }
            char c = s.charAt(j);
            if (c == '"') {
                i[0] = j + 1;
                return b.toString();
            }
            if (c == '\\') {
                char e = s.charAt(j + 1);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'u':
                        b.append((char) Integer.parseInt(s.substring(j + 2, j + 6), 16));
                        j += 4;
                        break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    // Any other escape, such as \", \\ or \/, adds the escaped character itself.
                    default: b.append(e);
                }
                j += 2;
            } else {
                b.append(c);
                j++;
            }
        }
    }

    /** Sicherer String-Zugriff (null -> ""). */
    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v == null) {
            return "";
        }
        if (v instanceof Double) {
            double d = (Double) v;
            // A whole-number Double is printed without a fraction, so 3.0 gives "3" while 2.5
            // stays "2.5". A Boolean gives "true" or "false".
            return d == Math.floor(d) ? String.valueOf((long) d) : v.toString();
        }
        return v.toString();
    }
}
