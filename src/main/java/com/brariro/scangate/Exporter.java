/*
 * Turns a stored document into export files and share intents. pdfFile loads each page's finished
 * image at the chosen quality, encodes it as JPEG and attaches the recognised word boxes rescaled
 * to that image. It then writes the PDF into the ShareProvider folder, and savePdf copies that
 * file into Downloads. copyPages serves both saveImages, which keeps earlier copies, and
 * shareImages, which overwrites them. Every setting is read from one private preferences file.
 * Every share hands ShareProvider content URIs to a system chooser.
 */
package com.brariro.scangate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/** Einstellungen, PDF/PDF-A, Speichern in die öffentlichen Ordner und Teilen über ShareProvider. */
final class Exporter {

    /** PDF-Seitengrößen in der format-Reihenfolge von PdfWriter.page. */
    static final String[] FORMAT_NAMES = { "Wie das Bild", "DIN A4", "US Letter" };
    /** Qualitätsstufen: längste Bildseite und JPEG-Qualität der Seiten im PDF. */
    static final String[] QUALITY_NAMES = { "Klein (kleine Datei)", "Normal", "Hoch (beste Qualität)" };
    /**
     * QUALITY_SIDE and QUALITY_JPEG are indexed together by the "quality" preference, so both must
     * keep the length of QUALITY_NAMES. For example, index 2 (Hoch) gives a longest side of 3200
     * px and JPEG quality 90.
     */
    private static final int[] QUALITY_SIDE = { 1600, 2400, 3200 };
    private static final int[] QUALITY_JPEG = { 60, 75, 90 };

    private Exporter() {}

    /**
     * Holds the keys read here ("quality", "pdf_format"); whatever stores the settings must write
     * to this same file name.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("scangate", Context.MODE_PRIVATE);
    }

    /** Baut das PDF des Dokuments im Teilen-Ordner, mit unsichtbarer Textebene. */
    static File pdfFile(Context context, Store.Doc doc, boolean pdfA) throws IOException {
        SharedPreferences prefs = prefs(context);
        // Clamps the stored index into 0..2 so a bad value cannot run past the arrays: a stored 7
        // becomes 2 and -1 becomes 0. The default of 1 means Normal.
        int quality = Math.max(0, Math.min(QUALITY_SIDE.length - 1, prefs.getInt("quality", 1)));
        // Passed on as stored; 0 is the default and follows the FORMAT_NAMES order, so 1 would
        // mean DIN A4.
        int format = prefs.getInt("pdf_format", 0);
        List<PdfWriter.Page> pages = new ArrayList<>();
        for (Store.Page page : doc.pages) {
            // Loaded with the longest side of the chosen quality, so the image may be smaller than
            // the page's own pixel size.
            Bitmap image = Images.load(doc.result(page), QUALITY_SIDE[quality]);
            PdfWriter.Page pdfPage = PdfWriter.page(Images.jpeg(image, QUALITY_JPEG[quality]),
                    image.getWidth(), image.getHeight(), format);
            // Word boxes are stored in page pixels; the image put in may be smaller.
            double scale = page.width > 0 ? (double) image.getWidth() / page.width : 1.0;
            // For example, a page 3000 px wide loaded at 1500 px gives a scale of 0.5, so a word
            // at x 400 lands at x 200. A stored width of 0 keeps the scale at 1 so nothing is
            // divided by zero.
            pdfPage.words = OcrText.scale(Ocr.words(page.ocrWords), scale);
            // Width, height and JPEG bytes have all been taken by now; recycling frees the bitmap
            // before the next page is loaded, so the image must not be touched after this.
            image.recycle();
            pages.add(pdfPage);
        }
        // The same document name always maps to the same file, so rebuilding writes to one path in
        // the share folder.
        File target = new File(ShareProvider.dir(context), Text.safeName(doc.name) + ".pdf");
        // Written under a hidden name first, which ShareProvider never serves.
        File tmp = new File(target.getParentFile(), "." + target.getName());
        // The stream is closed before the rename, so the visible name only ever appears for a
        // fully written file.
        try (OutputStream out = new FileOutputStream(tmp)) {
            PdfWriter.write(out, pages, doc.name, pdfA, ZonedDateTime.now());
        }
        // A failed rename becomes an IOException, so callers never receive the path of a PDF that
        // was not moved into place.
        if (!tmp.renameTo(target)) throw new IOException("PDF nicht geschrieben");
        return target;
    }

