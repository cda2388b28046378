/*
 * Shared helpers for the Robolectric screen tests. They draw a sheet picture with known corners,
 * save documents through Store, and pump the main looper while background threads finish. They
 * also find, click and answer views, dialogs and popup menus by visible text or description. Every
 * helper that clicks idles the main looper afterwards, so work posted by listeners has run before
 * the caller asserts. Results from background threads are awaited with await or settle, which
 * alternately advance the looper clock and really sleep.
 */
package com.brariro.scangate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** What the screen tests share: pictures, documents, waiting, finding and clicking views. */
final class Support {

    /** The sheet's corners in the 1200 x 1600 picture, clockwise from top-left. */
    static final float[] SHEET = {180, 220, 1030, 180, 1060, 1420, 150, 1390};

    private Support() {}

    /**
     * The running test's Robolectric application, used as the context for Store and files.
     */
    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A light sheet with printed German and English lines on a dark ground. */
    static Bitmap sheet(String... lines) {
        // This size fixes the 1200 x 1600 frame that SHEET's coordinates and the tests' fractions
        // refer to.
        Bitmap bitmap = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF2A2D33);
        Path path = new Path();
        path.moveTo(SHEET[0], SHEET[1]);
        // Joins the four corners in order into the filled quadrilateral.
        for (int i = 2; i < 8; i += 2) path.lineTo(SHEET[i], SHEET[i + 1]);
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFF4F1EA);
        canvas.drawPath(path, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(70);
        // Baselines start at y 420 and step by 140 from x 260, so several lines still fall inside
        // the sheet.
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 260, 420 + i * 140, paint);
        return bitmap;
    }

    /** The picture as a JPEG file, handed over as a Uri the way a picker does. */
    static Uri jpeg(Bitmap bitmap, String name) throws Exception {
        // Written to the cache directory under the given name, replacing any earlier file of that
        // name.
        File file = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        return Uri.fromFile(file);
    }

    /** A saved document made through Store, one page per picture. */
    static Store.Doc doc(String name, Bitmap... pictures) throws Exception {
        // Store.detect finds each picture's corners before the page is added, as a real scan
        // would.
        Store.Doc doc = Store.create(context());
        doc.name = name;
        for (Bitmap picture : pictures) Store.addPage(doc, picture, Store.detect(picture));
        // Saved once all pages are in, so the document exists on disk before any screen opens it.
        Store.save(doc);
        return doc;
    }

    /** Runs the main looper, its clock going on with the real one, until the condition holds
     *  (background work posts back to it). */
    static void await(BooleanSupplier condition) {
        // Gives up with a failed assertion after a minute of real time.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            // Advancing the shadow looper by 15 ms runs main-thread work that is due, including
            // what background threads posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // The real sleep lets background threads progress between rounds; the condition is
            // only checked after an idle.
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Lets queued main-thread and background work run for a while. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Built on await, so main-looper work keeps running until the real time has passed.
        await(() -> System.currentTimeMillis() > end);
    }

    static String toast() {
        // Empty string when no toast has been shown yet.
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    static AlertDialog dialog() {
        // Robolectric's most recently created dialog, which may be an older one still on record.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for a new dialog whose title contains the text. */
    static AlertDialog awaitDialog(String title) {
        // A dialog that is still showing with a matching title satisfies this at once, so callers
        // reset ShadowAlertDialog first when they expect a second dialog with the same title.
        await(() -> dialog() != null && dialog().isShowing()
                && String.valueOf(shadowOf(dialog()).getTitle()).contains(title));
        return dialog();
    }

    static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        // Depth-first in child order, testing the root itself first; the first match wins and null
        // means none.
        if (type.isInstance(root) && match.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static TextView text(View root, String text) {
        // The whole text must equal the given string, not merely contain it.
        return find(root, TextView.class, v -> v.getText().toString().equals(text));
    }

    /** Clicks the view showing this text, or the clickable cell around it. */
    static void click(View root, String text) {
        View view = text(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        // By now view is the nearest clickable view at or above the label, so text inside a
        // clickable cell still works.
        view.performClick();
        // Runs what the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the icon button with this description. */
    static void tap(View root, String description) {
        // Matches on the content description, so icon-only buttons are found.
        View view = find(root, View.class, v -> description.equals(String.valueOf(v.getContentDescription())));
        assertNotNull("no button " + description, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the popup menu that is open now. */
    static void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no popup menu", popup);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // Calls the popup's listener directly with the item, as tapping that entry would.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /**
     * Looks only at the most recently created popup menu, for an entry with exactly this title.
     */
    static boolean hasMenu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (title.contentEquals(popup.getMenu().getItem(i).getTitle())) return true;
        }
        return false;
    }

    /** Types into the dialog's text field and presses its button. */
    static void answer(AlertDialog dialog, String value, int button) {
        // The first EditText in the dialog's view tree takes the value.
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class, v -> true);
        field.setText(value);
        press(dialog, button);
    }

    /** Presses a dialog button; the dialog handles it on the main looper. */
    static void press(AlertDialog dialog, int button) {
        // Clicks the real button, so the dialog's own listener runs.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GridView grid(Activity activity) {
        return find(root(activity), GridView.class, v -> true);
    }

    static void longPress(GridView grid, int position) {
        // Builds a fresh card from the adapter for that position and hands it to the long-click
        // listener, with the position also passed as the item id.
        View card = grid.getAdapter().getView(position, null, grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, card, position, position);
    }

    /** Opens the library behind the gate, as MainActivity does once its licence check passed. */
    static void unlock(MainActivity activity) throws Exception {
        // The start's own check (no licence here) has answered first.
        await(() -> text(root(activity), "NeoOffice aktivieren").isShown());
        // Reflection sets the private licensed flag, and the private reload then shows the
        // library.
        Field licensed = MainActivity.class.getDeclaredField("licensed");
        licensed.setAccessible(true);
        licensed.setBoolean(activity, true);
        Method reload = MainActivity.class.getDeclaredMethod("reload");
        reload.setAccessible(true);
        reload.invoke(activity);
    }
}
