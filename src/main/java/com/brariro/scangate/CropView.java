/*
 * Lets the user adjust a four-corner crop region over a photo, storing each corner as a fraction
 * (0 to 1) of the on-screen photo rectangle. layoutFrame fits the photo into the view, and sx/sy
 * map stored fractions to screen pixels for both drawing and hit-testing. onDraw shows the photo,
 * darkens everything outside the quad, draws corner and edge grips, and adds a magnifier while a
 * drag is active. Touches pick the nearest grip, move it, and report the finished gesture through
 * onChange. Nothing draws or responds to touch until set supplies a bitmap.
 */
package com.brariro.scangate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/** Draggable quad over the photo: 4 corner handles + 4 edge-midpoint grips (whole-edge drag). */
final class CropView extends View {
    private Bitmap photo;
    /**
     * Corner i sits at indices 2i and 2i+1, and the outline runs 0→1→2→3→0. Drags clamp values to
     * 0..1, but set and setQuad copy the caller's values as given.
     */
    private final float[] corners = new float[8]; // normalized corner coordinates (x, y pairs)
    private final RectF frame = new RectF();      // screen rect the photo is drawn in

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), handle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shade = new Paint(), img = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means nothing is grabbed, 0..3 a corner, and 4..7 the edge from corner (n-4) to the next
     * corner, wrapping 3 back to 0.
     */
    private int dragging = -1;
    /**
     * The last touch position, used to turn each move event into a delta for edge drags.
     */
    private float touchX, touchY;
    Runnable onChange;

    CropView(Context c) {
        super(c);
        line.setColor(Ui.CYAN); line.setStrokeWidth(Ui.dp(c, 2)); line.setStyle(Paint.Style.STROKE);
        handle.setColor(Ui.CYAN);
        shade.setColor(0x99000000);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(Ui.dp(c, 3)); ring.setColor(Ui.CYAN);
    }

    /**
     * q must hold at least 8 floats; the values are copied, so later changes to q do not reach the
     * view.
     */
    void set(Bitmap b, float[] q) { photo = b; System.arraycopy(q, 0, corners, 0, 8); layoutFrame(); invalidate(); }
    float[] quad() { return corners.clone(); }
    void setQuad(float[] q) { System.arraycopy(q, 0, corners, 0, 8); invalidate(); }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); layoutFrame(); }

    /** Fit the photo into the view, with slack for handles near the edges. */
    private void layoutFrame() {
        // Before the first layout the width is 0, so onSizeChanged reruns this once a real size is
        // known.
        if (photo == null || getWidth() == 0) return;
        float pad = Ui.dp(getContext(), 22);
        float w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
        // Example: 1000x1800 px of usable space and a 4000x3000 photo give s = min(0.25, 0.6) =
        // 0.25, so the photo is drawn 1000x750 and centred vertically.
        float s = Math.min(w / photo.getWidth(), h / photo.getHeight());
        float dw = photo.getWidth() * s, dh = photo.getHeight() * s;
        frame.set((getWidth() - dw) / 2, (getHeight() - dh) / 2, (getWidth() + dw) / 2, (getHeight() + dh) / 2);
    }

    private float sx(int i) { return frame.left + corners[i * 2] * frame.width(); }
    private float sy(int i) { return frame.top + corners[i * 2 + 1] * frame.height(); }

    @Override protected void onDraw(Canvas g) {
        if (photo == null) return;
        g.drawBitmap(photo, null, frame, img);
        Path hole = new Path();
        // With even-odd filling, the area inside both the frame and the quad is left unfilled, so
        // the shade covers only the photo outside the crop.
        hole.setFillType(Path.FillType.EVEN_ODD);
        hole.addRect(frame, Path.Direction.CW);
        Path quad = new Path();
        quad.moveTo(sx(0), sy(0));
        for (int i = 1; i < 4; i++) quad.lineTo(sx(i), sy(i));
        quad.close();
        hole.addPath(quad);
        g.drawPath(hole, shade);
        g.drawPath(quad, line);
        float r = Ui.dp(getContext(), 11);
        for (int i = 0; i < 4; i++) {
            g.drawCircle(sx(i), sy(i), r, handle);
            int j = (i + 1) % 4;
            // Edge grip at the midpoint between corner i and the next corner, drawn smaller than
            // the corner handles.
            g.drawCircle((sx(i) + sx(j)) / 2, (sy(i) + sy(j)) / 2, r * 0.6f, handle);
        }
        if (dragging >= 0) drawLoupe(g); // magnifier while dragging
    }

    /** A magnified circle at the top, on the side opposite the finger, showing what's under the finger. */
    private void drawLoupe(Canvas g) {
        float lr = Ui.dp(getContext(), 56); // loupe radius
        // For a corner drag the loupe centres on the handle itself, and for an edge drag on the
        // finger.
        float fx = dragging < 4 ? sx(dragging) : touchX, fy = dragging < 4 ? sy(dragging) : touchY;
        // Place the loupe on the side opposite the finger so your hand doesn't hide it.
        float cx = fx < getWidth() / 2f ? getWidth() - lr - Ui.dp(getContext(), 16) : lr + Ui.dp(getContext(), 16);
        float cy = lr + Ui.dp(getContext(), 16);
        float zoom = 2.5f;
        float s = frame.width() / photo.getWidth(); // screen px per image px
        // Shader that samples the bitmap so the point under the finger lands at the loupe centre.
        BitmapShader sh = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.postScale(s * zoom, s * zoom);
        // A screen point fx maps to image x (fx - left) / s; scaling by s * zoom gives (fx - left)
        // * zoom, and this translation moves it exactly onto cx.
        m.postTranslate(cx - (fx - frame.left) * zoom, cy - (fy - frame.top) * zoom);
        sh.setLocalMatrix(m);
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG); bp.setShader(sh);
        g.drawCircle(cx, cy, lr, bp);
        g.drawCircle(cx, cy, lr, ring);
        Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG); cross.setColor(Ui.MAGENTA); cross.setStrokeWidth(Ui.dp(getContext(), 1.5f));
        g.drawLine(cx - 10, cy, cx + 10, cy, cross); g.drawLine(cx, cy - 10, cx, cy + 10, cross);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (photo == null) return false;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Grips farther than 44 dp are ignored, and best shrinks as closer grips are
                // found, so the nearest one wins.
                float best = Ui.dp(getContext(), 44);
                dragging = -1;
                for (int i = 0; i < 4; i++) { float d = (float) Math.hypot(x - sx(i), y - sy(i)); if (d < best) { best = d; dragging = i; } }
                // Edge midpoints are only checked when no corner is in range, so corners take
                // priority.
                for (int i = 0; i < 4 && dragging < 0; i++) {
                    int j = (i + 1) % 4;
                    float d = (float) Math.hypot(x - (sx(i) + sx(j)) / 2, y - (sy(i) + sy(j)) / 2);
                    if (d < best) { best = d; dragging = 4 + i; }
                }
                touchX = x; touchY = y;
                // Stops a parent container from taking over the gesture while a grip is held.
                getParent().requestDisallowInterceptTouchEvent(dragging >= 0);
                invalidate();
                return dragging >= 0;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging < 0) return false;
                // A corner jumps straight to the finger, converted to fractions and clamped to the
                // photo.
                float nx = clamp((x - frame.left) / frame.width()), ny = clamp((y - frame.top) / frame.height());
                if (dragging < 4) { corners[dragging * 2] = nx; corners[dragging * 2 + 1] = ny; }
                else { // edge: translate both endpoints together
                    int i = dragging - 4, j = (i + 1) % 4;
                    // The move delta since the last event, in fraction units. Each endpoint is
                    // clamped on its own, so pushing an edge past the photo border can change its
                    // slope.
                    float dx = (x - touchX) / frame.width(), dy = (y - touchY) / frame.height();
                    corners[i * 2] = clamp(corners[i * 2] + dx); corners[i * 2 + 1] = clamp(corners[i * 2 + 1] + dy);
                    corners[j * 2] = clamp(corners[j * 2] + dx); corners[j * 2 + 1] = clamp(corners[j * 2 + 1] + dy);
                }
                touchX = x; touchY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onChange runs once per gesture, and only if a grip was actually grabbed.
                if (dragging >= 0 && onChange != null) onChange.run();
                dragging = -1;
                invalidate();
                return true;
        }
        return false;
    }

    private static float clamp(float v) { return Math.max(0, Math.min(1, v)); }
}
