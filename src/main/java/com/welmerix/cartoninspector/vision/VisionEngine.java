/*
 * Compares a camera photo of a printed carton against a reference image and reports graded defects
 * with an overall verdict. inspect drives everything: it brings the reference to a working
 * resolution, caps the photo's size and can white-balance it, extracts per-pixel feature maps,
 * picks the best quarter-turn rotation, and estimates a reference-to-photo homography that warps
 * the photo onto the reference grid. The darkness maps are then refined by small local shifts per
 * tile and per text line. Several detectors then run in turn: hard ink differences, a UPC-A
 * barcode comparison, faint halo ghosting, local blur, ink fade and colour difference. All helpers
 * are static and keep no state between calls; arrays are row-major, indexed y * width + x.
 */
package com.welmerix.cartoninspector.vision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * 纸箱印刷视觉检测核心引擎。
 */
public class VisionEngine {

    // ── 内部图像特征层 ──
    private static class Features {
        /**
         * Feature maps for one image, each of length width * height. darkness is ink strength in
         * 0..1, structure adds 0.35 on coloured pixels so coloured areas also weigh in alignment,
         * and gradient is a Sobel magnitude scaled into 0..1. The norm* channels are
         * background-normalised 0..255 values, or raw values for synthetic artwork. colored marks
         * strongly saturated pixels, and rawDarkBg marks dark tinted areas that reach the image
         * border; it stays null on the synthetic path.
         */
        int width, height;
        boolean[] colored;
        float[] gradient;
        float[] structure;
        float[] darkness;
        float[] normRed, normGreen, normBlue, normGray;
        boolean[] rawDarkBg;
        boolean isSynthetic;
    }

    // ── 阈值 ──
    public static class Thresholds {
        /**
         * These defaults are the middle setting, which forSensitivity returns for any value other
         * than "strict" or "loose". A difference blob must pass both hardMinPx and hardPeakDiff to
         * become a HARD defect. faintGhostMean is compared with the 85th percentile of ghost
         * intensity in a tile. blurDropRatio and inkFadeRatio are fractional drops against a
         * baseline, and colorDeltaE is a CIELAB distance.
         */
        public int hardMinPx = 18;
        public float hardPeakDiff = 0.48f;
        public float faintGhostMean = 0.085f;
        public float blurDropRatio = 0.28f;
        public float inkFadeRatio = 0.22f;
        public float colorDeltaE = 5.0f;

        /**
         * Returns a new object on every call, so callers may edit it. The comparison is made on
         * the string literal, so a null or unknown value yields the defaults rather than an
         * exception. "strict" lowers every limit, so more defects are reported, and "loose" raises
         * them.
         */
        public static Thresholds forSensitivity(String sens) {
            Thresholds t = new Thresholds();
            if ("strict".equals(sens)) {
                t.hardMinPx = 14;
                t.hardPeakDiff = 0.44f;
                t.faintGhostMean = 0.065f;
                t.blurDropRatio = 0.2f;
                t.inkFadeRatio = 0.16f;
                t.colorDeltaE = 3.5f;
            } else if ("loose".equals(sens)) {
                t.hardMinPx = 28;
                t.hardPeakDiff = 0.56f;
                t.faintGhostMean = 0.115f;
                t.blurDropRatio = 0.36f;
                t.inkFadeRatio = 0.30f;
                t.colorDeltaE = 7.5f;
            }
            return t;
        }
    }

    public static class RoiConfig {
        /**
         * All boxes are normalised [x0, y0, x1, y1] fractions of the image size. inspectBoxes
         * limit the checked area, and an empty list means the whole image. maskBoxes are cut out
         * afterwards. colorSwatches replace the automatic coloured region in the colour check.
         * calibStrip is read in the photo's own coordinates before rotation and alignment, and is
         * used only when it has exactly four values.
         */
        public List<float[]> inspectBoxes = new ArrayList<>();
        public List<float[]> maskBoxes = new ArrayList<>();
        public List<float[]> colorSwatches = new ArrayList<>();
        public float[] calibStrip = null;
    }

    /**
     * Coordinates are working-resolution pixels. For pixel-difference defects, x1 and y1 are the
     * last differing pixel; for tile warnings they are the exclusive tile end. id and bboxNorm are
     * filled only after the final sort, with id counting from 1.
     */
    public static class Defect {
        public int id;
        public String severity;
        public String type;
        public String label;
        public int x0, y0, x1, y1;
        public int extraPx, missingPx, totalPx;
        public float score;
        public String detail;
        public float[] bboxNorm; // [x0,y0,x1,y1]
    }

    /**
     * verdict is "NG" when any HARD defect exists, else "WARN" when any warning exists, else "OK".
     * mainDeltaE stays -1 when no colour sample had enough pixels. autoRotatedDeg is the clockwise
     * rotation applied to the photo. The three image fields are all workW by workH.
     */
    public static class InspectionResult {
        public String mode;
        public List<Defect> defects = new ArrayList<>();
        public int hardCount, warnCount;
        public String verdict;
        public String barcodeExpected = "", barcodeDecoded = "";
        public int barcodeMatch = -1; // -1: no expected, 1: match, 0: mismatch or not decoded
        public int autoRotatedDeg = 0;
        public float mainDeltaE = -1f;
        public float maxFaintGhosting = 0;
        public float worstBlurDropPct = 0;
        public float worstInkFadePct = 0;
        public long elapsedMs = 0;
        public int workW, workH;
        public RgbImage refWork;
        public RgbImage alignedPhoto;
        public RgbImage overlayImage;
        public boolean calibrated = false;
    }

