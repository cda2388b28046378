/*
 * Runs a Camera2 session on the first back-facing camera, or the first listed camera if none faces
 * back, with three outputs: the on-screen preview, a small YUV stream for live page detection and
 * a JPEG stream for full shots. Camera, reader and capture callbacks run on a HandlerThread that
 * onResume creates and onPause quits after close() has released the device. Each analysed frame
 * goes through analyze to Detect and then to onDetected on the UI thread, which moves the Overlay
 * and can trigger capture(). JPEG bytes reach onStill, are turned into a page of a Store.Doc in
 * background work, and the UI is then refreshed. The capturing flag is shared by these paths and
 * holds off analysis, new shots and leaving the screen while a shot is processed.
 */
package com.brariro.scangate;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SizeF;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Kamera-Seite. Eine Sitzung, beliebig viele Seiten: Jede Aufnahme wird direkt in
 * den Seitenschatz geschrieben, die Erkennung bleibt live sichtbar, die Auslösung
 * passiert auf Wunsch von allein, sobald das Blatt ruhig liegt.
 */
public final class CameraActivity extends Activity {

    /**
     * Request code that onRequestPermissionsResult matches before it acts on the camera permission
     * answer.
     */
    private static final int REQ_CAMERA = 31;

    private TextureView texture;
    private Overlay overlay;

    private View shutter;
    private ImageButton flashButton;
    private ImageView lastThumb;
    private TextView counter;
    private TextView hint;

    /**
     * Recreated on every resume because onPause quits it; every camera, reader and capture
     * callback is delivered on its handler.
     */
    private HandlerThread thread;
    private Handler handler;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private CaptureRequest.Builder previewRequest;
    /**
     * Analysis frames come with every preview frame because the repeating request also targets
     * this reader; the still reader is targeted only by capture().
     */
    private ImageReader analysis;
    private ImageReader still;

    /**
     * Both sizes are in the stream's own orientation, so fitPreview and analyze swap width and
     * height for sensors mounted at 90 or 270 degrees.
     */
    private Size previewSize;
    private Size analysisSize;
    /**
     * Kept at 90 when the camera reports no orientation.
     */
    private int sensorOrientation = 90;
    private boolean hasFlash;
    /**
     * Applied as torch mode, both in the repeating preview request and in each still request.
     */
    private boolean flash;

    /**
     * Stays null until the first stored shot when no usable document id arrived; newDoc then
     * records that this screen created it, which done() passes on as "fresh" and uses to choose
     * intent flags.
     */
    private Store.Doc doc;
    private boolean newDoc;
    /**
     * Zero means no usable value; it is handed to Store.addPage with each page.
     */
    private double focalLength35mm;

    /**
     * Time in milliseconds of the last analysed frame, used to throttle analyze.
     */
    private long lastAnalysis;
    /**
     * stableQuad is the first outline of the current still run and stableSince the time it was
     * taken; both serve automatic capture in onDetected.
     */
    private float[] stableQuad;
    private long stableSince;
    /**
     * Set and cleared on the UI thread, but also read by analyze on the camera thread.
     */
    private boolean capturing;

    @Override
    protected void onCreate(Bundle state) {
        Ui.brand(this);
        super.onCreate(state);
        Ui.edgeToEdge(this);
        // Aufnahmen lassen sich anhängen (Scan in einen bestehenden Vorgang) oder frisch
        // beginnen. Ohne Dokument wird erst mit der ersten Aufnahme eines gebildet.
        String id = getIntent().getStringExtra("doc");
        // If Store.find yields null, doc stays null and the first shot creates a new document, as
        // when no id is given.
        if (id != null) doc = Store.find(this, id);
        build();
    }

    /**
     * Builds the view tree in code: the preview texture at the bottom, the overlay above it, then
     * a top bar with close, hint and flash, and a bottom bar with thumbnail, shutter and done
     * button.
     */
    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        texture = new TextureView(this);
        root.addView(texture, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        overlay = new Overlay(this);
        root.addView(overlay, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));

        // Kopf.
        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        bar.addView(Ui.iconButton(this, R.drawable.ic_close, "Schließen", v -> done()));

