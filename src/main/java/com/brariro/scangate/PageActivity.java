/*
 * Shows one page of a stored document and lets the user step between pages, pick a filter, rotate,
 * adjust the crop corners, read recognised text or delete the page. Each edit changes the current
 * Store.Page and calls rerender, which renders and saves through Work.background and then reloads
 * the result image with loadPreview. The fields index and page name the page on screen, and show
 * is where both are set. loadPreview, toggleCrop and text capture the page when they start and
 * compare it with page when they finish, so late results for a page the user has left are not
 * shown. Crop mode is a separate state held in cropping, original and cropBar, entered through
 * toggleCrop and left only through finishCrop.
 */
package com.brariro.scangate;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * One page in detail: a clean preview, a horizontal row of filter presets,
 * and compact actions. The corner-drag cropping only appears while it is
 * actually in use.
 */
public final class PageActivity extends Activity {

    /**
     * The document found by the "doc" intent extra; when none is found, the activity finishes
     * before any view is built.
     */
    private Store.Doc doc;
    private Store.Page page;
    /**
     * Position of the shown page in doc.pages, kept in step with page by show.
     */
    private int index;

    private ImageView preview;
    private FrameLayout stage;
    private CropView crop;
    private TextView title;
    private LinearLayout filters;
    private ProgressBar busy;

    /**
     * True from the moment toggleCrop's loaded original reaches the UI until finishCrop runs;
     * show, toggleCrop and the back key check it.
     */
    private boolean cropping;

    @Override
    protected void onCreate(Bundle state) {
        Ui.brand(this);
        super.onCreate(state);
        Ui.edgeToEdge(this);
        doc = Store.find(this, getIntent().getStringExtra("doc"));
        // An unknown document id closes the screen at once, so the other methods can assume doc is
        // set.
        if (doc == null) { finish(); return; }
        // Clamps the requested page into the valid range: with 5 pages, an extra of 7 gives min(4,
        // 7) = 4, and -2 gives max(0, -2) = 0.
        index = Math.max(0, Math.min(doc.pages.size() - 1, getIntent().getIntExtra("page", 0)));
        build();
        show(index);
    }

    private void build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout bar = Ui.row(this);
        bar.setMinimumHeight(Ui.dp(this, 56));
        bar.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        bar.addView(Ui.iconButton(this, R.drawable.ic_back, "Zurück", v -> finish()));
        title = Ui.single(Ui.bold(this, "", 17, Ui.TEXT));
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(Ui.iconButton(this, R.drawable.ic_left, "Vorige Seite", v -> {
            if (index > 0) show(index - 1);
        }));
        bar.addView(Ui.iconButton(this, R.drawable.ic_right, "Nächste Seite", v -> {
            if (index < doc.pages.size() - 1) show(index + 1);
        }));
        root.addView(bar);