    // ────────────────── 主入口 ──────────────────
    public static InspectionResult inspect(RgbImage refImg, RgbImage photoImg, String mode,
                                           RoiConfig roiCfg, Thresholds thresholds, String expectedBarcode) {
        long t0 = System.currentTimeMillis();
        // Design mode changes several steps: the reference may take the synthetic feature path,
        // blur and fade are judged against the median tile instead of 1.0, and colour differences
        // become warnings only when a calibration strip was applied. A null config or null
        // thresholds fall back to defaults.
        boolean isDesign = "design".equals(mode);
        if (roiCfg == null) roiCfg = new RoiConfig();
        if (thresholds == null) thresholds = new Thresholds();

        // 统一工作分辨率
        float scaleRef = 1f;
        // Reference widths below 640 are enlarged to 768, widths above 1024 are reduced to 960,
        // and widths in between keep their size. The same factor is applied to the height, so the
        // aspect ratio holds. Example: a 500 x 400 reference gets scale 1.536 and becomes 768 x
        // 614; a 2000 x 1500 one gets 0.48 and becomes 960 x 720.
        if (refImg.width < 640) scaleRef = 768f / refImg.width;
        else if (refImg.width > 1024) scaleRef = 960f / refImg.width;

        int workW = Math.round(refImg.width * scaleRef);
        int workH = Math.round(refImg.height * scaleRef);
        RgbImage ref = refImg.resizeBilinear(workW, workH);

        // The photo is only ever shrunk, so its longest side ends up at most 1440. A 4000 x 3000
        // photo scales by 0.36 to 1440 x 1080. Its size stays independent of the working grid
        // because the homography absorbs the scale.
        int maxPhoto = Math.max(photoImg.width, photoImg.height);
        RgbImage photo = photoImg;
        if (maxPhoto > 1440) {
            float scalePhoto = 1440f / maxPhoto;
            int nw = Math.round(photo.width * scalePhoto);
            int nh = Math.round(photo.height * scalePhoto);
            photo = photo.resizeBilinear(nw, nh);
        }

        boolean calibApplied = false;
        // Calibration runs on the scaled, still unrotated photo and before feature extraction, so
        // every later map of the photo sees the corrected colours. A strip too small or too dark
        // returns the photo itself, which counts as not calibrated.
        if (roiCfg.calibStrip != null && roiCfg.calibStrip.length == 4) {
            RgbImage uncalibrated = photo;
            photo = applyCalibrationStrip(photo, roiCfg.calibStrip);
            calibApplied = photo != uncalibrated;
        }

        // Only the reference can take the synthetic path; the photo always goes through background
        // normalisation.
        Features fRef = extractFeatures(ref, isDesign);
        Features fPhoto = extractFeatures(photo, false);

        // The photo features are rebuilt after rotation because every map is tied to the old pixel
        // grid and size.
        int rot = detectBestRotationCW(fRef, fPhoto);
        if (rot != 0) {
            photo = photo.rotateCW(rot);
            fPhoto = extractFeatures(photo, false);
        }

        // H maps working coordinates to photo coordinates, as buildValidWarpMask shows by
        // projecting each working pixel into the photo. The warped photo has the reference's size,
        // so from here on both images share one index space. validWarp is false wherever the
        // source point falls outside the photo or within 10 px of its border.
        double[] H = alignHomography(fRef, fPhoto);
        RgbImage photoAligned = Math2D.warpPerspectiveRgb(photo, H, workW, workH);
        boolean[] validWarp = buildValidWarpMask(photo.width, photo.height, H, workW, workH);
        Features fAligned = extractFeatures(photoAligned, false);

        // ── 差异检测 ──
        float[] refSmooth = Math2D.boxBlur(fRef.darkness, workW, workH, fRef.isSynthetic ? 2 : 1);
        float[] alignedSmooth = Math2D.boxBlur(fAligned.darkness, workW, workH, 1);
        // rawAlignedDarkness is the accumulator that accepted local shifts overwrite, while
        // alignedSmooth stays untouched. Every shift search and resample therefore reads the
        // globally warped data, and shifts from the tile pass and the text-band pass never stack.
        float[] rawAlignedDarkness = alignedSmooth.clone();

        // Tiles are 110 px. The shift is estimated on the tile grown by 45 px on each side but
        // written back only on the tile itself. Example: the tile at tx = 110 covers x 110..219
        // and searches x 65..264, clipped at the image edges.
        int crop = 110;
        int overlap = 45;
        for (int ty = 0; ty < workH; ty += crop) {
            for (int tx = 0; tx < workW; tx += crop) {
                int y0 = ty, y1 = Math.min(workH, ty + crop);
                int x0 = tx, x1 = Math.min(workW, tx + crop);
                int py0 = Math.max(0, y0 - overlap);
                int py1 = Math.min(workH, y1 + overlap);
                int px0 = Math.max(0, x0 - overlap);
                int px1 = Math.min(workW, x1 + overlap);

                // Tiles where the reference is almost blank (mean darkness below 0.025) have
                // nothing to correlate and are skipped.
                if (regionMean(refSmooth, workW, px0, py0, px1, py1) < 0.025f) continue;
                // The result is read as x shift, y shift and match score. A shift is kept only
                // when the score is above 0.6 and both components are within 4 px, which limits
                // this pass to residual misregistration.
                float[] sh = Math2D.findShiftFFT(refSmooth, workW, alignedSmooth, workW, px0, py0, px1 - px0, py1 - py0, 5);
                if (sh[2] > 0.6f && Math.abs(sh[0]) <= 4 && Math.abs(sh[1]) <= 4) {
                    // The shift is applied only if it lowers the squared error against the
                    // reference over the core tile.
                    applyLocalShiftIfBetter(refSmooth, alignedSmooth, rawAlignedDarkness, workW, workH, x0, y0, x1, y1, sh[0], sh[1]);
                }
            }
        }

        // 按文字行带再做一次局部对齐
        int row = 0;
        // Second pass: a reference row counts as inked when more than 4 of its pixels have
        // darkness above 0.35, and runs of inked rows form bands. Bands 12 to 48 rows tall are
        // treated as text lines and get their own shift, which can follow distortion along a whole
        // line that fixed tiles would split.
        int bandY0 = -1;
        while (row < workH) {
            boolean rowHasInk = false;
            int rowInkCt = 0;
            for (int x = 0; x < workW; x++) {
                if (fRef.darkness[row * workW + x] > 0.35f) rowInkCt++;
            }
            rowHasInk = rowInkCt > 4;

            // The first inked row opens a band; later inked rows just advance until a blank row or
            // the last row is reached.
            if (rowHasInk && bandY0 == -1) {
                bandY0 = row;
                row++;
                continue;
            }
            if (!rowHasInk || row == workH - 1) {
                if (bandY0 != -1) {
                    // At the last row, an inked band is closed at workH so that row is included;
                    // otherwise the blank row is the exclusive end. Example: inked rows 100..119
                    // followed by blank row 120 give bandY1 = 120 and bandH = 20, which is
                    // accepted.
                    int bandY1 = rowHasInk ? workH : row;
                    int bandH = bandY1 - bandY0;
                    if (bandH >= 12 && bandH <= 48) {
                        int bandX0 = -1, bandX1 = -1;
                        // The horizontal extent runs from the first to the last column with more
                        // than one inked pixel inside the band, so gaps between words stay inside
                        // a single span.
                        for (int x = 0; x < workW; x++) {
                            int cSlice = 0;
                            for (int yy = bandY0; yy < bandY1; yy++) {
                                if (fRef.darkness[yy * workW + x] > 0.35f) cSlice++;
                            }
                            if (cSlice > 1) {
                                if (bandX0 == -1) bandX0 = x;
                                bandX1 = x;
                            }
                        }
                        // Spans of 10 px or less are dropped. The window grows by 5 px vertically
                        // and 15 px horizontally, and this pass allows shifts up to 5 px. Because
                        // of the accumulator test, a band shift replaces a tile shift only where
                        // it fits better.
                        if (bandX0 != -1 && bandX1 - bandX0 > 10) {
                            int ey0 = Math.max(0, bandY0 - 5);
                            int ey1 = Math.min(workH, bandY1 + 5);
                            int ex0 = Math.max(0, bandX0 - 15);
                            int ex1 = Math.min(workW, bandX1 + 15);
                            float[] sh = Math2D.findShiftFFT(refSmooth, workW, alignedSmooth, workW, ex0, ey0, ex1 - ex0, ey1 - ey0, 6);
                            if (sh[2] > 0.6f && Math.abs(sh[0]) <= 5 && Math.abs(sh[1]) <= 5) {
                                applyLocalShiftIfBetter(refSmooth, alignedSmooth, rawAlignedDarkness, workW, workH, ex0, ey0, ex1, ey1, sh[0], sh[1]);
                            }
                        }
                    }
                }
                // The band is reset whether or not it was used, so the next inked row starts a new
                // one.
                bandY0 = -1;
            }
            row++;
        }

        // validMask starts from the ROI boxes. It then loses pixels with no valid warp source and
        // pixels within 6 px of dark border-connected background in either image. rawDarkBg is
        // null for synthetic artwork, so in that case only the photo's dark background is
        // excluded.
        boolean[] validMask = buildRoiMask(workW, workH, roiCfg);
        boolean[] refDarkBgZone = fRef.rawDarkBg != null ? Math2D.dilateBool(fRef.rawDarkBg, workW, workH, 6) : null;
        boolean[] photoDarkBgZone = fAligned.rawDarkBg != null ? Math2D.dilateBool(fAligned.rawDarkBg, workW, workH, 6) : null;

        for (int i = 0; i < workW * workH; i++) {
            if (!validWarp[i]) validMask[i] = false;
            if (refDarkBgZone != null && refDarkBgZone[i]) validMask[i] = false;
            if (photoDarkBgZone != null && photoDarkBgZone[i]) validMask[i] = false;
        }

        List<Defect> allDefects = new ArrayList<>();
        // Ink masks thresholded at 0.22 and dilated by 2 px test whether ink exists nearby in the
        // other image. The looser 0.20 mask, dilated by 6 px, separates stray ink far from any
        // reference print from ink right next to it.
        boolean[] maskRef = thresholdBool(refSmooth, 0.22f);
        boolean[] maskAligned = thresholdBool(rawAlignedDarkness, 0.22f);
        boolean[] maskRefDil = Math2D.dilateBool(maskRef, workW, workH, 2);
        boolean[] maskAlignedDil = Math2D.dilateBool(maskAligned, workW, workH, 2);
        boolean[] maskRefLoose = thresholdBool(refSmooth, 0.20f);
        boolean[] maskRefLooseDil = Math2D.dilateBool(maskRefLoose, workW, workH, 6);

        // With a 1 px max filter, a pixel is called different only when it beats the darkest
        // neighbour in the other image, which absorbs one pixel of leftover misregistration.
        float[] refMaxFilt = Math2D.maxFilterFloat(refSmooth, workW, workH, 1);
        float[] alignedMaxFilt = Math2D.maxFilterFloat(rawAlignedDarkness, workW, workH, 1);

        boolean[] extraMask = new boolean[workW * workH];
        boolean[] missingMask = new boolean[workW * workH];
        boolean[] diffMask = new boolean[workW * workH];

        for (int i = 0; i < workW * workH; i++) {
            if (!validMask[i]) continue;
            // Extra ink in the photo means either clearly dark (above 0.38) with no reference ink
            // within 2 px, or more than 0.32 darker than the local reference maximum where that
            // maximum is under 0.18. Example: photo 0.55 against a reference neighbourhood maximum
            // of 0.10 gives 0.45 > 0.32 with 0.10 < 0.18, so the pixel is marked.
            boolean extraInk = (rawAlignedDarkness[i] > 0.38f && !maskRefDil[i]) ||
                    (rawAlignedDarkness[i] - refMaxFilt[i] > 0.32f && refMaxFilt[i] < 0.18f);
            // Missing ink mirrors the extra test with stricter limits: the reference is above 0.50
            // with no photo ink within 2 px, or the reference is more than 0.38 above a photo
            // neighbourhood maximum that is under 0.16.
            boolean missingInk = (refSmooth[i] > 0.50f && !maskAlignedDil[i]) ||
                    (refSmooth[i] - alignedMaxFilt[i] > 0.38f && alignedMaxFilt[i] < 0.16f);
            extraMask[i] = extraInk;
            missingMask[i] = missingInk;
            diffMask[i] = extraInk || missingInk;
        }

        // Components are found on the difference mask dilated by 10 px, so fragments up to about
        // 20 px apart join one box. The counting below uses the undilated masks inside that box.
        List<int[]> components = findComponents(diffMask, workW, workH, 10);
        List<Defect> hardDefects = new ArrayList<>();

        for (int[] rect : components) {
            int cx0 = rect[0], cy0 = rect[1], cx1 = rect[2], cy1 = rect[3];
            // extra and missing count marked pixels in the box. extraThin counts the extra pixels
            // that lie outside the 6 px zone around loose reference ink.
            int extra = 0, missing = 0, extraThin = 0;
            float peakE = 0, peakM = 0;
            // minX..maxY shrink the dilated box down to the actual differing pixels, and that
            // tighter box becomes the defect box.
            int minX = workW, maxX = 0, minY = workH, maxY = 0;

            for (int yy = cy0; yy < cy1; yy++) {
                int rowIdx = yy * workW;
                for (int xx = cx0; xx < cx1; xx++) {
                    int i = rowIdx + xx;
                    if (diffMask[i]) {
                        if (xx < minX) minX = xx;
                        if (xx > maxX) maxX = xx;
                        if (yy < minY) minY = yy;
                        if (yy > maxY) maxY = yy;
                    }
                    if (extraMask[i]) {
                        extra++;
                        boolean thinExt = !maskRefLooseDil[i];
                        if (thinExt) extraThin++;
                    }
                    if (missingMask[i]) missing++;

                    // The peaks scan every checked pixel of the box, using the same max-filtered
                    // differences as the pixel tests; masked and excluded pixels give no peak.
                    if (!validMask[i]) continue;
                    float extraDiff = rawAlignedDarkness[i] - refMaxFilt[i];
                    float missingDiff = refSmooth[i] - alignedMaxFilt[i];
                    if (extraDiff > peakE) peakE = extraDiff;
                    if (missingDiff > peakM) peakM = missingDiff;
                }
            }

            int totalPx = extra + missing;
            float peakAbs = Math.max(peakE, peakM);
            // Both gates must pass. With default thresholds, a blob needs at least 18 marked
            // pixels and a peak above 0.48.
            if (!(totalPx >= thresholds.hardMinPx && peakAbs > thresholds.hardPeakDiff)) continue;

            Defect d = new Defect();
            d.severity = "HARD";
            d.x0 = minX; d.y0 = minY; d.x1 = maxX; d.y1 = maxY;
            d.extraPx = extra; d.missingPx = missing; d.totalPx = totalPx;
            d.score = Math.round(peakAbs * 100f) / 100f;

            // fillRatio is the share of extra ink lying away from any reference print. aspectRatio
            // is at least 1, whichever way the box is elongated.
            float fillRatio = (float) extraThin / Math.max(1, extra);
            float bboxW = Math.max(1, maxX - minX);
            float bboxH = Math.max(1, maxY - minY);
            float aspectRatio = Math.max(bboxW / bboxH, bboxH / bboxW);

            // Branch order matters. Missing ink is checked first: 90 missing against 20 extra
            // passes both 90 > 50 and 90 >= 25, so it is missing_print. Otherwise, mostly isolated
            // extra ink is a streak when the box is at least 2.6 times longer than wide (a 60 x 10
            // box has aspect 6), else dirt. Blobs of at most 400 px with one side at most 50 px
            // are ghosting. Everything else is a text mismatch.
            if (missing > extra * 2.5f && missing >= 25) {
                d.type = "missing_print";
                d.label = "漏印 / 断墨";
            } else if (fillRatio > 0.65f) {
                d.type = "ink_streak_dirt";
                d.label = aspectRatio >= 2.6f ? "印刷拉丝" : "留白区脏污 / 飞墨";
            } else if (totalPx <= 400 && (missing <= 50 || extra <= 50)) {
                d.type = "obvious_ghosting";
                d.label = "明显拖影 / 多墨糊字 / 疑似错字";
            } else {
                // Large errors or multiple scattered typos -> text_mismatch
                d.type = "text_mismatch";
                d.label = "文字错误 / 内容不一致";
            }
            d.detail = "差异像素 " + totalPx + "px，峰值差 " + String.format("%.2f", peakAbs);
            hardDefects.add(d);
        }

        // Sorting in reading order makes the greedy merge below deterministic and lets a defect
        // grow left to right along a line.
        Collections.sort(hardDefects, new Comparator<Defect>() {
            @Override
            public int compare(Defect o1, Defect o2) {
                return (o1.y0 != o2.y0) ? Integer.compare(o1.y0, o2.y0) : Integer.compare(o1.x0, o2.x0);
            }
        });

        // 合并近邻缺陷
        for (Defect h : hardDefects) {
            // Each defect merges into the first kept defect whose box it vertically overlaps or
            // nearly touches (gap under 6 px) and that is horizontally within 55 px. Example: h at
            // x 200..230, y 100..120 and m at x 120..170, y 102..118 give ox = 30 and oy = 16, so
            // they merge. A grown box is not compared again with the other kept defects, so one
            // pass can leave boxes that now touch.
            boolean merged = false;
            for (Defect m : allDefects) {
                int ox = Math.max(0, Math.max(h.x0 - m.x1, m.x0 - h.x1));
                int oy = Math.min(h.y1, m.y1) - Math.max(h.y0, m.y0);
                if (oy > -6 && ox < 55) {
                    m.x0 = Math.min(m.x0, h.x0); m.y0 = Math.min(m.y0, h.y0);
                    m.x1 = Math.max(m.x1, h.x1); m.y1 = Math.max(m.y1, h.y1);
                    m.extraPx += h.extraPx; m.missingPx += h.missingPx; m.totalPx += h.totalPx;
                    m.score = Math.max(m.score, h.score);

                    // 合并后的类型重新评估
                    if (m.totalPx > 400 || (m.missingPx > 50 && m.extraPx > 50)) {
                        // After a merge, the type can only be raised to text_mismatch, which
                        // happens when the combined blob exceeds 400 px or has more than 50 px of
                        // both kinds. Otherwise it keeps the type of the defect it merged into.
                        m.type = "text_mismatch";
                        m.label = "文字错误 / 内容不一致";
                    }
                    m.detail = "差异像素 " + m.totalPx + "px，峰值差 " + String.format("%.2f", m.score);
                    merged = true;
                    break;
                }
            }
            if (!merged) allDefects.add(h);
        }

        // ── 一维 Barcode 解码比对 ──
        String finalExp = expectedBarcode;
        // An expected code given by the caller is trimmed and used as is; when none is given, it
        // is read from the reference. The photo is always decoded from the aligned image.
        String finalDec;
        if (finalExp == null || finalExp.trim().isEmpty()) {
            finalExp = autoScanUpcA(fRef.normGray, workW, workH);
        } else {
            finalExp = finalExp.trim();
        }
        finalDec = autoScanUpcA(fAligned.normGray, workW, workH);
        // A mismatch defect is added only when both codes decode and differ. A photo that fails to
        // decode sets barcodeMatch to 0 without adding a defect. When neither the caller nor the
        // reference provides a code, barcodeMatch stays -1.
        int bcMatch = -1;
        if (finalExp != null && !finalExp.isEmpty()) {
            if (finalDec != null && !finalDec.isEmpty()) {
                bcMatch = finalExp.equals(finalDec) ? 1 : 0;
                if (bcMatch == 0) {
                    Defect bcDef = new Defect();
                    bcDef.severity = "HARD";
                    bcDef.type = "barcode_mismatch";
                    bcDef.label = "条码解码不一致";
                    // The box is a fixed band, 15..85 % of the width and 72..88 % of the height,
                    // not the place where the code was found.
                    bcDef.x0 = (int) (workW * 0.15f); bcDef.y0 = (int) (workH * 0.72f);
                    bcDef.x1 = (int) (workW * 0.85f); bcDef.y1 = (int) (workH * 0.88f);
                    bcDef.score = 1.0f;
                    bcDef.detail = "预期 " + finalExp + "，实拍解码为 " + finalDec;
                    allDefects.add(bcDef);
                }
            } else {
                bcMatch = 0;
            }
        }

        // At this point allDefects holds only merged hard defects and the barcode defect. Every
        // box, padded by 12 px, goes into ignoredFaintMask so faint ghosting is not reported on top
        // of it. Text and barcode boxes also go into textRegionMask, which keeps them out of the
        // blur and fade statistics.
        boolean[] ignoredFaintMask = new boolean[workW * workH];
        boolean[] textRegionMask = new boolean[workW * workH];
        for (Defect d : allDefects) {
            int pX0 = Math.max(0, d.x0 - 12);
            int pX1 = Math.min(workW, d.x1 + 12);
            int pY0 = Math.max(0, d.y0 - 12);
            int pY1 = Math.min(workH, d.y1 + 12);
            boolean isTxt = "text_mismatch".equals(d.type) || "barcode_mismatch".equals(d.type);
            for (int yy = pY0; yy < pY1; yy++) {
                int rIdx = yy * workW;
                for (int xx = pX0; xx < pX1; xx++) {
                    int i = rIdx + xx;
                    ignoredFaintMask[i] = true;
                    if (isTxt) {
                        textRegionMask[i] = true;
                    }
                }
            }
        }

        // glowZone is everything within 10 px of reference ink above 0.25, and coreZone is
        // everything within 3 px of ink above 0.18. The ring inside the first and outside the
        // second is the halo where faint ghosting is sampled.
        boolean[] maskRefS = thresholdBool(refSmooth, 0.25f);
        boolean[] maskRefL = thresholdBool(refSmooth, 0.18f);
        boolean[] glowZone = Math2D.dilateBool(maskRefS, workW, workH, 10);
        boolean[] coreZone = Math2D.dilateBool(maskRefL, workW, workH, 3);

        // Tiles are 180 px wide (cTileSz steps x) and 140 px tall (cStepSz steps y). The buffer
        // holds the 25200 samples of a full tile and is overwritten for each tile.
        int cTileSz = 180;
        int cStepSz = 140;
        float maxFaintGhosting = 0;

        // 复用缓冲区
        float[] faintTileBuf = new float[cTileSz * cStepSz];
        for (int y = 0; y < workH; y += cStepSz) {
            for (int x = 0; x < workW; x += cTileSz) {
                int ty0 = y, ty1 = Math.min(workH, y + cStepSz);
                int tx0 = x, tx1 = Math.min(workW, x + cTileSz);
                int cCount = 0;

                for (int ty = ty0; ty < ty1; ty++) {
                    int rIdx = ty * workW;
                    for (int tx = tx0; tx < tx1; tx++) {
                        int i = rIdx + tx;
                        if (!glowZone[i] || coreZone[i]) continue;
                        if (!validMask[i]) continue;
                        if (fRef.colored[i]) continue;
                        if (ignoredFaintMask[i]) continue;
                        // Ghost intensity is how much darker the photo is than the reference (or
                        // than a fixed 232 for synthetic artwork), divided by 180 and clamped to
                        // 0..1. Example: reference 240 and photo 222 give 18 / 180 = 0.10, which
                        // is above the default 0.085.
                        float ghostInt = fRef.isSynthetic ?
                                (232.0f - fAligned.normGray[i]) / 180.0f :
                                (fRef.normGray[i] - fAligned.normGray[i]) / 180.0f;
                        if (ghostInt < 0) ghostInt = 0;
                        if (ghostInt > 1) ghostInt = 1;
                        faintTileBuf[cCount++] = ghostInt;
                    }
                }
                // Tiles with fewer than 400 halo samples are skipped. The 85th percentile passes
                // the limit once at least 15 % of the halo samples are that dark.
                if (cCount < 400) continue;
                float p85 = Math2D.percentile(faintTileBuf, cCount, 85);
                if (p85 > maxFaintGhosting) maxFaintGhosting = p85;

                if (p85 > thresholds.faintGhostMean) {
                    Defect d = new Defect();
                    d.severity = "WARN"; d.type = "faint_ghosting"; d.label = "极淡浅拖影预警";
                    d.x0 = tx0; d.y0 = ty0; d.x1 = tx1; d.y1 = ty1;
                    d.totalPx = cCount; d.score = Math.round(p85 * 1000f) / 1000f;
                    d.detail = String.format("字符外扩带残墨强度 %.3f > 阈值 %.3f", p85, thresholds.faintGhostMean);
                    allDefects.add(d);
                }
            }
        }

        // Blur is checked on the same tile grid. Edge pixels are those where the reference
        // darkness gradient exceeds 0.18, inside validMask, outside text and barcode defects, and
        // not coloured. A tile needs 150 such pixels. Its ratio is the summed photo gradient over
        // the summed reference gradient at those pixels, so 1.0 means equally sharp edges.
        float[] gRef = Math2D.sobelMag(fRef.darkness, workW, workH);
        float[] gAli = Math2D.sobelMag(fAligned.darkness, workW, workH);
        int bTile = 180, bStep = 140, mInk = 150;
        List<float[]> bBlocks = new ArrayList<>();
        float[] bRatios = new float[64];
        int bCount = 0;

        for (int y = 0; y < workH; y += bStep) {
            for (int x = 0; x < workW; x += bTile) {
                int ty0 = y, ty1 = Math.min(workH, y + bStep);
                int tx0 = x, tx1 = Math.min(workW, x + bTile);
                int inkCt = 0;
                double refGradSum = 0;
                double alignedGradSum = 0;
                for (int ty = ty0; ty < ty1; ty++) {
                    int rIdx = ty * workW;
                    for (int tx = tx0; tx < tx1; tx++) {
                        int i = rIdx + tx;
                        if (gRef[i] > 0.18f && validMask[i] && !textRegionMask[i]) {
                            if (!fRef.colored[i]) {
                                refGradSum += gRef[i];
                                alignedGradSum += gAli[i];
                                inkCt++;
                            }
                        }
                    }
                }
                if (inkCt < mInk) continue;
                float ratio = (float) (alignedGradSum / Math.max(refGradSum, 1e-4));
                // Only the first 64 ratios feed the median baseline, but every tile is still
                // tested.
                if (bCount < 64) bRatios[bCount++] = ratio;
                bBlocks.add(new float[]{ratio, tx0, ty0, Math.min(workW, tx1), Math.min(workH, ty1)});
            }
        }

        // The baseline is 1.0, except in design mode with at least one tile, where the median
        // ratio is used so each tile is judged against the typical tile of this photo. drop = 1 -
        // ratio / baseline, floored at 0. Example: baseline 0.8 and tile ratio 0.5 give a drop of
        // 0.375, above the default 0.28, so a warning is added.
        float bRef = 1.0f;
        if (isDesign && bCount > 0) bRef = Math2D.percentile(bRatios, bCount, 50);
        float maxBlurDrop = 0;
        for (float[] b : bBlocks) {
            float drop = Math.max(0, 1.0f - (b[0] / Math.max(bRef, 1e-4f)));
            if (drop > maxBlurDrop) maxBlurDrop = drop;
            if (drop > thresholds.blurDropRatio) {
                Defect d = new Defect();
                d.severity = "WARN"; d.type = "slight_blur"; d.label = "局部印刷发虚 / 糊版预警";
                d.x0 = (int) b[1]; d.y0 = (int) b[2]; d.x1 = (int) b[3]; d.y1 = (int) b[4];
                d.score = Math.round(drop * 100f) / 100f;
                d.detail = String.format("局部清晰度较基准下降 %.1f%%（阈值 %.0f%%）", drop * 100f, thresholds.blurDropRatio * 100f);
                allDefects.add(d);
            }
        }

        // Ink fade uses the same tiles but only solid neutral ink (reference darkness above 0.65).
        // Depth is measured as 245 minus normalised grey, where 245 is the paper level that photo
        // normalisation aims for. A tile needs 180 such pixels.
        List<float[]> fBlocks = new ArrayList<>();
        float[] fRatios = new float[64];
        int fCount = 0;
        for (int y = 0; y < workH; y += bStep) {
            for (int x = 0; x < workW; x += bTile) {
                int ty0 = y, ty1 = Math.min(workH, y + bStep);
                int tx0 = x, tx1 = Math.min(workW, x + bTile);
                int fInkCt = 0;
                double refDepthSum = 0;
                double alignedDepthSum = 0;

                for (int ty = ty0; ty < ty1; ty++) {
                    int rIdx = ty * workW;
                    for (int tx = tx0; tx < tx1; tx++) {
                        int i = rIdx + tx;
                        if (fRef.darkness[i] > 0.65f && validMask[i] && !textRegionMask[i]) {
                            if (!fRef.colored[i]) {
                                refDepthSum += Math.max(0, 245.0f - fRef.normGray[i]);
                                alignedDepthSum += Math.max(0, 245.0f - fAligned.normGray[i]);
                                fInkCt++;
                            }
                        }
                    }
                }

                if (fInkCt < 180) continue;
                float fadeRatio = (float) (alignedDepthSum / Math.max(refDepthSum, 1e-4));
                if (fCount < 64) fRatios[fCount++] = fadeRatio;
                fBlocks.add(new float[]{fadeRatio, tx0, ty0, Math.min(workW, tx1), Math.min(workH, ty1)});
            }
        }

        // Same baseline and drop rule as for blur. Example: a reference depth sum of 1000 and a
        // photo sum of 700 give ratio 0.7; with baseline 1.0 the drop is 0.30, above the default
        // 0.22.
        float fadeRef = 1.0f;
        if (isDesign && fCount > 0) fadeRef = Math2D.percentile(fRatios, fCount, 50);
        float maxFadeDrop = 0;
        for (float[] b : fBlocks) {
            float drop = Math.max(0, 1.0f - (b[0] / Math.max(fadeRef, 1e-4f)));
            if (drop > maxFadeDrop) maxFadeDrop = drop;
            if (drop > thresholds.inkFadeRatio) {
                Defect d = new Defect();
                d.severity = "WARN"; d.type = "ink_fade"; d.label = "供墨偏淡 / 油墨发浅预警";
                d.x0 = (int) b[1]; d.y0 = (int) b[2]; d.x1 = (int) b[3]; d.y1 = (int) b[4];
                d.score = Math.round(drop * 100f) / 100f;
                d.detail = String.format("前景墨迹密度较基准下降 %.1f%%（阈值 %.0f%%）", drop * 100f, thresholds.inkFadeRatio * 100f);
                allDefects.add(d);
            }
        }

        // With swatches, each one is measured and mainDeltaE becomes the largest measured value.
        // sIdx numbers swatches from 1, including those with too few samples. In design mode
        // without calibration, values are still measured but no warning is added.
        float mainDeltaE = -1;
        if (!roiCfg.colorSwatches.isEmpty()) {
            int sIdx = 1;
            for (float[] r : roiCfg.colorSwatches) {
                int sx0 = Math.max(0, Math.round(r[0] * workW));
                int sy0 = Math.max(0, Math.round(r[1] * workH));
                int sx1 = Math.min(workW, Math.round(r[2] * workW));
                int sy1 = Math.min(workH, Math.round(r[3] * workH));
                float dE = computeSwatchDeltaE(fRef, fAligned, sx0, sy0, sx1, sy1, false);
                if (dE >= 0) {
                    if (mainDeltaE < 0 || dE > mainDeltaE) mainDeltaE = dE;
                    if (isDesign && !calibApplied) { sIdx++; continue; }
                    if (dE > thresholds.colorDeltaE) {
                        Defect d = new Defect();
                        d.severity = "WARN"; d.type = "color_shift"; d.label = "色差超标预警";
                        d.x0 = sx0; d.y0 = sy0; d.x1 = sx1; d.y1 = sy1;
                        d.score = Math.round(dE * 100f) / 100f;
                        d.detail = String.format("色块#%d CIELAB ΔE = %.2f（阈值 %.1f）", sIdx, dE, thresholds.colorDeltaE);
                        allDefects.add(d);
                    }
                }
                sIdx++;
            }
        } else {
            // Without swatches, the box spanning the 1st to 99th percentile of reference coloured
            // pixels is measured on coloured pixels only. The same design-mode rule applies.
            int[] mB = bboxOfMask(fRef.colored, workW, workH);
            if (mB != null) {
                float dEd = computeSwatchDeltaE(fRef, fAligned, mB[0], mB[1], mB[2], mB[3], true);
                if (dEd >= 0) {
                    mainDeltaE = dEd;
                    if (!isDesign || calibApplied) {
                        if (dEd > thresholds.colorDeltaE) {
                            Defect d = new Defect();
                            d.severity = "WARN"; d.type = "color_shift"; d.label = "色差超标预警";
                            d.x0 = mB[0]; d.y0 = mB[1]; d.x1 = mB[2]; d.y1 = mB[3];
                            d.score = Math.round(dEd * 100f) / 100f;
                            d.detail = String.format("主色块 CIELAB ΔE = %.2f（阈值 %.1f）", dEd, thresholds.colorDeltaE);
                            allDefects.add(d);
                        }
                    }
                }
            }
        }

        // HARD defects come first, then reading order; ids follow this order.
        Collections.sort(allDefects, new Comparator<Defect>() {
            @Override
            public int compare(Defect o1, Defect o2) {
                boolean h1 = "HARD".equals(o1.severity);
                boolean h2 = "HARD".equals(o2.severity);
                if (h1 != h2) return Integer.compare(h1 ? 0 : 1, h2 ? 0 : 1);
                return (o1.y0 != o2.y0) ? Integer.compare(o1.y0, o2.y0) : Integer.compare(o1.x0, o2.x0);
            }
        });
        int hardC = 0, warnC = 0;
        for (int i = 0; i < allDefects.size(); i++) {
            Defect d = allDefects.get(i);
            d.id = i + 1;
            d.bboxNorm = new float[]{d.x0 / (float)workW, d.y0 / (float)workH, d.x1 / (float)workW, d.y1 / (float)workH};
            if ("HARD".equals(d.severity)) hardC++; else warnC++;
        }

        // 叠加图：红通道为实拍，绿/蓝通道为基准
        RgbImage overlay = new RgbImage(workW, workH);
        // Both channels come from normalised grey. Where the images agree, the overlay is grey.
        // Ink present only in the photo leaves red low and shows cyan; ink present only in the
        // reference leaves green and blue low and shows red.
        for (int i = 0; i < workW * workH; i++) {
            int rr = Math.max(0, Math.min(255, Math.round(fAligned.normGray[i])));
            int gg = Math.max(0, Math.min(255, Math.round(fRef.normGray[i])));
            int bb = gg;
            overlay.pixels[i] = (255 << 24) | (rr << 16) | (gg << 8) | bb;
        }

        InspectionResult res = new InspectionResult();
        res.mode = mode; res.hardCount = hardC; res.warnCount = warnC;
        res.verdict = hardC > 0 ? "NG" : (warnC > 0 ? "WARN" : "OK");
        res.barcodeExpected = finalExp != null ? finalExp : "";
        res.barcodeDecoded = finalDec != null ? finalDec : "";
        res.barcodeMatch = bcMatch;
        res.elapsedMs = System.currentTimeMillis() - t0;
        res.workW = workW; res.workH = workH;
        res.autoRotatedDeg = rot; res.calibrated = calibApplied;
        res.maxFaintGhosting = Math.round(maxFaintGhosting * 1000f) / 1000f;
        // Drops are stored as percentages with one decimal: 0.3456 becomes 345.6, rounds to 346,
        // and gives 34.6 after division. Ghosting keeps three decimals and ΔE keeps two.
        res.worstBlurDropPct = Math.round(maxBlurDrop * 1000f) / 10f;
        res.worstInkFadePct = Math.round(maxFadeDrop * 1000f) / 10f;
        res.mainDeltaE = mainDeltaE >= 0 ? Math.round(mainDeltaE * 100f) / 100f : -1f;
        res.defects = allDefects;
        res.refWork = ref;
        res.alignedPhoto = photoAligned;
        res.overlayImage = overlay;
        return res;
    }