    /**
     * The MIME type comes from the file name, and the read grant lets the chosen app open the
     * content URI without any storage permission of its own.
     */
    static void share(Activity activity, File file, String name) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(ShareProvider.mime(file.getName()))
                .putExtra(Intent.EXTRA_STREAM, ShareProvider.uri(file))
                .putExtra(Intent.EXTRA_SUBJECT, name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, "Teilen"));
    }

    /**
     * replace is true here, so sharing again reuses the same file names in the share folder
     * instead of adding numbered copies.
     */
    static void shareImages(Activity activity, Store.Doc doc) throws IOException {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : copyPages(doc, ShareProvider.dir(activity), true)) uris.add(ShareProvider.uri(file));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .putExtra(Intent.EXTRA_SUBJECT, doc.name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, "Teilen"));
    }

    /**
     * The text always travels as EXTRA_TEXT. When the UTF-8 .txt file can be written, it is
     * attached as a stream with a read grant as well.
     */
    static void shareText(Activity activity, String name, String text) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name)
                .putExtra(Intent.EXTRA_TEXT, text);
        try {
            File file = new File(ShareProvider.dir(activity), Text.safeName(name) + ".txt");
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            send.putExtra(Intent.EXTRA_STREAM, ShareProvider.uri(file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IOException e) {
            // The text itself still goes out.
        }
        activity.startActivity(Intent.createChooser(send, "Teilen"));
    }

    /** Legt PDF oder PDF/A in „Downloads“ ab; liefert Dateiname und Größe für die Meldung. */
    static String savePdf(Context context, Store.Doc doc, boolean pdfA) throws IOException {
        // The PDF is built in the share folder first and then copied. unique keeps any existing
        // file, so a second save of "Beleg" becomes "Beleg (2).pdf".
        File pdf = pdfFile(context, doc, pdfA);
        File target = unique(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), pdf.getName());
        // No replace option is needed here, because unique has just picked a name that does not
        // exist.
        Files.copy(pdf.toPath(), target.toPath());
        return target.getName() + " (" + Text.size(target.length()) + ")";
    }

    /** Legt die Seitenbilder in „Bilder/ScanGate“ ab; liefert die Anzahl. */
    static int saveImages(Context context, Store.Doc doc) throws IOException {
        // replace is false, so pages saved earlier under the same names are kept and new copies
        // get numbered names.
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "ScanGate");
        return copyPages(doc, dir, false).size();
    }

    /** Kopiert die fertigen Seiten-JPEGs lesbar benannt (Name, Seitennummer) nach {@code dir};
     *  {@code replace} ersetzt gleichnamige Dateien, sonst wird ein freier Name gewählt. */
    private static List<File> copyPages(Store.Doc doc, File dir, boolean replace) throws IOException {
        // A folder that is neither present nor creatable stops the copy before any file is
        // written.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Ordner nicht anlegbar");
        List<File> files = new ArrayList<>();
        for (int i = 0; i < doc.pages.size(); i++) {
            // Page numbers start at 1 in the file name, e.g. "Beleg - Seite 2.jpg" for the second
            // page.
            String name = Text.safeName(doc.name) + " - Seite " + (i + 1) + ".jpg";
            File target = replace ? new File(dir, name) : unique(dir, name);
            // REPLACE_EXISTING only matters in replace mode, since unique otherwise returns a name
            // that does not exist yet.
            Files.copy(doc.result(doc.pages.get(i)).toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            files.add(target);
        }
        return files;
    }

    /** Freier Name im Ordner: „name.pdf“, sonst „name (2).pdf“ usw. */
    private static File unique(File dir, String name) {
        dir.mkdirs();
        int dot = name.lastIndexOf('.');
        File file = new File(dir, name);
        // The counter is inserted before the last dot: "Beleg.pdf" becomes "Beleg (2).pdf", then
        // "Beleg (3).pdf", and so on while those names are taken.
        for (int n = 2; file.exists(); n++) {
            file = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        return file;
    }
}
