package com.brariro.scangate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edge-based document detection in pure Java.
 *
 * Pipeline:
 *   1. Box blur (two 3x3 passes)
 *   2. Sobel gradient magnitude and orientation
 *   3. Otsu on the gradient magnitudes for the edge threshold,
 *      floored at an eighth of the strongest gradient
 *   4. Hough line transform on the thresholded edge image
 *   5. Best quadrilateral from the strongest near-horizontal /
 *      near-vertical line pairs, scored by the fraction of each side
 *      that lies on a detected edge and by its area
 *
 * When no line quad is good enough, the largest bright connected
 * region is used instead.
 */
final class Detect
{
    private Detect() {}

    /**
     * Document corners for the luminance frame as normalised
     * [x0,y0, x1,y1, x2,y2, x3,y3] clockwise, or null when nothing
     * plausible is found.
     */
    static float[] find(byte[] lum, int w, int h)
    {
        if (w < 32 || h < 32)
            return null;
        int n = w * h;
        int[] p = new int[n];
        for (int i = 0; i < n; i++)
            p[i] = lum[i] & 0xFF;
        // Two 3x3 box-blur passes before taking the gradient.
        p = blur(p, w, h);
        p = blur(p, w, h);
        int[] mag = new int[n];
        int[] ori = new int[n];
        int maxG = 0;
        for (int y = 1; y < h - 1; y++)
            for (int x = 1; x < w - 1; x++)
            {
                int i = y * w + x;
                int gx =
                        -p[i - w - 1] - 2 * p[i - 1] - p[i + w - 1]
                      + p[i - w + 1] + 2 * p[i + 1] + p[i + w + 1];
                int gy =
                        -p[i - w - 1] - 2 * p[i - w] - p[i - w + 1]
                      + p[i + w - 1] + 2 * p[i + w] + p[i + w + 1];
                mag[i] = Math.abs(gx) + Math.abs(gy);
                ori[i] = Math.abs(gx) > Math.abs(gy) ? 0 : 1;
                if (mag[i] > maxG)
                    maxG = mag[i];
            }
        // |gx| + |gy| on blurred bytes reaches at most 2040; below 20 the frame is nearly flat.
        // The one-pixel border is never computed and stays 0 in mag.
        if (maxG < 20)
            return brightest(lum, w, h);
        // Example: maxG 800 gives a floor of 100 whatever Otsu picks.
        int thr = Math.max(otsu(mag, maxG), maxG / 8);
        boolean[] edge = new boolean[n];
        // This count must reach w + h, e.g. 1120 for a 640x480 frame, before lines are sought.
        int count = 0;
        for (int i = 0; i < n; i++)
            if (mag[i] >= thr)
            {
                edge[i] = true;
                count++;
            }
        // Too few edge pixels for line detection: fall back to the
        // brightest region.
        if (count < w + h)
            return brightest(lum, w, h);
        List<double[]> lines = hough(edge, w, h);
        List<double[]> horiz = new ArrayList<>();
        List<double[]> vert = new ArrayList<>();
        for (double[] l : lines)
        {
            // theta is the angle of the line's normal; near pi/2 the normal is vertical, so the
            // line itself runs horizontally. Exactly pi/4 off counts as vertical.
            double dev = Math.abs(l[1] - Math.PI / 2);
            if (dev < Math.PI / 4)
                horiz.add(l);
            else
                vert.add(l);
        }
        // hough() returns lines strongest first, so these are the eight strongest of each family;
        // at most 28 x 28 = 784 quads are scored.
        int nh = Math.min(horiz.size(), 8);
        int nv = Math.min(vert.size(), 8);
        double minArea = 0.12 * (double) w * h;
        double best = 0;
        float[] bestQuad = null;
        for (int a = 0; a < nh; a++)
            for (int b = a + 1; b < nh; b++)
                for (int c = 0; c < nv; c++)
                    for (int d = c + 1; d < nv; d++)
                    {
                        double[] l0 = horiz.get(a),
                                l1 = horiz.get(b),
                                l2 = vert.get(c),
                                l3 = vert.get(d);
                        // Order the pairs so the quad is
                        // well-defined, then take the four
                        // intersections clockwise from the
                        // top-left.
                        if (rhoAt(l0, w / 2.0) > rhoAt(l1, w / 2.0))
                        {
                            double[] t = l0;
                            l0 = l1;
                            l1 = t;
                        }
                        if (xAt(l2, h / 2.0) > xAt(l3, h / 2.0))
                        {
                            double[] t = l2;
                            l2 = l3;
                            l3 = t;
                        }
                        // After the swaps l0 has the smaller y at the centre column and l2 the
                        // smaller x at the middle row, so with y growing downward these corners
                        // run clockwise on screen.
                        double[] tl = intersect(l0, l2);
                        double[] tr = intersect(l0, l3);
                        double[] br = intersect(l1, l3);
                        double[] bl = intersect(l1, l2);
                        if (tl == null || tr == null || br == null || bl == null)
                            continue;
                        double[][] q = {tl, tr, br, bl};
                        // Corners may lie up to 8% of the frame size outside it, so a page cut by
                        // the frame edge still counts; they are clamped to [0, 1] when stored.
                        if (!inside(q, w, h, 0.08))
                            continue;
                        double area = area(q);
                        if (area < minArea || !convex(q))
                            continue;
                        // score is the area fraction, at least 0.12 here, and can pass 1 since
                        // corners may sit outside the frame. Example: support 0.6 at half the
                        // frame gives 0.6 * (0.7 + 0.15) = 0.51, above the 0.45 cut.
                        double score = area / ((double) w * h);
                        double s = support(edge, w, h, q);
                        double total = s * (0.7 + 0.3 * score);
                        if (total > best)
                        {
                            best = total;
                            bestQuad = new float[8];
                            for (int k = 0; k < 4; k++)
                            {
                                bestQuad[k * 2] = (float) clamp(q[k][0] / (w - 1), 0, 1);
                                bestQuad[k * 2 + 1] = (float) clamp(q[k][1] / (h - 1), 0, 1);
                            }
                        }
                    }
        // A missing or weakly supported line quad defers to the
        // brightness region whenever that finds one.
        if (bestQuad == null || best <= 0.45)
        {
            float[] bright = brightest(lum, w, h);
            if (bright != null)
                return bright;
            // No bright region either: the weak quad is returned, or null when there was none.
            return bestQuad;
        }
        return bestQuad;
    }