    /**
     * Scales each photo channel so that its 85th percentile inside the strip maps to 235. The box
     * is clamped to at least 2 x 2 pixels inside the image. Example: strip percentiles 200, 220
     * and 180 give gains 1.175, 1.068 and 1.306. Gains are clamped to 0.55..1.8, results saturate
     * at 255, and alpha is set opaque.
     */
    private static RgbImage applyCalibrationStrip(RgbImage img, float[] b) {
        int x0 = Math.max(0, Math.min(img.width - 2, Math.round(b[0] * img.width)));
        int y0 = Math.max(0, Math.min(img.height - 2, Math.round(b[1] * img.height)));
        int x1 = Math.max(x0 + 2, Math.min(img.width, Math.round(b[2] * img.width)));
        int y1 = Math.max(y0 + 2, Math.min(img.height, Math.round(b[3] * img.height)));
        int sampCount = (x1 - x0) * (y1 - y0);
        // Fewer than 30 samples, as with a 5 x 5 strip, leave the photo unchanged.
        if (sampCount < 30) return img;

        float[] r = new float[sampCount];
        float[] g = new float[sampCount];
        float[] bl = new float[sampCount];
        int i = 0;
        for (int y = y0; y < y1; y++) {
            int rIdx = y * img.width;
            for (int x = x0; x < x1; x++) {
                int pix = img.pixels[rIdx + x];
                r[i] = (pix >> 16) & 0xFF;
                g[i] = (pix >> 8) & 0xFF;
                bl[i] = pix & 0xFF;
                i++;
            }
        }
        float p85r = Math2D.percentile(r, i, 85);
        float p85g = Math2D.percentile(g, i, 85);
        float p85b = Math2D.percentile(bl, i, 85);
        // If any channel's strip percentile is under 40, the photo is also returned unchanged.
        if (Math.min(p85r, Math.min(p85g, p85b)) < 40) return img;

        float sr = clamp(235f / p85r, 0.55f, 1.8f);
        float sg = clamp(235f / p85g, 0.55f, 1.8f);
        float sb = clamp(235f / p85b, 0.55f, 1.8f);
        RgbImage out = new RgbImage(img.width, img.height);
        for (int i2 = 0; i2 < img.pixels.length; i2++) {
            int pix = img.pixels[i2];
            int nr = Math.min(255, Math.round(((pix >> 16) & 0xFF) * sr));
            int ng = Math.min(255, Math.round(((pix >> 8) & 0xFF) * sg));
            int nb = Math.min(255, Math.round((pix & 0xFF) * sb));
            out.pixels[i2] = (255 << 24) | (nr << 16) | (ng << 8) | nb;
        }
        return out;
    }

