/*
 * Serves files from the "teilen" folder in the app cache to other apps through content URIs under
 * AUTHORITY, read-only. uri() turns a file into a URI that carries only its encoded name. query
 * and openFile turn that name back into a file through file(), which rejects names with a slash,
 * names with a leading dot, names that resolve outside the folder and files that do not exist.
 * getType judges only by the extension and does not check that the file exists. Writes through the
 * provider are not supported.
 */
package com.brariro.scangate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/** Stellt Dateien aus dem Teilen-Ordner im Cache schreibgeschützt bereit. */
public final class ShareProvider extends ContentProvider {
    static final String AUTHORITY = "com.brariro.scangate.share";

    /**
     * Called on every lookup, so the folder is recreated if the cache was cleared; the result of
     * mkdirs is ignored because the folder usually exists already.
     */
    static File dir(Context c) {
        File d = new File(c.getCacheDir(), "teilen");
        d.mkdirs();
        return d;
    }

    /**
     * Only the file name goes into the URI, so a file must sit directly in dir() for the URI to
     * resolve. Uri.encode turns "Scan 1.pdf" into "Scan%201.pdf", and getLastPathSegment in file()
     * decodes it back.
     */
    static Uri uri(File f) {
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(f.getName()));
    }

    private File file(Uri u) throws FileNotFoundException {
        Context c = getContext();
        String name = u.getLastPathSegment();
        // Because a leading dot is rejected, ".", ".." and hidden files are refused before any
        // path is built.
        if (c == null || name == null || name.contains("/") || name.startsWith(".")) {
            throw new FileNotFoundException();
        }
        File f = new File(dir(c), name);
        try {
            // The comparison uses canonical paths, so a link that resolves elsewhere is refused.
            // The appended separator stops a target in a sibling folder whose name merely starts
            // with "teilen" from passing the prefix test.
            if (!f.getCanonicalPath().startsWith(dir(c).getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException();
            }
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
        if (!f.exists()) {
            throw new FileNotFoundException();
        }
        return f;
    }

    static String mime(String name) {
        // Locale.ROOT keeps lowercasing independent of the device language, so "SCAN.PDF" maps to
        // application/pdf. Extensions not listed, ".jpeg" included, fall back to octet-stream.
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (n.endsWith(".jpg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // A URI without a path segment is passed on as "", which yields application/octet-stream.
        return mime(uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] cols, String sel, String[] args,
            String sort) {
        File f;
        try {
            f = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // A null projection yields the two openable columns, name and size.
        if (cols == null) {
            cols = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor c = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        // Requested columns other than name and size stay null in the single row.
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) {
                row[i] = f.getName();
            } else if (OpenableColumns.SIZE.equals(cols[i])) {
                row[i] = f.length();
            }
        }
        c.addRow(row);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, so a caller asking for write access still gets a
        // read-only descriptor.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Writes are not supported: insert returns null, and update and delete report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String sel, String[] args) {
        return 0;
    }
}
