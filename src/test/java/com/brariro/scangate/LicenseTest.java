/*
 * Tests the licence path end to end. A fresh Ed25519 key pair is made for each run and signs
 * licence files built in the test. `check` and `License.verify` then judge those files, while
 * `MainActivity`, `Licensing` and the content providers are driven through Robolectric. Because
 * the pair is random, the app's built-in public key never accepts these licences. The tests use
 * this to show that foreign signatures are refused, both when checked directly and when a licence
 * arrives from a sister app. The server-facing test starts a `StubServer` and stops it whatever
 * happens.
 */
package com.brariro.scangate;

import static com.brariro.scangate.Support.*;
import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.brariro.stubs.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2, 3 and 18: start, activation, finding a licence, serving it to sister apps. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * Filled with random bytes once per test run; only signatures made with it verify against
     * PUBLIC.
     */
    private static final byte[] SECRET = new byte[32];
    private static final byte[] PUBLIC = new byte[32];
    static {
        new SecureRandom().nextBytes(SECRET);
        // Derives the matching 32-byte Ed25519 public key from SECRET, so the pair exists only for
        // this run.
        org.bouncycastle.math.ec.rfc8032.Ed25519.generatePublicKey(SECRET, 0, PUBLIC, 0);
    }

    /** A licence file as the activation server would sign it, here with the test's own key. */
    private static String licence(String product, String device, String expires) {
        // Values are spliced in unescaped, so callers pass plain text without quotes or
        // backslashes. An empty expires stands for a licence with no end date, as the verify test
        // shows.
        byte[] payload = ("{\"v\": 1, \"product\": \"" + product + "\", \"device\": \"" + device
                + "\", \"expires\": \"" + expires + "\", \"company\": \"Muster GmbH\", \"label\": \"\","
                + " \"key\": \"ABCDE-FGHIJ-KLMNO-PQRST-UVWXY\"}").getBytes(StandardCharsets.UTF_8);
        byte[] signature = new byte[64];
        // Signs exactly the UTF-8 payload bytes; the 64-byte Ed25519 signature is written into
        // signature.
        org.bouncycastle.math.ec.rfc8032.Ed25519.sign(SECRET, 0, payload, 0, payload.length, signature, 0);
        Base64.Encoder b64 = Base64.getEncoder();
        // The wrapper carries payload and signature as separate Base64 strings, the shape that
        // check and Licensing read back.
        return "{\"license\": \"" + b64.encodeToString(payload) + "\", \"signature\": \""
                + b64.encodeToString(signature) + "\"}";
    }

    /**
     * Unwraps a licence file and verifies it against the test's public key instead of the built-in
     * one, judging device match and expiry against the given device and day.
     */
    private static License.Info check(String file, String device, String today) {
        java.util.Map<String, Object> json = MiniJson.parse(file);
        return License.verify(MiniJson.str(json, "license"), MiniJson.str(json, "signature"),
                device, today, Base64.getEncoder().encodeToString(PUBLIC));
    }

    /**
     * Starts MainActivity as the launcher would and returns only once the activation card is
     * shown, that is after the start's own licence check has answered.
     */
    private static MainActivity launch() {
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        await(() -> text(root(activity), "NeoOffice aktivieren").isShown());
        return activity;
    }

    @Test
    public void startShowsTheLibraryUnderTheActivationCard() {
        MainActivity activity = launch();
        View root = root(activity);
        assertNotNull(text(root, "Scannen"));
        assertNotNull(text(root, "Noch keine Scans"));
        click(root, "Aktivieren");
        // An empty key field is refused locally with the length rule, and the card stays up.
        await(() -> text(root, "Der Produktschlüssel hat 25 Zeichen (5 Gruppen zu je 5).") != null);
        assertTrue(text(root, "NeoOffice aktivieren").isShown());
    }

    @Test
    public void activationShowsTheServersRefusal() throws Exception {
        // Stopped in finally so the server never outlives a failing test.
        StubServer server = StubServer.start();
        try {
            MainActivity activity = launch();
            View root = root(activity);
            EditText key = find(root, EditText.class, v -> String.valueOf(v.getHint()).startsWith("XXXXX"));
            // Nine characters break the 25-character rule, so this attempt is refused before any
            // reply from the server.
            key.setText("abcd-efgh");
            click(root, "Aktivieren");
            await(() -> text(root, "Der Produktschlüssel hat 25 Zeichen (5 Gruppen zu je 5).") != null);

            // Lower case and spaces are accepted: the refusal quotes the key upper-cased in dashed
            // groups of five.
            key.setText("abcde fghij klmno pqrst uvwxy");
            click(root, "Aktivieren");
            String refusal = "Der Produktschlüssel ABCDE-FGHIJ-KLMNO-PQRST-UVWXY ist nicht freigeschaltet.";
            await(() -> text(root, refusal) != null);
            // After a refusal the button is enabled again, the card stays, and no licence file is
            // written.
            assertTrue(text(root, "Aktivieren").isEnabled());
            assertTrue(text(root, "NeoOffice aktivieren").isShown());
            assertFalse(Licensing.file(activity).exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void verifyChecksSignatureProductDeviceAndExpiry() {
        // Device ids match regardless of case, and a licence expiring on 2030-12-31 is still valid
        // on that day.
        assertTrue(check(licence("NeoOffice-Android", "dev1", "2030-12-31"), "DEV1", "2030-12-31").valid);
        // An empty expiry never runs out, even in 2099.
        assertEquals("Muster GmbH", check(licence("NeoOffice-Android", "dev1", ""), "dev1", "2099-01-01").company);

        String good = licence("NeoOffice-Android", "dev1", "2030-12-31");
        java.util.Map<String, Object> json = MiniJson.parse(good);
        byte[] payload = Base64.getDecoder().decode(MiniJson.str(json, "license"));
        // Flipping a single bit in the signed bytes must make the signature check fail.
        payload[payload.length - 2] ^= 1;
        License.Info tampered = License.verify(Base64.getEncoder().encodeToString(payload),
                MiniJson.str(json, "signature"), "dev1", "2030-01-01", Base64.getEncoder().encodeToString(PUBLIC));
        assertEquals("Die Lizenz ist nicht gültig signiert.", tampered.error);

        assertEquals("Die Lizenz gilt für ein anderes Produkt.",
                check(licence("NeoOffice-Desktop", "dev1", ""), "dev1", "2030-01-01").error);
        assertEquals("Die Lizenz gehört zu einem anderen Gerät.",
                check(licence("NeoOffice-Android", "dev2", ""), "dev1", "2030-01-01").error);
        // One day past the expiry date, the error names that date.
        assertEquals("Die Lizenz ist am 2030-12-31 abgelaufen.",
                check(good, "dev1", "2031-01-01").error);
        // Text that is not readable licence JSON at all is reported as a damaged file.
        assertEquals("Die Lizenzdatei ist beschädigt.", License.verifyJson("{", "dev1", "2030-01-01").error);
        // The built-in key does not accept what another key signed.
        assertEquals("Die Lizenz ist nicht gültig signiert.",
                License.verifyJson(good, "dev1", "2030-01-01").error);
    }

    /** A sister app's licence directory serving a licence signed with the test's key. */
    public static final class SisterProvider extends ContentProvider {
        /**
         * Static so the test can set the served licence before the provider is registered; every
         * query returns it as one row in a json column.
         */
        static String json = "";
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"json"});
            cursor.addRow(new Object[] {json});
            return cursor;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void currentSearchesOwnFileThenSisterApps() throws Exception {
        // With no own file and no sister provider yet, nothing is activated.
        assertEquals("Noch nicht aktiviert.", Licensing.current(context()).error);

        SisterProvider.json = licence("NeoOffice-Android", Licensing.device(context()), "");
        // Registers the provider under the sister app's authority, which Licensing.current then
        // asks.
        Robolectric.setupContentProvider(SisterProvider.class, "com.brariro.sheetcore.license");
        License.Info info = Licensing.current(context());
        // The sister licence is signed with the test key, which the built-in key refuses, so it
        // comes back invalid and no own licence file appears.
        assertFalse(info.valid);
        assertFalse(Licensing.file(context()).exists());

        // A corrupt own file is reported as damaged.
        Files.write(Licensing.file(context()).toPath(), "kaputt".getBytes(StandardCharsets.UTF_8));
        assertEquals("Die Lizenzdatei ist beschädigt.", Licensing.current(context()).error);
    }

    @Test
    public void licenseProviderServesTheStoredFileToPermittedApps() throws Exception {
        Uri uri = Uri.parse("content://com.brariro.scangate.license/lizenz");
        ProviderInfo info = context().getPackageManager()
                .resolveContentProvider("com.brariro.scangate.license", 0);
        // Manifest here is the app's own permission class: only apps holding that permission may
        // read this provider.
        assertEquals(Manifest.permission.NEOOFFICE_LICENSE, info.readPermission);
        try (Cursor none = context().getContentResolver().query(uri, null, null, null, null)) {
            // Without a stored file, the provider answers with an empty cursor rather than null.
            assertEquals(0, none.getCount());
        }
        String json = licence("NeoOffice-Android", "dev1", "");
        File file = Licensing.file(context());
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        try (Cursor cursor = context().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The stored file is served unchanged as the json column of the first row.
            assertEquals(json, cursor.getString(cursor.getColumnIndexOrThrow("json")));
        }
    }
}