        hint = Ui.single(Ui.text(this, "Blatt in den Rahmen halten", 14, Color.WHITE));
        hint.setGravity(Gravity.CENTER);
        bar.addView(hint, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));

        flashButton = Ui.iconButton(this, R.drawable.ic_flash_off, "Blitz", v -> toggleFlash());
        bar.addView(flashButton);
        bar.setBackgroundColor(0x66000000);
        root.addView(bar, new FrameLayout.LayoutParams(Ui.MATCH, Ui.WRAP, Gravity.TOP));
        Ui.insets(bar, true, true, true, false);

        // Fuß: letzte Aufnahme, Auslöser, Fertig.
        LinearLayout foot = Ui.row(this);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(Ui.dp(this, 20), Ui.dp(this, 14), Ui.dp(this, 20), Ui.dp(this, 18));
        foot.setBackgroundColor(0x88000000);

        FrameLayout thumbWrap = new FrameLayout(this);
        lastThumb = new ImageView(this);
        lastThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        lastThumb.setBackground(Ui.rounded(0x33FFFFFF, Ui.dp(this, 8), 0x66FFFFFF, Ui.dp(this, 1)));
        lastThumb.setClipToOutline(true);
        thumbWrap.addView(lastThumb, new FrameLayout.LayoutParams(Ui.dp(this, 52),
                Ui.dp(this, 66), Gravity.CENTER));
        counter = Ui.bold(this, "", 12, Ui.BG);
        counter.setBackground(Ui.rounded(Ui.CYAN, Ui.dp(this, 10), 0, 0));
        counter.setPadding(Ui.dp(this, 7), Ui.dp(this, 1), Ui.dp(this, 7), Ui.dp(this, 1));
        // Hidden until updateCounter finds at least one page.
        counter.setVisibility(View.GONE);
        thumbWrap.addView(counter, new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP, Gravity.TOP
                | Gravity.END));
        // Tapping the thumbnail leaves the screen just as the done button does.
        thumbWrap.setOnClickListener(v -> done());
        foot.addView(thumbWrap, new LinearLayout.LayoutParams(Ui.dp(this, 72), Ui.dp(this, 72)));

        foot.addView(Ui.spacer(this));

        // Custom shutter: a white ring with a filled inner circle that turns magenta while
        // capturing, which is why every change of capturing is followed by shutter.invalidate().
        shutter = new View(this) {
            @Override
            protected void onDraw(Canvas c) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Radius is half the shorter side; at 76dp it is 38dp, so the ring sits at 35dp
                // and the fill at 28dp.
                float r = Math.min(getWidth(), getHeight()) / 2f;
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Ui.dp(getContext(), 4));
                c.drawCircle(getWidth() / 2f, getHeight() / 2f, r - Ui.dp(getContext(), 3), p);
                p.setStyle(Paint.Style.FILL);
                p.setColor(capturing ? Ui.MAGENTA : Color.WHITE);
                c.drawCircle(getWidth() / 2f, getHeight() / 2f, r - Ui.dp(getContext(), 10), p);
            }
        };
        shutter.setContentDescription("Aufnehmen");
        shutter.setOnClickListener(v -> capture());
        foot.addView(shutter, new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 76)));

        foot.addView(Ui.spacer(this));
        foot.addView(Ui.button(this, "Fertig", true, v -> done()),
                new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 46)));
        root.addView(foot, new FrameLayout.LayoutParams(Ui.MATCH, Ui.WRAP, Gravity.BOTTOM));
        Ui.insets(foot, true, false, true, true);

        setContentView(root);
        // Shows the page count right away when an existing document was opened.
        updateCounter();
    }

    // -- Lifecycle ------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        thread = new HandlerThread("scangate-camera");
        thread.start();
        handler = new Handler(thread.getLooper());

        // Without permission, the camera is opened later, from onRequestPermissionsResult or from
        // the next onResume.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        } else if (texture.isAvailable()) {
            open();
        } else {
            // The listener is only installed when the surface does not exist yet; open() runs once
            // it appears, and a size change refits the preview.
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { open(); }
                public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { fitPreview(); }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
                public void onSurfaceTextureUpdated(SurfaceTexture s) {}
            });
        }
    }

    @Override
    protected void onPause() {
        // Releases session, device and readers before the thread stops; quitSafely still lets
        // messages already due on the handler run.
        close();
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != REQ_CAMERA) return;
        // An empty result array, which a cancelled request gives, counts as a denial.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            // The permission dialog pauses the activity; then onResume opens the camera on its
            // new thread, right after this.
            if (thread != null && texture.isAvailable()) open();
        } else {
            // On denial, the dialog's only button finishes the activity.
            Ui.show(Ui.dialog(this, "Kamera")
                    .setMessage("Ohne Kamerazugriff kann ScanGate nicht scannen. "
                            + "Bilder lassen sich trotzdem importieren.")
                    .setPositiveButton("OK", (d, w) -> finish()));
        }
    }

    // -- Kamera ---------------------------------------------------------

    @SuppressWarnings("MissingPermission")
    private void open() {
        CameraManager cm = getSystemService(CameraManager.class);
        try {
            String id = null;
            for (String cam : cm.getCameraIdList()) {
                Integer facing = cm.getCameraCharacteristics(cam)
                        .get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    id = cam;
                    break;
                }
                // Remembers the first camera as a fallback while the loop keeps looking for a
                // back-facing one, which replaces it when found.
                if (id == null) id = cam;
            }
            if (id == null) {
                Ui.toast(this, "Keine Kamera gefunden.");
                return;
            }
            CameraCharacteristics ch = cm.getCameraCharacteristics(id);
            Integer orientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 90 : orientation;

            Boolean flashInfo = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            hasFlash = flashInfo != null && flashInfo;

            // Kleinbild-äquivalente Brennweite; bleibt 0, wenn das Gerät keine nennt
            // oder der Wert außerhalb von 10 bis 300 liegt.
            float[] focals = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF sensor = ch.get(
                    CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            double f35 = 0;
            if (focals != null && focals.length > 0 && sensor != null
                    && sensor.getWidth() > 0) {
                // 43.27 is the diagonal in millimetres of a 36 by 24 frame, so the first focal
                // length is scaled by the ratio of diagonals; 4.25mm on a 5.6 by 4.2mm sensor
                // (diagonal 7.0) gives 4.25 × 43.27 / 7.0 ≈ 26.3.
                f35 = focals[0] * 43.27 / Math.hypot(sensor.getWidth(), sensor.getHeight());
            }
            focalLength35mm = (f35 < 10 || f35 > 300) ? 0 : f35;

            // INVISIBLE rather than GONE keeps the button's space, so the hint stays centred.
            flashButton.setVisibility(hasFlash ? View.VISIBLE : View.INVISIBLE);

            StreamConfigurationMap map = ch.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Without a configuration map, the method returns without creating readers, opening
            // the device or showing a message.
            if (map == null) return;

            // Aufnahme bis etwa 12 Megapixel im Seitenverhältnis 4:3.
            Size jpegSize = pick(map.getOutputSizes(ImageFormat.JPEG), 12_192_768, 4.0 / 3);
            // Vorschau und Analyse im Seitenverhältnis der Aufnahme.
            previewSize = pick(map.getOutputSizes(SurfaceTexture.class), 1920 * 1440,
                    (double) jpegSize.getWidth() / jpegSize.getHeight());
            // The area cap of 640 × 480 keeps analysis frames small; pick may still fall back to
            // another ratio if none is within 0.05 of the JPEG one.
            analysisSize = pick(map.getOutputSizes(ImageFormat.YUV_420_888), 640 * 480,
                    (double) jpegSize.getWidth() / jpegSize.getHeight());

            // Room for two images; analyze takes only the latest one and closes it each time, so
            // the reader never runs out of buffers.
            analysis = ImageReader.newInstance(analysisSize.getWidth(), analysisSize.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            analysis.setOnImageAvailableListener(this::analyze, handler);

            still = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(),
                    ImageFormat.JPEG, 2);
            still.setOnImageAvailableListener(this::onStill, handler);

            // The device callbacks also run on the camera thread, which is why the error toast is
            // posted to the UI thread.
            cm.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice c) {
                    // Paused before the camera came up: close() found no camera and released the
                    // readers, so this device is closed here.
                    if (still == null) {
                        c.close();
                        return;
                    }
                    camera = c;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice c) {
                    // After a disconnect, camera is null, so capture() refuses to shoot.
                    c.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice c, int error) {
                    c.close();
                    camera = null;
                    runOnUiThread(() -> Ui.toast(CameraActivity.this,
                            "Die Kamera ist gerade nicht verfügbar."));
                }
            }, handler);
        } catch (SecurityException | CameraAccessException e) {
            Ui.toast(this, "Die Kamera kann nicht geöffnet werden.");
        }
    }

    /**
     * Größte Auflösung unter einem Flächenlimit, deren Seitenverhältnis um weniger
     * als 0,05 vom gewünschten abweicht.
     */
    private static Size pick(Size[] sizes, int maxArea, double aspect) {
        // Two passes over the sizes. The first keeps the largest size within maxArea whose ratio
        // is within 0.05 of the aspect; for 4032x3024 (area 12,192,768, ratio 1.333) with maxArea
        // 12,192,768 and aspect 4/3, the area equals the cap, is allowed and wins.
        Size best = null;
        long bestArea = -1;
        Size smallest = null;
        for (Size s : sizes) {
            long area = (long) s.getWidth() * s.getHeight();
            // Tracks the smallest area over all sizes regardless of the cap; with <=, the later of
            // two equal-area sizes is kept.
            if (smallest == null || area <= (long) smallest.getWidth() * smallest.getHeight()) {
                smallest = s;
            }
            if (area > maxArea) continue;
            double ratio = (double) s.getWidth() / s.getHeight();
            // Strict > keeps the first of several fitting sizes with equal area.
            if (Math.abs(ratio - aspect) < 0.05 && area > bestArea) {
                best = s;
                bestArea = area;
            }
        }
        if (best != null) return best;
        // Nichts im gewünschten Seitenverhältnis: größte Größe unter dem Limit.
        Size fallback = null;
        long fallbackArea = -1;
        for (Size s : sizes) {
            long area = (long) s.getWidth() * s.getHeight();
            if (area <= maxArea && area > fallbackArea) {
                fallback = s;
                fallbackArea = area;
            }
        }
        // If every size exceeds the cap, the smallest is returned; an empty array yields null.
        return fallback != null ? fallback : smallest;
    }

    /**
     * The still reader's surface is part of the session from the start, so capture() can target it
     * without reconfiguring; only preview and analysis are in the repeating request.
     */
    private void startPreview() {
        try {
            SurfaceTexture surface = texture.getSurfaceTexture();
            // The buffer gets the chosen preview size instead of the texture's default, so
            // fitPreview can rely on previewSize.
            surface.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface preview = new Surface(surface);

            previewRequest = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequest.addTarget(preview);
            previewRequest.addTarget(analysis.getSurface());
            previewRequest.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            camera.createCaptureSession(Arrays.asList(preview, analysis.getSurface(),
                    still.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    // A null camera means close() ran while the session was being configured, so
                    // nothing is started.
                    if (camera == null) return;
                    session = s;
                    repeat();
                    // fitPreview changes views, so it must run on the UI thread.
                    runOnUiThread(CameraActivity.this::fitPreview);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {
                    runOnUiThread(() -> Ui.toast(CameraActivity.this,
                            "Die Kamera-Vorschau konnte nicht gestartet werden."));
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            runOnUiThread(() -> Ui.toast(this, "Die Kamera-Vorschau konnte nicht gestartet werden."));
        }
    }

    /**
     * Rebuilds the repeating request from the shared builder with the current flash state;
     * exceptions are swallowed.
     */
    private void repeat() {
        try {
            previewRequest.set(CaptureRequest.FLASH_MODE,
                    flash ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            session.setRepeatingRequest(previewRequest.build(), null, handler);
        } catch (Exception e) {
            // Sitzung wird gerade abgebaut.
        }
    }

    /**
     * Clears every field after closing it; onOpened relies on still being null to close a device
     * that arrives after a pause.
     */
    private void close() {
        try {
            if (session != null) session.close();
        } catch (Exception e) { /* ignorieren */ }
        session = null;
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (analysis != null) {
            analysis.close();
            analysis = null;
        }
        if (still != null) {
            still.close();
            still = null;
        }
        // A closed camera delivers no shot that is still in flight.
        capturing = false;
        // Redraws the shutter in white again.
        shutter.invalidate();
    }

    /** Hält die Vorschau ohne Verzerrung in der Mitte des Fensters. */
    private void fitPreview() {
        if (previewSize == null) return;
        int vw = texture.getWidth();
        int vh = texture.getHeight();
        if (vw == 0 || vh == 0) return;

        // Das Seitenverhältnis der Vorschau bleibt erhalten; sie passt vollständig
        // ins Fenster.
        boolean swap = sensorOrientation % 180 != 0;
        float pw = swap ? previewSize.getHeight() : previewSize.getWidth();
        float ph = swap ? previewSize.getWidth() : previewSize.getHeight();
        float scale = Math.min(vw / pw, vh / ph);
        Matrix m = new Matrix();
        float sx = pw * scale / vw;
        float sy = ph * scale / vh;
        m.setScale(sx, sy, vw / 2f, vh / 2f);
        texture.setTransform(m);

        // Der Overlay braucht die Größe der angezeigten Vorschau, um Bildkoordinaten
        // dahin umzurechnen.
        overlay.setFrame(pw * scale, ph * scale, vw, vh);
    }

    private void toggleFlash() {
        // The flag changes even without a session; it takes effect at the next repeat() or
        // capture().
        flash = !flash;
        flashButton.setImageResource(flash ? R.drawable.ic_flash : R.drawable.ic_flash_off);
        if (session != null) repeat();
    }

    // -- Live-Erkennung --------------------------------------------------

    private void analyze(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        try {
            long now = System.currentTimeMillis();
            // At most about four or five frames a second are analysed, and none while a shot is in
            // progress; the early return still reaches finally and closes the image.
            if (now - lastAnalysis < 220 || capturing) return;
            lastAnalysis = now;

            // Plane 0 of YUV_420_888 holds the luma, which is all the detection uses.
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int w = image.getWidth();
            int h = image.getHeight();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();

            // Jedes zweite Pixel in beide Richtungen: halbe Auflösung für die Erkennung.
            int sw = w / 2;
            int sh = h / 2;
            byte[] luma = new byte[sw * sh];
            for (int y = 0; y < sh; y++) {
                for (int x = 0; x < sw; x++) {
                    // Row and pixel strides are used because rows may be padded and pixels may not
                    // be packed.
                    luma[y * sw + x] = buffer.get(y * 2 * rowStride + x * 2 * pixelStride);
                }
            }
            // In Anzeige-Orientierung drehen, damit der Umriss direkt zur Overlay passt.
            luma = rotate(luma, sw, sh, sensorOrientation);
            boolean swap = sensorOrientation % 180 != 0;
            // After a 90 or 270 degree turn, 320x240 becomes 240x320.
            int rw = swap ? sh : sw;
            int rh = swap ? sw : sh;

            // Detect.find gives null or eight values that Overlay and moved treat as four corner
            // points in unit coordinates; order puts the corners in a fixed sequence.
            float[] quad = Detect.find(luma, rw, rh);
            if (quad != null) quad = Detect.order(quad);
            // A final copy so the lambda can capture it.
            float[] found = quad;
            runOnUiThread(() -> onDetected(found));
        } catch (Exception e) {
            // Einzelbilder dürfen fehlschlagen.
        } finally {
            image.close();
        }
    }

    /** Dreht ein Graustufenbild um ein Vielfaches von 90°. */
    private static byte[] rotate(byte[] src, int w, int h, int degrees) {
        if (degrees % 360 == 0) return src;
        byte[] out = new byte[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                byte v = src[y * w + x];
                if (degrees == 90) {
                    out[x * h + (h - 1 - y)] = v;
                } else if (degrees == 270) {
                    out[(w - 1 - x) * h + y] = v;
                } else {
                    out[(h - 1 - y) * w + (w - 1 - x)] = v;
                }
            }
        }
        return out;
    }

    /**
     * Runs on the UI thread; the auto_capture preference is read anew on every frame.
     */
    private void onDetected(float[] quad) {
        overlay.setQuad(quad);
        hint.setText(quad == null ? "Blatt in den Rahmen halten" : "Blatt erkannt – auslösen");

        boolean auto = Exporter.prefs(this).getBoolean("auto_capture", false);
        if (quad == null || !auto) {
            stableQuad = null;
            return;
        }
        long now = System.currentTimeMillis();
        // Movement is measured against the first outline of the run, not the previous one, so slow
        // drift of more than 0.03 also restarts the timer.
        if (stableQuad == null || moved(stableQuad, quad) > 0.03f) {
            stableQuad = quad;
            stableSince = now;
        } else if (now - stableSince > 1300 && !capturing) {
            hint.setText("Ruhig halten …");
            capture();
            // Cleared so that the next automatic shot needs a new still run.
            stableQuad = null;
        }
    }

    /**
     * Largest absolute difference over the eight coordinates; both arrays must hold at least eight
     * values.
     */
    private static float moved(float[] a, float[] b) {
        float max = 0;
        for (int i = 0; i < 8; i++) max = Math.max(max, Math.abs(a[i] - b[i]));
        return max;
    }

    // -- Aufnahme --------------------------------------------------------

    private void capture() {
        if (camera == null || session == null || capturing) return;
        // The flag is set before the request, so a second tap or auto trigger is ignored until
        // onStill, a failed capture, close() or the catch clears it.
        capturing = true;
        shutter.invalidate();
        try {
            CaptureRequest.Builder builder = camera.createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Targets only the still reader; the result reaches onStill, and only failures come
            // through the callback below.
            builder.addTarget(still.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Camera2 may turn the JPEG pixels or only write an EXIF orientation tag; onStill
            // handles both.
            builder.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) 92);
            // Torch mode, so a flash that is on keeps lighting the page during the shot.
            if (flash) builder.set(CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_TORCH);
            session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r,
                        CaptureFailure f) {
                    runOnUiThread(() -> {
                        capturing = false;
                        shutter.invalidate();
                        Ui.toast(CameraActivity.this, "Aufnahme fehlgeschlagen.");
                    });
                }
            }, handler);
            // The white flash on the overlay is shown as soon as the request is sent, whatever the
            // result.
            overlay.flash();
        } catch (Exception e) {
            capturing = false;
            shutter.invalidate();
            Ui.toast(this, "Aufnahme fehlgeschlagen.");
        }
    }

    /**
     * Runs on the camera thread. The bytes are copied and the image closed at once, so the
     * two-image reader is freed before the slower processing starts.
     */
    private void onStill(ImageReader reader) {
        Image image = reader.acquireNextImage();
        if (image == null) return;
        byte[] data;
        try {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            data = new byte[buffer.remaining()];
            buffer.get(data);
        } finally {
            image.close();
        }
        Work.background(() -> {
            Store.Page page = null;
            String error = null;
            try {
                Bitmap raw = BitmapFactory.decodeByteArray(data, 0, data.length);
                int degrees = 0;
                try {
                    // Images.exifDegrees turns the EXIF orientation tag into a rotation in
                    // degrees.
                    degrees = Images.exifDegrees(new ExifInterface(
                            new ByteArrayInputStream(data)).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL));
                } catch (Exception e) { /* ohne EXIF rechnen wir selbst */ }
                // If the JPEG holds no rotation and is still landscape on a sensor mounted at 90
                // or 270, it is turned here. Example: 4032x3024 with normal EXIF and sensor 90
                // gives degrees = 90; a portrait JPEG was already turned and stays as it is.
                if (degrees == 0 && raw.getWidth() > raw.getHeight()
                        && sensorOrientation % 180 != 0) {
                    degrees = sensorOrientation;
                }
                // Images.limit is applied after rotation, with Images.MAX_SIDE.
                Bitmap source = Images.limit(Images.rotate(raw, degrees), Images.MAX_SIDE);

                // Corners are found again on the processed bitmap and stored with the page.
                float[] corners = Store.detect(source);
                // In this lambda, this is the activity; locking it makes the null check and
                // Store.create run as one step for any work reaching this point.
                synchronized (this) {
                    if (doc == null) {
                        doc = Store.create(this);
                        newDoc = true;
                    }
                }
                page = Store.addPage(doc, source, corners,
                        Exporter.prefs(this).getInt("default_filter", Filters.ENHANCED), focalLength35mm);
                // The document is saved after every page, so each shot is kept even if the screen
                // is left later.
                Store.save(doc);
                source.recycle();
            } catch (Exception e) {
                // Any failure, including a null bitmap from decoding, ends here; page stays null
                // and only the message is shown.
                error = "Das Foto konnte nicht verarbeitet werden.";
            }
            Store.Page added = page;
            String failure = error;
            // capturing is cleared here, after the page is stored. This blocks new captures and
            // done() until processing has finished, unless the activity was paused meanwhile.
            Work.ui(() -> {
                capturing = false;
                shutter.invalidate();
                if (failure != null) {
                    Ui.toast(this, failure);
                    return;
                }
                updateCounter();
                if (added != null) {
                    // The thumbnail is read back from the file that doc.thumb returns for the new
                    // page.
                    lastThumb.setImageBitmap(BitmapFactory.decodeFile(
                            doc.thumb(added).getPath()));
                }
            });
        });
    }

    private void updateCounter() {
        // Counts the pages of the current document, or zero without one.
        int n = doc == null ? 0 : doc.pages.size();
        counter.setText(String.valueOf(n));
        counter.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
    }

    private void done() {
        // While a shot is in flight or being processed, leaving is refused so the last page is not
        // lost.
        if (capturing) {
            Ui.toast(this, "Einen Moment – das Foto wird noch verarbeitet.");
            return;
        }
        // Without pages, the screen just finishes and no document screen is opened.
        if (doc != null && !doc.pages.isEmpty()) {
            Intent i = new Intent(this, DocActivity.class)
                    .putExtra("doc", doc.id)
                    .putExtra("fresh", newDoc);
            // For an existing document, CLEAR_TOP with SINGLE_TOP brings back the DocActivity
            // already in the back stack instead of stacking a second one.
            if (!newDoc) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            startActivity(i);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the done button, so it is refused while capturing too.
        done();
    }

    // -- Overlay ---------------------------------------------------------

    /** Zeichnet den erkannten Umriss über die Vorschau. */
    private static final class Overlay extends View {

        /**
         * Cyan outline, translucent fill with alpha 48 of 255, and solid corner dots.
         */
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * quad is the latest detection; shown is the drawn outline that eases toward it.
         */
        private float[] quad;
        /** Glättet den Umriss zwischen zwei Erkennungen. */
        private float[] shown;

        /** Größe der angezeigten Vorschau und des Fensters. */
        private float frameW;
        private float frameH;
        private float viewW;
        private float viewH;

        /**
         * Time of the last capture flash; at its initial 0 no flash is drawn.
         */
        private long flashAt;

        Overlay(Context c) {
            super(c);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(Ui.dp(c, 3));
            stroke.setColor(Ui.CYAN);
            fill.setColor(Ui.alpha(Ui.CYAN, 48));
            corner.setColor(Ui.CYAN);
        }

        void setFrame(float fw, float fh, float vw, float vh) {
            frameW = fw;
            frameH = fh;
            viewW = vw;
            viewH = vh;
            invalidate();
        }

        /**
         * shown is copied only when it is empty, so later detections are eased to instead of
         * jumped to; null clears both, so the next detection snaps into place.
         */
        void setQuad(float[] q) {
            quad = q;
            if (q == null) {
                shown = null;
            } else if (shown == null) {
                shown = q.clone();
            }
            invalidate();
        }

        void flash() {
            flashAt = System.currentTimeMillis();
            invalidate();
        }

        /** Unit-Koordinate des Bildes in Bildschirm-Pixel umrechnen. */
        private float x(float u) {
            // Centres the shown preview in the view. With frameW and viewW both 1080 the offset is
            // 0 and u = 0.5 gives 540; with frameH 1440 and viewH 2340, y adds 450, so v from 0 to
            // 1 spans 450 to 1890.
            return u * frameW - (frameW - viewW) / 2f;
        }

        private float y(float v) {
            return v * frameH - (frameH - viewH) / 2f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long age = System.currentTimeMillis() - flashAt;
            if (age < 180) {
                // Alpha falls linearly from 176 to 0 over 180ms; at 90ms it is 88, shifted into
                // the top byte over white.
                canvas.drawColor((int) ((1 - age / 180f) * 176) << 24 | 0xFFFFFF);
                postInvalidateOnAnimation();
            }
            // frameW of 0 means fitPreview has not run yet, so coordinates could not be mapped.
            if (quad == null || shown == null || frameW == 0) return;

            // Weich zur neuen Lage gleiten statt zu springen.
            boolean moving = false;
            for (int i = 0; i < 8; i++) {
                float diff = quad[i] - shown[i];
                // Each frame covers 35% of the remaining distance; a gap of 0.1 shrinks to 0.065,
                // then to about 0.042.
                shown[i] += diff * 0.35f;
                if (Math.abs(diff) > 0.002f) moving = true;
            }

            Path path = new Path();
            path.moveTo(x(shown[0]), y(shown[1]));
            // Connects the corners in the order Detect.order gave them.
            for (int i = 1; i < 4; i++) path.lineTo(x(shown[i * 2]), y(shown[i * 2 + 1]));
            path.close();
            canvas.drawPath(path, fill);
            canvas.drawPath(path, stroke);

            float r = Ui.dp(getContext(), 6);
            for (int i = 0; i < 4; i++) {
                canvas.drawCircle(x(shown[i * 2]), y(shown[i * 2 + 1]), r, corner);
            }
            // Redraws only while some coordinate still differed by more than 0.002 at the start of
            // this frame.
            if (moving) postInvalidateOnAnimation();
        }
    }
}