    /**
     * Treats an image as artwork when more than 22 % of its pixels have all three channels at 246
     * or above. Example: a 100000-pixel image needs over 22000 such pixels.
     */
    private static boolean isSyntheticArtwork(float[] r, float[] g, float[] b) {
        int sLight = 0;
        for (int i = 0; i < r.length; i++) {
            if (r[i] >= 246 && g[i] >= 246 && b[i] >= 246) sLight++;
        }
        return (sLight / (float) Math.max(1, r.length)) > 0.22f;
    }

    /**
     * Keeps only the mask pixels that belong to regions touching the image border. The mask is
     * point-sampled on a 4 px grid, flooded 4-connected from every border cell, expanded back to
     * full size, dilated by 4 px and ANDed with the original. Interior blobs of the same kind are
     * dropped.
     */
    private static boolean[] borderConnectedMask(boolean[] mask, int w, int h) {
        int cell = 4;
        int gw = Math.max(2, (w + cell - 1) / cell);
        int gh = Math.max(2, (h + cell - 1) / cell);
        boolean[] grid = new boolean[gw * gh];
        for (int cy = 0; cy < gh; cy++) {
            int sy = Math.min(h - 1, cy * cell);
            for (int cx = 0; cx < gw; cx++) {
                int sx = Math.min(w - 1, cx * cell);
                grid[cy * gw + cx] = mask[sy * w + sx];
            }
        }
        boolean[] visited = new boolean[gw * gh];
        // Each cell is marked visited before it is pushed, so it enters the stack at most once and
        // gw * gh slots always suffice.
        int[] stack = new int[gw * gh];
        int sp = 0;
        for (int x = 0; x < gw; x++) {
            int t = x;
            if (grid[t] && !visited[t]) { visited[t] = true; stack[sp++] = t; }
            int bIdx = (gh - 1) * gw + x;
            if (grid[bIdx] && !visited[bIdx]) { visited[bIdx] = true; stack[sp++] = bIdx; }
        }
        for (int y = 0; y < gh; y++) {
            int l = y * gw;
            if (grid[l] && !visited[l]) { visited[l] = true; stack[sp++] = l; }
            int r = l + (gw - 1);
            if (grid[r] && !visited[r]) { visited[r] = true; stack[sp++] = r; }
        }
        while (sp > 0) {
            int idx = stack[--sp];
            int cy = idx / gw;
            int cx = idx % gw;
            if (cy > 0) {
                int up = (cy - 1) * gw + cx;
                if (grid[up] && !visited[up]) { visited[up] = true; stack[sp++] = up; }
            }
            if (cy < gh - 1) {
                int dn = (cy + 1) * gw + cx;
                if (grid[dn] && !visited[dn]) { visited[dn] = true; stack[sp++] = dn; }
            }
            if (cx > 0) {
                int lt = cy * gw + (cx - 1);
                if (grid[lt] && !visited[lt]) { visited[lt] = true; stack[sp++] = lt; }
            }
            if (cx < gw - 1) {
                int rt = cy * gw + (cx + 1);
                if (grid[rt] && !visited[rt]) { visited[rt] = true; stack[sp++] = rt; }
            }
        }
        boolean[] full = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            int gyRow = Math.min(gh - 1, y / cell);
            for (int x = 0; x < w; x++) {
                int gxCol = Math.min(gw - 1, x / cell);
                full[y * w + x] = visited[gyRow * gw + gxCol];
            }
        }
        boolean[] dilated = Math2D.dilateBool(full, w, h, 4);
        boolean[] borderDark = new boolean[w * h];
        for (int i = 0; i < w * h; i++) borderDark[i] = mask[i] && dilated[i];
        return borderDark;
    }

    /**
     * Builds the feature maps along one of two paths. Synthetic artwork uses raw colours.
     * Everything else divides each channel by a background estimate and scales to 245, so paper
     * comes out near 245 whatever the lighting, before the darkness, colour and gradient maps are
     * derived.
     */
    private static Features extractFeatures(RgbImage img, boolean synthetic) {
        int w = img.width, h = img.height;
        int size = w * h;
        Features f = new Features();
        f.width = w; f.height = h;

        float[] r = new float[size];
        float[] g = new float[size];
        float[] b = new float[size];
        for (int i = 0; i < size; i++) {
            int pix = img.pixels[i];
            r[i] = (pix >> 16) & 0xFF;
            g[i] = (pix >> 8) & 0xFF;
            b[i] = pix & 0xFF;
        }

        f.colored = new boolean[size];
        f.darkness = new float[size];
        f.structure = new float[size];

        boolean isSynth = synthetic && isSyntheticArtwork(r, g, b);
        f.isSynthetic = isSynth;

        if (isSynth) {
            f.normRed = r; f.normGreen = g; f.normBlue = b;
            f.normGray = new float[size];
            int cCount = 0;
            for (int i = 0; i < size; i++) {
                float gy = 0.299f * r[i] + 0.587f * g[i] + 0.114f * b[i];
                float mx = Math.max(r[i], Math.max(g[i], b[i]));
                float mn = Math.min(r[i], Math.min(g[i], b[i]));
                float df = mx - mn;
                // Near-neutral light pixels (channel spread below 25, grey above 185) are forced
                // to 255, so paper and light tints count as blank.
                if (df < 25 && gy > 185) gy = 255;
                f.normGray[i] = gy;
                if (df > 55) { f.colored[i] = true; cCount++; }
            }
            boolean[] coreColor = f.colored;
            // With more than 200 coloured pixels, the colour zone is dilated by 3 px so the edges
            // of coloured areas use the colour formula too.
            if (cCount > 200) coreColor = Math2D.dilateBool(f.colored, w, h, 3);
            for (int i = 0; i < size; i++) {
                // Inside colour zones only very dark values count as ink: grey 60 gives (90 - 60)
                // / 65 = 0.46. Neutral areas use a wider range, so grey 120 gives 65 / 135 = 0.48.
                if (coreColor[i]) f.darkness[i] = clamp((90.0f - f.normGray[i]) / 65.0f, 0, 1);
                else f.darkness[i] = clamp((185.0f - f.normGray[i]) / 135.0f, 0, 1);
                f.structure[i] = clamp(f.darkness[i] + (f.colored[i] ? 0.35f : 0), 0, 1);
            }
            float[] gls = Math2D.sobelMag(f.normGray, w, h);
            f.gradient = new float[size];
            for (int i = 0; i < size; i++) f.gradient[i] = clamp(gls[i] / 65.0f, 0, 1);
        } else {
            float[] rBg = Math2D.fastBgEst(r, w, h);
            float[] gBg = Math2D.fastBgEst(g, w, h);
            float[] bBg = Math2D.fastBgEst(b, w, h);
            f.normRed = new float[size]; f.normGreen = new float[size]; f.normBlue = new float[size];
            f.normGray = new float[size];
            boolean[] rawDarkSeed = new boolean[size];

            for (int i = 0; i < size; i++) {
                float gy = 0.299f * r[i] + 0.587f * g[i] + 0.114f * b[i];
                float df = Math.max(r[i], Math.max(g[i], b[i])) - Math.min(r[i], Math.min(g[i], b[i]));
                // Dark tinted pixels (raw grey below 115 with channel spread above 30) seed the
                // dark-background mask, using raw values before normalisation.
                if (gy < 115 && df > 30) rawDarkSeed[i] = true;
                float rn = clamp((r[i] / rBg[i]) * 245, 0, 255);
                float gn = clamp((g[i] / gBg[i]) * 245, 0, 255);
                float bn = clamp((b[i] / bBg[i]) * 245, 0, 255);
                f.normRed[i] = rn; f.normGreen[i] = gn; f.normBlue[i] = bn;
                f.normGray[i] = 0.299f * rn + 0.587f * gn + 0.114f * bn;
            }
            // Only seed pixels connected to the border survive, so dark shapes inside the image
            // are not treated as background.
            f.rawDarkBg = borderConnectedMask(rawDarkSeed, w, h);

            int cCount = 0;
            for (int i = 0; i < size; i++) {
                float mx = Math.max(f.normRed[i], Math.max(f.normGreen[i], f.normBlue[i]));
                float mn = Math.min(f.normRed[i], Math.min(f.normGreen[i], f.normBlue[i]));
                // A pixel counts as coloured when its normalised channel spread is above 72 and it
                // is not dark background.
                if (mx - mn > 72 && !f.rawDarkBg[i]) { f.colored[i] = true; cCount++; }
            }
            // The colour-zone reference wt is the 5th-percentile grey of coloured pixels when
            // there are more than 500 of them, else 140. Colour counts as ink only when it is more
            // than 15 levels darker than wt. Example: wt 120 and grey 70 give (105 - 70) / 65 =
            // 0.54.
            float wt = 140.0f;
            if (cCount > 500) {
                float[] cR = new float[cCount]; int wi = 0;
                for (int i = 0; i < size; i++) if (f.colored[i]) cR[wi++] = f.normGray[i];
                wt = Math2D.percentile(cR, wi, 5.0f);
            }
            boolean[] coreColor = cCount > 200 ? Math2D.dilateBool(f.colored, w, h, 4) : f.colored;
            // Neutral pixels use (205 - grey) / 110, so paper near 245 gives 0 and grey 150 gives
            // 0.5.
            for (int i = 0; i < size; i++) {
                if (coreColor[i]) f.darkness[i] = clamp((wt - 15 - f.normGray[i]) / 65.0f, 0, 1);
                else f.darkness[i] = clamp((205.0f - f.normGray[i]) / 110.0f, 0, 1);
                f.structure[i] = clamp(f.darkness[i] + (f.colored[i] ? 0.35f : 0), 0, 1);
            }
            // Photo gradients are scaled by 48 instead of 65 and zeroed in an 8 px border, so
            // edges at the frame add nothing to rotation detection and coarse alignment, which
            // both correlate gradients.
            float[] sGls = Math2D.sobelMag(f.normGray, w, h);
            f.gradient = new float[size];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    if (x < 8 || x >= w - 8 || y < 8 || y >= h - 8) f.gradient[i] = 0;
                    else f.gradient[i] = clamp(sGls[i] / 48.0f, 0, 1);
                }
            }
        }
        return f;
    }

    /**
     * True only for a non-null box lying more than 4 % inside every image edge, so boxes clipped
     * by the frame are not used as scale hints.
     */
    private static boolean isInteriorBox(int[] box, int w, int h) {
        return box != null && box[0] > w * 0.04f && box[1] > h * 0.04f &&
                box[2] < w * 0.96f && box[3] < h * 0.96f;
    }

    /**
     * Projects each working pixel through H into the photo and marks it valid when it lands at
     * least 10 px inside. A near-zero projective denominator leaves the pixel invalid.
     */
    private static boolean[] buildValidWarpMask(int widthPhoto, int heightPhoto, double[] H, int widthWork, int heightWork) {
        boolean[] valid = new boolean[widthWork * heightWork];
        double borderPad = 10.0;
        for (int y = 0; y < heightWork; y++) {
            int rowIdx = y * widthWork;
            for (int x = 0; x < widthWork; x++) {
                double wp = H[6] * x + H[7] * y + H[8];
                if (Math.abs(wp) < 1e-9) continue;
                double px = (H[0] * x + H[1] * y + H[2]) / wp;
                double py = (H[3] * x + H[4] * y + H[5]) / wp;
                valid[rowIdx + x] = px >= borderPad && px <= widthPhoto - borderPad &&
                        py >= borderPad && py <= heightPhoto - borderPad;
            }
        }
        return valid;
    }

    /**
     * Rotates a row-major map clockwise; for 90 and 270 degrees the result is h wide and w tall.
     * Example at 90: source (x, y) goes to column h - 1 - y of row x. Angle 0 returns the same
     * array, and any angle other than 0, 90 or 180 is handled as 270.
     */
    private static float[] rotateFloatCW(float[] src, int w, int h, int angle) {
        if (angle == 0) return src;
        float[] dst = new float[w * h];
        if (angle == 90) {
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) dst[x * h + (h - 1 - y)] = src[y * w + x];
        } else if (angle == 180) {
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) dst[(h - 1 - y) * w + (w - 1 - x)] = src[y * w + x];
        } else {
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) dst[(w - 1 - x) * h + y] = src[y * w + x];
        }
        return dst;
    }

    /**
     * Same index mapping as rotateFloatCW, applied to boolean maps.
     */
    private static boolean[] rotateBoolCW(boolean[] src, int w, int h, int angle) {
        if (angle == 0) return src;
        boolean[] dst = new boolean[w * h];
        if (angle == 90) {
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) dst[x * h + (h - 1 - y)] = src[y * w + x];
        } else if (angle == 180) {
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) dst[(h - 1 - y) * w + (w - 1 - x)] = src[y * w + x];
        } else {
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) dst[(w - 1 - x) * h + y] = src[y * w + x];
        }
        return dst;
    }

    /**
     * Scores how well a rotated photo matches the reference grid gradient, taking the best of up
     * to four placements. Each placement is a scale and offset that sends grid cells to photo
     * pixels. The photo gradient is warped onto the grid, and FFT correlation with a search range
     * of 40 % of the larger grid side gives the score. The first placement matches coloured-region
     * boxes; the other three centre the reference at 0.76, 0.96 and 1.18 times the fit-inside
     * scale. Returns -1 when nothing scores higher.
     */
    private static float scoreOrientation(float[] ref, int gw, int gh, int rw, int rh,
                                          float[] phot, boolean[] mPhot, int pw, int ph, int[] rBs) {
        int maxS = Math.round(Math.max(gw, gh) * 0.40f);
        int[] pBs = bboxOfMask(mPhot, pw, ph);
        float bestScore = -1.0f;

        if (isInteriorBox(rBs, rw, rh) && isInteriorBox(pBs, pw, ph)) {
            int widthRefBox = rBs[2] - rBs[0];
            int heightRefBox = rBs[3] - rBs[1];
            int widthMatchBox = pBs[2] - pBs[0];
            int heightMatchBox = pBs[3] - pBs[1];
            if (widthRefBox > rw * 0.06 && widthMatchBox > pw * 0.06) {
                double sx = widthMatchBox / (double) Math.max(1, widthRefBox);
                double sy = heightMatchBox / (double) Math.max(1, heightRefBox);
                // The box hint is trusted only for scales between 0.35 and 3, and only when the
                // horizontal and vertical scales agree within 0.78..1.28. Example: boxes of 300 x
                // 200 and 450 x 320 give sx 1.5, sy 1.6 and ratio 0.94, so the mean scale 1.55 is
                // used with the box centres aligned.
                if (sx >= 0.35 && sx <= 3.0 && sy >= 0.35 && sy <= 3.0 && (sx / sy) >= 0.78 && (sx / sy) <= 1.28) {
                    double sBb = (sx + sy) * 0.5;
                    double cxR = (rBs[0] + rBs[2]) * 0.5;
                    double cyR = (rBs[1] + rBs[3]) * 0.5;
                    double cxP = (pBs[0] + pBs[2]) * 0.5;
                    double cyP = (pBs[1] + pBs[3]) * 0.5;
                    double tx = cxP - sBb * cxR;
                    double ty = cyP - sBb * cyR;
                    // The rw / gw factor turns a grid cell into reference pixels before the
                    // reference-to-photo scale and offset are applied.
                    double[] Hx = { sBb * (rw / (double) gw), 0, tx, 0, sBb * (rh / (double) gh), ty, 0, 0, 1 };
                    float[] wG2 = Math2D.warpPerspectiveFloat(phot, pw, ph, Hx, gw, gh);
                    float[] fs = Math2D.findShiftFFT(ref, gw, wG2, gw, 0, 0, gw, gh, maxS);
                    if (fs[2] > -1.0f) bestScore = fs[2];
                }
            }
        }

        double scBb = Math.min(pw / (double) rw, ph / (double) rh);
        double[] mul = { 0.76, 0.96, 1.18 };
        for (int i = 0; i < 3; i++) {
            double sb = scBb * mul[i];
            double ox = (pw - sb * rw) * 0.5;
            double oy = (ph - sb * rh) * 0.5;
            double[] M1 = { sb * (rw / (double) gw), 0, ox, 0, sb * (rh / (double) gh), oy, 0, 0, 1 };
            float[] w2 = Math2D.warpPerspectiveFloat(phot, pw, ph, M1, gw, gh);
            float[] fs2 = Math2D.findShiftFFT(ref, gw, w2, gw, 0, 0, gw, gh, maxS);
            if (fs2[2] > bestScore) bestScore = fs2[2];
        }
        return bestScore;
    }

    /**
     * Tries 0, 90, 180 and 270 degrees clockwise on the photo gradient and keeps the best score.
     * The reference gradient is shrunk to a grid with long side 160 and short side at least 48, so
     * 960 x 720 becomes 160 x 120. A rotation wins only if it beats 0 degrees by at least 0.04, so
     * ties and near-ties keep the photo as taken.
     */
    private static int detectBestRotationCW(Features fRef, Features fPhoto) {
        int gs = 160;
        int gw = fRef.width >= fRef.height ? gs : Math.max(48, Math.round((float) gs * fRef.width / fRef.height));
        int gh = fRef.width >= fRef.height ? Math.max(48, Math.round((float) gs * fRef.height / fRef.width)) : gs;
        float[] refG = resizeFloat(fRef.gradient, fRef.width, fRef.height, gw, gh);
        int[] bBox = bboxOfMask(fRef.colored, fRef.width, fRef.height);
        int[] cands = { 0, 90, 180, 270 };
        float[] scores = new float[4];
        for (int i = 0; i < 4; i++) {
            int c = cands[i];
            // For quarter turns, the photo's width and height swap.
            int wP = (c == 90 || c == 270) ? fPhoto.height : fPhoto.width;
            int hP = (c == 90 || c == 270) ? fPhoto.width : fPhoto.height;
            float[] wG = rotateFloatCW(fPhoto.gradient, fPhoto.width, fPhoto.height, c);
            boolean[] wM = rotateBoolCW(fPhoto.colored, fPhoto.width, fPhoto.height, c);
            scores[i] = scoreOrientation(refG, gw, gh, fRef.width, fRef.height, wG, wM, wP, hP, bBox);
        }
        int bestIdx = 0;
        for (int i = 1; i < 4; i++) if (scores[i] > scores[bestIdx]) bestIdx = i;
        if (bestIdx != 0 && scores[bestIdx] < scores[0] + 0.04f) bestIdx = 0;
        return cands[bestIdx];
    }

    /**
     * Refines the coarse similarity into a full homography in two passes. Each pass warps photo
     * structure into the reference frame, matches patches on a grid by FFT shift, fits a
     * homography to the matches with RANSAC, and combines the accepted correction with the current
     * transform. Pass 0 uses 180 x 120 patches, shifts up to 64 px and a 3.8 px inlier limit; pass
     * 1 uses 140 x 90 patches, 18 px and 2.2 px.
     */
    private static double[] alignHomography(Features fRef, Features fPhoto) {
        int w = fRef.width, h = fRef.height;
        double[] H = coarseInitTransform(fRef, fPhoto);

        for (int pass = 0; pass < 2; pass++) {
            float[] wS = Math2D.warpPerspectiveFloat(fPhoto.structure, fPhoto.width, fPhoto.height, H, w, h);
            int pS = pass == 0 ? 120 : 90;
            int pwS = pass == 0 ? 180 : 140;
            int maxS = pass == 0 ? 64 : 18;
            // Patch centres step at least 55 px down and 75 px across, or h / 14 and w / 6 on
            // larger images. On a 960 x 720 image the steps are 55 and 160.
            int stepY = Math.max(55, h / 14);
            int stepX = Math.max(75, w / 6);

            List<double[]> matches = new ArrayList<>();
            for (int cy = pS / 2; cy <= h - pS / 2; cy += stepY) {
                for (int cx = pwS / 2; cx <= w - pwS / 2; cx += stepX) {
                    int y0 = Math.max(0, cy - pS / 2), y1 = Math.min(h, cy + pS / 2);
                    int x0 = Math.max(0, cx - pwS / 2), x1 = Math.min(w, cx + pwS / 2);
                    // Patches that are nearly blank or more than 35 % dark background are skipped.
                    if (regionMean(fRef.structure, w, x0, y0, x1, y1) < 0.025f) continue;
                    if (fRef.rawDarkBg != null && regionBoolFraction(fRef.rawDarkBg, w, x0, y0, x1, y1) > 0.35f) continue;
                    float[] sh = Math2D.findShiftFFT(fRef.structure, w, wS, w, x0, y0, x1 - x0, y1 - y0, maxS);
                    // A match pairs the patch centre with the same point moved by the found shift,
                    // both in the reference frame, so the fitted homography is a correction on top
                    // of H.
                    if (sh[2] > 0.48f) {
                        matches.add(new double[]{ cx, cy, cx + sh[0], cy + sh[1] });
                    }
                }
            }

            // With fewer than four matches no homography can be fitted. The loop then ends and
            // keeps the transform from the previous pass, or the coarse one.
            if (matches.size() < 4) break;

            int n = matches.size();
            double[][] sSrc = new double[n][2], sDst = new double[n][2];
            for (int k = 0; k < n; k++) {
                sSrc[k][0] = matches.get(k)[0]; sSrc[k][1] = matches.get(k)[1];
                sDst[k][0] = matches.get(k)[2]; sDst[k][1] = matches.get(k)[3];
            }

            // The fixed seed per pass makes the RANSAC sampling repeat exactly for the same input.
            Random rnd = new Random(42 + pass);
            double inlierThreshold = pass == 0 ? 3.8 : 2.2;
            List<Integer> bIns = new ArrayList<>();
            double[][] s4Src = new double[4][2];
            double[][] s4Dst = new double[4][2];
            double[] pt4 = new double[2];

            for (int iter = 0; iter < 450; iter++) {
                int i1 = rnd.nextInt(n), i2 = rnd.nextInt(n), i3 = rnd.nextInt(n), i4 = rnd.nextInt(n);
                // Draws with a repeated index are skipped but still use up one of the 450
                // iterations.
                if (i1 == i2 || i1 == i3 || i1 == i4 || i2 == i3 || i2 == i4 || i3 == i4) continue;
                s4Src[0] = sSrc[i1]; s4Src[1] = sSrc[i2]; s4Src[2] = sSrc[i3]; s4Src[3] = sSrc[i4];
                s4Dst[0] = sDst[i1]; s4Dst[1] = sDst[i2]; s4Dst[2] = sDst[i3]; s4Dst[3] = sDst[i4];
                double[] hc = Math2D.solveHomography(s4Src, s4Dst);
                if (hc == null || !isSaneHomographyStep(hc, w, h)) continue;

                List<Integer> curIns = new ArrayList<>();
                for (int k = 0; k < n; k++) {
                    Math2D.applyH(hc, sSrc[k][0], sSrc[k][1], pt4);
                    if (Math.hypot(pt4[0] - sDst[k][0], pt4[1] - sDst[k][1]) < inlierThreshold) curIns.add(k);
                }
                // Only a strictly larger set replaces the best, so the first set of a given size
                // wins ties.
                if (curIns.size() > bIns.size()) bIns = curIns;
            }

            // The final correction is refitted on all inliers and applied only if it passes the
            // same sanity check; otherwise H stays as it was.
            if (bIns.size() >= 4) {
                double[][] iSrc = new double[bIns.size()][2];
                double[][] iDst = new double[bIns.size()][2];
                for (int k = 0; k < bIns.size(); k++) {
                    iSrc[k] = sSrc[bIns.get(k)]; iDst[k] = sDst[bIns.get(k)];
                }
                double[] hFinal = Math2D.solveHomography(iSrc, iDst);
                if (hFinal != null) {
                    if (isSaneHomographyStep(hFinal, w, h)) H = Math2D.mul3x3(H, hFinal);
                }
            }
        }
        return H;
    }

    /**
     * Accepts a candidate correction only when it stays close to the image rectangle. The corners
     * are projected, and each projective denominator must lie in 0.76..1.30. The projected
     * quadrilateral must keep the corner order without folding, and its area must be 65..145 % of
     * w * h. Its corner centroid must lie within 35 % of the larger side from the image centre.
     * Any NaN or infinite entry rejects it.
     */
    private static boolean isSaneHomographyStep(double[] H, int w, int h) {
        for (double v : H) if (Double.isNaN(v) || Double.isInfinite(v)) return false;
        double[][] cp = {{0, 0}, {w, 0}, {w, h}, {0, h}};
        double mx = 0, my = 0;
        double[][] mp = new double[4][2];
        for (int i = 0; i < 4; i++) {
            double dn = H[6] * cp[i][0] + H[7] * cp[i][1] + H[8];
            if (dn < 0.76 || dn > 1.30) return false;
            mp[i][0] = (H[0] * cp[i][0] + H[1] * cp[i][1] + H[2]) / dn;
            mp[i][1] = (H[3] * cp[i][0] + H[4] * cp[i][1] + H[5]) / dn;
            mx += mp[i][0]; my += mp[i][1];
        }
        for (int i = 0; i < 4; i++) {
            int nx = (i + 1) % 4, nnx = (i + 2) % 4;
            double c1 = (mp[nx][0] - mp[i][0]) * (mp[nnx][1] - mp[nx][1]) -
                    (mp[nx][1] - mp[i][1]) * (mp[nnx][0] - mp[nx][0]);
            // With corners ordered (0,0), (w,0), (w,h), (0,h), the identity gives a positive cross
            // product at every corner. A non-positive one means a flipped or non-convex shape.
            if (c1 <= 0) return false;
        }
        double cA = 0;
        for (int i = 0; i < 4; i++) {
            int nx = (i + 1) % 4;
            cA += mp[i][0] * mp[nx][1] - mp[nx][0] * mp[i][1];
        }
        double a = Math.abs(cA) * 0.5;
        double fA = w * (double) h;
        if (a < fA * 0.65 || a > fA * 1.45) return false;
        double cx = mx * 0.25 - w * 0.5;
        double cy = my * 0.25 - h * 0.5;
        return Math.hypot(cx, cy) <= Math.max(w, h) * 0.35;
    }

    /**
     * Finds an initial reference-to-photo transform (one scale plus a translation) by correlating
     * gradients on a grid with long side 200 and short side at least 64. It starts from the
     * centred fit-inside scale, tries the coloured-box hint, then tries five scales from 0.70 to
     * 1.32 times the fit scale, keeping the highest correlation; ties keep the earlier candidate.
     * Example: a 960 x 720 reference and a 1440 x 1080 photo give baseS 1.5 with zero offset.
     */
    private static double[] coarseInitTransform(Features fRef, Features fPhoto) {
        int w = fRef.width, h = fRef.height;
        int wP = fPhoto.width, hP = fPhoto.height;
        int gs = 200;
        int gw = w >= h ? gs : Math.max(64, Math.round((float) gs * w / h));
        int gh = w >= h ? Math.max(64, Math.round((float) gs * h / w)) : gs;
        float[] fG = resizeFloat(fRef.gradient, w, h, gw, gh);
        int maxS = Math.round(Math.max(gw, gh) * 0.42f);
        double baseS = Math.min(wP / (double) w, hP / (double) h);
        double bestScr = -1.0;
        double[] H = {baseS, 0, (wP - baseS * w) * 0.5, 0, baseS, (hP - baseS * h) * 0.5, 0, 0, 1};
        int[] rBs = bboxOfMask(fRef.colored, w, h);
        int[] pBs = bboxOfMask(fPhoto.colored, wP, hP);

        if (isInteriorBox(rBs, w, h) && isInteriorBox(pBs, wP, hP)) {
            int widthRefBox = rBs[2] - rBs[0];
            int heightRefBox = rBs[3] - rBs[1];
            int widthMatchBox = pBs[2] - pBs[0];
            int heightMatchBox = pBs[3] - pBs[1];
            if (widthRefBox > w * 0.06 && widthMatchBox > wP * 0.06) {
                double sx = widthMatchBox / (double) Math.max(1, widthRefBox);
                double sy = heightMatchBox / (double) Math.max(1, heightRefBox);
                if (sx >= 0.35 && sx <= 3.0 && sy >= 0.35 && sy <= 3.0 && (sx / sy) >= 0.78 && (sx / sy) <= 1.28) {
                    double sBb = (sx + sy) * 0.5;
                    double cxR = (rBs[0] + rBs[2]) * 0.5;
                    double cyR = (rBs[1] + rBs[3]) * 0.5;
                    double cxP = (pBs[0] + pBs[2]) * 0.5;
                    double cyP = (pBs[1] + pBs[3]) * 0.5;
                    double tx = cxP - sBb * cxR;
                    double ty = cyP - sBb * cyR;
                    double sxG = sBb * (w / (double) gw);
                    double syG = sBb * (h / (double) gh);
                    double[] M0G = { sxG, 0, tx, 0, syG, ty, 0, 0, 1 };
                    float[] wG = Math2D.warpPerspectiveFloat(fPhoto.gradient, wP, hP, M0G, gw, gh);
                    float[] fs = Math2D.findShiftFFT(fG, gw, wG, gw, 0, 0, gw, gh, maxS);
                    if (fs[2] > bestScr) {
                        bestScr = fs[2];
                        // The grid shift is converted back to photo pixels by sxG and syG, the
                        // photo pixels per grid cell, and added to the offset.
                        H = new double[]{ sBb, 0, tx + fs[0] * sxG, 0, sBb, ty + fs[1] * syG, 0, 0, 1 };
                    }
                }
            }
        }

        double[] mS = { 0.70, 0.85, 1.0, 1.15, 1.32 };
        for (int i = 0; i < 5; i++) {
            double sBb = baseS * mS[i];
            double sxG = sBb * (w / (double) gw);
            double syG = sBb * (h / (double) gh);
            double tx = (wP - sBb * w) * 0.5;
            double ty = (hP - sBb * h) * 0.5;
            double[] M0G = { sxG, 0, tx, 0, syG, ty, 0, 0, 1 };
            float[] wG = Math2D.warpPerspectiveFloat(fPhoto.gradient, wP, hP, M0G, gw, gh);
            float[] fs = Math2D.findShiftFFT(fG, gw, wG, gw, 0, 0, gw, gh, maxS);
            if (fs[2] > bestScr) {
                bestScr = fs[2];
                H = new double[]{ sBb, 0, tx + fs[0] * sxG, 0, sBb, ty + fs[1] * syG, 0, 0, 1 };
            }
        }
        return H;
    }

    /**
     * Fraction of true entries in the half-open box; an empty box gives 0.
     */
    private static float regionBoolFraction(boolean[] map, int stride, int x0, int y0, int x1, int y1) {
        int a = (x1 - x0) * (y1 - y0);
        if (a <= 0) return 0;
        int ct = 0;
        for (int y = y0; y < y1; y++) {
            int row = y * stride;
            for (int x = x0; x < x1; x++) if (map[row + x]) ct++;
        }
        return ct / (float) a;
    }

    /**
     * Resamples s bilinearly at (x + dx, y + dy) over the box and replaces that box in pAcc only
     * when the squared error to r drops. Sample points are clamped to [0, size - 1.001] so the
     * right and lower neighbours stay in range. Example: dx = 1.5 at x = 40 reads columns 41 and
     * 42 with equal weight.
     */
    private static void applyLocalShiftIfBetter(
            float[] r, float[] s, float[] pAcc, int w, int h,
            int x0, int y0, int x1, int y1, float dx, float dy
    ) {
        int bw = x1 - x0, bh = y1 - y0;
        float[] shf = new float[bw * bh];
        double sE1 = 0, sE0 = 0;

        for (int y = 0; y < bh; y++) {
            int mY = y0 + y;
            float sy = mY + dy;
            if (sy < 0) sy = 0;
            if (sy > h - 1.001f) sy = h - 1.001f;
            int iy = (int) sy;
            float ty = sy - iy;
            int rR = mY * w;

            for (int x = 0; x < bw; x++) {
                int mX = x0 + x;
                float sx = mX + dx;
                if (sx < 0) sx = 0;
                if (sx > w - 1.001f) sx = w - 1.001f;
                int ix = (int) sx;
                float tx = sx - ix;
                int i0 = iy * w + ix;
                float v0 = s[i0] + (s[i0 + 1] - s[i0]) * tx;
                int i1 = (iy + 1) * w + ix;
                float vv = s[i1] + (s[i1 + 1] - s[i1]) * tx;
                float value = v0 + (vv - v0) * ty;
                shf[y * bw + x] = value;

                float dc0 = r[rR + x0 + x] - pAcc[rR + x0 + x];
                sE0 += dc0 * dc0;
                float dc1 = r[rR + x0 + x] - value;
                sE1 += dc1 * dc1;
            }
        }

        // On a tie the accumulator keeps its current values. Rows are copied one at a time because
        // the box is a sub-rectangle of the full map.
        if (sE1 < sE0) {
            for (int y = 0; y < bh; y++) {
                System.arraycopy(shf, y * bw, pAcc, (y0 + y) * w + x0, bw);
            }
        }
    }

    /**
     * Returns the digits of a UPC-A code found in a grey image, or an empty string. Rows within
     * the central 84 % of the width are scored as horizontal grey jumps over 25 levels minus 1.5
     * times the vertical jumps; bars give many of the first and few of the second. Windows of sH
     * rows with a mean score above 0.04 are ranked, and the best five are tried.
     */
    public static String autoScanUpcA(float[] gray, int w, int h) {
        int mSc = (int)(w * 0.08f);
        int mEc = (int)(w * 0.92f);
        int sw = mEc - mSc;
        // A search span under 100 px, meaning an image narrower than about 120 px, gives an empty
        // result.
        if (sw < 100) return "";

        float[] gScore = new float[h];
        for (int y = 1; y < h - 1; y++) {
            int rIdx = y * w;
            int cE = 0, aE = 0;
            for (int x = mSc; x < mEc - 1; x++) {
                int pIndex = rIdx + x;
                if (Math.abs(gray[pIndex + 1] - gray[pIndex]) > 25) cE++;
                if (Math.abs(gray[rIdx + w + x] - gray[pIndex]) > 25) aE++;
            }
            // The first and last rows keep score 0. Example: on a 768 px wide image sw is 645, so
            // 80 horizontal and 10 vertical jumps score (80 - 15) / 645 ≈ 0.10.
            gScore[y] = (cE - aE * 1.5f) / sw;
        }

        // Window height is max(30, h / 18), and windows step by max(10, sH / 3); on a 614 px tall
        // image sH is 34 and the step is 11. The average is stored multiplied by 10000 as an int
        // so it sorts as an integer.
        int sH = Math.max(30, h / 18);
        List<int[]> pkList = new ArrayList<>();
        for (int c = 0; c < h - sH; c += Math.max(10, sH / 3)) {
            float sSum = 0;
            for (int y = c; y < c + sH; y++) sSum += gScore[y];
            float avg = sSum / sH;
            if (avg > 0.04f) pkList.add(new int[]{ Math.round(avg * 10000f), c });
        }

        Collections.sort(pkList, new Comparator<int[]>() {
            @Override public int compare(int[] a, int[] b) { return Integer.compare(b[0], a[0]); }
        });

        for (int k = 0; k < Math.min(5, pkList.size()); k++) {
            int baseY = pkList.get(k)[1];
            int sRaw = sw, eRaw = 0;

            // Columns where more than 35 % of the window rows jump to the next column mark the
            // code. The first and last such columns bound it, and the code must span at least 80
            // px.
            for (int x = 0; x < sw - 1; x++) {
                int cE = 0;
                for (int y = baseY; y < baseY + sH; y++) {
                    int pIndex = y * w + mSc + x;
                    if (Math.abs(gray[pIndex + 1] - gray[pIndex]) > 25) cE++;
                }
                if ((float)cE / sH > 0.35f) {
                    if (x < sRaw) sRaw = x;
                    if (x > eRaw) eRaw = x;
                }
            }

            if (eRaw - sRaw >= 80) {
                // The span grows by 20 px on each side, kept inside the search span, so quiet
                // zones and the edge bars are included.
                sRaw = Math.max(0, sRaw - 20);
                eRaw = Math.min(sw, eRaw + 20);
                int trW = eRaw - sRaw;
                float[] tProf = new float[trW];
                float[] cPix = new float[sH];

                // Each column becomes the median of the window rows, so a minority of rows
                // crossing print or glare does not change it.
                for (int x = 0; x < trW; x++) {
                    for (int y = 0; y < sH; y++) cPix[y] = gray[(baseY + y) * w + mSc + sRaw + x];
                    tProf[x] = Math2D.percentile(cPix, sH, 50);
                }
                String str = decodeUpcAProfile(tProf);
                if (str != null) return str;

                // If plain decoding fails, the profile is sharpened once and decoding is retried.
                // The sharpening subtracts a 9-tap smoothing whose weights sum to 1 and adds the
                // difference back with gain 1.2.
                float[] oProf = new float[trW];
                float[] kR = {0.01f, 0.04f, 0.11f, 0.21f, 0.26f, 0.21f, 0.11f, 0.04f, 0.01f};
                for (int x = 0; x < trW; x++) {
                    float bV = 0;
                    for (int c = -4; c <= 4; c++) {
                        int idx = Math.max(0, Math.min(trW - 1, x + c));
                        bV += tProf[idx] * kR[c + 4];
                    }
                    oProf[x] = tProf[x] + (tProf[x] - bV) * 1.20f;
                }
                str = decodeUpcAProfile(oProf);
                if (str != null) return str;
            }
        }
        return "";
    }

    /**
     * Four run widths per digit, with each row summing to 7. They are compared with the measured
     * runs of one digit after those runs are scaled to 7.
     */
    private static final int[][] UPCA_L = {
        {3, 2, 1, 1}, {2, 2, 2, 1}, {2, 1, 2, 2}, {1, 4, 1, 1}, {1, 1, 3, 2},
        {1, 2, 3, 1}, {1, 1, 1, 4}, {1, 3, 1, 2}, {1, 2, 1, 3}, {3, 1, 1, 2}
    };

    /**
     * Decodes one grey profile across the code. Each sample is classed as bar or space against a
     * threshold placed between the local minimum and maximum within 28 samples, and counts as bar
     * only where local contrast exceeds 25 levels. Seven threshold levels around one half are
     * tried, and the first that yields a valid read wins. Profiles under 100 samples return null.
     */
    private static String decodeUpcAProfile(float[] prof) {
        int len = prof.length;
        if (len < 100) return null;
        float[] loc = new float[len];
        float[] locMx = new float[len];
        int rad = 28;
        for (int x = 0; x < len; x++) {
            float mn = 1e9f, mx = -1e9f;
            int s = Math.max(0, x - rad);
            int e = Math.min(len - 1, x + rad);
            for (int i = s; i <= e; i++) {
                if (prof[i] < mn) mn = prof[i];
                if (prof[i] > mx) mx = prof[i];
            }
            loc[x] = mn;
            locMx[x] = mx;
        }

        float[] fRatios = {0.50f, 0.46f, 0.54f, 0.42f, 0.58f, 0.48f, 0.52f};
        for (float lvl : fRatios) {
            List<int[]> rBits = new ArrayList<>();
            boolean isB = (prof[0] < (loc[0] + (locMx[0] - loc[0]) * lvl)) && ((locMx[0] - loc[0]) > 25);
            int rLen = 1;
            for (int x = 1; x < len; x++) {
                boolean nV = (prof[x] < (loc[x] + (locMx[x] - loc[x]) * lvl)) && ((locMx[x] - loc[x]) > 25);
                if (nV == isB) rLen++;
                else {
                    rBits.add(new int[]{ isB ? 1 : 0, rLen });
                    isB = nV;
                    rLen = 1;
                }
            }
            // The final run is added after the loop. Leading and trailing space runs are then
            // trimmed, so the sequence starts and ends with a bar.
            rBits.add(new int[]{ isB ? 1 : 0, rLen });

            while (!rBits.isEmpty() && rBits.get(0)[0] == 0) rBits.remove(0);
            while (!rBits.isEmpty() && rBits.get(rBits.size() - 1)[0] == 0) rBits.remove(rBits.size() - 1);
            // Exactly 59 runs are required: 3 guard runs, 6 digits of 4 runs, 5 middle runs, 6
            // more digits and 3 guard runs. Left digits start at run 3 + 4k and right digits at
            // run 32 + 4k.
            if (rBits.size() != 59) continue;

            StringBuilder res = new StringBuilder();
            float errTotal = 0, maxErr = 0;
            for (int digit = 0; digit < 12; digit++) {
                int seqIdx = (digit < 6) ? (3 + digit * 4) : (32 + (digit - 6) * 4);
                int fW = rBits.get(seqIdx)[1] + rBits.get(seqIdx + 1)[1] +
                        rBits.get(seqIdx + 2)[1] + rBits.get(seqIdx + 3)[1];
                if (fW <= 0) { maxErr = 99.0f; break; }
                // Runs are scaled to 7 modules. Example: widths 9, 6, 3, 3 sum to 21 and scale to
                // 3, 2, 1, 1, which matches the first table row with error 0. Both halves use the
                // same table because only widths are compared.
                float[] nB = {
                        rBits.get(seqIdx)[1] / (float) fW * 7.0f,
                        rBits.get(seqIdx + 1)[1] / (float) fW * 7.0f,
                        rBits.get(seqIdx + 2)[1] / (float) fW * 7.0f,
                        rBits.get(seqIdx + 3)[1] / (float) fW * 7.0f
                };
                int bestDig = 0;
                float bestErr = 1e9f;
                for (int dig = 0; dig < 10; dig++) {
                    float err = 0;
                    for (int j = 0; j < 4; j++) {
                        float diff = nB[j] - UPCA_L[dig][j];
                        err += diff * diff;
                    }
                    if (err < bestErr) { bestErr = err; bestDig = dig; }
                }
                if (bestErr > maxErr) maxErr = bestErr;
                errTotal += bestErr;
                res.append(bestDig);
            }
            // A read is rejected if any digit's squared error exceeds 1.35 or the mean over the 12
            // digits exceeds 0.55.
            if (maxErr > 1.35f || (errTotal / 12.0f) > 0.55f) continue;

            String code = res.toString();
            int oSum = 0, eSum = 0;
            for (int i = 0; i < 11; i++) {
                int val = code.charAt(i) - '0';
                if (i % 2 == 0) oSum += val;
                else eSum += val;
            }
            // The check digit is derived from three times the sum of the digits at even positions
            // plus the sum of those at odd positions, over the first eleven digits. Example:
            // 01234567890 gives 3 * 20 + 25 = 85, so the check digit is 5.
            int ck = (10 - (oSum * 3 + eSum) % 10) % 10;
            if (ck == (code.charAt(11) - '0')) return code;
        }
        return null;
    }

    /**
     * Returns the CIELAB distance between the median colours of the two images in a box, or -1
     * when fewer than 40 pixels qualify. Every second pixel in each direction is sampled. Pixels
     * the reference marks as ink (darkness above 0.20) are skipped, and with cOnly only
     * reference-coloured pixels count. Both images are read at the same index, so they must
     * already be aligned.
     */
    private static float computeSwatchDeltaE(Features fRef, Features fAlgn, int x0, int y0, int x1, int y1, boolean cOnly) {
        int w = fRef.width;
        int maxL = Math.max(1, (x1 - x0) * (y1 - y0));
        float[] rL = new float[maxL], rA = new float[maxL], rB = new float[maxL];
        float[] aL = new float[maxL], aA = new float[maxL], aB = new float[maxL];
        float[] labR = new float[3], labA = new float[3];
        int ct = 0;
        int samp = 2;

        for (int y = Math.max(0, y0); y < Math.min(fRef.height, y1); y += samp) {
            int rR = y * w;
            for (int x = Math.max(0, x0); x < Math.min(w, x1); x += samp) {
                int i = rR + x;
                if (fRef.darkness[i] > 0.20f) continue;
                if (cOnly && !fRef.colored[i]) continue;

                Math2D.rgbToLab(fRef.normRed[i], fRef.normGreen[i], fRef.normBlue[i], labR);
                rL[ct] = labR[0]; rA[ct] = labR[1]; rB[ct] = labR[2];

                Math2D.rgbToLab(fAlgn.normRed[i], fAlgn.normGreen[i], fAlgn.normBlue[i], labA);
                aL[ct] = labA[0]; aA[ct] = labA[1]; aB[ct] = labA[2];
                ct++;
            }
        }
        if (ct < 40) return -1;
        // Using per-channel medians means a minority of stray print or glare pixels cannot move
        // the result. Example: L 60 vs 57, a 10 vs 14 and equal b give sqrt(9 + 16) = 5.0, which
        // does not exceed the default 5.0.
        float dL = Math2D.percentile(rL, ct, 50) - Math2D.percentile(aL, ct, 50);
        float dA = Math2D.percentile(rA, ct, 50) - Math2D.percentile(aA, ct, 50);
        float dBv = Math2D.percentile(rB, ct, 50) - Math2D.percentile(aB, ct, 50);
        return (float)Math.sqrt(dL * dL + dA * dA + dBv * dBv);
    }

    /**
     * Starts from all pixels, or from the union of the inspect boxes, then removes mask boxes and
     * always clears a 10 px frame. Mask boxes are applied after inspect boxes, so they win where
     * the two overlap.
     */
    private static boolean[] buildRoiMask(int w, int h, RoiConfig cfg) {
        boolean[] full = new boolean[w * h];
        if (cfg.inspectBoxes == null || cfg.inspectBoxes.isEmpty()) {
            for (int i = 0; i < full.length; i++) full[i] = true;
        } else {
            for (float[] rb : cfg.inspectBoxes) {
                int x0 = Math.max(0, Math.round(rb[0] * w));
                int y0 = Math.max(0, Math.round(rb[1] * h));
                int x1 = Math.min(w, Math.round(rb[2] * w));
                int y1 = Math.min(h, Math.round(rb[3] * h));
                for (int y = y0; y < y1; y++) {
                    int idx = y * w;
                    for (int x = x0; x < x1; x++) full[idx + x] = true;
                }
            }
        }
        if (cfg.maskBoxes != null) {
            for (float[] rb : cfg.maskBoxes) {
                int x0 = Math.max(0, Math.round(rb[0] * w));
                int y0 = Math.max(0, Math.round(rb[1] * h));
                int x1 = Math.min(w, Math.round(rb[2] * w));
                int y1 = Math.min(h, Math.round(rb[3] * h));
                for (int y = y0; y < y1; y++) {
                    int idx = y * w;
                    for (int x = x0; x < x1; x++) full[idx + x] = false;
                }
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x < 10 || x >= w - 10 || y < 10 || y >= h - 10) full[y * w + x] = false;
            }
        }
        return full;
    }

    /**
     * Labels 4-connected regions of the mask after dilating it by dilR, on a grid that
     * point-samples every second pixel. Each region's box is returned as [x0, y0, x1, y1) in
     * pixels, aligned to the 2 px grid and clipped to the image.
     */
    private static List<int[]> findComponents(boolean[] m, int w, int h, int dilR) {
        boolean[] mD = Math2D.dilateBool(m, w, h, dilR);
        int cell = 2;
        int gw = (w + cell - 1) / cell;
        int gh = (h + cell - 1) / cell;
        boolean[] g = new boolean[gw * gh];
        for (int y0 = 0; y0 < gh; y0++) {
            for (int x0 = 0; x0 < gw; x0++) {
                g[y0 * gw + x0] = mD[y0 * cell * w + x0 * cell];
            }
        }

        boolean[] vis = new boolean[gw * gh];
        List<int[]> bList = new ArrayList<>();
        int[] stk = new int[gw * gh];
        for (int rIdx = 0; rIdx < gh; rIdx++) {
            for (int cIdx = 0; cIdx < gw; cIdx++) {
                int startPos = rIdx * gw + cIdx;
                if (g[startPos] && !vis[startPos]) {
                    vis[startPos] = true;
                    stk[0] = startPos;
                    int sSp = 1;
                    int rMin = rIdx, rMax = rIdx, cMin = cIdx, cMax = cIdx;

                    while (sSp > 0) {
                        int cur = stk[--sSp];
                        int cR = cur / gw;
                        int cC = cur % gw;

                        if (cC < cMin) cMin = cC;
                        if (cC > cMax) cMax = cC;
                        if (cR < rMin) rMin = cR;
                        if (cR > rMax) rMax = cR;

                        if (cR > 0) { int up = (cR - 1) * gw + cC; if (g[up] && !vis[up]) { vis[up] = true; stk[sSp++] = up; } }
                        if (cR < gh - 1) { int dn = (cR + 1) * gw + cC; if (g[dn] && !vis[dn]) { vis[dn] = true; stk[sSp++] = dn; } }
                        if (cC > 0) { int lt = cR * gw + (cC - 1); if (g[lt] && !vis[lt]) { vis[lt] = true; stk[sSp++] = lt; } }
                        if (cC < gw - 1) { int rt = cR * gw + (cC + 1); if (g[rt] && !vis[rt]) { vis[rt] = true; stk[sSp++] = rt; } }
                    }
                    // Box ends are exclusive: a region covering cells 5..7 yields x 10..16.
                    bList.add(new int[]{ cMin * cell, rMin * cell, Math.min(w, cMax * cell + cell), Math.min(h, rMax * cell + cell) });
                }
            }
        }
        return bList;
    }

    /**
     * Returns the box between the 1st and 99th percentiles of the true pixels' coordinates, so a
     * few stray pixels do not stretch it. Masks with fewer than 200 true pixels give null.
     */
    private static int[] bboxOfMask(boolean[] m, int w, int h) {
        int fg = 0;
        for (boolean b : m) if (b) fg++;
        if (fg < 200) return null;
        float[] cx = new float[fg];
        float[] cy = new float[fg];
        int ct = 0;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                if (m[row + x]) { cx[ct] = x; cy[ct] = y; ct++; }
            }
        }
        return new int[]{
                Math.round(Math2D.percentile(cx, ct, 1.0f)),
                Math.round(Math2D.percentile(cy, ct, 1.0f)),
                Math.round(Math2D.percentile(cx, ct, 99.0f)),
                Math.round(Math2D.percentile(cy, ct, 99.0f))
        };
    }

    /**
     * A value counts only when it is strictly greater than thr.
     */
    private static boolean[] thresholdBool(float[] arr, float thr) {
        boolean[] b = new boolean[arr.length];
        for (int i = 0; i < b.length; i++) b[i] = arr[i] > thr;
        return b;
    }

    /**
     * Mean over the half-open box, or 0 for an empty box.
     */
    private static float regionMean(float[] map, int stride, int x0, int y0, int x1, int y1) {
        int a = (x1 - x0) * (y1 - y0);
        if (a <= 0) return 0.0f;
        double sum = 0.0;
        for (int y = y0; y < y1; y++) {
            int idx = y * stride;
            for (int x = x0; x < x1; x++) sum += map[idx + x];
        }
        return (float)(sum / a);
    }

    /**
     * Nearest-neighbour resize that maps the first and last samples onto each other. Example:
     * going from 960 to 160 uses a step of 959 / 159 ≈ 6.03, so the last output column reads
     * column 959.
     */
    private static float[] resizeFloat(float[] src, int sw, int sh, int dw, int dh) {
        float[] dst = new float[dw * dh];
        float vxS = (sw - 1) / (float) Math.max(1, dw - 1);
        float vyS = (sh - 1) / (float) Math.max(1, dh - 1);
        for (int y = 0; y < dh; y++) {
            int py = Math.min(sh - 1, Math.round(y * vyS));
            for (int x = 0; x < dw; x++) {
                int px = Math.min(sw - 1, Math.round(x * vxS));
                dst[y * dw + x] = src[py * sw + px];
            }
        }
        return dst;
    }

    private static float clamp(float v, float lo, float hi) {
        if (v < lo) {
            v = lo;
        } else if (v > hi) {
            v = hi;
        }
        return v;
    }
}
