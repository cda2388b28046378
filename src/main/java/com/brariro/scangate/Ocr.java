/*
 * Runs German and English text recognition on a bitmap through a native library. The library is
 * loaded once, and later calls reuse that result. Before each run, the language data is copied
 * from the assets into app storage. The grayscale copy that is recognized can be smaller than the
 * bitmap, so word boxes are scaled back to the bitmap's width. serialize and words turn word lists
 * into the native line format and back.
 */
package com.brariro.scangate;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Deutsche/englische Texterkennung (Tesseract über eine native Bibliothek).
 * Liefert den erkannten Text und die Positionen der erkannten Wörter.
 */
final class Ocr {

    private Ocr() {
    }

    private static boolean loaded;
    private static boolean available;

    static synchronized boolean available() {
        // The first call decides the result for good, so a failed load is not tried again. The
        // method is synchronized, so two threads cannot both load the library.
        if (!loaded) {
            loaded = true;
            try {
                System.loadLibrary("scangate_ocr");
                available = true;
            } catch (Throwable missing) {
                // Bibliothek nicht vorhanden — keine Texterkennung
                available = false;
            }
        }
        return available;
    }

    /** Trainierte Sprachen (Asset-Namen unter tessdata/). */
    private static final String[] LANGUAGES = {"deu", "eng"};

    /**
     * Each language file is copied through a .tmp file and then renamed. A copy that breaks off
     * never sits under the final name, where the length check would skip it. The method returns
     * the files directory itself, and the caller adds "tessdata".
     */
    private static File data(Context context) throws Exception {
        File dir = new File(context.getFilesDir(), "tessdata");
        dir.mkdirs();
        for (String lang : LANGUAGES) {
            File target = new File(dir, lang + ".traineddata");
            // A file that already exists and is not empty is assumed complete and is not copied
            // again.
            if (target.exists() && target.length() > 0) {
                continue;
            }
            File tmp = new File(dir, lang + ".tmp");
            try (InputStream in = context.getAssets()
                         .open("tessdata/" + lang + ".traineddata");
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            if (!tmp.renameTo(target)) {
                throw new IllegalStateException("Sprachdaten nicht kopiert");
            }
        }
        return context.getFilesDir();
    }

    /** Erkannter Text plus Wort-Positionen. */
    static synchronized OcrText recognize(Context context, Bitmap bitmap) throws Exception {
        // recognize is synchronized, so only one native recognition runs at a time.
        if (!available()) {
            throw new IllegalStateException(
                    "Die Texterkennung ist auf diesem Gerät nicht verfügbar.");
        }
        File base = data(context);
        // Gelesen wird eine Graustufen-Kopie (bis 2600 px); die Wörter werden
        // danach auf die Größe der Bitmap skaliert.
        Object[] gray = Images.gray(bitmap, 2600);
        int preWidth = (int) gray[1];
        String raw = nativeRecognize((byte[]) gray[0], preWidth,
                (int) gray[2], new File(base, "tessdata").getPath(), "deu+eng");
        if (raw.startsWith("#ERROR")) {
            throw new IllegalStateException("Die Texterkennung konnte nicht starten.");
        }
        OcrText ocr = OcrText.parse(raw);
        // For example, a 5200 px wide bitmap reduced to 2600 px gives a factor of 2.0, so a word
        // at x=100 becomes x=200. Factors within 0.001 of 1 skip scaling.
        double factor = (double) bitmap.getWidth() / preWidth;
        if (Math.abs(factor - 1.0) > 0.001) {
            // Parsing again keeps the text and the average confidence; only the word list is
            // replaced with the scaled boxes.
            OcrText scaled = OcrText.parse(raw);
            scaled.words.clear();
            scaled.words.addAll(OcrText.scale(ocr.words, factor));
            return scaled;
        }
        return ocr;
    }

    /** Wörter in die Zeilenform der nativen Ausgabe bringen (Konfidenz 0). */
    static String serialize(List<PdfWriter.Word> words) {
        StringBuilder out = new StringBuilder();
        for (PdfWriter.Word w : words) {
            // Each word becomes "x y w h 0 text", which OcrText.parse splits into six fields.
            // Because of that split, the text may contain spaces.
            out.append(w.x).append(' ').append(w.y).append(' ')
               .append(w.w).append(' ').append(w.h).append(" 0 ")
               .append(w.text).append('\n');
        }
        return out.toString();
    }

    /** Wörter aus der serialisierten Form zurückgewinnen. */
    static List<PdfWriter.Word> words(String words) {
        // Only the boxes are kept; the text and confidence built by parse are dropped.
        return OcrText.parse(words).words;
    }

    /**
     * The native call returns word rows and '#' marker lines. A result starting with "#ERROR"
     * means recognition could not start.
     */
    private static native String nativeRecognize(byte[] gray, int width, int height,
                                                 String dataPath, String languages);
}
