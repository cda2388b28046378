/*
 * Bitmap helpers for a scanning pipeline: they decode files or content URIs with power-of-two
 * subsampling and a size cap, apply EXIF rotation, warp a quadrilateral onto an upright rectangle,
 * run Filters over the pixels and write JPEG. The URI loader opens the source three times: once
 * for bounds, once for pixels and once for EXIF. limit and rotate recycle their input whenever
 * they return a new bitmap, so callers must keep only the returned instance. gray hands Detect a
 * luminance byte array together with its size.
 */
package com.brariro.scangate;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Speicherschonendes Laden (inSampleSize), EXIF-Rotation, Begrenzung,
 *  Perspektiv-Entzerrung, Filter und JPEG-Speichern. */
final class Images {

    /** Obergrenze für die längste Seite der entzerrten Ausgabe. */
    static final int MAX_SIDE = 3200;

    private Images() {}

    /** Lädt ein Bild klein genug für den Arbeitsspeicher. */
    static Bitmap load(File f, int maxSide) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        // The bounds-only decode fills outWidth and outHeight without allocating pixels, and the
        // sample size then shrinks the real decode.
        o.inSampleSize = sample(o.outWidth, o.outHeight, maxSide);
        o.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(f.getPath(), o);
        if (b == null) throw new IOException("Bild nicht lesbar");
        // Subsampling only gets within a factor of two of the target, so limit does the exact
        // final scaling.
        return limit(b, maxSide);
    }

    /** Lädt ein Bild von einer URI samt EXIF-Rotation. */
    static Bitmap load(ContentResolver cr, Uri uri, int maxSide) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) { BitmapFactory.decodeStream(in, null, o); }
        // The bounds are checked before the full decode, so an unreadable stream fails early.
        if (o.outWidth <= 0) throw new IOException("Bild nicht lesbar");
        o.inSampleSize = sample(o.outWidth, o.outHeight, maxSide);
        o.inJustDecodeBounds = false;
        Bitmap b;
        try (InputStream in = cr.openInputStream(uri)) { b = BitmapFactory.decodeStream(in, null, o); }
        if (b == null) throw new IOException("Bild nicht lesbar");
        int rot = 0;
        // EXIF is read from a third stream, and any failure there keeps rotation at 0 instead of
        // failing the load.
        try (InputStream in = cr.openInputStream(uri)) {
            if (in != null) rot = exifDegrees(new ExifInterface(in)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception ignored) {}
        // Rotation comes before limit; a turn of 90 or 270 degrees swaps width and height but
        // leaves the longest side unchanged.
        return limit(rotate(b, rot), maxSide);
    }

    /** Brennweite im Kleinbildäquivalent (35 mm) aus dem EXIF-Tag
     *  FocalLengthIn35mmFilm, oder 0 wenn nicht vorhanden/plausibel. */
    static double focal35(ExifInterface in) {
        if (in == null) return 0;
        int l35 = in.getAttributeInt(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, 0);
        // Values outside 10..300 are treated as absent and reported as 0.
        return l35 >= 10 && l35 <= 300 ? l35 : 0;
    }

    static double focal35(ContentResolver cr, Uri uri) {
        try (InputStream in = cr.openInputStream(uri)) {
            // Any exception, including a failure to open the stream, yields 0.
            return in == null ? 0 : focal35(new ExifInterface(in));
        } catch (Exception e) { return 0; }
    }

    /** Zweierpotenz-inSampleSize für die längste Seite ≤ maxSide. */
    private static int sample(int w, int h, int maxSide) {
        int s = 1;
        while (Math.max(w, h) / (s * 2) >= maxSide) s *= 2;
        return s;
    }

    /** Skaliert, solange die längste Seite über {@code maxSide} liegt. */
    static Bitmap limit(Bitmap b, int maxSide) {
        int m = Math.max(b.getWidth(), b.getHeight());
        if (m <= maxSide) return b;
        // One factor for both sides keeps the aspect ratio; e.g. 2000x1500 with maxSide 1000 gives
        // s=0.5 and 1000x750.
        float s = maxSide / (float) m;
        Bitmap out = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * s),
                Math.round(b.getHeight() * s), true);
        // createScaledBitmap can return the same instance, so the source is recycled only when a
        // new bitmap was made.
        if (out != b) b.recycle();
        return out;
    }

    /** Dreht das Bild um {@code deg} Grad. */
    static Bitmap rotate(Bitmap b, int deg) {
        // Multiples of 360, including 0, return the input unchanged.
        if (deg % 360 == 0) return b;
        Matrix m = new Matrix();
        m.postRotate(deg);
        Bitmap out = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (out != b) b.recycle();
        return out;
    }

    /** Entzerrt das Viereck {@code p} (normierte Eckpunkte) per Perspektivmatrix
     *  auf ein Rechteck, dessen längste Seite höchstens {@link #MAX_SIDE} ist.
     *  Lässt sich keine Matrix bilden, wird eine Kopie des Originals geliefert. */
    static Bitmap warp(Bitmap b, float[] p, double focal35) {
        int W = b.getWidth(), H = b.getHeight();
        // Detect.size supplies the target width and height from the corners, the image size and
        // the focal length, and each is then raised to at least 16.
        double[] sz = Detect.size(p, W, H, focal35);
        int tw = (int) Math.max(16, Math.round(sz[0]));
        int th = (int) Math.max(16, Math.round(sz[1]));
        // f caps the longer side at MAX_SIDE and never enlarges; e.g. 4000x2000 gives f=0.8 and
        // 3200x1600.
        float f = Math.min(1f, MAX_SIDE / (float) Math.max(tw, th));
        int ow = Math.round(tw * f), oh = Math.round(th * f);

        // p holds four normalized x,y pairs. They are scaled to pixels and mapped in order onto
        // the output corners top-left, top-right, bottom-right and bottom-left.
        float[] src = { p[0] * W, p[1] * H, p[2] * W, p[3] * H,
                        p[4] * W, p[5] * H, p[6] * W, p[7] * H };
        float[] dst = { 0, 0, ow, 0, ow, oh, 0, oh };
        Matrix m = new Matrix();
        // The source bitmap is neither recycled nor changed on either path.
        if (!m.setPolyToPoly(src, 0, dst, 0, 4)) return b.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // The white fill covers any part of the output that the warped source leaves empty.
        canvas.drawColor(0xFFFFFFFF);
        canvas.drawBitmap(b, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** Wendet einen Filter in ARGB auf eine veränderbare Bitmap an. */
    static Bitmap filter(Bitmap b, int filterId) {
        // ORIGINAL returns the same bitmap without reading its pixels.
        if (filterId == Filters.ORIGINAL) return b;
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        Filters.apply(filterId, px, w, h);
        // An immutable bitmap is copied before writing, so the returned bitmap may differ from the
        // argument.
        if (!b.isMutable()) b = b.copy(Bitmap.Config.ARGB_8888, true);
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }

    /** Graustufen-Bytes (ARGB-Luminanz) eines verkleinerten Bildes für Detect. */
    static Object[] gray(Bitmap b, int maxSide) {
        // Only downscales, so an input already small enough is used directly and not recycled.
        float f = Math.min(1f, maxSide / (float) Math.max(b.getWidth(), b.getHeight()));
        Bitmap small = f < 1f
                ? Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * f)),
                        Math.max(1, Math.round(b.getHeight() * f)), true)
                : b;
        int w = small.getWidth(), h = small.getHeight();
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        byte[] g = new byte[px.length];
        for (int i = 0; i < px.length; i++) g[i] = (byte) Filters.lum(px[i]);
        if (small != b) small.recycle();
        // Bytes, width and height are boxed in an Object array and read by position. The luminance
        // bytes are signed, so values above 127 read negative unless masked with 0xFF.
        return new Object[] { g, w, h };
    }

    /** Speichert atomar (tmp + rename) als JPEG. */
    static void saveJpeg(Bitmap b, File target, int quality) throws IOException {
        File tmp = new File(target.getPath() + ".tmp");
        // A failed compress throws before the rename, so the target is not replaced by a partial
        // file.
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            if (!b.compress(Bitmap.CompressFormat.JPEG, quality, os))
                throw new IOException("JPEG nicht geschrieben");
        }
        if (!tmp.renameTo(target)) throw new IOException("Speichern fehlgeschlagen");
    }

    static byte[] jpeg(Bitmap b, int quality) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, os);
        return os.toByteArray();
    }

    /** Verkleinertes Miniaturbild für die Listenzeilen. */
    static Bitmap thumbnail(Bitmap b, int side) {
        // Scales so the longer side equals side, which enlarges smaller images too; each dimension
        // is at least 1.
        float f = side / (float) Math.max(b.getWidth(), b.getHeight());
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * f)),
                Math.max(1, Math.round(b.getHeight() * f)), true);
    }

    /**
     * Only the three pure rotation orientations are mapped; mirrored orientations and unknown
     * values give 0.
     */
    static int exifDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:  return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
        }
    }
}
