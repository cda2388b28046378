/*
 * Shows the stored scanned documents as a searchable grid of cards and starts scanning, importing
 * and document actions from it. onCreate builds the whole view tree in code, including a
 * full-screen activation overlay that starts hidden, then checks the license on a background
 * thread. Once the license is valid, reload reads every document off the main thread and filter
 * copies the matching ones into the list the grid adapter reads. Scanning and importing return
 * early until the licensed flag is set, and shared or picked images all end in importUris, which
 * builds one new document and opens it.
 */
package com.brariro.scangate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Library of scanned documents and the gateway to the camera. */
public final class MainActivity extends Activity {
    /**
     * Request code passed to startActivityForResult by importImages; onActivityResult ignores any
     * result that carries another code.
     */
    static final int REQ_IMPORT = 11;

    /**
     * Every document from the last reload, unfiltered; its emptiness drives the empty-state view
     * and the subtitle counts.
     */
    private final List<Store.Doc> docs = new ArrayList<>();
    /**
     * The filtered subset the adapter reads; grid positions from clicks and long clicks index into
     * this list, not into docs.
     */
    private final List<Store.Doc> shown = new ArrayList<>();
    /**
     * Thumbnail cache limited to 24 MiB, that is 25,165,824 bytes, measured by bitmap byte count
     * rather than entry count.
     */
    private final LruCache<String, Bitmap> thumbs =
            new LruCache<String, Bitmap>(24 * 1024 * 1024) {
                // Sizing by byte count makes eviction track memory: a 1000×1188 bitmap decoded as
                // ARGB_8888 takes 4,752,000 bytes, so about five of them fit.
                @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
            };

    private LinearLayout root;
    private FrameLayout content;
    private View empty;
    private GridView grid;
    private EditText search;
    private TextView subtitle;
    private View activation;
    private TextView activationError;
    /**
     * Written only on the main thread from the license check or a successful activation; scan,
     * import and share handling return early while it is false.
     */
    private boolean licensed;

