/*
 * Content provider that answers every query with a one-column cursor named json. The cursor holds
 * the raw text of lizenz.json from the app's files directory as one row, or no rows when the file
 * is missing or unreadable or no context exists. insert, delete and update change nothing.
 */
package com.brariro.scangate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Stellt die gespeicherte Lizenzdatei als Spalte "json" per Content-URI bereit;
 *  die Signatur-Prüfung übernimmt der Konsument. */
public final class LicenseProvider extends ContentProvider {
    /**
     * No setup is needed, because the file is read again on each query.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[] { "json" });
        android.content.Context ctx = getContext();
        if (ctx == null) return c;
        File f = new File(ctx.getFilesDir(), "lizenz.json");
        try {
            // Read errors are swallowed, so the caller gets an empty cursor instead of an
            // exception.
            if (f.exists()) c.addRow(new Object[] { new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8) });
        } catch (Exception ignored) {}
        return c;
    }

    @Override public String getType(Uri uri) { return "application/json"; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
