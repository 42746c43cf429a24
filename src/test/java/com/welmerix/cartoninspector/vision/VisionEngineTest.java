/*
 * Checks VisionEngine.inspect verdicts on sample designs read from disk. Each test builds a photo
 * from a design, sometimes altered, and compares it with that same design under a sensitivity
 * preset, an optional ROI config and an expected barcode. The helpers turn BufferedImages into
 * RgbImage packed pixels. They also pass photos through JPEG so they carry compression noise and
 * are not exact copies. The tests cover a clean match, missing and extra print, sensitivity, mask
 * and inspect boxes, a barcode mismatch and a quarter-turned photo.
 */
package com.welmerix.cartoninspector.vision;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The inspection rules the compare jobs rest on, on the stand-in server's sample designs. */
public class VisionEngineTest {

    private static BufferedImage design(String sku) throws Exception {
        // The path is relative, so it resolves against the working directory; run the tests from
        // the project root or every read fails.
        return ImageIO.read(new File("stubs/server-data/designs/" + sku + ".png"));
    }

    private static RgbImage rgb(BufferedImage b) {
        // getRGB with a scansize of the width gives packed ARGB ints in row-major order, width
        // times height of them.
        return new RgbImage(b.getWidth(), b.getHeight(), b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
    }

    /** The design as a JPEG photo, with a black blot of the given size at (400, 470) when size > 0. */
    private static RgbImage photo(BufferedImage design, int blot) throws Exception {
        // The canvas is RGB with no alpha, as the JPEG writer needs; any transparency in the
        // design is dropped here.
        BufferedImage img = new BufferedImage(design.getWidth(), design.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(design, 0, 0, null);
        g.setColor(Color.BLACK);
        // A size of 0 or less leaves the design untouched, so the result differs from it only by
        // JPEG noise.
        if (blot > 0) g.fillOval(400, 470, blot, blot);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The JPEG encoding is lossy, so the photo is never pixel-exact with the design; a match
        // must pass despite that noise.
        ImageIO.write(img, "jpg", bos);
        return rgb(ImageIO.read(new ByteArrayInputStream(bos.toByteArray())));
    }

    private static VisionEngine.InspectionResult inspect(String sku, RgbImage photo, VisionEngine.RoiConfig roi,
                                                         String sensitivity, String barcode) throws Exception {
        // The design is read from disk again for each call, so a test's drawing on its own copy
        // never changes the reference.
        return VisionEngine.inspect(rgb(design(sku)), photo, "design", roi, VisionEngine.Thresholds.forSensitivity(sensitivity), barcode);
    }

    @Test
    public void matchingPhotoIsOkAndReadsTheBarcode() throws Exception {
        VisionEngine.InspectionResult r = inspect("CT-2040", photo(design("CT-2040"), 0), null, "normal", "");
        assertEquals("OK", r.verdict);
        assertTrue(r.defects.isEmpty());
        assertEquals("036000291452", r.barcodeDecoded);
        assertEquals(1, r.barcodeMatch);
        assertEquals(800, r.workW);
    }

    @Test
    public void missingAndExtraPrintAreHardDefectsOfTheirTypes() throws Exception {
        BufferedImage d = design("CT-3300");
        BufferedImage missing = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = missing.createGraphics();
        g.drawImage(d, 0, 0, null);
        g.setColor(Color.WHITE);
        // Painting white over a printed area removes print the design expects, which the engine
        // must call missing_print rather than a blot.
        g.fillRect(70, 70, 300, 50);
        g.dispose();
        VisionEngine.InspectionResult r = inspect("CT-3300", rgb(missing), null, "normal", "");
        assertEquals("NG", r.verdict);
        assertEquals("missing_print", r.defects.get(0).type);
        assertEquals(1, r.defects.get(0).id);

        r = inspect("CT-3300", photo(d, 40), null, "normal", "");
        assertEquals("NG", r.verdict);
        assertEquals(1, r.hardCount);
        assertEquals("ink_streak_dirt", r.defects.get(0).type);
        // The box lies on the blot (the work image keeps the design's 800 x 600).
        VisionEngine.Defect blot = r.defects.get(0);
        // The blot is drawn from 400 to 440 in x and 470 to 510 in y. The bounds allow 5 pixels of
        // slack on each side for the box.
        assertTrue(blot.x0 >= 395 && blot.x1 <= 445 && blot.y0 >= 465 && blot.y1 <= 515);
    }

    @Test
    public void smallBlotPassesLooseButFailsStrict() throws Exception {
        // A 5-pixel blot sits between the loose and strict presets' limits, so the same photo must
        // give a different verdict under each.
        RgbImage p = photo(design("CT-3300"), 5);
        assertEquals("OK", inspect("CT-3300", p, null, "loose", "").verdict);
        assertEquals("NG", inspect("CT-3300", p, null, "strict", "").verdict);
    }

    @Test
    public void maskBoxHidesADefectAndInspectBoxesLimitTheCheck() throws Exception {
        RgbImage p = photo(design("CT-3300"), 40);
        VisionEngine.RoiConfig masked = new VisionEngine.RoiConfig();
        // Taken as fractions of the 800 x 600 image, this box covers x 360 to 480 and y 450 to
        // 540, which takes in the whole blot.
        masked.maskBoxes = Collections.singletonList(new float[]{0.45f, 0.75f, 0.6f, 0.9f});
        assertEquals("OK", inspect("CT-3300", p, masked, "normal", "").verdict);
        // A faint dot just right of a masked blot stays under the peak gate: masked pixels give
        // no peak.
        BufferedImage dotted = design("CT-3300");
        Graphics2D g = dotted.createGraphics();
        g.setColor(new Color(156, 156, 156));
        g.fillOval(447, 484, 12, 12);
        g.dispose();
        // Taken as fractions, x now runs from 360 to 444. That still covers the blot's 400 to 440
        // but not the dot at 447 to 459.
        masked.maskBoxes = Collections.singletonList(new float[]{0.45f, 0.75f, 0.555f, 0.9f});
        assertEquals(0, inspect("CT-3300", photo(dotted, 40), masked, "loose", "").hardCount);
        VisionEngine.RoiConfig topOnly = new VisionEngine.RoiConfig();
        // Taken as fractions, this keeps only y from 0 to 300, well above the blot's 470 to 510.
        topOnly.inspectBoxes = Collections.singletonList(new float[]{0f, 0f, 1f, 0.5f});
        assertEquals("OK", inspect("CT-3300", p, topOnly, "normal", "").verdict);
    }

    @Test
    public void expectedBarcodeThatDiffersIsAHardDefect() throws Exception {
        // The expected code carries surrounding spaces, and the assertion below shows they are
        // trimmed before comparing.
        VisionEngine.InspectionResult r = inspect("CT-2040", photo(design("CT-2040"), 0), null, "normal", " 012345678905 ");
        assertEquals("NG", r.verdict);
        assertEquals("barcode_mismatch", r.defects.get(0).type);
        assertEquals(0, r.barcodeMatch);
        assertEquals("012345678905", r.barcodeExpected);
    }

    @Test
    public void quarterTurnedPhotoIsTurnedBack() throws Exception {
        // The photo is turned 90 degrees clockwise, so the engine must turn it a further 270 (90 +
        // 270 = 360) to line it up with the design.
        VisionEngine.InspectionResult r = inspect("CT-1001", photo(design("CT-1001"), 0).rotateCW(90), null, "normal", "");
        assertEquals(270, r.autoRotatedDeg);
        assertEquals("OK", r.verdict);
    }
}
