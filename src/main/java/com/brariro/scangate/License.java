/*
 * Checks an offline license. verifyJson unpacks a file holding a base64 license and signature.
 * verify decodes both plus the public key, checks the Ed25519 signature, then parses the signed
 * JSON and checks version, product, device and expiry in that order. The result is an Info whose
 * error holds a German message for the first failed check, and decode or parse failures are
 * reported as a damaged file instead of being thrown. deviceHash and normalizeKey prepare a device
 * id and a typed key.
 */
package com.brariro.scangate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

/** Prüft eine Offline-Lizenz. Die signierte Nutzlast (JSON-Text) trägt Firma,
 *  Lizenznummer, Gerät und Ablaufdatum; geprüft wird gegen einen fest
 *  eingebauten öffentlichen Ed25519-Schlüssel. */
final class License {

    /** Produkt — muss mit dem Feld "product" der Lizenz übereinstimmen. */
    static final String PRODUCT = "NeoOffice-Android";
    /** Aktivierungsendpunkt des Signierservers. */
    static final String ACTIVATION_URL = "https://activation.example/portal/api/lizenz/aktivieren";

    /** Öffentlicher Ed25519-Schlüssel (base64). */
    static final String PUBLIC_KEY = "DMTDyVo9QUilfW9txAgNYB9bZSBV4E2Wzg5hg3WCH6o=";

    /** Ergebnis einer Prüfung. */
    static final class Info {
        /**
         * Set to true only after every check passes; the text fields can be filled even when the
         * license is rejected.
         */
        boolean valid;
        String error = "", company = "", label = "", key = "", expires = "";
    }

    private License() {}

    /** Geräte-Kennung als SHA-256-Fingerabdruck (hex). */
    static String deviceHash(String androidId) {
        try {
            // The product prefix makes the same device id hash differently per product, and the
            // 32-byte digest becomes 64 lowercase hex characters.
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest((PRODUCT + "|" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /** 25-stelligen Schlüssel normalisieren (XXXXX-…). */
    static String normalizeKey(String s) {
        // After uppercasing, every character other than A-Z and 0-9 is dropped, so spaces and
        // dashes in the input do not matter. Exactly 25 remaining characters become five
        // dash-joined groups of five; any other count returns an empty string.
        String t = (s == null ? "" : s).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        if (t.length() != 25) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            if (i > 0) sb.append('-');
            sb.append(t, i * 5, i * 5 + 5);
        }
        return sb.toString();
    }

    /** Prüft Signatur, Produkt, Gerät und Ablauf.
     *  {@code today} im Format "yyyy-MM-dd"; {@code expectedPublicKey} als base64. */
    static Info verify(String licenseB64, String signatureB64, String androidId,
                       String today, String expectedPublicKey) {
        Info info = new Info();
        byte[] lic, sig, key;
        try {
            Base64.Decoder b64 = Base64.getDecoder();
            // trim removes only surrounding whitespace; the public key is decoded as given.
            lic = b64.decode(licenseB64.trim());
            sig = b64.decode(signatureB64.trim());
            key = b64.decode(expectedPublicKey);
        } catch (IllegalArgumentException e) {
            info.error = "Die Lizenzdatei ist beschädigt."; return info;
        }
        // The signature covers the raw decoded bytes and is checked before any parsing, so no
        // field is read from an unsigned payload.
        if (!Ed25519.verify(lic, sig, key)) {
            info.error = "Die Lizenz ist nicht gültig signiert."; return info;
        }
        try {
            Map<String, Object> L = MiniJson.parse(new String(lic, StandardCharsets.UTF_8));

            // These fields are copied before the remaining checks, so a rejected license still
            // reports its company and expiry.
            info.company = MiniJson.str(L, "company");
            info.label = MiniJson.str(L, "label");
            info.key = MiniJson.str(L, "key");
            info.expires = MiniJson.str(L, "expires");
            if (!"1".equals(MiniJson.str(L, "v")) || !PRODUCT.equals(MiniJson.str(L, "product"))) {
                info.error = "Die Lizenz gilt für ein anderes Produkt."; return info;
            }
            // The device comparison ignores case.
            if (!MiniJson.str(L, "device").equalsIgnoreCase(androidId)) {
                info.error = "Die Lizenz gehört zu einem anderen Gerät."; return info;
            }
            // Compares the first ten characters as strings, which orders correctly for yyyy-MM-dd.
            // The expiry day itself still passes, and an empty expires field means the license
            // does not expire.
            if (!info.expires.isEmpty()
                    && today.compareTo(info.expires.substring(0, Math.min(10, info.expires.length()))) > 0) {
                info.error = "Die Lizenz ist am " + info.expires + " abgelaufen."; return info;
            }
            info.valid = true;
        } catch (Exception e) {
            // Any exception during parsing or field access produces the same damaged-file message
            // as a decode failure.
            info.error = "Die Lizenzdatei ist beschädigt.";
        }
        return info;
    }

    /** Bequemlichkeit gegen den eingebauten Schlüssel. */
    static Info verifyJson(String licenseFileJson, String androidId, String today) {
        try {
            Map<String, Object> a = MiniJson.parse(licenseFileJson);
            // Exceptions here are returned as a damaged-file Info instead of propagating to the
            // caller.
            return verify(MiniJson.str(a, "license"), MiniJson.str(a, "signature"),
                    androidId, today, PUBLIC_KEY);
        } catch (Exception e) {
            Info info = new Info();
            info.error = "Die Lizenzdatei ist beschädigt.";
            return info;
        }
    }
}
