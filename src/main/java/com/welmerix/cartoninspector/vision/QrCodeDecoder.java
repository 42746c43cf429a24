/*
 * Finds a QR code in an RGB image and returns its byte-mode payload as a UTF-8 string, or null
 * when nothing decodes. The image is turned into a dark/light mask, which is scanned row by row
 * for finder-pattern run sequences; each hit is confirmed vertically and horizontally, and nearby
 * hits are merged into weighted centres. Each triple of strong centres is tested as a corner
 * layout: a version is guessed from their spacing, the module grid is sampled through a
 * homography, and the grid is read. Reading covers the format bits, unmasked zigzag codewords,
 * per-block Reed-Solomon correction over GF(256), and parsing of a single byte-mode segment.
 */
package com.welmerix.cartoninspector.vision;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Pure-Java QR code decoder (no third-party dependencies).
 *
 * <h3>Pipeline</h3>
 *  <ol>
 *      <li><b>Adaptive binarization</b> via integral image + local mean. Local
 *      thresholding handles uneven lighting.</li>
 *      <li><b>Finder pattern detection</b>: horizontal scan for the 1:1:3:1:1
 *      alternating run pattern, then vertical and horizontal cross-verification.
 *      Nearby confirmations are clustered into finder centers.</li>
 *      <li><b>Geometry</b>: estimate module size + version from the finder spread,
 *      with the corner finder taken as the vertex opposite the longest side.</li>
 *      <li><b>Perspective grid sampling</b>: forward homography (3 finder
 *      centres + the synthesized 4th) from module-grid coords to pixels;
 *      each module centre is sampled at the nearest pixel.</li>
 *      <li><b>Format info</b>: BCH-check.</li>
 *      <li><b>Reed-Solomon</b>: full Berlekamp-Massey + Chien + Forney error
 *      decoder over GF(256).</li>
 *      <li><b>Byte-mode bit stream</b>: parse into UTF-8 string.</li>
 *  </ol>
 *
 * <p>Tries every triple among the first 8 finder candidates. Only byte mode is
 * parsed; the payload bytes are interpreted as UTF-8.
 */
public final class QrCodeDecoder {

    /**
     * Only static methods exist, so instantiation is blocked.
     */
    private QrCodeDecoder() {}

