/*
 * Static numeric helpers for image alignment and inspection, all on row-major flat arrays indexed
 * y*w+x. Radix-2 FFTs (fft1d, driven row and column-wise by fft2d) serve findShiftFFT, which
 * cross-correlates two luma patches to get a sub-pixel shift and a normalised score.
 * solveHomography fits a 3x3 matrix through a private normal-equation solver, and mul3x3, applyH
 * and the two perspective warps consume such matrices. The separable box and max filters combine
 * in fastBgEst, alongside dilation, gradient, percentile and sRGB-to-Lab helpers. Only the FFTs
 * work in place; every other method allocates its output and keeps no state.
 */
package com.welmerix.cartoninspector.vision;

import java.util.Arrays;

/**
 * Small math and image primitives used by the vision code.
 */
public final class Math2D {

    /**
     * No instances; every member is static.
     */
    private Math2D() {}

    /**
     * Smallest power of two not below n, e.g. 100 gives 128 and 64 gives 64; any n <= 1 gives 1.
     */
    public static int nextPow2(int n) {
        int p = 1;
        while (p < n) p <<= 1;
        return p;
    }

    /** In-place iterative radix-2 FFT; arrays must have power-of-two length. */
    public static void fft1d(float[] re, float[] im, boolean inv) {
        // The transform length is taken from re, and im must be at least as long. The loop below
        // keeps j equal to i with its bits reversed by adding one from the top bit downward; for
        // n=8 it swaps positions 1<->4 and 3<->6.
        int n = re.length;
        // bit-reversal permutation
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) { j ^= bit; bit >>= 1; }
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // The forward transform uses exp(-2*pi*i*k/len) twiddles and the inverse uses the positive
        // sign; each stage doubles the butterfly span.
        double ang = (inv ? 2 : -2) * Math.PI;
        for (int len = 2; len <= n; len <<= 1) {
            double a = ang / len;
            float wlRe = (float) Math.cos(a);
            float wlIm = (float) Math.sin(a);
            int half = len >> 1;
            for (int i = 0; i < n; i += len) {
                // Twiddles are advanced by complex multiplication with the stage root instead of
                // calling cos/sin per k, so float rounding accumulates across a block.
                float wRe = 1f, wIm = 0f;
                for (int k = 0; k < half; k++) {
                    int u = i + k, v = u + half;
                    float tRe = re[v] * wRe - im[v] * wIm;
                    float tIm = re[v] * wIm + im[v] * wRe;
                    // re[v] and im[v] must be written from the old re[u], im[u] before those are
                    // updated on the next line.
                    re[v] = re[u] - tRe; im[v] = im[u] - tIm;
                    re[u] += tRe; im[u] += tIm;
                    // The temporary holds the new real part because wRe is still needed to compute
                    // wIm.
                    float nRe = wRe * wlRe - wIm * wlIm;
                    wIm = wRe * wlIm + wIm * wlRe;
                    wRe = nRe;
                }
            }
        }
        // Only the inverse is scaled by 1/n, so forward then inverse returns the input; in 2D this
        // yields the 1/(w*h) factor.
        if (inv) {
            float s = 1f / n;
            for (int i = 0; i < n; i++) { re[i] *= s; im[i] *= s; }
        }
    }

    /** 2D FFT via row/column 1D FFTs. */
    public static void fft2d(float[] re, float[] im, int w, int h, boolean inv) {
        // Each row is copied into scratch arrays because fft1d takes its length from the array;
        // both w and h must be powers of two.
        float[] tr = new float[w], ti = new float[w];
        for (int y = 0; y < h; y++) {
            int o = y * w;
            System.arraycopy(re, o, tr, 0, w);
            System.arraycopy(im, o, ti, 0, w);
            fft1d(tr, ti, inv);
            System.arraycopy(tr, 0, re, o, w);
            System.arraycopy(ti, 0, im, o, w);
        }
        float[] cr = new float[h], ci = new float[h];
        // Columns are gathered with stride w into a length-h buffer and written back after
        // transforming.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) { cr[y] = re[y * w + x]; ci[y] = im[y * w + x]; }
            fft1d(cr, ci, inv);
            for (int y = 0; y < h; y++) { re[y * w + x] = cr[y]; im[y * w + x] = ci[y]; }
        }
    }

    /**
     * FFT phase correlation. Returns {dx, dy, peakScore} where (dx, dy) is the
     * displacement such that B(P + dx, Q + dy) ~= A(P, Q) inside the patch.
     * Inputs are the two aligned luma images; a w*h patch is correlated with a
     * peak search up to +-maxShift.
     */
    public static float[] findShiftFFT(float[] a, int aStride, float[] b, int bStride,
                                       int ax0, int ay0, int w, int h, int maxShift) {
        // Remove DC to avoid the strong zero-frequency bias.
        int area = w * h;
        // Both patches are read at the same origin (ax0, ay0), each with its own stride, so b must
        // also cover that region.
        double su = 0, sv = 0;
        for (int y = 0; y < h; y++) {
            int oa = (ay0 + y) * aStride + ax0, ob = (ay0 + y) * bStride + ax0;
            for (int x = 0; x < w; x++) { su += a[oa + x]; sv += b[ob + x]; }
        }
        double ma = su / area, mb = sv / area;

        // Zero-pad the patch to power-of-two sizes for the FFT.
        int pw = nextPow2(w), ph = nextPow2(h);
        int N = pw * ph;
        // ta/tb hold the centred real samples and pa/pb the imaginary parts, which start at zero;
        // padding beyond w x h stays zero, which limits circular wrap-around in the correlation.
        float[] ta = new float[N], tb = new float[N];
        float[] pa = new float[N], pb = new float[N];
        // va and vb are the energies of the centred patches; their geometric mean normalises the
        // peak so the zero-shift value equals the Pearson correlation.
        double va = 0, vb = 0;
        for (int y = 0; y < h; y++) {
            int oa = (ay0 + y) * aStride + ax0, ob = (ay0 + y) * bStride + ax0;
            int oe = y * pw;
            for (int x = 0; x < w; x++) {
                float fa = (float) (a[oa + x] - ma), fb = (float) (b[ob + x] - mb);
                ta[oe + x] = fa; tb[oe + x] = fb;
                va += fa * fa; vb += fb * fb;
            }
        }
        double denom = Math.sqrt(va * vb);
        // A flat patch has no usable signal, so zero shift with zero score is returned.
        if (denom < 1e-4) return new float[]{0, 0, 0};
        fft2d(ta, pa, pw, ph, false);
        fft2d(tb, pb, pw, ph, false);
        for (int i = 0; i < N; i++) {
            // F = conj(A) * B   (correlation theorem)
            float cr = ta[i] * tb[i] - (-pa[i]) * pb[i];
            float ci = ta[i] * pb[i] + (-pa[i]) * tb[i];
            ta[i] = cr; pa[i] = ci;
        }
        // After the inverse, ta[d] equals the circular sum over p of A(p)*B(p+d), and negative
        // shifts sit at index pw+dx or ph+dy.
        fft2d(ta, pa, pw, ph, true);
        float best = -1e9f;
        int bdx = 0, bdy = 0;
        // The radius is capped at half the padded size minus one so a positive and a negative
        // shift never share a bin; e.g. w=60 pads to 64 and maxShift 40 becomes 31.
        int rX = Math.min(maxShift, pw / 2 - 1);
        int rY = Math.min(maxShift, ph / 2 - 1);
        // The strict comparison keeps the first maximum met in scan order, lowest dy and then
        // lowest dx.
        for (int dy = -rY; dy <= rY; dy++) {
            int oy = ((dy + ph) % ph) * pw;
            for (int dx = -rX; dx <= rX; dx++) {
                float c = ta[((dx + pw) % pw) + oy];
                if (c > best) { best = c; bdx = dx; bdy = dy; }
            }
        }
        // 3-point parabolic refinement for sub-pixel precision.
        float subX = bdx, subY = bdy;
        // Refinement needs both neighbours inside the searched range; the vertex offset is
        // 0.5*(cm-cp)/(cm-2*c0+cp), e.g. cm=0.6, c0=1, cp=0.8 moves the peak +0.167 toward the
        // larger neighbour.
        if (Math.abs(bdy) < rY) {
            float cm = ta[((bdx + pw) % pw) + ((bdy - 1 + ph) % ph) * pw];
            float c0 = best;
            float cp = ta[((bdx + pw) % pw) + ((bdy + 1 + ph) % ph) * pw];
            float denY = cm - 2 * c0 + cp;
            if (Math.abs(denY) > 1e-6f) subY += 0.5f * (cm - cp) / denY;
        }
        if (Math.abs(bdx) < rX) {
            float cm = ta[((bdx - 1 + pw) % pw) + ((bdy + ph) % ph) * pw];
            float c0 = best;
            float cp = ta[((bdx + 1 + pw) % pw) + ((bdy + ph) % ph) * pw];
            float denX = cm - 2 * c0 + cp;
            if (Math.abs(denX) > 1e-6f) subX += 0.5f * (cm - cp) / denX;
        }
        // By Cauchy-Schwarz this score has magnitude at most about 1.
        float score = (float) (best / denom);
        return new float[]{subX, subY, score};
    }

    // 3x3 homography helpers

    /**
     * Least-squares homography from n >= 4 correspondences src->dst (both
     * arrays of {x,y}), solved via the DLT normal equations with H[8]=1.
     * Returns the 9 row-major entries, or null if there are too few points or
     * the system is singular.
     */
    public static double[] solveHomography(double[][] src, double[][] dst) {
        // dst must have at least as many entries as src.
        int n = src.length;
        if (n < 4) return null;
        double[][] ata = new double[8][8];
        double[] atb = new double[8];
        double[] row = new double[8];
        for (int i = 0; i < n; i++) {
            double x = src[i][0], y = src[i][1], u = dst[i][0], v = dst[i][1];
            // equation for X
            row[0] = x; row[1] = y; row[2] = 1; row[3] = 0; row[4] = 0; row[5] = 0;
            row[6] = -u * x; row[7] = -u * y;
            // Rows are folded straight into A^T*A and A^T*b, so the design matrix is never stored;
            // collinear or repeated points make the system singular and yield null.
            accumNormal(ata, atb, row, u);
            // equation for Y
            row[0] = 0; row[1] = 0; row[2] = 0; row[3] = x; row[4] = y; row[5] = 1;
            row[6] = -v * x; row[7] = -v * y;
            accumNormal(ata, atb, row, v);
        }
        double[] h = solveLinear8(ata, atb);
        if (h == null) return null;
        return new double[]{h[0], h[1], h[2], h[3], h[4], h[5], h[6], h[7], 1.0};
    }

    /**
     * Only the upper triangle (j >= i) is accumulated, and solveLinear8 mirrors it; zero entries,
     * half of each row, are skipped.
     */
    private static void accumNormal(double[][] ata, double[] atb, double[] row, double rhs) {
        for (int i = 0; i < 8; i++) {
            double ri = row[i];
            if (ri == 0.0) continue;
            atb[i] += ri * rhs;
            for (int j = i; j < 8; j++) ata[i][j] += ri * row[j];
        }
    }

    /**
     * Gauss-Jordan elimination with partial pivoting on an 8x9 augmented matrix whose last column
     * is the right-hand side.
     */
    private static double[] solveLinear8(double[][] ata, double[] atb) {
        double[][] a = new double[8][9];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) a[i][j] = (j >= i) ? ata[i][j] : ata[j][i];
            a[i][8] = atb[i];
        }
        for (int c = 0; c < 8; c++) {
            int p = c;
            double pv = Math.abs(a[c][c]);
            for (int r = c + 1; r < 8; r++) if (Math.abs(a[r][c]) > pv) { pv = Math.abs(a[r][c]); p = r; }
            // The singularity threshold is absolute, so its effect depends on the scale of the
            // point coordinates.
            if (pv < 1e-12) return null;
            double[] tmp = a[c]; a[c] = a[p]; a[p] = tmp;
            double d = a[c][c];
            // Normalising the pivot row and clearing column c in every other row leaves the
            // identity on the left and the solution in column 8; entries left of c are already
            // zero, so j starts at c.
            for (int j = c; j < 9; j++) a[c][j] /= d;
            for (int r = 0; r < 8; r++) {
                if (r == c || a[r][c] == 0) continue;
                double f = a[r][c];
                for (int j = c; j < 9; j++) a[r][j] -= f * a[c][j];
            }
        }
        double[] h = new double[8];
        for (int i = 0; i < 8; i++) h[i] = a[i][8];
        return h;
    }

    /** h = a * b for 3x3 row-major matrices. */
    public static double[] mul3x3(double[] a, double[] b) {
        // Applying the product to a point equals applying b first and then a.
        double[] o = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                o[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        // The result is rescaled so o[8] is 1, e.g. diag(2,2,2) times identity becomes identity; a
        // near-zero o[8] leaves it unscaled.
        double s = Math.abs(o[8]) > 1e-12 ? o[8] : 1.0;
        for (int i = 0; i < 9; i++) o[i] /= s;
        return o;
    }

    /** Apply homography to a point. out = {x,y}. */
    public static void applyH(double[] h, double x, double y, double[] out) {
        double wd = h[6] * x + h[7] * y + h[8];
        // A near-zero denominator is replaced by 1e-9, so points near the vanishing line map to
        // very large coordinates rather than dividing by zero.
        if (Math.abs(wd) < 1e-9) wd = 1e-9;
        out[0] = (h[0] * x + h[1] * y + h[2]) / wd;
        out[1] = (h[3] * x + h[4] * y + h[5]) / wd;
    }

    /** Perspective-warp a grayscale float src (sw x sh) to (dw x dh) with the 3x3 H mapping DEST->SOURCE. */
    public static float[] warpPerspectiveFloat(float[] src, int sw, int sh,
                                               double[] h, int dw, int dh) {
        // h maps each destination pixel to source coordinates; destination pixels with a
        // degenerate denominator or an out-of-range source point keep the value 0.
        float[] out = new float[dw * dh];
        for (int y = 0; y < dh; y++) {
            int oo = y * dw;
            for (int x = 0; x < dw; x++) {
                double wd = h[6] * x + h[7] * y + h[8];
                if (Math.abs(wd) < 1e-9) continue;
                float sx = (float) ((h[0] * x + h[1] * y + h[2]) / wd);
                float sy = (float) ((h[3] * x + h[4] * y + h[5]) / wd);
                // Requiring sx < sw-1 and sy < sh-1 keeps the right and lower neighbours in
                // bounds, so the last source row and column are never the base sample.
                if (sx < 0 || sy < 0 || sx >= sw - 1 || sy >= sh - 1) continue;
                int ix = (int) sx, iy = (int) sy;
                float fx = sx - ix;
                int i = iy * sw + ix;
                float v = src[i] + (src[i + 1] - src[i]) * fx;
                int j = i + sw;
                float vn = src[j] + (src[j + 1] - src[j]) * fx;
                out[oo + x] = v + (vn - v) * (sy - iy);
            }
        }
        return out;
    }

    /** Perspective-warp an RGB image (packed ARGB ints) with bilinear interpolation. */
    public static RgbImage warpPerspectiveRgb(RgbImage src, double[] h, int dw, int dh) {
        RgbImage out = new RgbImage(dw, dh);
        int sw = src.width, sh = src.height;
        int[] sp = src.pixels, op = out.pixels;
        for (int y = 0; y < dh; y++) {
            int oo = y * dw;
            for (int x = 0; x < dw; x++) {
                double wd = h[6] * x + h[7] * y + h[8];
                // Degenerate pixels become opaque white.
                if (Math.abs(wd) < 1e-9) { op[oo + x] = 0xFFFFFFFF; continue; }
                float sx = (float) ((h[0] * x + h[1] * y + h[2]) / wd);
                float sy = (float) ((h[3] * x + h[4] * y + h[5]) / wd);
                // Out-of-range coordinates are clamped to the border instead of skipped,
                // replicating edge pixels; 1.001 keeps ix+1 inside, e.g. sw=100 gives at most
                // 98.999, so ix=98 and ix+1=99. The source must be at least 2x2.
                if (sx < 0) sx = 0; if (sx > sw - 1.001f) sx = sw - 1.001f;
                if (sy < 0) sy = 0; if (sy > sh - 1.001f) sy = sh - 1.001f;
                int ix = (int) sx, iy = (int) sy;
                float fx = sx - ix, fy = sy - iy;
                int i = iy * sw + ix;
                int c00 = sp[i], c10 = sp[i + 1], c01 = sp[i + sw], c11 = sp[i + sw + 1];
                int r = bilerp((c00 >> 16) & 0xFF, (c10 >> 16) & 0xFF, (c01 >> 16) & 0xFF, (c11 >> 16) & 0xFF, fx, fy);
                int g = bilerp((c00 >> 8) & 0xFF, (c10 >> 8) & 0xFF, (c01 >> 8) & 0xFF, (c11 >> 8) & 0xFF, fx, fy);
                int b = bilerp(c00 & 0xFF, c10 & 0xFF, c01 & 0xFF, c11 & 0xFF, fx, fy);
                // Alpha is forced opaque; source alpha is ignored.
                op[oo + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    /**
     * Interpolates along x on both rows, then along y, rounds and clamps to 0..255.
     */
    private static int bilerp(int c00, int c10, int c01, int c11, float fx, float fy) {
        float top = c00 + (c10 - c00) * fx;
        float bot = c01 + (c11 - c01) * fx;
        int v = Math.round(top + (bot - top) * fy);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Separable box blur (sliding window) with a float output. */
    public static float[] boxBlur(float[] src, int w, int h, int r) {
        // r <= 0 returns a copy. The window has 2r+1 taps with clamped indices, i.e. edges are
        // replicated.
        if (r <= 0) return src.clone();
        int n = w * h;
        float[] tmp = new float[n];
        float[] out = new float[n];
        float inv = 1f / (2 * r + 1);
        // horizontal
        for (int y = 0; y < h; y++) {
            int o = y * w;
            float acc = 0;
            for (int x = -r; x <= r; x++) acc += src[o + Math.max(0, Math.min(w - 1, x))];
            for (int x = 0; x < w; x++) {
                tmp[o + x] = acc * inv;
                int xl = Math.max(0, x - r);
                int xr = Math.min(w - 1, x + r + 1);
                // The sliding sum adds sample x+r+1 and drops x-r, both clamped; e.g. r=1 on row
                // [3,6,9] gives 4, 6, 8.
                acc += src[o + xr] - src[o + xl];
            }
        }
        // vertical
        for (int x = 0; x < w; x++) {
            float acc = 0;
            for (int y = -r; y <= r; y++) acc += tmp[Math.max(0, Math.min(h - 1, y)) * w + x];
            for (int y = 0; y < h; y++) {
                out[y * w + x] = acc * inv;
                int yt = Math.max(0, y - r);
                int yb = Math.min(h - 1, y + r + 1);
                acc += tmp[yb * w + x] - tmp[yt * w + x];
            }
        }
        return out;
    }

    /** Separable max-filter with a float output. */
    public static float[] maxFilterFloat(float[] src, int w, int h, int r) {
        // Naive O(r) scan per pixel; at the borders the window is simply truncated, which equals
        // edge replication for a maximum.
        if (r <= 0) return src.clone();
        int n = w * h;
        float[] tmp = new float[n];
        float[] out = new float[n];
        for (int y = 0; y < h; y++) {
            int o = y * w;
            for (int x = 0; x < w; x++) {
                int a = Math.max(0, x - r), b = Math.min(w - 1, x + r);
                float m = -1e9f;
                for (int xx = a; xx <= b; xx++) { float v = src[o + xx]; if (v > m) m = v; }
                tmp[o + x] = m;
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int a = Math.max(0, y - r), b = Math.min(h - 1, y + r);
                float m = -1e9f;
                for (int yy = a; yy <= b; yy++) { float v = tmp[yy * w + x]; if (v > m) m = v; }
                out[y * w + x] = m;
            }
        }
        return out;
    }

    /** Separable binary dilation. */
    public static boolean[] dilateBool(boolean[] mask, int w, int h, int r) {
        // Counts true samples in the clamped sliding window; a pixel becomes true when any pixel
        // within a (2r+1)-square is true.
        if (r <= 0) return mask.clone();
        int n = w * h;
        boolean[] tmp = new boolean[n];
        boolean[] out = new boolean[n];
        for (int y = 0; y < h; y++) {
            int o = y * w;
            int count = 0;
            for (int x = -r; x <= r; x++) if (mask[o + Math.max(0, Math.min(w - 1, x))]) count++;
            for (int x = 0; x < w; x++) {
                tmp[o + x] = count > 0;
                int xl = Math.max(0, x - r);
                int xr = Math.min(w - 1, x + r + 1);
                if (mask[o + xr]) count++;
                // Adding and removing the same clamped indices the blur uses keeps count equal to
                // the window's true count.
                if (mask[o + xl]) count--;
            }
        }
        for (int x = 0; x < w; x++) {
            int count = 0;
            for (int y = -r; y <= r; y++) if (tmp[Math.max(0, Math.min(h - 1, y)) * w + x]) count++;
            for (int y = 0; y < h; y++) {
                out[y * w + x] = count > 0;
                int yt = Math.max(0, y - r);
                int yb = Math.min(h - 1, y + r + 1);
                if (tmp[yb * w + x]) count++;
                if (tmp[yt * w + x]) count--;
            }
        }
        return out;
    }

    /** Fast background estimation: 4x-downsample + max-filter + blur + bilinear upsample. */
    public static float[] fastBgEst(float[] img, int w, int h) {
        int dstep = 4;
        // Point samples every 4th pixel with no averaging; the grid is at least 8x8, so small
        // images repeat clamped samples.
        int gw = Math.max(8, w / dstep), gh = Math.max(8, h / dstep);
        float[] g = new float[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            int sy = Math.min(h - 1, gy * dstep);
            for (int gx = 0; gx < gw; gx++) {
                int sx = Math.min(w - 1, gx * dstep);
                g[gy * gw + gx] = img[sy * w + sx];
            }
        }
        // The max window of 4 grid cells spans about +-16 source pixels and removes dark features
        // narrower than that; two 15-tap box blurs then smooth the bright envelope.
        float[] mx = maxFilterFloat(g, gw, gh, dstep);
        float[] sm = boxBlur(mx, gw, gh, 7);
        sm = boxBlur(sm, gw, gh, 7);
        // Bilinear upsample back to w x h.
        float[] out = new float[w * h];
        // Maps x in [0, w-1] linearly onto [0, gw-1]; e.g. w=400 gives gw=100 and a step of
        // 99/399.
        float sxF = (gw - 1) / (float) Math.max(1, w - 1);
        float syF = (gh - 1) / (float) Math.max(1, h - 1);
        for (int y = 0; y < h; y++) {
            float fy = y * syF;
            int y0 = (int) fy;
            int y1 = Math.min(gh - 1, y0 + 1);
            float dy = fy - y0;
            for (int x = 0; x < w; x++) {
                float fx = x * sxF;
                int x0 = (int) fx;
                int x1 = Math.min(gw - 1, x0 + 1);
                float dx = fx - x0;
                int o0 = y0 * gw, o1 = y1 * gw;
                float top = sm[o0 + x0] + (sm[o0 + x1] - sm[o0 + x0]) * dx;
                float bot = sm[o1 + x0] + (sm[o1 + x1] - sm[o1 + x0]) * dx;
                // The estimate is clamped to at least 1.
                out[y * w + x] = Math.max(1f, top + (bot - top) * dy);
            }
        }
        return out;
    }

    /** Gradient magnitude as the mean of |f(x+1)-f(x-1)| and |f(y+1)-f(y-1)|; interior pixels only. */
    public static float[] sobelMag(float[] img, int w, int h) {
        // Uses central differences rather than Sobel kernels; border pixels stay 0. A horizontal
        // ramp rising 2 per pixel gives (4+0)/2 = 2.
        float[] out = new float[w * h];
        for (int y = 1; y < h - 1; y++) {
            int o = y * w;
            for (int x = 1; x < w - 1; x++) {
                int i = o + x;
                out[i] = (Math.abs(img[i + 1] - img[i - 1])
                        + Math.abs(img[i + w] - img[i - w])) * 0.5f;
            }
        }
        return out;
    }

    /** p-th percentile of a (non-mutated) float array. */
    public static float percentile(float[] v, int n, float p) {
        if (n <= 0) return 0;
        // Only the first n values are copied and sorted, leaving the input untouched.
        float[] c = Arrays.copyOf(v, n);
        Arrays.sort(c);
        // Nearest rank by rounding, e.g. n=11 and p=90 gives index 9; p outside 0..100 is clamped
        // to the ends.
        int idx = Math.round((n - 1) * (p / 100f));
        return c[Math.max(0, Math.min(n - 1, idx))];
    }

    /** sRGB (0..255) -> CIELAB. */
    public static void rgbToLab(float r, float g, float b, float[] lab) {
        // sRGB -> linear
        double rl = linRgb(r / 255.0), gl = linRgb(g / 255.0), bl = linRgb(b / 255.0);
        // Linear RGB to XYZ, with X and Z divided by the D65 white point so that white gives
        // x=y=z=1, L=100 and a, b near 0.
        double x = (rl * 0.4124564 + gl * 0.3575761 + bl * 0.1804375) / 0.95047;
        double y = (rl * 0.2126729 + gl * 0.7151522 + bl * 0.0721750);
        double z = (rl * 0.0193339 + gl * 0.1191920 + bl * 0.9503041) / 1.08883;
        x = labF(x); y = labF(y); z = labF(z);
        lab[0] = (float) (116 * y - 16);
        lab[1] = (float) (500 * (x - y));
        lab[2] = (float) (200 * (y - z));
    }

    private static double linRgb(double c) {
        // Inputs are clamped to 0..1 first, so values outside 0..255 saturate.
        c = Math.max(0, Math.min(1, c));
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double labF(double t) {
        // Below the 0.008856 threshold a linear segment replaces the cube root to avoid its
        // infinite slope at zero.
        return t > 0.008856 ? Math.cbrt(t) : (903.3 * t + 16) / 116.0;
    }
}