    @Override protected void onCreate(Bundle savedInstanceState) {
        Ui.brand(this);
        super.onCreate(savedInstanceState);
        Ui.edgeToEdge(this);
        build();
        Updater.auto(this);
        // The check runs in the background, so licensed is still false during the first onResume;
        // the check calls reload itself when the license is valid.
        checkLicense();
        // Handles a share intent that launched the activity; onNewIntent covers shares that arrive
        // while it is already running.
        handleShare(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleShare(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Refreshes the library when returning from other screens, such as after a scan, edit or
        // rename.
        if (licensed) reload();
    }

    /**
     * Builds the view tree once: a top bar, a hidden search field, and a content frame in which
     * the grid, the empty state and the action bar overlap. The whole tree sits under the
     * activation overlay.
     */
    private void build() {
        root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout top = Ui.row(this);
        top.setMinimumHeight(Ui.dp(this, 60));
        top.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 4), 0);
        LinearLayout titles = Ui.column(this);
        titles.addView(Ui.gradientTitle(this, "ScanGate", 24));
        subtitle = Ui.single(Ui.text(this,
                Ui.company() && !Ui.companyName.isEmpty() ? Ui.companyName : "Dokumente scannen", 12.5f, Ui.MUTED));
        titles.addView(subtitle);
        // Weight 1 with zero width lets the titles take the remaining row width, pushing both icon
        // buttons to the end.
        top.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(Ui.iconButton(this, R.drawable.ic_search, "Suchen", v -> toggleSearch()));
        top.addView(Ui.iconButton(this, R.drawable.ic_more, "Menü", this::menu));
        root.addView(top);

        search = new EditText(this);
        search.setHint("Name oder Text im Scan …");
        search.setHintTextColor(Ui.MUTED);
        search.setTextColor(Ui.TEXT);
        search.setSingleLine(true);
        search.setBackground(Ui.rounded(Ui.PANEL, Ui.dp(this, 12), Ui.LINE_STRONG, Ui.dp(this, 1)));
        int pad = Ui.dp(this, 12);
        search.setPadding(pad, pad, pad, pad);
        search.setVisibility(View.GONE);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Filtering runs on every edit, including the clear done by toggleSearch, so closing
            // the search restores the full list.
            public void afterTextChanged(Editable s) { filter(); }
        });
        root.addView(search, Ui.margins(this, 16, 0, 16, 8));

        content = new FrameLayout(this);
        grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(Ui.dp(this, 160));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(Ui.dp(this, 10));
        grid.setVerticalSpacing(Ui.dp(this, 12));
        // The 120dp bottom padding with clipToPadding off lets the last cards scroll up above the
        // action bar that overlaps the grid's bottom.
        grid.setPadding(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 120));
        grid.setClipToPadding(false);
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> open(shown.get(position)));
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            docMenu(view, shown.get(position));
            return true;
        });
        content.addView(grid, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the grid in the same frame, so when visible it covers the grid.
        empty = buildEmpty();
        content.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Primary actions: scan a document, or import images that already exist.
        LinearLayout actions = Ui.row(this);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 18));

        TextView importButton = Ui.button(this, "Importieren", false, v -> importImages());
        importButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                Ui.icon(this, R.drawable.ic_gallery, Ui.TEXT), null, null, null);
        importButton.setCompoundDrawablePadding(Ui.dp(this, 8));
        importButton.setBackground(Ui.rounded(Ui.PANEL, Ui.dp(this, 28), Ui.LINE_STRONG, Ui.dp(this, 1)));

        TextView scanButton = Ui.button(this, "Scannen", true, v -> scan());
        scanButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                Ui.icon(this, R.drawable.ic_camera, Ui.BG), null, null, null);
        scanButton.setCompoundDrawablePadding(Ui.dp(this, 8));
        scanButton.setTextSize(17);
        GradientDrawable scanColors = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Ui.CYAN, Ui.VIOLET});
        scanColors.setCornerRadius(Ui.dp(this, 28));
        scanButton.setBackground(scanColors);
        scanButton.setElevation(Ui.dp(this, 6));

        LinearLayout.LayoutParams primary = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 56));
        primary.setMargins(0, 0, Ui.dp(this, 10), 0);
        actions.addView(importButton, primary);
        actions.addView(scanButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 56)));
        FrameLayout.LayoutParams actionsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(actions, actionsParams);
        // Keep the action bar clear of the system bars.
        Ui.insets(actions, true, false, true, true);
        // Zero height with weight 1 makes the content frame fill whatever height the top bar and
        // search field leave.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Ui.insets(root, true, true, true, false);

        // Activation gate on top of everything.
        FrameLayout frame = new FrameLayout(this);
        // The root goes in first and the activation overlay second, so the overlay draws above the
        // library and takes its touches.
        frame.addView(root);
        activation = buildActivation();
        activation.setVisibility(View.GONE);
        frame.addView(activation);
        setContentView(frame);
    }

    private View buildEmpty() {
        LinearLayout box = Ui.column(this);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(this, 32), 0, Ui.dp(this, 32), Ui.dp(this, 100));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        box.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 96)));
        TextView title = Ui.bold(this, "Noch keine Scans", 20, Ui.TEXT);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 6));
        box.addView(title);
        TextView hint = Ui.text(this, "Briefe, Rechnungen, Verträge, Notizen oder Whiteboards "
                + "fotografieren – ScanGate findet die Ränder, entzerrt das Blatt, macht es lesbar "
                + "und erkennt den Text. Alles bleibt auf dem Gerät.", 14, Ui.MUTED);
        hint.setGravity(Gravity.CENTER);
        hint.setLineSpacing(0, 1.2f);
        box.addView(hint);
        return box;
    }

    /**
     * Toggles the search field; hiding it also clears the query.
     */
    private void toggleSearch() {
        boolean show = search.getVisibility() != View.VISIBLE;
        search.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) search.requestFocus(); else search.setText("");
    }

    /**
     * Overflow menu; item ids 1 and 2 open settings and the update check, and every other id falls
     * through to about.
     */
    private void menu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, "Einstellungen");
        popup.getMenu().add(0, 2, 0, "Nach Updates suchen");
        popup.getMenu().add(0, 3, 0, "Über ScanGate");
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) SettingsDialog.show(this);
            else if (item.getItemId() == 2) Updater.check(this, true);
            else about();
            return true;
        });
        popup.show();
    }

    /**
     * Assembles the about text from the app version, an optional company line and, only for a
     * valid license, its company, optional label and key.
     */
    private void about() {
        License.Info license = Licensing.current(this);
        String text = "Version " + Updater.ownVersion(this) + "\n\n"
                + "Dokumente mit der Kamera scannen: Ränder erkennen, entzerren, Filter (Verbessert, "
                + "Graustufen, Schwarzweiß), Texterkennung auf dem Gerät (Deutsch und Englisch), "
                + "durchsuchbare PDFs, Bilder und Text teilen.\n\n"
                + (Ui.company() ? "Für " + Ui.companyName + " · Gebaut von ExampleWorks\n\n" : "")
                + (license.valid ? "Lizenz: NeoOffice für Android · " + license.company
                        + (license.label.isEmpty() ? "" : " (" + license.label + ")")
                        + " · Schlüssel " + license.key + "\n\n" : "")
                + "Verwendet: Tesseract OCR (Apache 2.0), Leptonica (BSD), cpu_features (Apache 2.0).\n\n"
                + "Ein Programm von ExampleWorks · exampleworks.example";
        Ui.show(Ui.dialog(this, "Über ScanGate").setMessage(text)
                .setPositiveButton("OK", null)
                .setNeutralButton("exampleworks.example", (dialog, which) ->
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://exampleworks.example")))));
    }

    // ------------------------------------------------------------------ license ----

    private void checkLicense() {
        // The license lookup runs off the main thread and its result is applied on the main
        // thread. A valid result hides the overlay and loads the library; an invalid one shows the
        // overlay with the lookup's error text.
        Work.background(() -> {
            License.Info info = Licensing.current(this);
            Work.ui(() -> {
                licensed = info.valid;
                activation.setVisibility(info.valid ? View.GONE : View.VISIBLE);
                if (info.valid) reload();
                else if (!info.error.equals("Noch nicht aktiviert.")) activationError.setText(info.error);
            });
        });
    }

    /**
     * Builds the activation overlay: a centred card with a key field, an error line, a progress
     * bar and an activate button, inside a scroll view so the card can scroll when space is short.
     */
    private View buildActivation() {
        FrameLayout full = new FrameLayout(this);
        full.setBackgroundColor(Ui.BG);
        // Being clickable, the opaque overlay consumes taps so they do not reach the library grid
        // beneath it.
        full.setClickable(true);
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 22), Ui.dp(this, 24), Ui.dp(this, 22), Ui.dp(this, 22));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        card.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64)));

        TextView title = Ui.bold(this, "NeoOffice aktivieren", 21, Ui.TEXT);
        title.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 8));
        card.addView(title);

        TextView hint = Ui.text(this, "Für ScanGate wird ein Produktschlüssel benötigt. Ein NeoOffice-Schlüssel "
                + "gilt für SheetCore, WriteCore, PageSight, SlideBeam, ViseNotes, ScanGate und VectorSlate – "
                + "auf diesem Gerät muss nur einmal aktiviert werden. Danach funktioniert alles ohne Internet.",
                14, Ui.MUTED);
        hint.setLineSpacing(0, 1.15f);
        card.addView(hint);

        card.addView(Ui.caption(this, "Produktschlüssel"), Ui.margins(this, 0, 16, 0, 6));
        EditText keyField = new EditText(this);
        keyField.setHint("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX");
        keyField.setHintTextColor(Ui.MUTED);
        keyField.setTextColor(Ui.TEXT);
        keyField.setTypeface(Typeface.MONOSPACE);
        keyField.setSingleLine(true);
        keyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyField.setBackground(Ui.rounded(Ui.BG, Ui.dp(this, 10), Ui.LINE_STRONG, Ui.dp(this, 1)));
        int pad = Ui.dp(this, 12);
        keyField.setPadding(pad, pad, pad, pad);
        card.addView(keyField);

        activationError = Ui.text(this, "", 13, Ui.BAD);
        activationError.setPadding(0, Ui.dp(this, 8), 0, 0);
        card.addView(activationError);

        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        card.addView(progress);

        TextView activate = Ui.button(this, "Aktivieren", true, null);
        // Disabling the button until the result arrives keeps a second tap from starting a
        // parallel activation.
        activate.setOnClickListener(v -> {
            activate.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            activationError.setText("");
            // The key is read on the main thread before the background hop, because views must not
            // be touched from the worker.
            String key = keyField.getText().toString();
            Work.background(() -> {
                String error = null;
                License.Info info = null;
                // Any exception counts as failure and its message becomes the error text shown
                // under the key field.
                try { info = Licensing.activate(this, key, Updater.ownVersion(this)); }
                catch (Exception e) { error = e.getMessage(); }
                final String fError = error;
                final License.Info fInfo = info;
                Work.ui(() -> {
                    activate.setEnabled(true);
                    progress.setVisibility(View.GONE);
                    // On failure the overlay stays visible and licensed stays false; on success
                    // the library loads at once.
                    if (fError != null) { activationError.setText(fError); return; }
                    licensed = true;
                    activation.setVisibility(View.GONE);
                    Ui.toast(this, "NeoOffice ist aktiviert"
                            + (fInfo.company.isEmpty() ? "" : " – " + fInfo.company) + ".");
                    reload();
                });
            });
        });
        card.addView(activate, Ui.margins(this, 0, 12, 0, 0));

        TextView support = Ui.text(this, "Den Schlüssel erhältst du von deinem Firmen-Administrator "
                + "(neooffice.exampleworks.example). Gerät: " + Licensing.deviceName(), 12, Ui.MUTED);
        support.setPadding(0, Ui.dp(this, 12), 0, 0);
        card.addView(support);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        FrameLayout centering = new FrameLayout(this);
        // The card is at most 460dp wide and always leaves 16dp on each side: on a 360dp-wide
        // screen it becomes 360 − 32 = 328dp.
        centering.addView(card, new FrameLayout.LayoutParams(Math.min(Ui.dp(this, 460),
                getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 32)),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        scroll.addView(centering, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        full.addView(scroll);
        Ui.insets(full, true, true, true, true);
        return full;
    }

    // ------------------------------------------------------------------ library ----

    private void reload() {
        // Loads all documents in the background, then replaces docs on the main thread and
        // re-filters, so the adapter's lists only change on the main thread.
        Work.background(() -> {
            List<Store.Doc> loaded = Store.all(this);
            Work.ui(() -> {
                docs.clear();
                docs.addAll(loaded);
                filter();
            });
        });
    }

    /**
     * Rebuilds shown from docs with the current query, matching either the name or the document's
     * full text after both sides pass through the same fold.
     */
    private void filter() {
        // An empty or blank query matches every document.
        String query = Text.fold(search.getText().toString().trim());
        shown.clear();
        for (Store.Doc doc : docs) {
            if (query.isEmpty()
                    || Text.fold(doc.name).contains(query)
                    || Text.fold(doc.allText()).contains(query)) {
                shown.add(doc);
            }
        }
        adapter.notifyDataSetChanged();
        // The empty state depends on docs, not shown, so a search with no hits shows an empty grid
        // rather than the first-run screen.
        empty.setVisibility(docs.isEmpty() ? View.VISIBLE : View.GONE);
        int pages = 0;
        for (Store.Doc doc : docs) pages += doc.pages.size();
        // In company mode with a non-empty company name the subtitle keeps that name; otherwise it
        // shows the document count with the right singular or plural and the total page count.
        if (!Ui.company() || Ui.companyName.isEmpty()) {
            subtitle.setText(docs.isEmpty() ? "Dokumente scannen"
                    : (docs.size() + (docs.size() == 1 ? " Dokument · " : " Dokumente · ") + Text.pages(pages)));
        }
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int position) { return shown.get(position); }
        // Ids are positions, so they change whenever the filter changes; click handlers use the
        // position to index shown.
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View view, ViewGroup parent) {
            // A recycled card is reused as is; the child order image, name, meta set up by
            // buildCard is what the getChildAt calls below rely on.
            LinearLayout card = view instanceof LinearLayout ? (LinearLayout) view : buildCard();
            Store.Doc doc = shown.get(position);
            ImageView image = (ImageView) card.getChildAt(0);
            TextView name = (TextView) card.getChildAt(1);
            TextView meta = (TextView) card.getChildAt(2);
            name.setText(doc.name);
            meta.setText(Text.date(doc.modified) + " · " + Text.pages(doc.pages.size())
                    + (doc.hasText() ? " · Text" : ""));
            // The cover is the document's first page; this assumes every listed document has at
            // least one page.
            Store.Page cover = doc.pages.get(0);
            // The key includes the file's modification time, so a re-edited page
            // invalidates its own thumbnail.
            String key = doc.thumb(cover).getPath() + doc.thumb(cover).lastModified();
            // Tagging the image view with the key lets a late background decode check that the
            // view still shows the same page before setting the bitmap.
            image.setTag(key);
            Bitmap cached = thumbs.get(key);
            if (cached != null) image.setImageBitmap(cached);
            else {
                image.setImageDrawable(null);
                // On a cache miss the decode and crop run in the background, and the view is
                // blanked first so a recycled card does not show the previous document's cover.
                Work.background(() -> {
                    Bitmap thumb = topCrop(BitmapFactory.decodeFile(doc.thumb(cover).getPath()),
                            image.getWidth(), image.getHeight());
                    // A null result means the file could not be decoded; nothing is cached and the
                    // view stays blank.
                    if (thumb == null) return;
                    thumbs.put(key, thumb);
                    // If the card was recycled for another document in the meantime, its tag
                    // differs and this stale bitmap is dropped, though it stays cached.
                    Work.ui(() -> { if (key.equals(image.getTag())) image.setImageBitmap(thumb); });
                });
            }
            return card;
        }
    };

    /** Crops a bitmap to the card's aspect ratio, keeping the top. */
    private static Bitmap topCrop(Bitmap bitmap, int width, int height) {
        // With no bitmap or no known target size there is nothing to compare against, so the input
        // is returned as is, possibly null.
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        // Ratios are height over width. Example: a 160×190 view gives 1.1875, and a 1000×1414 page
        // gives 1.414, which is taller, so it is cropped.
        float wanted = height / (float) width;
        float actual = bitmap.getHeight() / (float) bitmap.getWidth();
        // Pages no taller than the card's ratio are left alone; the view's centre crop then trims
        // their sides.
        if (actual <= wanted) return bitmap;
        // Keeps the top rows; for the example, round(1000 × 1.1875) = 1188 rows of the 1414. The
        // minimum of 1 avoids a zero-height request.
        Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                Math.max(1, Math.round(bitmap.getWidth() * wanted)));
        // createBitmap may hand back the same instance, and recycling that would destroy the
        // returned bitmap, so only a distinct source is recycled.
        if (cropped != bitmap) bitmap.recycle();
        return cropped;
    }

    /**
     * Builds one grid card with its children in the fixed order image, name, meta that getView
     * depends on.
     */
    private LinearLayout buildCard() {
        LinearLayout card = Ui.column(this);
        card.setBackground(Ui.rounded(Ui.PANEL, Ui.dp(this, 16), Ui.LINE, Ui.dp(this, 1)));
        card.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 10));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(Ui.rounded(0xFF1A2438, Ui.dp(this, 10), 0, 0));
        image.setClipToOutline(true);
        card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 190)));
        TextView name = Ui.single(Ui.bold(this, "", 14.5f, Ui.TEXT));
        name.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), 0);
        card.addView(name);
        TextView meta = Ui.single(Ui.text(this, "", 12, Ui.MUTED));
        meta.setPadding(Ui.dp(this, 4), Ui.dp(this, 2), Ui.dp(this, 4), 0);
        card.addView(meta);
        return card;
    }

    // ------------------------------------------------------------------ actions ----

    private void open(Store.Doc doc) { open(doc, false); }

    /**
     * Opens the document screen by id; fresh is true only for documents just created by an import.
     */
    private void open(Store.Doc doc, boolean fresh) {
        startActivity(new Intent(this, DocActivity.class)
                .putExtra("doc", doc.id).putExtra("fresh", fresh));
    }

    /**
     * Long-press menu for one document; rename and delete both reload afterwards so the grid and
     * the counts stay current.
     */
    private void docMenu(View anchor, Store.Doc doc) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, "Öffnen");
        popup.getMenu().add(0, 2, 0, "Als PDF teilen");
        popup.getMenu().add(0, 3, 0, "Umbenennen");
        popup.getMenu().add(0, 4, 0, "Löschen");
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: open(doc); break;
                case 2: DocActivity.sharePdf(this, doc, false); break;
                case 3: DocActivity.rename(this, doc, this::reload); break;
                // Deletion waits for confirmation in a dialog naming the document and its page
                // count, and reloads only after the delete.
                case 4: Ui.show(Ui.dialog(this, "Löschen?")
                        .setMessage("„" + doc.name + "“ mit " + Text.pages(doc.pages.size()) + " löschen?")
                        .setPositiveButton("Löschen", (d, b) -> { Store.delete(doc); reload(); })
                        .setNegativeButton("Abbrechen", null)); break;
                default: break;
            }
            return true;
        });
        popup.show();
    }

    /**
     * Does nothing until the license is valid, even though the button is reachable under some
     * conditions.
     */
    private void scan() {
        if (!licensed) return;
        startActivity(new Intent(this, CameraActivity.class));
    }

    // ------------------------------------------------------------------ import ----

    /** Lets the user pick existing images to import as a document. */
    private void importImages() {
        // The same license guard as scan; the picker allows several images, and each one becomes a
        // page of one new document.
        if (!licensed) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(pick, "Bilder importieren"), REQ_IMPORT);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and empty results are ignored.
        if (requestCode != REQ_IMPORT || resultCode != RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as clip data, a single pick usually as the intent's data
        // URI; clip data is checked first and wins when both are present.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        importUris(uris);
    }

    // --------------------------------------------------------------- share in ----

    /** Images shared into ScanGate are imported as a new document. */
    private void handleShare(Intent intent) {
        // Collects stream URIs from a single or multiple share; any other action, or a share
        // without streams, leaves the list empty and returns.
        if (intent == null) return;
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        }
        if (uris.isEmpty()) return;
        // Clearing the action marks the share as handled, so the same intent seen again through
        // getIntent, for example after the activity is recreated, imports nothing.
        intent.setAction(null);
        // Import after a short delay.
        Work.later(() -> {
            // The import runs 600 ms later, by which time checkLicense may have set licensed; if
            // it has not, the share is dropped with a toast asking for activation.
            if (!licensed) { Ui.toast(this, "Bitte zuerst NeoOffice aktivieren."); return; }
            importUris(uris);
        }, 600);
    }

    /**
     * Imports the given images as the pages of one new document, behind a modal, non-cancellable
     * progress dialog.
     */
    private void importUris(List<Uri> uris) {
        if (uris.isEmpty()) return;
        AlertDialog wait = Ui.show(Ui.dialog(this, "Importiere " + uris.size()
                + (uris.size() == 1 ? " Bild" : " Bilder") + " …").setView(new ProgressBar(this)).setCancelable(false));
        Work.background(() -> {
            // The document is created before any image is read, so a run in which every image
            // fails leaves an empty document that is deleted at the end.
            Store.Doc doc = Store.create(this);
            String error = null;
            for (Uri uri : uris) {
                try {
                    // Each image is loaded with its longest side limited by Images.MAX_SIDE, gets
                    // edge detection and the default filter from the settings (Filters.ENHANCED if
                    // none is stored), and is recycled once added. A failure only skips that image
                    // and sets a generic error.
                    Bitmap image = Images.load(getContentResolver(), uri, Images.MAX_SIDE);
                    Store.addPage(doc, image, Store.detect(image),
                            Exporter.prefs(this).getInt("default_filter", Filters.ENHANCED),
                            Images.focal35(getContentResolver(), uri));
                    image.recycle();
                } catch (Exception e) { error = "Mindestens ein Bild konnte nicht gelesen werden."; }
            }
            // Saving only happens when at least one page was added; a save error replaces any
            // earlier per-image message.
            try { if (!doc.pages.isEmpty()) Store.save(doc); }
            catch (Exception e) { error = e.getMessage(); }
            final String fError = error;
            Work.ui(() -> {
                wait.dismiss();
                if (fError != null) Ui.toast(this, fError);
                // With pages, the new document opens even if some images failed and a toast
                // reported it; without pages, the empty document is deleted again.
                if (!doc.pages.isEmpty()) open(doc, true); else Store.delete(doc);
            });
        });
    }
}