    /** 3x3 box blur over a flat luminance buffer. */
    private static int[] blur(int[] p, int w, int h)
    {
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
            {
                int s = 0,
                        cnt = 0;
                for (int dy = -1; dy <= 1; dy++)
                {
                    int yy = y + dy;
                    if (yy < 0 || yy >= h)
                        continue;
                    for (int dx = -1; dx <= 1; dx++)
                    {
                        int xx = x + dx;
                        if (xx < 0 || xx >= w)
                            continue;
                        s += p[yy * w + xx];
                        cnt++;
                    }
                }
                // At the border only in-frame neighbours are averaged (4 at corners, 6 along
                // sides), so borders are not darkened; the mean is truncated.
                out[y * w + x] = s / cnt;
            }
        return out;
    }

    /** Otsu threshold over a 256-bin histogram of a flat buffer. */
    static int otsu(int[] vals, int maxV)
    {
        int[] hist = new int[256];
        // Values are rescaled into 256 bins by maxV, e.g. maxV 2040 puts 1020 in bin 127; anything
        // above maxV lands in bin 255.
        for (int v : vals)
            hist[Math.min(255, v * 255 / Math.max(1, maxV))]++;
        long total = vals.length;
        long sum = 0;
        for (int t = 0; t < 256; t++)
            sum += t * (long) hist[t];
        long sumB = 0,
                wB = 0;
        double bestVar = -1;
        // Kept when every value falls in one bin: the loop stops there with no split tried, giving
        // 128 scaled back by maxV.
        int bestT = 128;
        for (int t = 0; t < 256; t++)
        {
            wB += hist[t];
            if (wB == 0)
                continue;
            long wF = total - wB;
            if (wF == 0)
                break;
            sumB += t * (long) hist[t];
            double mB = sumB / (double) wB;
            double mF = (sum - sumB) / (double) wF;
            // Between-class variance times total squared; the constant factor does not change the
            // winner, and ties keep the lowest t.
            double v = (double) wB * wF * (mB - mF) * (mB - mF);
            if (v > bestVar)
            {
                bestVar = v;
                bestT = t;
            }
        }
        // Maps the bin back to input units, e.g. bin 100 with maxV 510 gives 200; with maxV 255
        // the value is unchanged.
        return bestT * Math.max(1, maxV) / 255;
    }

