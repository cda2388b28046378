package com.brariro.scangate;

import static com.brariro.scangate.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Jobs 16 and 8: the page screen and the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    private static PageActivity open(Store.Doc doc, int page) {
        Intent intent = new Intent(context(), PageActivity.class).putExtra("doc", doc.id).putExtra("page", page);
        return Robolectric.buildActivity(PageActivity.class, intent).setup().get();
    }

    private static Store.Page stored(Store.Doc doc, int index) {
        return Store.find(context(), doc.id).pages.get(index);
    }

    @Test
    public void pageNavigationFilterRotateAndDelete() throws Exception {
        Store.Doc doc = doc("Akte", sheet("A"), sheet("B"));
        PageActivity activity = open(doc, 0);
        View root = root(activity);
        assertNotNull(text(root, "Seite 1 von 2"));
        tap(root, "Nächste Seite");
        assertNotNull(text(root, "Seite 2 von 2"));
        tap(root, "Vorige Seite");
        assertNotNull(text(root, "Seite 1 von 2"));

        click(root, "Graustufen");
        await(() -> stored(doc, 0).filter == Filters.GRAY);
        assertEquals(Filters.GRAY, Exporter.prefs(activity).getInt("default_filter", 1));

        Store.Page before = stored(doc, 0);
        click(root, "Drehen");
        await(() -> stored(doc, 0).rotation == 90);
        assertEquals(before.height, stored(doc, 0).width);
        assertEquals(before.width, stored(doc, 0).height);

        click(root, "Löschen");
        press(awaitDialog("Seite löschen?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Store.find(activity, doc.id).pages.size());
        assertNotNull(text(root, "Seite 1 von 1"));
        click(root, "Löschen");
        press(awaitDialog("Seite löschen?"), AlertDialog.BUTTON_POSITIVE);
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
        await(() -> stored(doc, 0).quad[4] == 1f && stored(doc, 0).width > 1100);
        assertArrayEquals(new float[] {0, 0, 1, 0, 1, 1, 0, 1}, stored(doc, 0).quad, 0f);

        click(root, "Ecken");
        await(() -> text(root, "Automatisch") != null);
        click(root, "Automatisch");
        click(root, "Übernehmen");
        await(() -> stored(doc, 0).width < 1000);
        float[] quad = stored(doc, 0).quad;
        for (int i = 0; i < 8; i++) assertEquals(SHEET[i] / (i % 2 == 0 ? 1200 : 1600), quad[i], 0.03);

        click(root, "Ecken");
        await(() -> text(root, "Ganzes Bild") != null);
        click(root, "Ganzes Bild");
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
        assertTrue(stored(doc, 0).ocrText.contains("Quittung"));
        press(shown, AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(stored(doc, 0).ocrText, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShadowAlertDialog.reset();
        click(root(activity), "Text");
        AlertDialog cached = awaitDialog("Text von Seite 1");
        ShadowAlertDialog.reset();
        press(cached, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog again = awaitDialog("Text von Seite 1");
        assertNotNull(find(again.getWindow().getDecorView(), android.widget.TextView.class,
                v -> v.getText().toString().contains("Quittung")));
    }

    @Test
    public void cameraAsksForPermissionAndExplainsADenial() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(31, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog denial = awaitDialog("Kamera");
        assertEquals("Ohne Kamerazugriff kann ScanGate nicht scannen. Bilder lassen sich trotzdem importieren.",
                message(denial));
        press(denial, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private static CameraActivity camera(boolean flash, Store.Doc doc) {
        shadowOf(context()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(context().getSystemService(CameraManager.class)).addCamera("0", back);
        Intent intent = new Intent(context(), CameraActivity.class).putExtra("doc", doc.id);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        TextureView texture = find(root(activity), TextureView.class, v -> true);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 1080, 1920);
        return activity;
    }

    @Test
    public void cameraShowsFlashOnlyWhenPresentAndDoneOpensTheDocument() throws Exception {
        Store.Doc doc = doc("Mappe", sheet("A"));
        CameraActivity activity = camera(false, doc);
        View flash = find(root(activity), View.class, v -> "Blitz".contentEquals(String.valueOf(v.getContentDescription())));
        assertEquals(View.INVISIBLE, flash.getVisibility());
        click(root(activity), "Fertig");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(doc.id, opened.getStringExtra("doc"));
        assertFalse(opened.getBooleanExtra("fresh", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraWithFlashShowsTheFlashButton() throws Exception {
        CameraActivity activity = camera(true, doc("Mappe", sheet("A")));
        View flash = find(root(activity), View.class, v -> "Blitz".contentEquals(String.valueOf(v.getContentDescription())));
        assertEquals(View.VISIBLE, flash.getVisibility());
    }
}
