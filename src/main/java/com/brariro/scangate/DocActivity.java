/*
 * Shows one stored document, found by the id in the launching intent, as a grid of page
 * thumbnails, and offers actions to reorder, delete and import pages, run text recognition,
 * reapply a filter, save and share. Slow work such as decoding, rendering, recognition and export
 * runs through Work.background and returns through Work.ui. There, persist saves the document and
 * refresh redraws the title, the info line and the grid. The doc field is the shared state: the
 * adapter reads it, the menu actions change it in place, and onResume swaps in a fresh copy from
 * Store. The working flag stops that swap while recognition is writing text into the current page
 * objects.
 */
package com.brariro.scangate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The pages of one document as a grid of thumbnails. */
public final class DocActivity extends Activity
{
    /**
     * The document on screen. The page, filter, recognition and rename actions change it in place
     * before saving it, and onResume replaces it with a newly loaded copy.
     */
    private Store.Doc doc;
    private GridView grid;
    private TextView title, info;

    // A thumbnail cache bounded by the bitmaps' byte size.
    private final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(16 * 1024 * 1024)
    {
        // Measuring entries in bytes makes the 16 MiB limit a memory budget rather than an entry
        // count. For example, a 300×400 ARGB_8888 thumbnail counts 480,000 bytes, so about 34 of
        // them fit before the least recently used ones are evicted.
        @Override protected int sizeOf(String key, Bitmap bitmap)
        {
            return bitmap.getByteCount();
        }
    };