    /**
     * Straight-line Hough on the edge image. Returns [rho, theta,
     * votes] triples with theta in [0, pi).
     */
    private static List<double[]> hough(boolean[] edge, int w, int h)
    {
        double diag = Math.sqrt((double) w * w + (double) h * h);
        int nr = (int) Math.ceil(2 * diag) + 1;
        // One-degree theta bins over [0, pi).
        int nt = 180;
        int[] acc = new int[nr * nt];
        double[] ct = new double[nt];
        double[] st = new double[nt];
        for (int t = 0; t < nt; t++)
        {
            double th = t * Math.PI / nt;
            ct[t] = Math.cos(th);
            st[t] = Math.sin(th);
        }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (edge[y * w + x])
                    for (int t = 0; t < nt; t++)
                    {
                        // rho lies in [-diag, diag]; adding diag makes the rounded index
                        // 0..ceil(2*diag), which nr covers.
                        int r = (int) Math.round(x * ct[t] + y * st[t] + diag);
                        acc[t * nr + r]++;
                    }
        // Greedy peak picking with suppression.
        List<double[]> lines = new ArrayList<>();
        int maxLines = 24;
        // A peak needs strictly more than min(w, h) / 6 votes, e.g. above 80 for a 640x480 frame.
        int thr = Math.min(w, h) / 6;
        for (int k = 0; k < maxLines; k++)
        {
            int bi = -1,
                    bv = thr;
            for (int i = 0; i < acc.length; i++)
                if (acc[i] > bv)
                {
                    bv = acc[i];
                    bi = i;
                }
            if (bi < 0)
                break;
            // Inverse of the t * nr + r layout used when voting.
            int t = bi / nr, r = bi % nr;
            lines.add(new double[] {r - diag, t * Math.PI / nt, bv});
            // Suppress neighbourhood (lines within a few degrees /
            // pixels describe the same feature).
            for (int dt = -6; dt <= 6; dt++)
            {
                int tt = t + dt;
                boolean flip = tt < 0 || tt >= nt;
                int ttt = ((tt % nt) + nt) % nt;
                for (int dr = -8; dr <= 8; dr++)
                {
                    // Past either end of the angle range a line reappears as (-rho, theta -/+ pi),
                    // whose accumulator index is 2*diag - r, so the window wraps onto the mirrored
                    // rho instead of stopping at theta 0 or pi.
                    int rr = flip ? (int) Math.round(2 * diag) - r + dr : r + dr;
                    if (rr >= 0 && rr < nr)
                        acc[ttt * nr + rr] = 0;
                }
            }
        }
        return lines;
    }

    private static double rhoAt(double[] l, double x)
    {
        double a = Math.sin(l[1]);
        return Math.abs(a) < 1e-6 ? Double.MAX_VALUE
                : (l[0] - x * Math.cos(l[1])) / a;
    }

