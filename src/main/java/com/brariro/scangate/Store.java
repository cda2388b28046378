/*
 * Persists scans, with one folder per Doc under files/scans, named by its id. Each folder holds
 * doc.json and three JPEGs per page: the original, the rendered result and a thumbnail. addPage
 * stores the original first, then render rebuilds the result and the thumbnail from it through
 * warp, rotate and filter. load keeps only pages whose result image exists, and all() lists
 * loadable documents that have pages, newest first. Changes to a Doc in memory reach disk only
 * through save, which replaces doc.json through a temporary file.
 */
package com.brariro.scangate;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Datenmodell: jeder Scan ist ein privater Ordner mit doc.json und den Seitenbildern. */
final class Store {
    private Store() {}

    static final class Page {
        /**
         * The first 8 characters of a random UUID, which are hex digits. The id names all three
         * image files of the page.
         */
        String id = UUID.randomUUID().toString().substring(0, 8);
        /**
         * Four corner points as x,y pairs. The default (0,0),(1,0),(1,1),(0,1) covers the whole
         * image.
         */
        float[] quad = {0, 0, 1, 0, 1, 1, 0, 1};
        int rotation;
        int filter = Filters.ENHANCED;
        /**
         * Set by render from the finished result image, so the size is the one after rotation.
         */
        int width;
        int height;
        String ocrText = "";
        String ocrWords = "";
        double f35 = 0;
    }

    static final class Doc {
        File dir;
        /**
         * The first 12 characters of a random UUID, which include its first hyphen. It doubles as
         * the folder name.
         */
        String id = UUID.randomUUID().toString().substring(0, 12);
        String name = "";
        long created = System.currentTimeMillis();
        long modified = created;
        final List<Page> pages = new ArrayList<>();

        File orig(Page p) { return new File(dir, p.id + "-orig.jpg"); }
        File result(Page p) { return new File(dir, p.id + ".jpg"); }
        File thumb(Page p) { return new File(dir, p.id + "-t.jpg"); }

        /**
         * Skips pages without text, so no empty gaps appear: page texts "A", "" and "B" give "A",
         * a blank line, then "B".
         */
        String allText() {
            StringBuilder out = new StringBuilder();
            for (Page p : pages) {
                if (!p.ocrText.isEmpty()) {
                    if (out.length() > 0) {
                        out.append("\n\n");
                    }
                    out.append(p.ocrText);
                }
            }
            return out.toString();
        }

        boolean hasText() {
            for (Page p : pages) {
                if (!p.ocrText.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    static File root(Context c) {
        File r = new File(c.getFilesDir(), "scans");
        r.mkdirs();
        return r;
    }

    static List<Doc> all(Context c) {
        List<Doc> out = new ArrayList<>();
        // listFiles returns null when the folder cannot be read, which yields an empty list.
        File[] dirs = root(c).listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                try {
                    Doc doc = load(d);
                    // A folder without doc.json makes load throw, and a Doc without surviving
                    // pages is hidden, so unsaved or emptied scans stay out of the list.
                    if (!doc.pages.isEmpty()) {
                        out.add(doc);
                    }
                } catch (Exception e) {
                    // Kaputte Ordner stören die Bibliothek nicht.
                }
            }
        }
        // Sorted by modified in descending order, so the document saved most recently comes first.
        Collections.sort(out, (a, b) -> Long.compare(b.modified, a.modified));
        return out;
    }

    /**
     * Creates the folder but writes no doc.json, so all() and find() do not see the document until
     * save is called.
     */
    static Doc create(Context c) {
        Doc doc = new Doc();
        doc.name = Text.defaultName(doc.created);
        doc.dir = new File(root(c), doc.id);
        doc.dir.mkdirs();
        return doc;
    }

    static Doc load(File dir) throws Exception {
        JSONObject o = new JSONObject(
                new String(Files.readAllBytes(new File(dir, "doc.json").toPath()), StandardCharsets.UTF_8));
        Doc doc = new Doc();
        doc.dir = dir;
        // Missing fields fall back: the id to the folder name, created to 0, and modified to
        // created.
        doc.id = o.optString("id", dir.getName());
        doc.name = o.optString("name", "Scan");
        doc.created = o.optLong("created");
        doc.modified = o.optLong("modified", doc.created);
        JSONArray pages = o.optJSONArray("pages");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONObject p = pages.getJSONObject(i);
            Page page = new Page();
            // getString throws when a page has no id, which makes the whole document fail to load.
            page.id = p.getString("id");
            JSONArray q = p.optJSONArray("quad");
            // The quad is only taken when it has exactly 8 entries; otherwise the page keeps the
            // whole-image default.
            if (q != null && q.length() == 8) {
                for (int k = 0; k < 8; k++) {
                    page.quad[k] = (float) q.getDouble(k);
                }
            }
            page.rotation = p.optInt("rotation");
            page.filter = p.optInt("filter", Filters.ENHANCED);
            page.ocrText = p.optString("text");
            page.ocrWords = p.optString("words");
            page.width = p.optInt("w");
            page.height = p.optInt("h");
            page.f35 = p.optDouble("f35", 0);
            // Dropped pages are also gone from doc.json at the next save, because save writes only
            // doc.pages.
            if (doc.result(page).exists()) {      // Seiten ohne Bild werden ignoriert
                doc.pages.add(page);
            }
        }
        return doc;
    }