    @Override protected void onCreate(Bundle saved)
    {
        Ui.brand(this);
        super.onCreate(saved);
        Ui.edgeToEdge(this);
        // The document id comes from the "doc" extra. An unknown or missing id finishes the
        // activity before any view is built.
        doc = Store.find(this, getIntent().getStringExtra("doc"));
        if (doc == null)
        {
            finish();
            return;
        }
        build();

        // A freshly scanned document is recognized right away, if the user wants that.
        if (getIntent().getBooleanExtra("fresh", false) && Exporter.prefs(this).getBoolean("auto_ocr", true) && Ocr.available())
        {
            // An automatic run passes manual=false, so only pages without text are processed, and
            // the run ends silently if there is nothing left to do.
            recognizeAll(false);
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
        if (doc == null)
        {
            // Without a document there are no views to update.
            return;
        }
        // Pages can have come back from the editor or the camera - reload, or close if empty.
        if (!resumed || working)
        {
            // The first resume follows onCreate, which already loaded the document, so it only
            // fills in the views. During recognition the document is not reloaded, because a new
            // copy would lose the text the worker writes into the old page objects.
            resumed = true;
            refresh();
            return;
        }
        // Store returns a new object, so doc is replaced rather than patched. A null result or an
        // empty page list finishes the activity instead of showing an empty grid.
        Store.Doc fresh = Store.find(this, doc.id);
        if (fresh == null || fresh.pages.isEmpty())
        {
            finish();
        }
        else
        {
            doc = fresh;
            refresh();
        }
    }

    /**
     * resumed stays false until the first onResume. working is true from the start of a
     * recognition run until its UI callback.
     */
    private boolean resumed, working;

    /**
     * Builds the whole view tree in code; title and info are only created here and get their text
     * later from refresh.
     */
    private void build()
    {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout top = Ui.row(this);
        top.setMinimumHeight(Ui.dp(this, 60));
        top.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        top.addView(Ui.iconButton(this, R.drawable.ic_back, "Zurück", v -> finish()));
        LinearLayout names = Ui.column(this);
        names.addView(title = Ui.single(Ui.bold(this, "", 18, Ui.TEXT)));
        names.addView(info = Ui.single(Ui.text(this, "", 12.5f, Ui.MUTED)));
        // Tapping the name column and the pencil button both open the same rename dialog, with
        // refresh as the callback once the new name is saved.
        names.setOnClickListener(v -> rename(this, doc, this::refresh));
        top.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(Ui.iconButton(this, R.drawable.ic_edit, "Umbenennen", v -> rename(this, doc, this::refresh)));
        top.addView(Ui.iconButton(this, R.drawable.ic_more, "Weitere Aktionen", this::menu));
        root.addView(top);

        grid = new GridView(this);
        // The column count follows the width. On a 360 dp screen, 28 dp of padding leaves 332 dp,
        // which fits two 150 dp columns plus 10 dp spacing but not three. Stretching then widens
        // each column to 161 dp.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(Ui.dp(this, 150));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(Ui.dp(this, 10));
        grid.setVerticalSpacing(Ui.dp(this, 12));
        grid.setPadding(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 16));
        grid.setClipToPadding(false);
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        grid.setAdapter(adapter);
        // The grid position is the index into doc.pages, because the adapter shows pages in list
        // order.
        grid.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, PageActivity.class)
            .putExtra("doc", doc.id).putExtra("page", position)));
        grid.setOnItemLongClickListener((parent, view, position, id) ->
        {
            pageMenu(view, position);
            return true;
        });
        // Zero height with weight 1 gives the grid all the height between the top row and the
        // action bar.
        root.addView(grid, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));

        // The action bar.
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(Ui.PANEL);
        bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        bar.addView(action(R.drawable.ic_add, "Seite", v -> addPages(v)));
        bar.addView(action(R.drawable.ic_text, "Text", v -> showText()));
        bar.addView(action(R.drawable.ic_pdf, "Speichern", v -> saveMenu(v)));
        bar.addView(action(R.drawable.ic_share, "Teilen", v -> shareMenu(v)));
        root.addView(bar);

        Ui.insets(bar, true, false, true, true);
        Ui.insets(root, true, true, true, false);
        setContentView(root);
    }

    private View action(int icon, String label, View.OnClickListener onClick)
    {
        LinearLayout cell = Ui.column(this);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        cell.setBackground(Ui.ripple(this, true));
        cell.setOnClickListener(onClick);
        ImageView picture = new ImageView(this);
        picture.setImageDrawable(Ui.icon(this, icon, Ui.CYAN));
        cell.addView(picture, new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
        TextView name = Ui.text(this, label, 12.5f, Ui.TEXT);
        name.setPadding(0, Ui.dp(this, 4), 0, 0);
        name.setGravity(Gravity.CENTER);
        cell.addView(name, new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP));
        // Zero width with weight 1 makes the four actions share the bar's width equally.
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
        return cell;
    }

    private void refresh()
    {
        // Runs on the UI thread after every change. notifyDataSetChanged makes the grid query
        // getCount and getView again, so added, moved or removed pages appear.
        title.setText(doc.name);
        info.setText(Text.pages(doc.pages.size()) + " · " + Text.date(doc.modified)
            + (doc.hasText() ? " · Text erkannt" : ""));
        adapter.notifyDataSetChanged();
    }

    private final BaseAdapter adapter = new BaseAdapter()
    {
        @Override public int getCount()
        {
            // Returns zero while no document is loaded, so the grid shows nothing rather than
            // reading a null doc.
            return doc == null ? 0 : doc.pages.size();
        }

        @Override public Object getItem(int position)
        {
            return doc.pages.get(position);
        }

        @Override public long getItemId(int position)
        {
            // Ids are positions, so they change whenever pages move.
            return position;
        }

        @Override public View getView(int position, View reused, ViewGroup parent)
        {
            // Reuses a recycled cell when the grid offers one. Index 0 is the image and index 1
            // the badge, in the order buildCell adds them.
            FrameLayout cell = reused instanceof FrameLayout ? (FrameLayout) reused : buildCell();
            ImageView image = (ImageView) cell.getChildAt(0);
            TextView number = (TextView) cell.getChildAt(1);

            Store.Page page = doc.pages.get(position);
            // The badge reads "3  T" for the third page when it has recognized text, and just "3"
            // otherwise.
            number.setText(String.valueOf(position + 1) + (page.ocrText.isEmpty() ? "" : "  T"));

            // Decode the thumbnail off the UI thread, and only show it for the right page.
            File file = doc.thumb(page);
            // Adding the modification time means a thumbnail rewritten at the same path gets a new
            // key, so a stale bitmap is not found in the cache.
            String key = file.getPath() + file.lastModified();
            // The tag records which key this view is waiting for. Cells are recycled, so a late
            // decode for a page that has scrolled away no longer matches and is dropped.
            image.setTag(key);
            Bitmap cached = thumbs.get(key);
            if (cached != null)
            {
                image.setImageBitmap(cached);
            }
            else
            {
                // Clearing the image keeps a recycled cell from showing the previous page while
                // the decode runs.
                image.setImageDrawable(null);
                Work.background(() ->
                {
                    Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
                    if (decoded == null)
                    {
                        // An undecodable or missing file leaves the cell empty. Nothing is cached,
                        // so the next getView tries again.
                        return;
                    }
                    // LruCache synchronizes its operations, so the worker thread can put into it
                    // directly.
                    thumbs.put(key, decoded);
                    Work.ui(() ->
                    {
                        if (key.equals(image.getTag()))
                        {
                            image.setImageBitmap(decoded);
                        }
                    });
                });
            }
            return cell;
        }
    };

    private FrameLayout buildCell()
    {
        FrameLayout cell = new FrameLayout(this);
        cell.setBackground(Ui.rounded(Ui.PANEL, Ui.dp(this, 12), Ui.LINE, Ui.dp(this, 1)));
        cell.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image has a fixed height of 200 dp, so every cell has the same height whatever the
        // page's aspect ratio.
        cell.addView(image, new FrameLayout.LayoutParams(Ui.MATCH, Ui.dp(this, 200)));
        TextView number = Ui.bold(this, "", 12, Ui.BG);
        number.setBackground(Ui.rounded(Ui.CYAN, Ui.dp(this, 10), 0, 0));
        number.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 2));
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP, Gravity.END | Gravity.BOTTOM);
        badge.setMargins(0, 0, Ui.dp(this, 4), Ui.dp(this, 4));
        cell.addView(number, badge);
        return cell;
    }

    // --- Page actions ----------------------------------------------------------------

    private void pageMenu(View anchor, int position)
    {
        // Move entries appear only where a neighbour exists: the first page gets no "Nach vorne",
        // the last no "Nach hinten", and a single page gets neither. Item ids 1 to 4 select the
        // action for the long-pressed position.
        PopupMenu menu = new PopupMenu(this, anchor);
        if (position > 0)
        {
            menu.getMenu().add(0, 1, 0, "Nach vorne");
        }
        if (position < doc.pages.size() - 1)
        {
            menu.getMenu().add(0, 2, 0, "Nach hinten");
        }
        menu.getMenu().add(0, 3, 0, "Bearbeiten");
        menu.getMenu().add(0, 4, 0, "Löschen");
        menu.setOnMenuItemClickListener(item ->
        {
            switch (item.getItemId())
            {
                case 1 -> move(position, position - 1);
                case 2 -> move(position, position + 1);
                case 3 -> startActivity(new Intent(this, PageActivity.class)
                    .putExtra("doc", doc.id).putExtra("page", position));
                case 4 -> deletePage(position);
                default -> {
                }
            }
            return true;
        });
        menu.show();
    }

    private void move(int from, int to)
    {
        // Removing and then inserting at the target swaps adjacent pages. Moving from 2 to 1 takes
        // page 2 out and inserts it at 1, which pushes the old page 1 to index 2.
        Store.Page page = doc.pages.remove(from);
        doc.pages.add(to, page);
        persist();
    }

    private void deletePage(int position)
    {
        // Removing the last page would leave an empty document, so the user is asked to delete the
        // whole document instead.
        if (doc.pages.size() == 1)
        {
            Ui.show(Ui.dialog(this, "Dokument löschen?")
                .setMessage("Das ist die letzte Seite – das ganze Dokument löschen?")
                .setPositiveButton("Löschen", (d, w) ->
                {
                    Store.delete(doc);
                    finish();
                })
                .setNegativeButton("Abbrechen", null));
            return;
        }
        // The page is passed as an object, not by index. persist then saves and redraws with the
        // resulting list.
        Store.deletePage(doc, doc.pages.get(position));
        persist();
    }

    private void persist()
    {
        try
        {
            // Saves on the calling thread, which is the UI thread for every caller here.
            Store.save(doc);
        }
        catch (Exception e)
        {
            Ui.toast(this, "Speichern fehlgeschlagen");
        }
        // Refreshes even after a failed save, so the screen shows the in-memory state; the failure
        // shows only as a toast.
        refresh();
    }

    private void menu(View anchor)
    {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, "Text erkennen (alle Seiten)");
        menu.getMenu().add(0, 2, 0, "Alle Seiten: Filter …");
        menu.getMenu().add(0, 3, 0, "Dokument löschen");
        menu.setOnMenuItemClickListener(item ->
        {
            // Id 1 recognizes every page again, 2 reapplies a filter, and any other id asks before
            // deleting the whole document.
            if (item.getItemId() == 1)
            {
                recognizeAll(true);
            }
            else if (item.getItemId() == 2)
            {
                filterAll();
            }
            else
            {
                Ui.show(Ui.dialog(this, "Löschen?")
                    .setMessage("„" + doc.name + "“ löschen?")
                    .setPositiveButton("Löschen", (d, w) ->
                    {
                        Store.delete(doc);
                        finish();
                    })
                    .setNegativeButton("Abbrechen", null));
            }
            return true;
        });
        menu.show();
    }

    private void filterAll()
    {
        Ui.show(Ui.dialog(this, "Filter für alle Seiten").setItems(Filters.NAMES, (d, which) ->
        {
            AlertDialog wait = progress("Seiten werden neu berechnet …");
            Work.background(() ->
            {
                for (Store.Page page : doc.pages)
                {
                    // which is the index picked from Filters.NAMES and is set on every page. A
                    // page whose render throws still keeps the new filter value and the loop goes
                    // on with the next page.
                    page.filter = which;
                    try
                    {
                        Store.render(doc, page);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                Work.ui(() ->
                {
                    wait.dismiss();
                    // Dropping all cached thumbnails frees the bitmaps made under the old filter
                    // before the grid is redrawn.
                    thumbs.evictAll();
                    persist();
                });
            });
        }));
    }

    // --- Adding pages ----------------------------------------------------------------

    private void addPages(View anchor)
    {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, "Mit der Kamera scannen");
        menu.getMenu().add(0, 2, 0, "Bilder importieren");
        menu.setOnMenuItemClickListener(item ->
        {
            if (item.getItemId() == 1)
            {
                // The camera adds pages to this document by id. The grid picks them up in
                // onResume, which reloads from Store.
                startActivity(new Intent(this, CameraActivity.class).putExtra("doc", doc.id));
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Request code 21 ties the picker's answer to onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "Bilder hinzufügen"), 21);
            }
            return true;
        });
        menu.show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, a cancelled picker and a missing result intent.
        if (request != 21 || result != RESULT_OK || data == null)
        {
            return;
        }

        List<Uri> picked = new ArrayList<>();
        // Several picked images arrive as ClipData, a single one through getData. If neither is
        // set the list stays empty, and the worker only dismisses the dialog and calls persist.
        if (data.getClipData() != null)
        {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
            {
                picked.add(data.getClipData().getItemAt(i).getUri());
            }
        }
        else if (data.getData() != null)
        {
            picked.add(data.getData());
        }

        AlertDialog wait = progress("Bilder werden hinzugefügt …");
        Work.background(() ->
        {
            for (Uri uri : picked)
            {
                try
                {
                    // Each image is loaded with Images.MAX_SIDE as its size limit and added with
                    // the default filter preference, which is Filters.ENHANCED when unset. An
                    // image that fails to load or add is skipped without stopping the others.
                    Bitmap bitmap = Images.load(getContentResolver(), uri, Images.MAX_SIDE);
                    Store.addPage(doc, bitmap, Store.detect(bitmap),
                        Exporter.prefs(this).getInt("default_filter", Filters.ENHANCED),
                        Images.focal35(getContentResolver(), uri));
                    bitmap.recycle();
                }
                catch (Exception ignored)
                {
                }
            }
            Work.ui(() ->
            {
                wait.dismiss();
                persist();
            });
        });
    }

    private AlertDialog progress(String message)
    {
        LinearLayout box = Ui.column(this);
        int pad = Ui.dp(this, 24);
        box.setPadding(pad, Ui.dp(this, 8), pad, 0);
        ProgressBar spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        spinner.setIndeterminate(true);
        box.addView(spinner);
        TextView text = Ui.text(this, message, 14, Ui.MUTED);
        text.setPadding(0, Ui.dp(this, 8), 0, 0);
        box.addView(text);
        // The dialog cannot be cancelled, so it stays until the caller dismisses it on the UI
        // thread when the work ends.
        return Ui.show(Ui.dialog(this, "Bitte warten").setView(box).setCancelable(false));
    }

    // --- OCR -------------------------------------------------------------------------

    private void recognizeAll(boolean manual)
    {
        // A manual request explains why nothing happens, while an automatic one stays silent.
        if (!Ocr.available())
        {
            if (manual)
            {
                Ui.toast(this, "Texterkennung ist auf diesem Gerät nicht verfügbar.");
            }
            return;
        }
        List<Store.Page> todo = new ArrayList<>();
        for (Store.Page page : doc.pages)
        {
            // A manual run recognizes every page again; an automatic run takes only pages without
            // text.
            if (manual || page.ocrText.isEmpty())
            {
                todo.add(page);
            }
        }
        if (todo.isEmpty())
        {
            if (manual)
            {
                // A manual request on a document where no pages qualify shows the text dialog
                // instead.
                showText();
            }
            return;
        }

        AlertDialog wait = progress("Text wird erkannt (" + Text.pages(todo.size()) + ") …");
        // Set before the worker starts, so a resume during the run does not replace doc while its
        // pages are being written.
        working = true;
        Work.background(() ->
        {
            String lastError = null;
            for (Store.Page page : todo)
            {
                try
                {
                    // The rendered page is loaded with 2600 as the size limit, so the bitmap can
                    // be smaller than the page.
                    Bitmap bitmap = Images.load(doc.result(page), 2600);
                    OcrText result = Ocr.recognize(this, bitmap);
                    // Word boxes are recognized on the bitmap; scale them to the page size.
                    double s = page.width > 0 ? (double) page.width / bitmap.getWidth() : 1.0;
                    page.ocrText = result.text;
                    page.ocrWords = Ocr.serialize(OcrText.scale(result.words, s));
                    bitmap.recycle();
                }
                catch (Exception e)
                {
                    // A failing page keeps its previous text and the loop continues. Only the last
                    // error message is kept for the toast.
                    lastError = e.getMessage();
                }
            }
            // Copied into a final local because the lambda cannot capture lastError, which the
            // loop reassigns.
            String error = lastError;
            Work.ui(() ->
            {
                // Cleared before persist, so later resumes reload from Store again.
                working = false;
                wait.dismiss();
                persist();
                if (error != null)
                {
                    Ui.toast(this, error);
                }
                // showText starts recognition again when no page has text, so a manual run that
                // found none says so instead of starting over.
                else if (manual && doc.hasText())
                {
                    showText();
                }
                else if (manual)
                {
                    Ui.toast(this, "Kein Text erkannt.");
                }
                else
                {
                    // Reached only by a successful automatic run.
                    Ui.toast(this, "Text erkannt – PDFs sind durchsuchbar.");
                }
            });
        });
    }

    private void showText()
    {
        // With no text yet, the button starts a manual recognition run; if that run finds text, it
        // opens this dialog itself.
        if (!doc.hasText())
        {
            if (Ocr.available())
            {
                recognizeAll(true);
            }
            else
            {
                Ui.toast(this, "Texterkennung ist auf diesem Gerät nicht verfügbar.");
            }
            return;
        }

        TextView view = Ui.text(this, doc.allText(), 15, Ui.TEXT);
        view.setTextIsSelectable(true);
        view.setLineSpacing(0, 1.2f);
        int pad = Ui.dp(this, 20);
        view.setPadding(pad, Ui.dp(this, 8), pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);

        Ui.show(Ui.dialog(this, "Erkannter Text")
            .setView(scroll)
            .setPositiveButton("Kopieren", (d, w) ->
            {
                // The clipboard entry is labelled with the document name.
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                if (clipboard != null)
                {
                    clipboard.setPrimaryClip(ClipData.newPlainText(doc.name, doc.allText()));
                }
                Ui.toast(this, "Text kopiert.");
            })
            .setNeutralButton("Teilen", (d, w) -> Exporter.shareText(this, doc.name, doc.allText()))
            .setNegativeButton("Schließen", null));
    }

    // --- Saving and sharing ----------------------------------------------------------

    private void saveMenu(View anchor)
    {
        // Item ids do not follow menu order: 1 is PDF, 3 is PDF/A and 2 is images. The id selects
        // both the wait message and the export.
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, "PDF in „Downloads“");
        menu.getMenu().add(0, 3, 0, "PDF/A (Archiv) in „Downloads“");
        menu.getMenu().add(0, 2, 0, "Bilder in „Bilder/ScanGate“");
        menu.setOnMenuItemClickListener(item ->
        {
            AlertDialog wait = progress(item.getItemId() == 2 ? "Bilder werden gespeichert …" : "PDF wird erstellt …");
            Work.background(() ->
            {
                String message;
                try
                {
                    // For id 3, savePdf gets true and the message ends in "(PDF/A-2u)". For id 2,
                    // the message starts with the count returned by saveImages.
                    message = item.getItemId() == 2
                        ? Exporter.saveImages(this, doc) + " Bilder in „Bilder/ScanGate“ gespeichert."
                        : "Gespeichert: " + Exporter.savePdf(this, doc, item.getItemId() == 3)
                            + (item.getItemId() == 3 ? " (PDF/A-2u)" : "");
                }
                catch (Exception e)
                {
                    message = "Speichern fehlgeschlagen: " + e.getMessage();
                }
                // Copied into a final local for the UI lambda, because message is assigned in two
                // branches.
                String result = message;
                Work.ui(() ->
                {
                    wait.dismiss();
                    Ui.toast(this, result);
                });
            });
            return true;
        });
        menu.show();
    }

    private void shareMenu(View anchor)
    {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, "Als PDF");
        menu.getMenu().add(0, 4, 0, "Als PDF/A (Archiv)");
        menu.getMenu().add(0, 2, 0, "Als Bilder (JPG)");
        // The text option is offered only when some page has recognized text, so id 3 means text.
        if (doc.hasText())
        {
            menu.getMenu().add(0, 3, 0, "Nur den Text");
        }
        menu.setOnMenuItemClickListener(item ->
        {
            if (item.getItemId() == 1 || item.getItemId() == 4)
            {
                sharePdf(this, doc, item.getItemId() == 4);
            }
            else if (item.getItemId() == 2)
            {
                try
                {
                    // Image sharing runs on the UI thread, unlike PDF sharing.
                    Exporter.shareImages(this, doc);
                }
                catch (Exception e)
                {
                    Ui.toast(this, "Teilen fehlgeschlagen");
                }
            }
            else
            {
                Exporter.shareText(this, doc.name, doc.allText());
            }
            return true;
        });
        menu.show();
    }

    static void sharePdf(Activity activity, Store.Doc doc, boolean pdfA)
    {
        // Builds the PDF on a worker thread and starts sharing on the UI thread. It is static so
        // other screens can pass their own activity and document.
        Work.background(() ->
        {
            try
            {
                File file = Exporter.pdfFile(activity, doc, pdfA);
                Work.ui(() -> Exporter.share(activity, file, doc.name));
            }
            catch (Exception e)
            {
                Work.ui(() -> Ui.toast(activity, "PDF konnte nicht erstellt werden."));
            }
        });
    }

    static void rename(Activity activity, Store.Doc doc, Runnable done)
    {
        // The callback returns a message for an empty name or a failed save, and null on success,
        // after which done runs. The name is assigned before saving, so after a failed save the
        // in-memory document keeps the new name.
        Ui.input(activity, "Umbenennen", doc.name, false, "Übernehmen", text ->
        {
            if (text.isEmpty())
            {
                return "Bitte einen Namen eingeben.";
            }
            doc.name = text;
            try
            {
                Store.save(doc);
            }
            catch (Exception e)
            {
                return "Speichern fehlgeschlagen.";
            }
            done.run();
            return null;
        });
    }
}