    private static double xAt(double[] l, double y)
    {
        double c = Math.cos(l[1]);
        return Math.abs(c) < 1e-6 ? Double.MAX_VALUE
                : (l[0] - y * Math.sin(l[1])) / c;
    }

    /** Intersection of two lines in (rho, theta) form, or null. */
    private static double[] intersect(double[] l0, double[] l1)
    {
        double a = Math.cos(l0[1]), b = Math.sin(l0[1]);
        double c = Math.cos(l1[1]), d = Math.sin(l1[1]);
        // det is sin(theta1 - theta0), so nearly parallel lines give null; x and y follow from
        // Cramer's rule on x cos + y sin = rho.
        double det = a * d - b * c;
        if (Math.abs(det) < 1e-6)
            return null;
        double x = (d * l0[0] - b * l1[0]) / det;
        double y = (a * l1[0] - c * l0[0]) / det;
        return new double[] {x, y};
    }

    private static boolean inside(double[][] q, int w, int h, double margin)
    {
        for (double[] c : q)
            if (c[0] < -margin * w
                    || c[0] > (1 + margin) * w
                    || c[1] < -margin * h
                    || c[1] > (1 + margin) * h)
                return false;
        return true;
    }

    /**
     * Shoelace formula; the absolute value makes it independent of winding.
     */
    static double area(double[][] q)
    {
        double a = 0;
        for (int i = 0; i < 4; i++)
        {
            double[] c0 = q[i], c1 = q[(i + 1) % 4];
            a += c0[0] * c1[1] - c1[0] * c0[1];
        }
        return Math.abs(a) / 2;
    }

    /**
     * Every turn must have the same nonzero sign: a collinear or repeated corner, a dent or a
     * crossed bow-tie order all fail. Either winding is accepted.
     */
    static boolean convex(double[][] q)
    {
        int sign = 0;
        for (int i = 0; i < 4; i++)
        {
            double[] c0 = q[i], c1 = q[(i + 1) % 4], c2 = q[(i + 2) % 4];
            double z = (c1[0] - c0[0]) * (c2[1] - c1[1]) - (c1[1] - c0[1]) * (c2[0] - c1[0]);
            int s = z > 0 ? 1 : z < 0 ? -1 : 0;
            if (s == 0)
                return false;
            if (sign == 0)
                sign = s;
            else if (s != sign)
                return false;
        }
        return true;
    }

    /** Fraction of the quad's perimeter lying on a detected edge. */
    private static double support(
            boolean[] edge, int w, int h, double[][] q)
    {
        int hit = 0,
                tot = 0;
        for (int s = 0; s < 4; s++)
        {
            double[] a = q[s], b = q[(s + 1) % 4];
            // About one sample every 2 pixels, at least 8 steps per side, with the corners
            // themselves skipped; a 100 px side gives 49 samples.
            int steps = (int) Math.max(8, Math.hypot(b[0] - a[0], b[1] - a[1]) / 2);
            for (int i = 1; i < steps; i++)
            {
                double t = i / (double) steps;
                int x = (int) Math.round(a[0] + (b[0] - a[0]) * t);
                int y = (int) Math.round(a[1] + (b[1] - a[1]) * t);
                tot++;
                boolean on = false;
                // A 5x5 window tolerates a couple of pixels of line error.
                for (int dy = -2; dy <= 2 && !on; dy++)
                    for (int dx = -2; dx <= 2 && !on; dx++)
                    {
                        int xx = x + dx, yy = y + dy;
                        if (xx >= 0 && xx < w && yy >= 0 && yy < h && edge[yy * w + xx])
                            on = true;
                    }
                if (on)
                    hit++;
            }
        }
        return tot == 0 ? 0 : hit / (double) tot;
    }