    /** Atomar: das neue doc.json ersetzt erst das alte, wenn es vollständig geschrieben war. */
    static void save(Doc doc) throws Exception {
        // The timestamp is changed in memory before writing, so it stays changed even if the write
        // fails.
        doc.modified = System.currentTimeMillis();
        JSONObject o = new JSONObject();
        o.put("id", doc.id).put("name", doc.name);
        o.put("created", doc.created).put("modified", doc.modified);
        JSONArray pages = new JSONArray();
        for (Page p : doc.pages) {
            JSONArray q = new JSONArray();
            for (float v : p.quad) {
                q.put(v);
            }
            pages.put(new JSONObject()
                    .put("id", p.id)
                    .put("quad", q)
                    .put("rotation", p.rotation)
                    .put("filter", p.filter)
                    .put("f35", p.f35)
                    .put("text", p.ocrText)
                    .put("words", p.ocrWords)
                    .put("w", p.width)
                    .put("h", p.height));
        }
        o.put("pages", pages);
        // A failed write or rename leaves the previous doc.json untouched, and the failure is
        // reported by the exception.
        File tmp = new File(doc.dir, "doc.json.tmp");
        try (FileOutputStream f = new FileOutputStream(tmp)) {
            f.write(o.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new File(doc.dir, "doc.json"))) {
            throw new IOException("Speichern fehlgeschlagen");
        }
    }

    static void render(Doc doc, Page page) throws IOException {
        // Works from the stored original, scaled to at most Images.MAX_SIDE, so repeated renders
        // do not compound losses. The order is perspective warp, then rotation, then filter.
        Bitmap src = Images.load(doc.orig(page), Images.MAX_SIDE);
        Bitmap warped = Images.warp(src, page.quad, page.f35);
        src.recycle();
        Bitmap turned = Images.rotate(warped, page.rotation);
        Bitmap result = Images.filter(turned, page.filter);
        page.width = result.getWidth();
        page.height = result.getHeight();
        // The quality depends only on the filter: 80 for black and white, 88 for all others.
        Images.saveJpeg(result, doc.result(page), page.filter == Filters.BW ? 80 : 88);
        // The thumbnail is cut from the finished result with a size of 360.
        Bitmap thumb = Images.thumbnail(result, 360);
        Images.saveJpeg(thumb, doc.thumb(page), 80);
        thumb.recycle();
        result.recycle();
        // OCR text belonged to the old image and is cleared. render does not save, so callers must
        // call save to keep the new size and the empty text.
        page.ocrText = "";
        page.ocrWords = "";
    }

    /** Legt eine neue Seite aus einem Kamerabild an. quad == null übernimmt das ganze Bild. */
    static Page addPage(Doc doc, Bitmap src, float[] quad) throws IOException {
        return addPage(doc, src, quad, Filters.ENHANCED, 0);
    }

    /**
     * The quad array is stored as given, not copied. The original must be on disk before render,
     * because render reads it back from the file. If render throws, the original file stays and
     * the page is not added.
     */
    static Page addPage(Doc doc, Bitmap src, float[] quad, int filter, double f35) throws IOException {
        Page page = new Page();
        page.filter = filter;
        page.f35 = f35;
        if (quad != null) {
            page.quad = quad;
        }
        Images.saveJpeg(src, doc.orig(page), 90);
        render(doc, page);
        doc.pages.add(page);
        return page;
    }

    /**
     * Removes the page only in memory and deletes its files; the document needs save afterwards.
     * Failed file deletions are ignored.
     */
    static void deletePage(Doc doc, Page page) {
        doc.orig(page).delete();
        doc.result(page).delete();
        doc.thumb(page).delete();
        doc.pages.remove(page);
    }

    static void delete(Doc doc) {
        // Deletes only the files directly in the folder. If anything remains, the final folder
        // delete fails without an error.
        File[] files = doc.dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        doc.dir.delete();
    }

    /**
     * Reads from disk on each call and returns a new Doc. It returns null when the folder is
     * missing or doc.json cannot be loaded.
     */
    static Doc find(Context c, String id) {
        File dir = new File(root(c), id);
        if (!dir.isDirectory()) {
            return null;
        }
        try {
            return load(dir);
        } catch (Exception e) {
            return null;
        }
    }

    /** Sucht die Dokumentränder und liefert die geordneten vier Ecken – oder null, wenn nichts erkannt wurde. */
    static float[] detect(Bitmap src) {
        // Detection runs on a grayscale copy scaled to 320. The casts expect Images.gray to return
        // the pixel bytes, the width and the height in that order.
        Object[] g = Images.gray(src, 320);
        float[] q = Detect.find((byte[]) g[0], (int) g[1], (int) g[2]);
        return q == null ? null : Detect.order(q);
    }
}