        // Preview stage; the crop overlay exists but stays invisible until used.
        stage = new FrameLayout(this);
        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int inset = Ui.dp(this, 14);
        preview.setPadding(inset, inset, inset, inset);
        stage.addView(preview, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));

        crop = new CropView(this);
        crop.setVisibility(View.GONE);
        stage.addView(crop, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));

        busy = new ProgressBar(this);
        busy.setVisibility(View.GONE);
        stage.addView(busy, new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP, Gravity.CENTER));
        // Height 0 with weight 1 gives the stage all vertical space left over by the bar, the
        // filter row and the actions.
        root.addView(stage, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));

        // Filter presets as one horizontally scrolling row.
        filters = Ui.row(this);
        filters.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        for (int i = 0; i < Filters.NAMES.length; i++) {
            final int f = i;
            // Chip i is added at child position i, and show and setFilter rely on that when they
            // compare the position with a filter number.
            TextView chip = Ui.chip(this, Filters.NAMES[i], v -> setFilter(f));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP);
            lp.setMargins(0, 0, Ui.dp(this, 8), 0);
            filters.addView(chip, lp);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(filters);
        root.addView(scroll);

        LinearLayout actions = Ui.row(this);
        actions.setBackgroundColor(Ui.PANEL);
        actions.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        actions.addView(action(R.drawable.ic_crop, "Ecken", v -> toggleCrop()));
        actions.addView(action(R.drawable.ic_rotate, "Drehen", v -> rotate()));
        actions.addView(action(R.drawable.ic_text, "Text", v -> text()));
        actions.addView(action(R.drawable.ic_delete, "Löschen", v -> delete()));
        root.addView(actions);
        Ui.insets(actions, true, false, true, true);
        Ui.insets(root, true, true, true, false);

        setContentView(root);
    }

    /**
     * Builds an icon-over-label column with width 0 and weight 1, so the four action columns share
     * the row equally.
     */
    private View action(int icon, String label, View.OnClickListener click) {
        LinearLayout col = Ui.column(this);
        col.setGravity(Gravity.CENTER);
        col.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        col.setBackground(Ui.ripple(this, true));
        col.setOnClickListener(click);
        ImageView ic = new ImageView(this);
        ic.setImageDrawable(Ui.icon(this, icon, Ui.CYAN));
        col.addView(ic, new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
        TextView t = Ui.text(this, label, 12.5f, Ui.TEXT);
        t.setPadding(0, Ui.dp(this, 4), 0, 0);
        t.setGravity(Gravity.CENTER);
        col.addView(t, new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP));
        col.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
        return col;
    }

    // --- display --------------------------------------------------------

    private void show(int position) {
        // Any open crop is discarded before switching, so corners dragged on one page are never
        // applied to another.
        if (cropping) finishCrop(false);
        index = position;
        page = doc.pages.get(position);
        title.setText("Seite " + (position + 1) + " von " + doc.pages.size());
        for (int i = 0; i < filters.getChildCount(); i++) {
            // Highlights only the chip whose position equals the page's stored filter.
            Ui.setChip((TextView) filters.getChildAt(i), i == page.filter);
        }
        loadPreview();
    }

    private void loadPreview() {
        busy.setVisibility(View.VISIBLE);
        final Store.Page p = page;
        Work.background(() -> {
            Bitmap b = null;
            // A failed load leaves b null, and the UI step then only hides the spinner and keeps
            // whatever image was shown before.
            try { b = Images.load(doc.result(p), 2000); } catch (Exception e) { /* nothing to show */ }
            final Bitmap fb = b;
            Work.ui(() -> {
                busy.setVisibility(View.GONE);
                // If the user has moved to another page while this one loaded, the bitmap is not
                // shown.
                if (p == page && fb != null) preview.setImageBitmap(fb);
            });
        });
    }

    /** Re-render the current page after a change and refresh the preview. */
    private void rerender(Runnable then) {
        // Unlike loadPreview, the render and save use the page captured here even if the user
        // navigates away meanwhile.
        busy.setVisibility(View.VISIBLE);
        final Store.Page p = page;
        Work.background(() -> {
            String error = null;
            try {
                Store.render(doc, p);
                Store.save(doc);
            } catch (Exception e) {
                error = e.getMessage();
            }
            final String err = error;
            Work.ui(() -> {
                busy.setVisibility(View.GONE);
                if (err != null) Ui.toast(this, "Fehler: " + err);
                // The callback runs before the reload is started; every caller shown passes null.
                if (then != null) then.run();
                loadPreview();
            });
        });
    }

    // --- filters --------------------------------------------------------

    private void setFilter(int f) {
        // Tapping the already active chip returns early, so nothing is re-rendered.
        if (page.filter == f) return;
        page.filter = f;
        for (int i = 0; i < filters.getChildCount(); i++) {
            Ui.setChip((TextView) filters.getChildAt(i), i == f);
        }
        // Remember the chosen filter as the default.
        Exporter.prefs(this).edit().putInt("default_filter", f).apply();
        rerender(null);
    }

    private void rotate() {
        // Steps through 0, 90, 180 and 270; from 270 the sum 360 wraps back to 0.
        page.rotation = (page.rotation + 90) % 360;
        rerender(null);
    }

    // --- cropping -------------------------------------------------------

    private Bitmap original;

    private void toggleCrop() {
        if (cropping) { finishCrop(true); return; }
        busy.setVisibility(View.VISIBLE);
        // Tied to the page like loadPreview: an original that arrives after the user has moved to
        // another page is dropped, so crop mode never pairs one page's image with another's corners.
        final Store.Page p = page;
        Work.background(() -> {
            Bitmap o = null;
            try { o = Images.load(doc.orig(p), 1600); } catch (Exception e) { /* no original */ }
            final Bitmap full = o;
            Work.ui(() -> {
                busy.setVisibility(View.GONE);
                // With no original, or after a page change, crop mode is never entered and the
                // screen stays as it was.
                if (full == null || p != page) return;
                original = full;
                cropping = true;
                // The overlay starts from the page's saved quad over the freshly loaded original.
                crop.set(full, page.quad);
                crop.setVisibility(View.VISIBLE);
                preview.setVisibility(View.INVISIBLE);
                filters.setVisibility(View.GONE);
                showCropBar();
            });
        });
    }

    private LinearLayout cropBar;

    private void showCropBar() {
        // Only one bar is built per crop session, because finishCrop removes it and sets the field
        // back to null.
        if (cropBar != null) return;
        cropBar = Ui.row(this);
        cropBar.setGravity(Gravity.CENTER);
        cropBar.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));

        TextView auto = Ui.chip(this, "Automatisch", v -> {
            // Detection runs on the original held for this session; a null result leaves the
            // overlay's current corners untouched.
            float[] q = Store.detect(original);
            if (q != null) crop.setQuad(q);
            else Ui.toast(this, "Kein Blatt erkannt – Ecken bitte von Hand setzen.");
        });
        TextView whole = Ui.chip(this, "Ganzes Bild", v -> crop.setQuad(
                new float[]{0, 0, 1, 0, 1, 1, 0, 1}));
        TextView done = Ui.button(this, "Übernehmen", true, v -> finishCrop(true));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP);
        lp.setMargins(0, 0, Ui.dp(this, 8), 0);
        cropBar.addView(auto, lp);
        cropBar.addView(whole, new LinearLayout.LayoutParams(lp));
        cropBar.addView(done);

        stage.addView(cropBar, new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    private void finishCrop(boolean apply) {
        // A second call does nothing, so show and the back key can call this without checking
        // first.
        if (!cropping) return;
        cropping = false;
        crop.setVisibility(View.GONE);
        preview.setVisibility(View.VISIBLE);
        filters.setVisibility(View.VISIBLE);
        if (cropBar != null) { stage.removeView(cropBar); cropBar = null; }

        // The corners are read before the original is released, and they are still read when not
        // applying, though then discarded.
        float[] q = crop.quad();
        if (original != null) { original.recycle(); original = null; }
        // Cancelling, or applying unchanged corners (Arrays.equals compares element by element),
        // skips the costly re-render.
        if (!apply || Arrays.equals(q, page.quad)) return;
        // The new corners are stored only after passing through Detect.order.
        page.quad = Detect.order(q);
        rerender(null);
    }

    // --- recognized text ------------------------------------------------

    private void text() {
        // Text already stored is shown without recognising again; clearing it to "" is what forces
        // a new run.
        if (!page.ocrText.isEmpty()) { showText(); return; }
        if (!Ocr.available()) { Ui.toast(this, "Texterkennung ist auf diesem Gerät nicht verfügbar."); return; }
        busy.setVisibility(View.VISIBLE);
        final Store.Page p = page;
        Work.background(() -> {
            String error = null;
            try {
                // Word boxes are scaled from the loaded bitmap to the page width.
                Bitmap b = Images.load(doc.result(p), 2600);
                OcrText r = Ocr.recognize(this, b);
                // Results are written into the captured page p, so they belong to the page that
                // was recognised even if the user has moved on.
                p.ocrText = r.text;
                // Word boxes are scaled by page width over bitmap width: a page 3000 wide loaded
                // at 2000 gives 1.5, and a width of 0 gives 1.0.
                double s = p.width > 0 ? (double) p.width / b.getWidth() : 1.0;
                p.ocrWords = Ocr.serialize(OcrText.scale(r.words, s));
                b.recycle();
                Store.save(doc);
            } catch (Exception e) {
                error = e.getMessage();
            }
            final String err = error;
            Work.ui(() -> {
                busy.setVisibility(View.GONE);
                if (err != null) Ui.toast(this, err);
                // The dialog shows the current page, so it opens only if that is still the page
                // that was recognised.
                else if (p == page) showText();
            });
        });
    }

    private void showText() {
        TextView body = Ui.text(this, page.ocrText.isEmpty() ? "(kein Text erkannt)" : page.ocrText,
                15, Ui.TEXT);
        body.setTextIsSelectable(true);
        body.setLineSpacing(0, 1.2f);
        int p = Ui.dp(this, 20);
        body.setPadding(p, Ui.dp(this, 8), p, p);
        ScrollView s = new ScrollView(this);
        s.addView(body);

        // The neutral button clears the stored text and calls text() again, which then runs
        // recognition instead of reopening the cached result.
        Ui.show(Ui.dialog(this, "Text von Seite " + (index + 1))
                .setView(s)
                .setPositiveButton("Kopieren", (d, w) -> {
                    ClipboardManager cm = getSystemService(ClipboardManager.class);
                    // The copy reads page.ocrText at the moment of the click.
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(
                            "Seite " + (index + 1), page.ocrText));
                    Ui.toast(this, "Text kopiert.");
                })
                .setNeutralButton("Neu erkennen", (d, w) -> { page.ocrText = ""; text(); })
                .setNegativeButton("Schließen", null));
    }

    // --- delete ---------------------------------------------------------

    private void delete() {
        Ui.show(Ui.dialog(this, "Seite löschen?")
                .setMessage("Seite " + (index + 1) + " entfernen?")
                .setPositiveButton("Löschen", (d, w) -> {
                    Store.deletePage(doc, page);
                    // Removing the last page deletes the whole document and closes the screen,
                    // since there is nothing left to show.
                    if (doc.pages.isEmpty()) { Store.delete(doc); finish(); return; }
                    try { Store.save(doc); } catch (Exception e) { /* ignore */ }
                    // Keeps the position where possible: deleting page index 3 of 4 leaves 3
                    // pages, and min(3, 2) = 2 shows the new last page.
                    show(Math.min(index, doc.pages.size() - 1));
                })
                .setNegativeButton("Abbrechen", null));
    }

    @Override
    public void onBackPressed() {
        // While cropping, back cancels the crop and keeps the screen open; only a second press
        // leaves.
        if (cropping) { finishCrop(false); return; }
        super.onBackPressed();
    }
}