    /**
     * Fallback for documents the line detector misses: the paper is
     * taken to be the largest connected region brighter than the
     * Otsu threshold. Returns the region's extreme corners via the
     * x+y / x-y extremes, normalised clockwise, or null when no
     * plausible region exists.
     */
    static float[] brightest(byte[] lum, int w, int h)
    {
        int n = w * h;
        int[] p = new int[n];
        for (int i = 0; i < n; i++)
            p[i] = lum[i] & 0xFF;
        // With maxV 255 the bins are the luminance values themselves; only pixels strictly above
        // thr join a region. The raw frame is used, not the blurred one.
        int thr = otsu(p, 255);
        int[] label = new int[n];
        // Each pixel is labelled when pushed, so it is pushed at most once and n slots suffice.
        int[] stack = new int[n];
        int best = 0,
                bestLabel = 0,
                next = 0;
        for (int s = 0; s < n; s++)
        {
            if (p[s] <= thr || label[s] != 0)
                continue;
            // Flood fill the connected component of non-bg
            // pixels.
            next++;
            int sp = 0;
            stack[sp++] = s;
            label[s] = next;
            int size = 0;
            while (sp > 0)
            {
                int c = stack[--sp];
                size++;
                int cx = c % w, cy = c / w;
                // 4-connected neighbours; -1 marks a side outside the frame.
                int[] nb =
                        {
                                cx > 0 ? c - 1 : -1,
                                cx < w - 1 ? c + 1 : -1,
                                cy > 0 ? c - w : -1,
                                cy < h - 1 ? c + w : -1
                        };
                for (int b : nb)
                    if (b >= 0 && label[b] == 0 && p[b] > thr)
                    {
                        label[b] = next;
                        stack[sp++] = b;
                    }
            }
            if (size > best)
            {
                best = size;
                bestLabel = next;
            }
        }
        // Under 12% is too small for a page; over 97% leaves almost no background around it.
        if (best < 0.12 * (double) w * h || best > 0.97 * (double) w * h)
            return null;
        // Extremes of the winning component.
        // ext[0] minimises x + y (top-left), ext[1] maximises x - y (top-right), ext[2] maximises
        // x + y (bottom-right), ext[3] minimises x - y (bottom-left): clockwise on screen with y
        // growing downward. The component is non-empty, so every slot is filled; two picks can be
        // the same pixel, which convex() then rejects.
        double[][] ext = new double[4][];
        double[] key = {Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE};
        for (int i = 0; i < n; i++)
            if (label[i] == bestLabel)
            {
                int x = i % w, y = i / w;
                double[] v = {x + y, x - y, x + y, x - y};
                if (v[0] < key[0])
                {
                    key[0] = v[0];
                    ext[0] = new double[] {x, y};
                }
                if (v[1] > key[1])
                {
                    key[1] = v[1];
                    ext[1] = new double[] {x, y};
                }
                if (v[2] > key[2])
                {
                    key[2] = v[2];
                    ext[2] = new double[] {x, y};
                }
                if (v[3] < key[3])
                {
                    key[3] = v[3];
                    ext[3] = new double[] {x, y};
                }
            }
        // Reject non-convex or too small corner quads.
        if (!convex(ext) || area(ext) < 0.12 * (double) w * h)
            return null;
        // Pixel coordinates already lie within the frame, so no clamp is needed.
        float[] quad = new float[8];
        for (int k = 0; k < 4; k++)
        {
            quad[k * 2] = (float) (ext[k][0] / (w - 1));
            quad[k * 2 + 1] = (float) (ext[k][1] / (h - 1));
        }
        return quad;
    }

