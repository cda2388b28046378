/*
 * Robolectric tests for MainActivity's library: order and card text, search folding, the
 * per-document menu, importing, sharing into the app without a licence, the settings dialog,
 * update checks and the about dialog. library() unlocks the screen and waits until the grid shows
 * every stored document, and pick() fakes the picker's multi-select answer as ClipData. Documents
 * are made directly in Store through Support.doc, and results are read back from Store,
 * preferences and started intents. The update test runs against StubServer; without it the update
 * feed cannot be reached.
 */
package com.brariro.scangate;

import static com.brariro.scangate.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brariro.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 4 to 7 and 9 to 11: the library screen and what its menus start. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static MainActivity library() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        unlock(activity);
        // Waits until the grid count equals Store's count, so the checks start on a fully loaded
        // grid.
        await(() -> grid(activity).getAdapter().getCount() == Store.all(activity).size());
        return activity;
    }

    private static String cardMeta(GridView grid, int position) {
        LinearLayout card = (LinearLayout) grid.getAdapter().getView(position, null, grid);
        // A card's children at index 1 and 2 are its two text lines, joined with " | ", e.g. "Neu
        // | gerade eben · 1 Seite".
        return ((TextView) card.getChildAt(1)).getText() + " | " + ((TextView) card.getChildAt(2)).getText();
    }

    /** Picks images through the "Importieren" button and hands the picker's answer back. */
    private static void pick(MainActivity activity, Uri... uris) {
        click(root(activity), "Importieren");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent();
        // The first URI creates the clip and the rest are added as items, so several images come
        // back as one result; at least one URI must be passed.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
    }

    @Test
    public void listsNewestFirstWithPagesAndTextMarker() throws Exception {
        MainActivity empty = library();
        // With no documents, the empty-state text is shown.
        assertTrue(text(root(empty), "Noch keine Scans").isShown());
        assertNotNull(text(root(empty), "Dokumente scannen"));

        doc("Alt", sheet("A"));
        // The short pauses give the documents different creation times, so the grid lists Neu,
        // Mitte, Alt.
        Thread.sleep(5);
        Store.Doc middle = doc("Mitte", sheet("B"), sheet("C"));
        middle.pages.get(0).ocrText = "Hallo";
        Store.save(middle);
        Thread.sleep(5);
        doc("Neu", sheet("D"));

        MainActivity activity = library();
        GridView grid = grid(activity);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(cardMeta(grid, 0).startsWith("Neu | gerade eben · 1 Seite"));
        assertTrue(cardMeta(grid, 1).endsWith("2 Seiten · Text"));
        assertTrue(cardMeta(grid, 2).startsWith("Alt | "));
        assertFalse(cardMeta(grid, 2).contains("Text"));
        // Three documents hold 1 + 2 + 1 = 4 pages, and only Mitte, which has OCR text, shows the
        // "Text" marker.
        assertNotNull(text(root(activity), "3 Dokumente · 4 Seiten"));
        assertFalse(text(root(activity), "Noch keine Scans").isShown());
    }

    @Test
    public void searchMatchesNameAndTextFoldingCaseUmlautsAndSharpS() throws Exception {
        doc("Rechnung Müller", sheet("A"));
        Store.Doc letter = doc("Brief", sheet("B"));
        letter.pages.get(0).ocrText = "Hauptstraße 12";
        Store.save(letter);
        MainActivity activity = library();
        GridView grid = grid(activity);

        tap(root(activity), "Suchen");
        EditText search = find(root(activity), EditText.class, v -> v.isShown());
        // "MULLER" finds "Müller" and "hauptstrasse" finds "Hauptstraße", so the search folds
        // case, umlauts and ß in both names and text. A second tap on Suchen brings both documents
        // back.
        search.setText("MULLER");
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(cardMeta(grid, 0).startsWith("Rechnung Müller"));
        search.setText("hauptstrasse");
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(cardMeta(grid, 0).startsWith("Brief"));
        tap(root(activity), "Suchen");
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void documentMenuOpensRenamesAndDeletes() throws Exception {
        Store.Doc doc = doc("Vertrag", sheet("A"));
        MainActivity activity = library();
        GridView grid = grid(activity);

        longPress(grid, 0);
        menu("Öffnen");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(doc.id, open.getStringExtra("doc"));

        longPress(grid, 0);
        menu("Umbenennen");
        AlertDialog rename = dialog();
        // A name made only of spaces keeps the dialog open with an error; a real name closes it
        // and is saved.
        answer(rename, "  ", AlertDialog.BUTTON_POSITIVE);
        assertTrue(rename.isShowing());
        assertEquals("Bitte einen Namen eingeben.",
                String.valueOf(find(rename.getWindow().getDecorView(), EditText.class, v -> true).getError()));
        answer(rename, "Mietvertrag", AlertDialog.BUTTON_POSITIVE);
        assertFalse(rename.isShowing());
        assertEquals("Mietvertrag", Store.find(activity, doc.id).name);
        await(() -> cardMeta(grid, 0).startsWith("Mietvertrag"));

        longPress(grid, 0);
        menu("Löschen");
        AlertDialog confirm = dialog();
        assertTrue(message(confirm).contains("„Mietvertrag“ mit 1 Seite löschen?"));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertFalse(doc.dir.exists());
        await(() -> grid.getAdapter().getCount() == 0);
    }

    @Test
    public void importedImagesBecomeOneCroppedDocument() throws Exception {
        MainActivity activity = library();
        File broken = new File(activity.getCacheDir(), "kaputt.jpg");
        Files.write(broken.toPath(), "kein Bild".getBytes());
        // Of three picked files, the middle one is not an image; the other two still become one
        // document, opened fresh, and a toast reports the unreadable file.
        pick(activity, jpeg(sheet("Seite eins"), "a.jpg"), Uri.fromFile(broken), jpeg(sheet("Seite zwei"), "b.jpg"));

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fresh", false));
        assertEquals("Mindestens ein Bild konnte nicht gelesen werden.", toast());
        Store.Doc doc = Store.find(activity, opened.getStringExtra("doc"));
        assertEquals(2, doc.pages.size());
        for (Store.Page page : doc.pages) {
            // Without a stored setting, imported pages get the enhanced filter.
            assertEquals(Filters.ENHANCED, page.filter);
            // Cropped to the sheet (about 880 x 1220 of the 1200 x 1600 picture), not the whole picture.
            assertEquals(1220.0 / 880, page.height / (double) page.width, 0.12);
            // A page narrower than 1100 px shows that the 1200 px picture was cropped.
            assertTrue(page.width < 1100);
        }
    }

    @Test
    public void sharedImageWithoutLicenceAsksToActivate() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, jpeg(sheet("A"), "a.jpg"));
        // Started by a share intent without unlocking, the app creates no document and starts no
        // activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        await(() -> toast().equals("Bitte zuerst NeoOffice aktivieren."));
        assertTrue(Store.all(activity).isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsAreStoredOnlyOnApplyAndUsedByImport() throws Exception {
        MainActivity activity = library();
        SharedPreferences prefs = Exporter.prefs(activity);

        tap(root(activity), "Menü");
        menu("Einstellungen");
        AlertDialog settings = awaitDialog("Einstellungen");
        View panel = settings.getWindow().getDecorView();
        find(panel, RadioButton.class, v -> v.getText().toString().equals("Schwarzweiß")).performClick();
        find(panel, RadioButton.class, v -> v.getText().toString().equals("DIN A4")).performClick();
        find(panel, RadioButton.class, v -> v.getText().toString().startsWith("Hoch")).performClick();
        press(settings, AlertDialog.BUTTON_NEGATIVE);
        // Cancel stores nothing: default_filter still reads as its default of 1, and pdf_format is
        // absent.
        assertEquals(1, prefs.getInt("default_filter", 1));
        assertFalse(prefs.contains("pdf_format"));

        tap(root(activity), "Menü");
        menu("Einstellungen");
        settings = awaitDialog("Einstellungen");
        panel = settings.getWindow().getDecorView();
        find(panel, RadioButton.class, v -> v.getText().toString().equals("Schwarzweiß")).performClick();
        find(panel, RadioButton.class, v -> v.getText().toString().equals("DIN A4")).performClick();
        find(panel, RadioButton.class, v -> v.getText().toString().startsWith("Hoch")).performClick();
        click(panel, "Automatisch auslösen, wenn das Blatt ruhig erkannt ist");
        press(settings, AlertDialog.BUTTON_POSITIVE);
        // Apply stores the choices as indexes: DIN A4 is pdf_format 1 and "Hoch" is quality 2,
        // matching the order of Exporter's name arrays. auto_ocr is also true here, although the
        // dialog never clicked it.
        assertEquals(Filters.BW, prefs.getInt("default_filter", 1));
        assertEquals(1, prefs.getInt("pdf_format", 0));
        assertEquals(2, prefs.getInt("quality", 1));
        assertTrue(prefs.getBoolean("auto_capture", false));
        assertTrue(prefs.getBoolean("auto_ocr", false));

        // An image imported after applying the settings uses the stored black-and-white filter.
        pick(activity, jpeg(sheet("A"), "a.jpg"));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Store.Doc doc = Store.find(activity, shadowOf(activity).getNextStartedActivity().getStringExtra("doc"));
        assertEquals(Filters.BW, doc.pages.get(0).filter);
    }

    @Test
    public void updateCheckOffersNewerReleaseThroughViseYard() throws Exception {
        StubServer server = StubServer.start();
        try {
            // The silent check at start speaks up only for a newer release.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog offer = awaitDialog("Update verfügbar");
            // The stub feed offers 1.2.0 against the installed 1.0.0. Accepting starts the
            // component asserted below, with the extra "app" set to "scangate".
            assertTrue(message(offer).startsWith("ScanGate 1.2.0 ist verfügbar (installiert: 1.0.0)."));
            press(offer, AlertDialog.BUTTON_POSITIVE);
            Intent yard = shadowOf(activity).getNextStartedActivity();
            assertEquals(new ComponentName("com.brariro.viseyard", "com.brariro.viseyard.MainActivity"),
                    yard.getComponent());
            assertEquals("scangate", yard.getStringExtra("app"));

            // Within the interval a new start does not ask again.
            ShadowAlertDialog.reset();
            Robolectric.buildActivity(MainActivity.class).setup();
            settle(1500);
            assertNull(dialog());

            // Without Vise Yard, the download page opens in the browser.
            shadowOf(activity.getApplication()).checkActivities(true);
            ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addDataScheme("https");
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
            tap(root(activity), "Menü");
            menu("Nach Updates suchen");
            press(awaitDialog("Update verfügbar"), AlertDialog.BUTTON_POSITIVE);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://updates.example/download/", page.getDataString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableFeedIsAnsweredOnlyForTheManualCheck() throws Exception {
        // No stub server runs here, so the feed cannot be reached; the check at start stays silent
        // and only the manual check shows a message.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1500);
        assertNull(dialog());
        tap(root(activity), "Menü");
        menu("Nach Updates suchen");
        AlertDialog answer = awaitDialog("Update");
        assertEquals("Die Download-Seite ist gerade nicht erreichbar. Bitte später erneut versuchen.",
                message(answer));
    }

    @Test
    public void aboutShowsTheManifestVersion() throws Exception {
        MainActivity activity = library();
        tap(root(activity), "Menü");
        menu("Über ScanGate");
        AlertDialog about = awaitDialog("Über ScanGate");
        // The about text begins with the manifest version and has no licence line.
        assertTrue(message(about).startsWith("Version 1.0.0\n"));
        assertFalse(message(about).contains("Lizenz:"));
    }
}
