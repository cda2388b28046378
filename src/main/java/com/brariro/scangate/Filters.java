/*
 * Pixel filters that work in place on packed ARGB int arrays. apply maps an id to enhance, to gray
 * followed by levels, or to bw, and leaves the array untouched for ORIGINAL or any unknown id. The
 * histogram-based steps share percentile to find cut-off brightness levels, and every filter that
 * writes pixels makes them fully opaque.
 */
package com.brariro.scangate;

/** Pixel-Filter: Original (keine Änderung),
 *  Verbessert (Tonwertspreizung/S-Kurve/Sättigung), Graustufen,
 *  Schwarz-Weiß (adaptive Binarisierung über den lokalen Mittelwert). Pur JVM. */
final class Filters {

    /**
     * The ids also index NAMES, so the order of the constants and the array must stay in step.
     */
    static final int ORIGINAL = 0, ENHANCED = 1, GRAY = 2, BW = 3;
    static final String[] NAMES = { "Original", "Verbessert", "Graustufen", "Schwarzweiß" };

    private Filters() {}

    /** Wendet den Filter mit der Nummer {@code id} auf {@code px} an. */
    static void apply(int id, int[] px, int w, int h) {
        switch (id) {
            case ENHANCED: enhance(px); break;
            // levels runs after gray because it rebuilds its histogram from luminance, so on the
            // gray image it stretches the one remaining tone channel.
            case GRAY:     gray(px); levels(px, true); break;
            case BW:       bw(px, w, h); break;
            case ORIGINAL:
            default: break;
        }
    }

    /** Luminanz ITU-BT.601. */
    static int lum(int argb) {
        // The integer weights sum to 1000, which keeps the result in 0..255; e.g. pure red
        // 0xFFFF0000 gives 255*299/1000 = 76.
        return ((argb >> 16 & 255) * 299 + (argb >> 8 & 255) * 587 + (argb & 255) * 114) / 1000;
    }

    /** "Verbessert" = Tonwertspreizung je Kanal + S-Kurve + Sättigungsanhebung. */
    static void enhance(int[] px) {
        int[][] hist = new int[3][256];
        // Only every step-th pixel is sampled, so large images give roughly 200,000 samples; e.g.
        // 1,000,000 pixels give step 5 and n = 200,000.
        int step = Math.max(1, px.length / 200_000), n = 0;
        for (int i = 0; i < px.length; i += step, n++) {
            int c = px[i];
            hist[0][c >> 16 & 255]++;
            hist[1][c >> 8 & 255]++;
            hist[2][c & 255]++;
        }
        int[] hi = new int[3], lo = new int[3];
        for (int c = 0; c < 3; c++) {
            // hi is at least 60 and lo at most hi-40, so each channel's stretch range is at least
            // 40 levels wide and the divisor below stays positive.
            hi[c] = Math.max(60, percentile(hist[c], n, 0.95));
            lo[c] = Math.min(hi[c] - 40, percentile(hist[c], n, 0.02));
        }
        int[][] lut = new int[3][256];
        for (int c = 0; c < 3; c++) {
            for (int v = 0; v < 256; v++) {
                // t maps lo..hi onto 0..1 and clamps outside it; e.g. lo=20, hi=220, v=120 gives
                // t=0.5, s=0.5 and an output of 128.
                double t = Math.max(0, Math.min(1, (v - lo[c]) / (double) Math.max(1, hi[c] - lo[c])));
                double s = t < 0.5 ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);   // S-Kurve
                lut[c][v] = (int) Math.round(s * 255);
            }
        }
        for (int i = 0; i < px.length; i++) {              // Farbkorrektur
            int c = px[i];
            int r = lut[0][c >> 16 & 255], g = lut[1][c >> 8 & 255], b = lut[2][c & 255];
            int lm = (r * 299 + g * 587 + b * 114) / 1000; // Abstand zur Luminanz um 30 % vergrößern
            // Scaling by 13/10 truncates toward zero, and results outside 0..255 are cut back by
            // clamp.
            r = lm + (r - lm) * 13 / 10;
            g = lm + (g - lm) * 13 / 10;
            b = lm + (b - lm) * 13 / 10;
            px[i] = 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
        }
    }

    /** Wandelt in Graustufen um. */
    static void gray(int[] px) {
        for (int i = 0; i < px.length; i++) {
            int l = lum(px[i]);
            px[i] = 0xFF000000 | l << 16 | l << 8 | l;
        }
    }

    /** Lineare Tonwert-Spreizung auf volle Dynamik; {@code black} wird nicht ausgewertet. */
    static void levels(int[] px, boolean black) {
        int[] h = new int[256];
        // Unlike enhance, this histogram counts the luminance of every pixel.
        for (int c : px) h[lum(c)]++;
        int lo = percentile(h, px.length, 0.01);
        // hi stays at least 30 above lo, so the division below never hits zero; e.g. lo=10, hi=210
        // maps luminance 110 to 100*255/200 = 127.
        int hi = Math.max(lo + 30, percentile(h, px.length, 0.97));
        for (int i = 0; i < px.length; i++) {
            int v = clamp((lum(px[i]) - lo) * 255 / (hi - lo));
            px[i] = 0xFF000000 | v << 16 | v << 8 | v;
        }
    }

    /** Adaptive Binarisierung: ein Pixel wird schwarz, wenn es dunkler als 87 %
     *  des lokalen Mittelwerts (per Integralbild) ist, sonst weiß. */
    static void bw(int[] px, int w, int h) {
        // This is a summed-area table with an extra zero row and column; entry (y+1, x+1) holds
        // the luminance sum of the rectangle from (0,0) to (y,x).
        long[] is = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long rs = 0;
            for (int x = 0; x < w; x++) {
                rs += lum(px[y * w + x]);
                is[(y + 1) * (w + 1) + x + 1] = is[y * (w + 1) + x + 1] + rs;
            }
        }
        // The radius grows with the longer side but never drops below 8; e.g. a 2400x1800 image
        // gives r = 100.
        int r = Math.max(8, Math.max(w, h) / 24);          // Fensterradius
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - r), y1 = Math.min(h - 1, y + r);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - r), x1 = Math.min(w - 1, x + r);
                // A four-corner lookup gives the window sum in constant time. Windows are clipped
                // at the image border, and n counts only the clipped area.
                long sum = is[(y1 + 1) * (w + 1) + x1 + 1] - is[y0 * (w + 1) + x1 + 1]
                         - is[(y1 + 1) * (w + 1) + x0] + is[y0 * (w + 1) + x0];
                long n = (long) (x1 - x0 + 1) * (y1 - y0 + 1);
                int l = lum(px[y * w + x]);
                // l < 0.87 * sum/n is tested without division by multiplying both sides by n*100.
                // Black is written as a dark gray, not pure black.
                px[y * w + x] = l * n * 100 < sum * 87 ? 0xFF111111 : 0xFFFFFFFF;
            }
        }
    }

    /** Schwelle (Helligkeit), ab der {@code frac} des Bildes liegt. */
    static int percentile(int[] h, int total, double frac) {
        // Returns the first level at which the running count reaches total*frac, and 0 when that
        // target is 0. If the target is never reached, the last index is returned.
        long target = (long) (total * frac), c = 0;
        for (int v = 0; v < h.length; v++) {
            c += h[v];
            if (c >= target) return v;
        }
        return h.length - 1;
    }

    private static int clamp(int v) { return v < 0 ? 0 : Math.min(255, v); }
}