    /**
     * Orders corners clockwise starting near top-left.
     */
    static float[] order(float[] c)
    {
        double cx = 0, cy = 0;
        for (int i = 0; i < 4; i++)
        {
            cx += c[i * 2];
            cy += c[i * 2 + 1];
        }
        cx /= 4;
        cy /= 4;
        double mx = cx, my = cy;
        // With y growing downward, increasing atan2 angle about the centroid runs clockwise on
        // screen; the sort starts near -pi, hence the rotation below.
        Integer[] idx = {0, 1, 2, 3};
        Arrays.sort(
                idx,
                (a, b) ->
                        Double.compare(
                                Math.atan2(c[a * 2 + 1] - my, c[a * 2] - mx),
                                Math.atan2(c[b * 2 + 1] - my, c[b * 2] - mx)));
        // Rotate so the top-left-most (smallest x+y) is first.
        double best = Double.MAX_VALUE;
        int start = 0;
        for (int i = 0; i < 4; i++)
        {
            double key = c[idx[i] * 2] + c[idx[i] * 2 + 1];
            if (key < best)
            {
                best = key;
                start = i;
            }
        }
        float[] out = new float[8];
        for (int i = 0; i < 4; i++)
        {
            int k = idx[(start + i) % 4];
            out[i * 2] = c[k * 2];
            out[i * 2 + 1] = c[k * 2 + 1];
        }
        return out;
    }

    /**
     * Estimated document size in pixels as {width, height} from the
     * normalised corners c on a w x h frame.
     */
    static double[] size(float[] c, int w, int h)
    {
        return size(c, w, h, 0);
    }

    /**
     * Size as {width, height}: the longer pair of opposite sides
     * keeps its measured length, the other side follows from the
     * aspect ratio (height / width). The ratio comes from the side
     * lengths, replaced by the single-view perspective estimate when
     * that is plausible, and snapped to a standard paper ratio when
     * nearly exact.
     */
    static double[] size(float[] c, int w, int h, double focal35)
    {
        // Expects tl, tr, br, bl; offsets are scaled by w and h so lengths are in pixels even on
        // non-square frames.
        double top = Math.hypot((c[2] - c[0]) * w, (c[3] - c[1]) * h);
        double bot = Math.hypot((c[4] - c[6]) * w, (c[5] - c[7]) * h);
        double lef = Math.hypot((c[6] - c[0]) * w, (c[7] - c[1]) * h);
        double rig = Math.hypot((c[4] - c[2]) * w, (c[5] - c[3]) * h);
        double nominal = Math.max(lef, rig) / Math.max(top, bot);
        // A NaN here fails the range check, keeping the side ratio.
        double persp = perspectiveRatio(c, w, h, focal35);
        // Use the perspective estimate only when it stays within a
        // plausible range of the measured side ratio.
        if (!Double.isNaN(persp)
                && persp >= 0.6 * nominal
                && persp <= 1.8 * nominal)
            nominal = persp;
        // Snap to a standard paper aspect (A-series, US Letter) or
        // its reciprocal when within 5%.
        double[] standards = {Math.sqrt(2), 22.0 / 17.0};
        for (double s : standards)
        {
            // sqrt(2) is tried first, so ratios in the overlap 1.343..1.359 of the two 5% bands
            // snap to it. Example: 1.38 snaps to sqrt(2), 0.72 to 1 / sqrt(2).
            if (Math.abs(nominal / s - 1) < 0.05)
            {
                nominal = s;
                break;
            }
            if (Math.abs(nominal * s - 1) < 0.05)
            {
                nominal = 1.0 / s;
                break;
            }
        }
        // Example: sides of 300 px with nominal 1.414 give width 212.
        double height = Math.max(lef, rig);
        if (height > Math.max(top, bot))
            // Side edges are longer: keep their length as the height.
            return new double[] {height / nominal, height};
        double width = Math.max(top, bot);
        return new double[] {width, width * nominal};
    }

    /**
     * Single-view perspective estimate of the document's aspect
     * (height / width) from a detected quadrilateral, using the
     * rectangle-corner constraints of Zhang's whiteboard method.
     * NaN when the estimate degenerates.
     */
    static double perspectiveRatio(float[] c, int w, int h)
    {
        return perspectiveRatio(c, w, h, 0);
    }

