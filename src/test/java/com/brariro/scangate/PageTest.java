/*
 * Drives PageActivity and CameraActivity under Robolectric on documents built by Support.doc.
 * Results are checked by reloading from Store rather than trusting the screen. Page tests click
 * through navigation, filter, rotation, deletion, the corner editor and text recognition, waiting
 * on background work with await. Camera tests register a fake back camera with
 * ShadowCameraManager, grant or deny the permission, and make the preview surface available by
 * hand, since that is what opens the camera. The last test holds the activity's camera thread so
 * that the open callback arrives only after a pause.
 */
package com.brariro.scangate;

import static com.brariro.scangate.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 16 and 8: the page screen and the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * The doc extra carries the document id and page carries the zero-based page index; setup runs
     * the activity through create, start and resume.
     */
    private static PageActivity open(Store.Doc doc, int page) {
        Intent intent = new Intent(context(), PageActivity.class).putExtra("doc", doc.id).putExtra("page", page);
        return Robolectric.buildActivity(PageActivity.class, intent).setup().get();
    }

    /**
     * Reloads the document from disk on every call, so assertions see what was saved, not the
     * activity's in-memory copy.
     */
    private static Store.Page stored(Store.Doc doc, int index) {
        return Store.find(context(), doc.id).pages.get(index);
    }

    @Test
    public void pageNavigationFilterRotateAndDelete() throws Exception {
        Store.Doc doc = doc("Akte", sheet("A"), sheet("B"));
        PageActivity activity = open(doc, 0);
        View root = root(activity);
        assertNotNull(text(root, "Seite 1 von 2"));
        // Corners asked for on page 1, whose original is still loading, do not open on page 2.
        click(root, "Ecken");
        tap(root, "Nächste Seite");
        assertNotNull(text(root, "Seite 2 von 2"));
        // Gives the page-1 original time to finish loading; the corner editor, recognised by its
        // Ganzes Bild button, must still not appear on page 2.
        settle(1000);
        assertNull(text(root, "Ganzes Bild"));
        tap(root, "Vorige Seite");
        assertNotNull(text(root, "Seite 1 von 2"));

        click(root, "Graustufen");
        // Filter changes are saved in the background, hence the wait.
        await(() -> stored(doc, 0).filter == Filters.GRAY);
        // The chosen filter also becomes the default for later pages; 1 is only the fallback read
        // when nothing was stored.
        assertEquals(Filters.GRAY, Exporter.prefs(activity).getInt("default_filter", 1));

        Store.Page before = stored(doc, 0);
        click(root, "Drehen");
        // A quarter turn swaps the stored page's width and height.
        await(() -> stored(doc, 0).rotation == 90);
        assertEquals(before.height, stored(doc, 0).width);
        assertEquals(before.width, stored(doc, 0).height);

        click(root, "Löschen");
        // Deletion asks first; confirming removes one page, and the screen moves on to what is
        // left.
        press(awaitDialog("Seite löschen?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Store.find(activity, doc.id).pages.size());
        assertNotNull(text(root, "Seite 1 von 1"));
        click(root, "Löschen");
        press(awaitDialog("Seite löschen?"), AlertDialog.BUTTON_POSITIVE);
        // Deleting the last page removes the whole document folder and closes the screen.
        assertFalse(doc.dir.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cornersWholeImageAutomaticAndBack() throws Exception {
        Store.Doc doc = doc("Blatt", sheet("A"));
        PageActivity activity = open(doc, 0);
        View root = root(activity);

        click(root, "Ecken");
        await(() -> text(root, "Ganzes Bild") != null);
        click(root, "Ganzes Bild");
        click(root, "Übernehmen");
        // The whole-image choice stores the unit square as quad, and the page is rebuilt from the
        // full 1200-pixel-wide picture, hence the width above 1100.
        await(() -> stored(doc, 0).quad[4] == 1f && stored(doc, 0).width > 1100);
        assertArrayEquals(new float[] {0, 0, 1, 0, 1, 1, 0, 1}, stored(doc, 0).quad, 0f);

        click(root, "Ecken");
        await(() -> text(root, "Automatisch") != null);
        click(root, "Automatisch");
        click(root, "Übernehmen");
        // Automatic detection crops to the sheet, roughly 850 pixels wide, so the page narrows
        // below 1000.
        await(() -> stored(doc, 0).width < 1000);
        float[] quad = stored(doc, 0).quad;
        // Stored corners are fractions of the picture, x over 1200 and y over 1600; for example,
        // the first corner 180, 220 becomes 0.15, 0.1375.
        for (int i = 0; i < 8; i++) assertEquals(SHEET[i] / (i % 2 == 0 ? 1200 : 1600), quad[i], 0.03);

        click(root, "Ecken");
        await(() -> text(root, "Ganzes Bild") != null);
        click(root, "Ganzes Bild");
        // Back inside the corner editor only closes the editor and drops the unapplied choice, so
        // the automatic quad survives.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNull(text(root, "Ganzes Bild"));
        settle(300);
        assertArrayEquals(quad, stored(doc, 0).quad, 0f);
    }

    @Test
    public void pageTextIsRecognisedCopiedAndRecognisedAgain() throws Exception {
        Store.Doc doc = doc("Quittung", sheet("Quittung Bäckerei"));
        PageActivity activity = open(doc, 0);
        click(root(activity), "Text");
        AlertDialog shown = awaitDialog("Text von Seite 1");
        // Recognition stores its text on the page before the dialog is shown.
        assertTrue(stored(doc, 0).ocrText.contains("Quittung"));
        // The positive button copies the stored text to the clipboard.
        press(shown, AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(stored(doc, 0).ocrText, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Clears the recorded dialog so awaitDialog waits for a new one instead of matching the
        // old one.
        ShadowAlertDialog.reset();
        click(root(activity), "Text");
        AlertDialog cached = awaitDialog("Text von Seite 1");
        ShadowAlertDialog.reset();
        // The neutral button recognises the page again and shows a fresh dialog with the new text.
        press(cached, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog again = awaitDialog("Text von Seite 1");
        assertNotNull(find(again.getWindow().getDecorView(), android.widget.TextView.class,
                v -> v.getText().toString().contains("Quittung")));
    }

    @Test
    public void cameraAsksForPermissionAndExplainsADenial() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Without a grant, the screen asks for the camera permission as soon as it is set up.
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(31, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial is explained in a dialog; confirming it closes the screen.
        AlertDialog denial = awaitDialog("Kamera");
        assertEquals("Ohne Kamerazugriff kann ScanGate nicht scannen. Bilder lassen sich trotzdem importieren.",
                message(denial));
        press(denial, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /** The camera screen with a back camera that offers JPEG, YUV and preview sizes. */
    private static ActivityController<CameraActivity> camera(boolean flash, Store.Doc doc) {
        // Granted up front so setup goes straight to the camera rather than to the permission
        // request.
        shadowOf(context()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // Internal formats: 0x21 JPEG, 0x23 YUV_420_888; the plain size is the preview's.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(1600, 1200)).addOutputSize(0x23, new Size(640, 480))
                .addOutputSize(new Size(1600, 1200)).build());
        // Registered as camera id 0 with the shadow camera manager that the activity queries.
        shadowOf(context().getSystemService(CameraManager.class)).addCamera("0", back);
        Intent intent = new Intent(context(), CameraActivity.class).putExtra("doc", doc.id);
        // No preview surface exists yet, so the camera stays closed until preview is called.
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    /** The preview's surface becomes available, as it does once the window is laid out: the camera opens. */
    private static CameraActivity preview(ActivityController<CameraActivity> controller) {
        TextureView texture = find(root(controller.get()), TextureView.class, v -> true);
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        // Calls the listener directly because Robolectric lays out no real surface; the size given
        // is a portrait screen.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
        // Lets the camera open and its callbacks reach the main looper.
        settle(300);
        return controller.get();
    }

    @Test
    public void cameraShowsFlashOnlyWhenPresentAndDoneOpensTheDocument() throws Exception {
        Store.Doc doc = doc("Mappe", sheet("A"));
        CameraActivity activity = preview(camera(false, doc));
        View flash = find(root(activity), View.class, v -> "Blitz".contentEquals(String.valueOf(v.getContentDescription())));
        // Without flash, the button is INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, flash.getVisibility());
        click(root(activity), "Fertig");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(doc.id, opened.getStringExtra("doc"));
        // Done opens the document screen with fresh explicitly false; the default of true here
        // makes a missing extra fail the test.
        assertFalse(opened.getBooleanExtra("fresh", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraWithFlashShowsTheFlashButton() throws Exception {
        CameraActivity activity = preview(camera(true, doc("Mappe", sheet("A"))));
        View flash = find(root(activity), View.class, v -> "Blitz".contentEquals(String.valueOf(v.getContentDescription())));
        assertEquals(View.VISIBLE, flash.getVisibility());
    }

    @Test
    public void shotInFlightWhenPausedDoesNotBlockDone() throws Exception {
        Store.Doc doc = doc("Mappe", sheet("A"));
        ActivityController<CameraActivity> controller = camera(false, doc);
        preview(controller);
        tap(root(controller.get()), "Aufnehmen");
        // The shot never arrives: the activity pauses while it is in flight.
        controller.pause().resume();
        // Lets the reopened camera settle before Done is pressed.
        settle(300);
        click(root(controller.get()), "Fertig");
        // The lost shot must not leave Done waiting: the document screen still opens.
        assertEquals(DocActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraThatOpensAfterThePauseIsClosed() throws Exception {
        ActivityController<CameraActivity> controller = camera(false, doc("Mappe", sheet("A")));
        // The private handler field gives access to the camera thread's looper.
        Field handler = CameraActivity.class.getDeclaredField("handler");
        handler.setAccessible(true);
        Looper cameraLooper = ((Handler) handler.get(controller.get())).getLooper();
        // The open callback waits on the camera thread until the activity has paused.
        shadowOf(cameraLooper).pause();
        // Makes the surface available, so the open is requested while the camera thread's
        // callbacks are held.
        preview(controller);
        // Pausing now means the held open callback can only arrive after the pause.
        controller.pause();
        // Waits up to five seconds for the camera thread to end after the pause.
        cameraLooper.getThread().join(5000);
        CameraDevice opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        // The device that opened late must already be closed, so asking it for a request throws.
        assertThrows(IllegalStateException.class, () -> opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }
}
