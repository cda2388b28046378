/*
 * Robolectric tests that drive DocActivity and MainActivity through the Support helpers (doc,
 * sheet, tap, menu, await, dialog and others), then check what ended up in Store, in the public
 * folders and in the intents that were started. recognised() gives pages ready-made OCR words, so
 * the export and share tests never run recognition. assertPdf checks that a PDF's cross-reference
 * table really points at its objects, and shared() unwraps the share intent from the chooser.
 * Because recognition and saving finish in the background, every check after a UI action waits
 * through await or awaitDialog.
 */
package com.brariro.scangate;

import static com.brariro.scangate.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12 to 15 and 17: the document screen, text recognition, saving, sharing, ShareProvider. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /**
     * setup() takes the activity through create, start and resume. "fresh" set to true is what
     * triggers recognition by itself in freshDocumentIsRecognisedWhenAutoOcrIsOn.
     */
    private static DocActivity open(Store.Doc doc, boolean fresh) {
        Intent intent = new Intent(context(), DocActivity.class).putExtra("doc", doc.id).putExtra("fresh", fresh);
        return Robolectric.buildActivity(DocActivity.class, intent).setup().get();
    }

    private static List<String> pageIds(Store.Doc doc) {
        List<String> ids = new ArrayList<>();
        // Reloads the document from Store on every call, so the ids show the saved order rather
        // than an in-memory copy.
        for (Store.Page page : Store.find(context(), doc.id).pages) ids.add(page.id);
        return ids;
    }

    /** A two-page document whose pages carry recognised words, as recognition leaves them. */
    private static Store.Doc recognised() throws Exception {
        Store.Doc doc = doc("Beleg", sheet("A"), sheet("B"));
        for (Store.Page page : doc.pages) {
            page.ocrText = "Rechnung Müller";
            // Both pages get the same two words, stored the way Ocr.serialize writes them, so
            // exports can be checked for "(Rechnung) Tj" without running recognition.
            page.ocrWords = Ocr.serialize(Arrays.asList(new PdfWriter.Word("Rechnung", 80, 90, 300, 60),
                    new PdfWriter.Word("Müller", 400, 90, 220, 60)));
        }
        // Saving is what makes the OCR fields visible to activities that load the document from
        // Store.
        Store.save(doc);
        return doc;
    }

    private static byte[] read(Uri uri) throws Exception {
        // Reading through the ContentResolver sends content URIs through ShareProvider, exactly as
        // a receiving app would open them.
        try (InputStream in = context().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** Header, xref offsets that point at their objects, page count. */
    static String assertPdf(byte[] bytes, String version, int pages) {
        // ISO-8859-1 maps each byte to exactly one char, so string indexes equal the byte offsets
        // that the xref table records.
        String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-" + version + "\n"));
        // The number between the last "startxref" and "%%EOF" is the xref offset; the +9 skips the
        // word "startxref" itself.
        int xref = Integer.parseInt(pdf.substring(pdf.lastIndexOf("startxref") + 9, pdf.lastIndexOf("%%EOF")).trim());
        assertTrue(pdf.startsWith("xref\n0 ", xref));
        String[] rows = pdf.substring(xref).split("\n");
        // rows[1] is the subsection header, for example "0 7", and substring(2) reads the 7, which
        // counts the free entry 0 plus objects 1 to 6.
        int size = Integer.parseInt(rows[1].substring(2));
        for (int id = 1; id < size; id++) {
            // Row 0 is "xref", row 1 the header and row 2 the free entry, so object id sits on row
            // 2 + id. Its first ten characters are the byte offset where "id 0 obj" must begin.
            int offset = Integer.parseInt(rows[2 + id].substring(0, 10));
            assertTrue("object " + id, pdf.startsWith(id + " 0 obj\n", offset));
        }
        assertTrue(pdf.contains("/Type /Pages /Kids [") && pdf.contains("/Count " + pages + " >>"));
        return pdf;
    }

    @Test
    public void pagesMoveDeleteFilterAddAndRename() throws Exception {
        Store.Doc doc = doc("Akte", sheet("A"), sheet("B"), sheet("C"));
        List<String> ids = pageIds(doc);
        DocActivity activity = open(doc, false);
        GridView grid = grid(activity);
        await(() -> grid.getAdapter().getCount() == 3);

        // The third page has no "Nach hinten"; moving it forward swaps it with the page before, so
        // A, B, C becomes A, C, B.
        longPress(grid, 2);
        assertFalse(hasMenu("Nach hinten"));
        menu("Nach vorne");
        assertEquals(Arrays.asList(ids.get(0), ids.get(2), ids.get(1)), pageIds(doc));
        // The first page offers no "Nach vorne"; moving C back gives C, A, B.
        longPress(grid, 0);
        assertFalse(hasMenu("Nach vorne"));
        menu("Nach hinten");
        assertEquals(Arrays.asList(ids.get(2), ids.get(0), ids.get(1)), pageIds(doc));

        // Deleting position 1 removes A, and A's original image file goes with it.
        longPress(grid, 1);
        menu("Löschen");
        assertEquals(Arrays.asList(ids.get(2), ids.get(1)), pageIds(doc));
        assertFalse(new File(doc.dir, ids.get(0) + "-orig.jpg").exists());

        tap(root(activity), "Weitere Aktionen");
        menu("Alle Seiten: Filter …");
        // The index of the clicked item is used as the filter constant, so the list order must
        // match the Filters values.
        shadowOf(dialog()).clickOnItem(Filters.GRAY);
        await(() -> Store.find(activity, doc.id).pages.stream().allMatch(p -> p.filter == Filters.GRAY));
        Store.Doc gray = Store.find(activity, doc.id);
        Bitmap page = BitmapFactory.decodeFile(gray.result(gray.pages.get(0)).getPath());
        int pixel = page.getPixel(page.getWidth() / 2, page.getHeight() / 3);
        // On a gray page, the red and blue channels of a pixel may differ by at most 6.
        assertEquals(pixel & 0xFF, (pixel >> 16) & 0xFF, 6);

        // Importing one picked image adds a page to the two that are left, giving 3.
        click(root(activity), "Seite");
        menu("Bilder importieren");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(jpeg(sheet("D"), "d.jpg")));
        await(() -> pageIds(doc).size() == 3 && grid.getAdapter().getCount() == 3);

        // Tapping the title opens the rename dialog, and the new name shows on screen and in
        // Store.
        click(root(activity), "Akte");
        answer(dialog(), "Akte 2026", AlertDialog.BUTTON_POSITIVE);
        assertNotNull(text(root(activity), "Akte 2026"));
        assertEquals("Akte 2026", Store.find(activity, doc.id).name);
    }

    @Test
    public void deletingTheLastPageOffersDeletingTheDocument() throws Exception {
        // Deleting the only page asks to delete the whole document; confirming removes its folder
        // and closes the screen.
        Store.Doc doc = doc("Zettel", sheet("A"));
        DocActivity activity = open(doc, false);
        longPress(grid(activity), 0);
        menu("Löschen");
        AlertDialog confirm = awaitDialog("Dokument löschen?");
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertFalse(doc.dir.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recognisesGermanAndEnglishTextForSearchAndPdf() throws Exception {
        // The three lines hold 8 words (3 + 2 + 3), which is why at least 8 word boxes are
        // expected below.
        Store.Doc doc = doc("Beleg", sheet("Rechnung für Müller", "Hauptstraße zwölf", "Invoice total amount"));
        DocActivity activity = open(doc, false);
        tap(root(activity), "Weitere Aktionen");
        menu("Text erkennen (alle Seiten)");
        AlertDialog shown = awaitDialog("Erkannter Text");
        Store.Doc done = Store.find(activity, doc.id);
        String text = done.allText();
        for (String word : new String[] {"Rechnung", "Müller", "Hauptstraße", "Invoice", "amount"}) {
            assertTrue(word + " in " + text, text.contains(word));
        }
        assertNotNull(text(shown.getWindow().getDecorView(), text));
        // The positive button copies the full recognised text to the clipboard.
        press(shown, AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Word boxes are kept in page pixels, inside the page.
        Store.Page page = done.pages.get(0);
        List<PdfWriter.Word> words = Ocr.words(page.ocrWords);
        assertTrue(words.size() >= 8);
        for (PdfWriter.Word word : words) {
            // Boxes may overhang the page edge by up to 2 px.
            assertTrue(word.x >= 0 && word.x + word.w <= page.width + 2 && word.y + word.h <= page.height + 2);
        }

        MainActivity library = Robolectric.buildActivity(MainActivity.class).setup().get();
        unlock(library);
        await(() -> grid(library).getAdapter().getCount() == 1);
        tap(root(library), "Suchen");
        // Upper-case "HAUPTSTRASSE" must still find "Hauptstraße", so the search folds case and ß.
        find(root(library), EditText.class, v -> v.isShown()).setText("HAUPTSTRASSE");
        assertEquals(1, grid(library).getAdapter().getCount());

        String pdf = new String(Files.readAllBytes(Exporter.pdfFile(activity, done, false).toPath()),
                StandardCharsets.ISO_8859_1);
        // "3 Tr" is PDF text render mode 3 (invisible), so the words can be searched but are not
        // drawn over the image.
        assertTrue(pdf.contains("(Rechnung) Tj") && pdf.contains("(Invoice) Tj") && pdf.contains("3 Tr"));
    }

    @Test
    public void recognisingBlankPagesSaysNoTextWasFound() throws Exception {
        // A plain white 1200 × 1600 page gives no words; only a toast appears, and after waiting
        // no result dialog is left showing.
        Bitmap blank = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        DocActivity activity = open(doc("Leer", blank), false);
        tap(root(activity), "Weitere Aktionen");
        menu("Text erkennen (alle Seiten)");
        await(() -> toast().equals("Kein Text erkannt."));
        settle(500);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void freshDocumentIsRecognisedWhenAutoOcrIsOn() throws Exception {
        Store.Doc doc = doc("Neu", sheet("Kontoauszug Januar"));
        // Opened with fresh set to true and no setting changed, recognition runs by itself and
        // reports through a toast.
        open(doc, true);
        await(() -> toast().equals("Text erkannt – PDFs sind durchsuchbar."));
        assertTrue(Store.find(context(), doc.id).allText().contains("Kontoauszug"));
    }

    @Test
    public void savesPdfPdfAAndImages() throws Exception {
        Store.Doc doc = recognised();
        DocActivity activity = open(doc, false);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        click(root(activity), "Speichern");
        menu("PDF in „Downloads“");
        await(() -> toast().startsWith("Gespeichert: "));
        File pdf = new File(downloads, "Beleg.pdf");
        assertEquals("Gespeichert: Beleg.pdf (" + Text.size(pdf.length()) + ")", toast());
        // The plain PDF is version 1.4, has 2 pages, and stores "ü" as one Latin-1 byte inside the
        // literal string.
        String plain = assertPdf(Files.readAllBytes(pdf.toPath()), "1.4", 2);
        assertTrue(plain.contains("(Rechnung) Tj") && plain.contains("(M\u00fcller) Tj"));

        click(root(activity), "Speichern");
        menu("PDF/A (Archiv) in „Downloads“");
        await(() -> toast().endsWith("(PDF/A-2u)"));
        // Beleg.pdf already exists, so the PDF/A copy gets "Beleg (2).pdf"; it is version 1.7 and
        // carries the part-2 identification and output intents.
        String archive = assertPdf(Files.readAllBytes(new File(downloads, "Beleg (2).pdf").toPath()), "1.7", 2);
        assertTrue(archive.contains("<pdfaid:part>2</pdfaid:part>") && archive.contains("/OutputIntents"));
        assertTrue(archive.contains("(Rechnung) Tj"));

        click(root(activity), "Speichern");
        menu("Bilder in „Bilder/ScanGate“");
        await(() -> toast().equals("2 Bilder in „Bilder/ScanGate“ gespeichert."));
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ScanGate");
        // Saved images are byte-for-byte copies of each page's finished JPEG.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(doc.result(doc.pages.get(i)).toPath()),
                    Files.readAllBytes(new File(pictures, "Beleg - Seite " + (i + 1) + ".jpg").toPath()));
        }
    }

    /** The share intent inside the chooser that the activity started last. */
    private static Intent shared(Activity activity) {
        // Waits until an activity has been started, then takes it off the queue so the next call
        // sees only newer starts.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A text share may have no read grant when its .txt file could not be written, so
        // EXTRA_TEXT alone is accepted instead.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 || send.hasExtra(Intent.EXTRA_TEXT));
        return send;
    }

    @Test
    public void sharesPdfImagesAndTextThroughShareProvider() throws Exception {
        Store.Doc doc = recognised();
        DocActivity activity = open(doc, false);

        click(root(activity), "Teilen");
        menu("Als PDF");
        Intent pdf = shared(activity);
        Uri stream = pdf.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI is the provider authority followed by the file name in the share folder.
        assertEquals("content://com.brariro.scangate.share/Beleg.pdf", stream.toString());
        assertEquals("application/pdf", pdf.getType());
        assertTrue(assertPdf(read(stream), "1.4", 2).contains("(Rechnung) Tj"));

        click(root(activity), "Teilen");
        menu("Als Bilder (JPG)");
        Intent images = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
        List<Uri> uris = images.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(doc.result(doc.pages.get(i)).toPath()), read(uris.get(i)));
        }

        click(root(activity), "Teilen");
        menu("Nur den Text");
        Intent text = shared(activity);
        assertEquals("text/plain", text.getType());
        assertEquals(doc.allText(), text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(doc.allText(), new String(read(text.getParcelableExtra(Intent.EXTRA_STREAM)), StandardCharsets.UTF_8));

        // A long press in the library shares through the same export path and gives the same
        // two-page PDF.
        MainActivity library = Robolectric.buildActivity(MainActivity.class).setup().get();
        unlock(library);
        await(() -> grid(library).getAdapter().getCount() == 1);
        longPress(grid(library), 0);
        menu("Als PDF teilen");
        assertPdf(read(shared(library).getParcelableExtra(Intent.EXTRA_STREAM)), "1.4", 2);
    }

    @Test
    public void shareProviderServesOnlyVisibleFilesOfItsFolder() throws Exception {
        File file = new File(ShareProvider.dir(context()), "Brief an Anna.pdf");
        Files.write(file.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(ShareProvider.dir(context()), ".Brief.pdf").toPath(), new byte[1]);
        Files.write(new File(context().getCacheDir(), "geheim.txt").toPath(), new byte[1]);
        Uri uri = ShareProvider.uri(file);
        try (Cursor cursor = context().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Brief an Anna.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The reported size, 8, is the byte length of "%PDF-1.4".
            assertEquals(8, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/pdf", context().getContentResolver().getType(uri));
        assertEquals("%PDF-1.4", new String(read(uri), StandardCharsets.UTF_8));

        // A hidden name, a path that leaves the folder and a missing file must all be refused:
        // opening throws FileNotFoundException and a query returns null.
        for (String name : new String[] {".Brief.pdf", "../geheim.txt", "fehlt.pdf"}) {
            Uri refused = Uri.parse("content://" + ShareProvider.AUTHORITY + "/" + Uri.encode(name));
            try {
                read(refused);
                fail(name + " was served");
            } catch (FileNotFoundException expected) {
                assertNull(context().getContentResolver().query(refused, null, null, null, null));
            }
        }
    }
}