    /**
     * Returns the first non-empty string any finder triple decodes to, or null for null or tiny
     * images and failed decodes.
     */
    public static String decode(RgbImage img) {
        // Anything under 40 pixels on a side cannot hold three finders plus a grid at the module
        // sizes accepted later.
        if (img == null || img.width < 40 || img.height < 40) return null;
        // Downsample very large images for speed.
        int max = Math.max(img.width, img.height);
        // Example: a 1520x1000 image gives s = 0.5 and is resized to 760x500; the 40-pixel floor
        // keeps thin images above the size check.
        if (max > 760) {
            float s = 760f / max;
            img = img.resizeBilinear(Math.max(40, Math.round(img.width * s)),
                    Math.max(40, Math.round(img.height * s)));
        }
        // The mask and the finder list both use the resized dimensions, so img.width and
        // img.height must be read after the resize.
        boolean[] bw = adaptiveBinarize(img);
        List<double[]> finders = findFinderPatterns(bw, img.width, img.height);
        if (finders.size() < 3) return null;
        // Finders arrive sorted by merge weight, so only the 8 strongest are combined, which is at
        // most 56 triples.
        int maxTriples = Math.min(finders.size(), 8);
        for (int a = 0; a < maxTriples; a++) {
            for (int b = a + 1; b < maxTriples; b++) {
                for (int c = b + 1; c < maxTriples; c++) {
                    String r = tryDecodeTriplet(bw, img.width, img.height,
                            finders.get(a), finders.get(b), finders.get(c));
                    // An empty payload is treated as failure so the remaining triples still get
                    // tried.
                    if (r != null && !r.isEmpty()) return r;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Binarization
    // ------------------------------------------------------------------

    private static boolean[] adaptiveBinarize(RgbImage img) {
        // Converts to luma and marks a pixel dark when it is more than 10 gray levels below the
        // mean of a square window around it; uniform regions therefore come out light.
        int W = img.width, H = img.height;
        float[] gray = new float[W * H];
        for (int i = 0; i < gray.length; i++) {
            int p = img.pixels[i];
            // Red, green and blue are taken from bits 16, 8 and 0 of each packed pixel and
            // weighted 0.299/0.587/0.114.
            gray[i] = 0.299f * ((p >> 16) & 0xFF)
                    + 0.587f * ((p >> 8) & 0xFF)
                    + 0.114f * (p & 0xFF);
        }
        // Integral image for fast window sums.
        double[] itg = new double[(W + 1) * (H + 1)];
        // itg has one extra leading row and column of zeros, so entry (y+1, x+1) holds the sum of
        // all gray values with row <= y and column <= x.
        for (int yy = 0; yy < H; yy++) {
            double rowSum = 0;
            for (int xx = 0; xx < W; xx++) {
                rowSum += gray[yy * W + xx];
                itg[(yy + 1) * (W + 1) + xx + 1] = itg[yy * (W + 1) + xx + 1] + rowSum;
            }
        }
        // win is the half-width of the window: a 700x700 image gives 700/14 = 50, so a 101x101
        // window; small images use at least 12.
        int win = Math.max(12, Math.min(W, H) / 14);
        boolean[] bw = new boolean[W * H];
        for (int yy = 0; yy < H; yy++) {
            // Windows are clipped at the borders instead of padded, so area must be recomputed per
            // pixel to keep the mean correct near edges.
            int y0 = Math.max(0, yy - win);
            int y1 = Math.min(H - 1, yy + win);
            for (int xx = 0; xx < W; xx++) {
                int x0 = Math.max(0, xx - win);
                int x1 = Math.min(W - 1, xx + win);
                double s = itg[(y1 + 1) * (W + 1) + x1 + 1]
                        - itg[y0 * (W + 1) + x1 + 1]
                        - itg[(y1 + 1) * (W + 1) + x0]
                        + itg[y0 * (W + 1) + x0];
                int area = (x1 - x0 + 1) * (y1 - y0 + 1);
                // The four-corner lookup gives the clipped window sum in constant time regardless
                // of win.
                double mean = s / area;
                // Dark when clearly below the local mean.
                bw[yy * W + xx] = gray[yy * W + xx] < mean - 10;
            }
        }
        return bw;
    }

    // ------------------------------------------------------------------
    // Finder pattern detection
    // ------------------------------------------------------------------

    /** Quick check that five runs scaled as 1:1:3:1:1. */
    private static boolean checkRatio11311(int[] runs) {
        // Each run must be within 65 percent of one module of its expected size; the centre run is
        // allowed three times that slack.
        int total = runs[0] + runs[1] + runs[2] + runs[3] + runs[4];
        // Example: runs 2,2,6,2,2 give total 14, m = 2, v = 1.3, so outer runs must lie in (0.7,
        // 3.3) and the centre in (2.1, 9.9).
        if (total < 7) return false;
        float m = total / 7f;
        float v = m * 0.65f;
        return Math.abs(m - runs[0]) < v
                && Math.abs(m - runs[1]) < v
                && Math.abs(3f * m - runs[2]) < 3f * v
                && Math.abs(m - runs[3]) < v
                && Math.abs(m - runs[4]) < v;
    }

    /**
     * Scans every step-th row with a five-run window of alternating dark/light runs; each
     * 1:1:3:1:1 match is cross-checked and merged into a cluster list of {x, y, module, weight}.
     */
    private static List<double[]> findFinderPatterns(boolean[] bw, int W, int H) {
        List<double[]> finds = new ArrayList<double[]>();
        // Rows are skipped on tall images, e.g. H = 760 gives step 3, to bound work; the vertical
        // check recovers the exact centre row.
        int step = Math.max(1, H / 220);
        int[] runs = new int[5];
        for (int y = 0; y < H; y += step) {
            runs[0] = runs[1] = runs[2] = runs[3] = runs[4] = 0;
            // state also indexes runs, so runs[state] is always the run currently being extended.
            int state = 0; // even states count dark runs, odd states light runs
            for (int x = 0; x < W; x++) {
                boolean v = bw[y * W + x];
                if (v) {
                    if ((state & 1) == 1) state++;        // light run ends, next dark run starts
                    runs[state]++;
                } else {
                    // From state 0 a light pixel moves to state 1, so a light margin before the
                    // first dark run is counted in runs[1] with runs[0] = 0; that window fails the
                    // ratio test until the runs shift.
                    if ((state & 1) == 0) {
                        if (state == 4) {                 // five runs complete, ended by a light pixel
                            if (checkRatio11311(runs)) {
                                // x is the first light pixel after the last dark run, so stepping
                                // back over runs 4 and 3 and half of run 2 lands on the centre:
                                // runs 2,2,6,2,2 ending at x = 30 give cx = 23.
                                float cx = x - runs[4] - runs[3] - runs[2] * 0.5f;
                                float mod = (runs[0] + runs[1] + runs[2] + runs[3] + runs[4]) / 7f;
                                double[] found = verifyVerticalAndHorizontal(bw, W, H, Math.round(cx), y, mod);
                                if (found != null) mergeCluster(finds, found[0], found[1], found[2]);
                            }
                            // shift-left
                            runs[0] = runs[2];
                            runs[1] = runs[3];
                            runs[2] = runs[4];
                            runs[3] = 1;  // current light pixel
                            runs[4] = 0;
                            // The window slides by two runs, so the old third dark run becomes the
                            // first, and the light pixel just seen starts run 3; this keeps
                            // overlapping candidates in one pass.
                            state = 3;
                        } else {
                            state++;
                            runs[state]++;
                        }
                    } else {
                        runs[state]++;
                    }
                }
            }
        }
        // Sort by "confidence": merged weight, highest first.
        finds.sort(new Comparator<double[]>() {
            // Sorts by merge count, descending, so centres confirmed on many scan rows are tried
            // first.
            @Override public int compare(double[] p1, double[] p2) {
                return Double.compare(p2[3], p1[3]);
            }
        });
        return finds;
    }

    /** Cross-verify centre via vertical and horizontal run analysis. Returns
     *  {cx, cy, moduleSize}. Each run is counted up to a cap. */
    private static double[] verifyVerticalAndHorizontal(boolean[] bw, int W, int H, int cx, int cy, float cModule) {
        // Walks outward from (cx, cy) up and down, then left and right along the refined row;
        // returns null unless both directions show 1:1:3:1:1 and the vertical module size agrees
        // with the row scan.
        if (cx < 0 || cx >= W || cy < 0 || cy >= H) return null;
        // The candidate centre must lie on a dark pixel, since the walk starts inside the centre
        // run.
        if (!bw[cy * W + cx]) return null;
        // Each run stops at five estimated modules, e.g. cModule 3 caps runs at 15, so a long dark
        // edge cannot be read as one huge centre run.
        final int maxRun = Math.max(5, Math.round(5 * cModule));

        // Vertical run through cx.
        int[] vr = new int[5];
        int y = cy;
        // Upward the order is centre, light, outer dark; the downward walk mirrors it into
        // vr[2..4].
        while (y >= 0 && bw[y * W + cx] && vr[2] < maxRun) { vr[2]++; y--; }
        while (y >= 0 && !bw[y * W + cx] && vr[1] < maxRun) { vr[1]++; y--; }
        while (y >= 0 && bw[y * W + cx] && vr[0] < maxRun) { vr[0]++; y--; }
        y = cy + 1;
        while (y < H && bw[y * W + cx] && vr[2] < maxRun) { vr[2]++; y++; }
        while (y < H && !bw[y * W + cx] && vr[3] < maxRun) { vr[3]++; y++; }
        while (y < H && bw[y * W + cx] && vr[4] < maxRun) { vr[4]++; y++; }
        if (!checkRatio11311(vr)) return null;
        // y is the first row past the lower outer run, so the centre row is recovered the same way
        // as cx in the row scan.
        float vcy = y - vr[4] - vr[3] - vr[2] * 0.5f;
        float vM = (vr[0] + vr[1] + vr[2] + vr[3] + vr[4]) / 7f;
        // Rejects matches whose vertical module size differs by more than 45 percent from the
        // horizontal estimate, e.g. 2.0 versus 3.0.
        if (Math.abs(vM - cModule) > 0.45f * cModule) return null;

        // Horizontal run through (cx, vcy).
        int hy = Math.max(0, Math.min(H - 1, Math.round(vcy)));
        // The refined row is clamped because rounding vcy can reach H.
        int[] hr = new int[5];
        int x = cx;
        while (x >= 0 && bw[hy * W + x] && hr[2] < maxRun) { hr[2]++; x--; }
        while (x >= 0 && !bw[hy * W + x] && hr[1] < maxRun) { hr[1]++; x--; }
        while (x >= 0 && bw[hy * W + x] && hr[0] < maxRun) { hr[0]++; x--; }
        x = cx + 1;
        while (x < W && bw[hy * W + x] && hr[2] < maxRun) { hr[2]++; x++; }
        while (x < W && !bw[hy * W + x] && hr[3] < maxRun) { hr[3]++; x++; }
        while (x < W && bw[hy * W + x] && hr[4] < maxRun) { hr[4]++; x++; }
        if (!checkRatio11311(hr)) return null;
        // Only the centre x comes from this second pass; the returned module size averages the
        // vertical and horizontal estimates.
        float hcx = x - hr[4] - hr[3] - hr[2] * 0.5f;
        float hM = (hr[0] + hr[1] + hr[2] + hr[3] + hr[4]) / 7f;
        float moduleSize = (vM + hM) * 0.5f;
        return new double[] { hcx, vcy, moduleSize };
    }

    /**
     * Folds a confirmed centre into the first cluster within reach using a running mean weighted
     * by the cluster's hit count, or starts a new cluster.
     */
    private static void mergeCluster(List<double[]> finds, double x, double y, double mod) {
        for (double[] f : finds) {
            double d = Math.hypot(f[0] - x, f[1] - y);
            // Reach is 2.5 modules with a 6-pixel floor: module 4 allows 10 pixels, module 2
            // allows 6.
            if (d < Math.max(6, f[2] * 2.5)) {
                double w = f[3];
                f[0] = (f[0] * w + x) / (w + 1);
                f[1] = (f[1] * w + y) / (w + 1);
                f[2] = (f[2] * w + mod) / (w + 1);
                f[3] = w + 1;
                return;
            }
        }
        // The fourth element counts merged hits and is the sort key used for trying triples.
        finds.add(new double[] { x, y, mod, 1.0 });
    }

    // ------------------------------------------------------------------
    // Triple → sample → decode
    // ------------------------------------------------------------------

    private static String tryDecodeTriplet(boolean[] bw, int W, int H,
                                           double[] f1, double[] f2, double[] f3) {
        // TL is the vertex opposite the longest side (the right angle).
        double d12 = Math.hypot(f1[0] - f2[0], f1[1] - f2[1]);
        double d13 = Math.hypot(f1[0] - f3[0], f1[1] - f3[1]);
        double d23 = Math.hypot(f2[0] - f3[0], f2[1] - f3[1]);
        double[] tl, p, q;
        // Example: centres at (0,0), (100,0), (0,100) give d23 of about 141 as the longest side,
        // so f1 becomes the corner.
        if (d23 >= d12 && d23 >= d13)      { tl = f1; p = f2; q = f3; }
        else if (d13 >= d12 && d13 >= d23) { tl = f2; p = f1; q = f3; }
        else                               { tl = f3; p = f1; q = f2; }
        // Cross-product sign decides which of the other two is TR and which BL.
        double cross = (p[0] - tl[0]) * (q[1] - tl[1]) - (p[1] - tl[1]) * (q[0] - tl[0]);
        double[] tr, bl;
        // In image coordinates y grows downward: with tl = (0,0), p = (100,0) and q = (0,100),
        // cross = 10000 > 0, so p is TR and q is BL.
        if (cross > 0) {
            tr = p; bl = q;
        } else {
            tr = q; bl = p;
        }
        double moduleSize = (tl[2] + tr[2] + bl[2]) / 3.0;
        // Below about 1.2 pixels per module the nearest-pixel sampling cannot separate modules.
        if (moduleSize < 1.2) return null;

        double distTR = Math.hypot(tr[0] - tl[0], tr[1] - tl[1]);
        double distBL = Math.hypot(bl[0] - tl[0], bl[1] - tl[1]);
        // Sanity: both legs long enough and of comparable length.
        if (distTR < moduleSize * 10 || distBL < moduleSize * 10) return null;
        // The two legs must be within 35 percent of each other; a triple spanning two different
        // codes usually fails this.
        double ratio = Math.max(distTR, distBL) / Math.min(distTR, distBL);
        if (ratio > 1.35) return null;

        // Finder centres sit 3.5 modules from each edge, so a leg spans N - 7 modules and v = (N -
        // 17) / 4; legs of 14 modules give N = 21 and v = 1.
        int estVersion = (int) Math.round(((distTR + distBL) * 0.5 / moduleSize + 7.0 - 17.0) / 4.0);
        int[] guesses = { estVersion, estVersion - 1, estVersion + 1 };
        for (int v : guesses) {
            // Only versions 1 to 6 have table entries, so out-of-range guesses are skipped.
            if (v < 1 || v > 6) continue;
            int N = 17 + 4 * v;
            // Forward map grid -> pixel using 4 corner correspondences.
            // Grid:  TL finder spans rows/cols 0..6, so its centre is at (3.5, 3.5).
            // TR finder centres at column N-3.5; BL the same for rows.
            // The fourth corner (bR) is synthesised as TL + (TR - TL) + (BL - TL).
            double brX = tr[0] + bl[0] - tl[0];
            double brY = tr[1] + bl[1] - tl[1];
            // Grid coordinates are in modules with (0,0) at the outer corner, so 3.5 is the centre
            // of a 7-module finder.
            double margin = 3.5;
            double farCoord = N - 3.5;
            double[][] src = {
                { margin, margin },
                { farCoord, margin },
                { margin, farCoord },
                { farCoord, farCoord },
            };
            double[][] dst = {
                { tl[0], tl[1] },
                { tr[0], tr[1] },
                { bl[0], bl[1] },
                { brX, brY },
            };
            // src is mapped onto dst, so applying h to a grid coordinate yields a pixel position;
            // a null result skips this version guess.
            double[] h = Math2D.solveHomography(src, dst);
            if (h == null) continue;

            int[][] mod = new int[N][N];
            double[] out = new double[2];
            for (int r = 0; r < N; r++) {
                for (int c = 0; c < N; c++) {
                    // Module (r, c) is sampled at its centre, (c + 0.5, r + 0.5) in grid units.
                    Math2D.applyH(h, c + 0.5, r + 0.5, out);
                    int px = Math.round((float) out[0]);
                    int py = Math.round((float) out[1]);
                    // Modules that project outside the image keep 0, so they read as light.
                    if (px < 0 || px >= W || py < 0 || py >= H) continue;
                    mod[r][c] = bw[py * W + px] ? 1 : 0;
                }
            }
            // A decode that fails at this version lets the loop try the neighbouring guess.
            String res = decodeGrid(mod, v);
            if (res != null) return res;
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Grid decode: format info -> data extraction -> RS -> payload
    // ------------------------------------------------------------------

    /** ISO/IEC 18004 (BCH(15,5)) masked format info bits. 0..31 codes. */
    private static int decodeFormatInfo(int raw15) {
        // Removes the fixed XOR mask, then finds the 5-bit code whose 15-bit encoding (code
        // shifted left 10 plus its remainder by 0x537) differs in the fewest bits; returns -1 if
        // no code is within 3 bits.
        int masked = raw15 ^ 0x5412;
        int best = -1;
        // Starting at 4 means only distances 0 to 3 are accepted; ties keep the lower code because
        // the comparison is strict.
        int bestD = 4;
        for (int code = 0; code < 32; code++) {
            int v = code << 10;
            int rem = v;
            // Polynomial long division in GF(2): each set bit from 14 down to 10 cancels with a
            // shifted divisor, leaving the 10-bit remainder.
            for (int i = 14; i >= 10; i--) {
                if (((1 << i) & rem) != 0) rem ^= 0x537 << (i - 10);
            }
            int c = v | rem;
            int d = Integer.bitCount(c ^ masked);
            if (d < bestD) {
                bestD = d; best = code;
            }
        }
        return best; // ec_level<<3 | mask
    }

    /**
     * m is the 3-bit mask number, y the row and x the column; true means the module at that
     * position is inverted.
     */
    private static boolean maskCond(int m, int y, int x) {
        switch (m) {
            case 0: return ((y + x) & 1) == 0;
            case 1: return (y & 1) == 0;
            case 2: return x % 3 == 0;
            case 3: return (y + x) % 3 == 0;
            case 4: return ((y / 2 + x / 3) & 1) == 0;
            case 5: return ((y * x) % 2 + (y * x) % 3) == 0;
            case 6: return (((y * x) % 2 + (y * x) % 3) & 1) == 0;
            default: return (((y + x) % 2 + (y * x) % 3) & 1) == 0;
        }
    }

    /** Spec table: [N, total_data, ec_per_block, num_blocks] for v≤6.
     *  EC levels L and M only. */
    private static final int[][] SPEC_M = {
        null,
        { 21, 16, 10, 1 },
        { 25, 28, 16, 1 },
        { 29, 44, 26, 1 },
        { 33, 64, 18, 2 },
        { 37, 86, 24, 2 },
        { 41, 108, 16, 4 },
    };
    /**
     * Both tables are indexed by version, entry 0 unused, and list [N, data codewords, EC
     * codewords per block, block count]; blocks share the data equally.
     */
    private static final int[][] SPEC_L = {
        null,
        { 21, 19, 7, 1 },
        { 25, 34, 10, 1 },
        { 29, 55, 15, 1 },
        { 33, 80, 20, 1 },
        { 37, 108, 26, 1 },
        { 41, 136, 18, 2 },
    };

    /**
     * Alignment centre coordinates per version; every pair of values is a centre, so version 1 has
     * none.
     */
    private static final int[][] ALIGN_POS = {
        null,
        {},
        { 6, 18 },
        { 6, 22 },
        { 6, 26 },
        { 6, 30 },
        { 6, 34 },
    };

    /**
     * Reads format bits, skips function modules, collects unmasked codewords in zigzag order,
     * de-interleaves and corrects each block, then parses one byte-mode segment.
     */
    private static String decodeGrid(int[][] mod, int v) {
        int N = mod.length;
        // Format info from the copy around the top-left finder, most significant bit first.
        int[][] fmtPos = {
            { 8, 0 }, { 8, 1 }, { 8, 2 }, { 8, 3 }, { 8, 4 }, { 8, 5 },
            { 8, 7 }, { 8, 8 }, { 7, 8 }, { 5, 8 }, { 4, 8 }, { 3, 8 },
            { 2, 8 }, { 1, 8 }, { 0, 8 },
        };
        // Packs 15 modules, first position as the highest bit, around the top-left finder,
        // skipping the timing modules at row 6 and column 6.
        int raw = 0;
        for (int i = 0; i < 15; i++) {
            raw = (raw << 1) | mod[fmtPos[i][0]][fmtPos[i][1]];
        }
        int fi = decodeFormatInfo(raw);
        // Only format codes 0 and 1 select a table below; other error-correction levels return
        // null.
        if (fi < 0) return null;
        int ecCode = (fi >> 3) & 0x3;
        int maskRef = fi & 0x7;
        int[] spec;
        if (ecCode == 0) spec = SPEC_M[v];
        else if (ecCode == 1) spec = SPEC_L[v];
        else return null; // H and Q not supported here
        // Index 0 of each table is null, so this rejects version 0.
        if (spec == null) return null;
        int totalData = spec[1];
        int ecPerBlock = spec[2];
        int numBlocks = spec[3];
        // Example v6 with code 0: 108 data codewords in 4 blocks give 27 per block, and
        // totalCodewords = 4*16 + 108 = 172.
        int dataPerBlock = totalData / numBlocks;
        int totalCodewords = ecPerBlock * numBlocks + totalData;

        // Build a reserved (function-pattern) mask.
        boolean[][] reserved = new boolean[N][N];
        // Each 9x9 (or 9x8 / 8x9) corner covers a finder, its separator and the adjacent format
        // modules, so the zigzag read skips them.
        for (int i = 0; i < 9; i++)
            for (int j = 0; j < 9; j++) reserved[i][j] = true;          // top-left finder + sep
        for (int i = 0; i < 9; i++)
            for (int j = N - 8; j < N; j++) reserved[i][j] = true;      // top-right finder + sep
        for (int i = N - 8; i < N; i++)
            for (int j = 0; j < 9; j++) reserved[i][j] = true;          // bottom-left finder + sep
        // Row 6 and column 6 carry timing patterns across the whole symbol.
        for (int i = 0; i < N; i++) {
            reserved[6][i] = true;                                       // horizontal timing line
            reserved[i][6] = true;                                       // vertical timing line
        }
        // Alignment patterns (only the ones not overlapping finders).
        int[] pos = ALIGN_POS[v];
        for (int ay : pos) {
            for (int ax : pos) {
                // Pairs at a finder corner are skipped, which for versions 2 to 6 leaves one 5x5
                // pattern at (far, far).
                if (ay < 9 && ax < 9) continue;
                if (ay < 9 && ax > N - 9) continue;
                if (ay > N - 9 && ax < 9) continue;
                for (int dy = -2; dy <= 2; dy++)
                    for (int dx = -2; dx <= 2; dx++)
                        reserved[ay + dy][ax + dx] = true;
            }
        }

        // Zigzag read codewords from bottom-right, going up/down two columns at a time.
        int totalBits = totalCodewords * 8;
        // One bit per codeword bit, most significant first, filled in placement order.
        int[] bits = new int[totalBits];
        int bi = 0;
        int col = N - 1;
        boolean upward = true;
        // Columns are consumed in pairs, right then left, alternating upward and downward passes
        // from the bottom-right.
        while (col > 0 && bi < totalBits) {
            // Column 6 is the vertical timing line, so a pair starting there shifts one column
            // left.
            if (col == 6) col--;
            for (int i = 0; i < N && bi < totalBits; i++) {
                int row = upward ? (N - 1 - i) : i;
                for (int dc = 0; dc >= -1 && bi < totalBits; dc--) {
                    int x = col + dc;
                    if (reserved[row][x]) continue;
                    int bit = mod[row][x];
                    // Masking is undone by flipping the bits where the mask condition holds.
                    if (maskCond(maskRef, row, x)) bit ^= 1;
                    bits[bi++] = bit;
                }
            }
            col -= 2;
            upward = !upward;
        }
        // Too few free modules for the version means the grid or version guess is wrong.
        if (bi < totalBits) return null;

        // Reassemble codewords.
        int[] cw = new int[totalCodewords];
        // Eight consecutive bits, first bit highest, form each codeword.
        for (int i = 0; i < totalCodewords; i++) {
            int b = 0;
            for (int j = 0; j < 8; j++) b = (b << 1) | bits[i * 8 + j];
            cw[i] = b;
        }
        // De-interleave + RS-correct each block, then concatenate data.
        int[] dataCw = new int[totalData];
        int di = 0;
        for (int b = 0; b < numBlocks; b++) {
            int[] block = new int[dataPerBlock + ecPerBlock];
            // Data codewords are interleaved block by block: with 4 blocks, block 1 takes cw[1],
            // cw[5], cw[9] and so on; EC codewords follow the same pattern after totalData.
            for (int i = 0; i < dataPerBlock; i++) block[i] = cw[i * numBlocks + b];
            for (int i = 0; i < ecPerBlock; i++) block[dataPerBlock + i] = cw[i * numBlocks + totalData + b];
            // One uncorrectable block fails the whole grid.
            if (!rsCorrect(block, ecPerBlock)) return null;
            for (int i = 0; i < dataPerBlock; i++) dataCw[di++] = block[i];
        }

        // Parse data stream as bit reader: mode + count + payload.
        int[] dbits = new int[totalData * 8];
        // Corrected data is expanded back to bits so mode and length fields can be read
        // independent of byte boundaries.
        for (int i = 0; i < totalData; i++) {
            int b = dataCw[i];
            for (int j = 0; j < 8; j++) dbits[i * 8 + j] = (b >> (7 - j)) & 1;
        }
        int p = 0;
        // The first 4 bits select the mode; only mode 4 is parsed.
        int mode = readBits(dbits, p, 4); p += 4;
        if (mode != 0x4) return null;       // expecting byte mode
        int count = readBits(dbits, p, 8); p += 8;
        // The 4-bit mode and 8-bit count occupy 12 bits, so count bytes must fit after them in the
        // data bits.
        if (count <= 0 || count * 8 + 12 > dbits.length) return null;
        byte[] payload = new byte[count];
        for (int i = 0; i < count; i++) {
            payload[i] = (byte) readBits(dbits, p, 8);
            p += 8;
        }
        // Only the first segment is read; any later bits are ignored.
        return new String(payload, StandardCharsets.UTF_8);
    }

    /**
     * Reads n bits as an unsigned integer, first bit highest; callers ensure p + n stays within
     * the array.
     */
    private static int readBits(int[] bits, int p, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v = (v << 1) | bits[p + i];
        return v;
    }

    // ------------------------------------------------------------------
    // GF(256) tables + Reed-Solomon decoder
    // ------------------------------------------------------------------

    private static final int POLY = 0x11D;
    /**
     * EXP[i] is the field generator to the power i; LOG is its inverse on nonzero values;
     * reduction uses POLY.
     */
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];
    static {
        // Doubling x and reducing by POLY whenever bit 8 is set walks through all 255 nonzero
        // elements.
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = x;
            LOG[x] = i;
            x <<= 1;
            if ((x & 0x100) != 0) x ^= POLY;
        }
        // EXP repeats past 255 so gfMul can index LOG[a] + LOG[b], at most 508, without a modulo.
        for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
    }
    /**
     * Zero has no logarithm, so it is handled before the table lookup.
     */
    private static int gfMul(int a, int b) {
        if (a == 0 || b == 0) return 0;
        return EXP[LOG[a] + LOG[b]];
    }
    /**
     * Relies on a nonzero argument, since LOG[0] holds no real logarithm.
     */
    private static int gfInv(int a) { return EXP[255 - LOG[a]]; }

    /**
     * Corrects up to nEc / 2 symbol errors in place; returns false when the error locator, root
     * count or final syndromes are inconsistent.
     */
    private static boolean rsCorrect(int[] block, int nEc) {
        int n = block.length;
        int[] S = new int[nEc];
        boolean any = false;
        for (int i = 0; i < nEc; i++) {
            int val = 0;
            // block[0] is the highest-degree coefficient, so Horner evaluation at EXP[i] gives
            // syndrome i starting from the generator's power 0.
            int e = EXP[i]; // alpha^i
            for (int j = 0; j < n; j++) val = gfMul(val, e) ^ block[j];
            S[i] = val;
            if (val != 0) any = true;
        }
        // All syndromes zero means the block is already a codeword.
        if (!any) return true;

        // Berlekamp-Massey
        int[] sigma = new int[nEc + 1];
        int[] prev = new int[nEc + 1];
        // sigma is the current locator, prev the locator saved at the last length change, b its
        // discrepancy and gap how far prev must be shifted.
        sigma[0] = 1; prev[0] = 1;
        int L = 0;
        int b = 1;
        int gap = 1;
        for (int n0 = 0; n0 < nEc; n0++) {
            int d = S[n0];
            for (int i = 1; i <= L; i++) d ^= gfMul(sigma[i], S[n0 - i]);
            // A zero discrepancy keeps sigma and only widens the shift for the next correction.
            if (d == 0) { gap++; continue; }
            int[] tmp = sigma.clone();
            int coef = gfMul(d, gfInv(b));
            // Subtracts coef * x^gap * prev, which cancels the current discrepancy.
            for (int i = 0; i + gap <= nEc; i++) sigma[i + gap] ^= gfMul(coef, prev[i]);
            // When the locator must grow, the old sigma becomes the new prev and L, the number of
            // assumed errors, is updated.
            if (2 * L <= n0) {
                L = n0 + 1 - L;
                b = d;
                prev = tmp;
                gap = 1;
            } else {
                gap++;
            }
        }
        // More than nEc / 2 errors cannot be corrected.
        if (L > nEc / 2) return false;

        // Chien search: error at position index p if sigma(alpha^-(n-1-p)) = 0.
        List<Integer> roots = new ArrayList<Integer>();
        // Position p holds the coefficient of x^(n-1-p), so its error locator root is that power's
        // inverse.
        for (int p = 0; p < n; p++) {
            int exp = (n - 1) - p;
            int xv = EXP[255 - exp];
            int val = sigma[0];
            int pow = xv;
            for (int i = 1; i <= L; i++) {
                val ^= gfMul(sigma[i], pow);
                pow = gfMul(pow, xv);
            }
            if (val == 0) roots.add(p);
        }
        // The root count must equal the degree L; otherwise the locator does not describe real
        // positions.
        if (roots.size() != L) return false;

        // Forney: omega(x) = (S(x) * sigma(x)) mod x^nEc
        int[] omega = new int[nEc];
        // Only terms below x^nEc are kept, so omega needs S indices up to i alone.
        for (int i = 0; i < nEc; i++) {
            int v = 0;
            for (int j = 0; j <= Math.min(i, L); j++) v ^= gfMul(sigma[j], S[i - j]);
            omega[i] = v;
        }
        for (int p : roots) {
            int exp = (n - 1) - p;
            int xv = EXP[255 - exp];
            int num = 0;
            int pow = 1;
            for (int i = 0; i < nEc; i++) {
                num ^= gfMul(omega[i], pow);
                pow = gfMul(pow, xv);
            }
            int den = 0;
            int pow2 = 1;
            // In GF(2^m) the formal derivative keeps only odd terms, so summing sigma[i] *
            // xv^(i-1) over odd i evaluates sigma' at xv.
            for (int i = 1; i <= L; i += 2) {
                den ^= gfMul(sigma[i], pow2);
                pow2 = gfMul(pow2, gfMul(xv, xv));
            }
            if (den == 0) return false;
            // Because syndromes start at power 0, the Forney value is multiplied by X = EXP[exp]
            // to get the error value.
            int magnitude = gfMul(EXP[exp], gfMul(num, gfInv(den)));
            block[p] ^= magnitude;
        }
        // Verify all syndromes are zero now.
        for (int i = 0; i < nEc; i++) {
            // Recomputing syndromes rejects corrections that landed on a different codeword than
            // the one sent.
            int val = 0;
            int e = EXP[i];
            for (int j = 0; j < n; j++) val = gfMul(val, e) ^ block[j];
            if (val != 0) return false;
        }
        return true;
    }
}