    static double perspectiveRatio(float[] c, int w, int h, double focal35)
    {
        // Expects c in tl, tr, br, bl order; corners become pixel offsets from the frame centre,
        // which is taken as the principal point.
        double cx0 = w / 2.0, cy0 = h / 2.0;
        double[] m0 = {c[0] * w - cx0, c[1] * h - cy0, 1};
        double[] m1 = {c[2] * w - cx0, c[3] * h - cy0, 1};
        double[] m2 = {c[4] * w - cx0, c[5] * h - cy0, 1};
        double[] m3 = {c[6] * w - cx0, c[7] * h - cy0, 1};
        // Projective depths of the two corners adjacent to m0.
        double k1 = dot(cross(m0, m2), m3) / dot(cross(m1, m2), m3);
        double k3 = dot(cross(m0, m2), m1) / dot(cross(m3, m2), m1);
        // Directions of the top and left edges, up to scale, in centred image coordinates with z =
        // 1.
        double[] n1 = {m1[0] * k1 - m0[0], m1[1] * k1 - m0[1], k1 * m1[2] - m0[2]};
        double[] n3 = {m3[0] * k3 - m0[0], m3[1] * k3 - m0[1], k3 * m3[2] - m0[2]};
        double md = Math.max(w, h);
        // Each edge direction's depth component against its in-image extent, scaled by the longer
        // frame side; near zero means that edge runs almost parallel to the image plane.
        double e1 = Math.abs(n1[2]) * md / Math.max(1e-9, Math.hypot(n1[0], n1[1]));
        double e3 = Math.abs(n3[2]) * md / Math.max(1e-9, Math.hypot(n3[0], n3[1]));
        double s1;
        double s3;
        if (e1 < 0.02 && e3 < 0.02)
        {
            // Nearly affine: the focal length drops out.
            s1 = n1[0] * n1[0] + n1[1] * n1[1];
            s3 = n3[0] * n3[0] + n3[1] * n3[1];
        }
        else
        {
            // Squared focal length from the orthogonality of the two
            // edge directions.
            double f2 = -(n1[0] * n3[0] + n1[1] * n3[1]) / (n1[2] * n3[2]);
            // A given focal length overrides the estimate. Otherwise the estimate is kept only
            // with both edges clearly foreshortened and f between 0.3 and 4 times the longer frame
            // side; the negated comparisons also reject a NaN or infinite f2. The fallback prior
            // 0.5625*md*md is f = 0.75*md, e.g. 750 px for a 1000x800 frame.
            if (focal35 > 0)
            {
                // Focal length given against the 43.27 mm full-frame
                // diagonal, scaled to the frame diagonal in pixels.
                double fPx = focal35 / 43.27 * Math.hypot(w, h);
                f2 = fPx * fPx;
            }
            else if (e1 < 0.15 || e3 < 0.15
                    || !(f2 > 0.09 * md * md) || !(f2 < 16.0 * md * md))
            {
                // Implausible or ill-conditioned estimate: use a
                // default prior.
                f2 = md * 0.5625 * md;
            }
            // With the principal point at the frame centre and one focal length for both axes, s1
            // and s3 are the squared metric lengths of the top edge (m0 to m1) and left edge (m0
            // to m3) up to one common scale, so sqrt(s3 / s1) is height over width.
            s1 = (n1[0] * n1[0] + n1[1] * n1[1]) / f2 + n1[2] * n1[2];
            s3 = n3[2] * n3[2] + (n3[0] * n3[0] + n3[1] * n3[1]) / f2;
        }
        // Zero, negative or NaN sums fall through to NaN, which size() treats as no estimate.
        if (s1 > 0 && s3 > 0)
            return Math.sqrt(s3 / s1);
        return Double.NaN;
    }

    private static double[] cross(double[] a, double[] b)
    {
        return new double[] {
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - b[2] * a[0],
                a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] p, double[] q)
    {
        return p[0] * q[0] + p[1] * q[1] + p[2] * q[2];
    }

    private static double clamp(double v, double lo, double hi)
    {
        return Math.max(lo, Math.min(hi, v));
    }
}
