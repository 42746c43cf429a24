/*
 * Tests of SkuItem.fromJson, which turns a catalogue entry into an SKU: ROI boxes and calibration
 * strips of the wrong length are dropped, listed thresholds override the preset chosen by
 * sensitivity, and missing fields take their defaults.
 */
package com.welmerix.cartoninspector.data;

import static org.junit.Assert.*;

import com.welmerix.cartoninspector.vision.VisionEngine;

import org.json.JSONObject;
import org.junit.Test;

/** How a catalogue entry becomes an SKU: defaults, ROI boxes and threshold overrides. */
public class ModelsTest {

    @Test
    public void roiConfigAndThresholdOverridesOnTopOfTheSensitivity() throws Exception {
        // The two-value inspect box is dropped as malformed; the four-value calibration strip is
        // kept.
        Models.SkuItem s = Models.SkuItem.fromJson(new JSONObject("{\"id\":7,\"sku_code\":\"CT-7\",\"sensitivity\":\"strict\","
                + "\"roi_config\":{\"inspect_boxes\":[[0.1,0.1,0.9,0.9],[1,2]],\"calib_strip\":[0,0.9,1,1]},"
                + "\"thresholds\":{\"color_delta_e\":3,\"hard_min_px\":20}}"));
        assertEquals("CT-7", s.name);
        assertEquals(1, s.roiConfig.inspectBoxes.size());
        assertEquals(0.9f, s.roiConfig.inspectBoxes.get(0)[2], 1e-6);
        assertTrue(s.roiConfig.maskBoxes.isEmpty());
        assertArrayEquals(new float[]{0f, 0.9f, 1f, 1f}, s.roiConfig.calibStrip, 1e-6f);
        VisionEngine.Thresholds strict = VisionEngine.Thresholds.forSensitivity("strict");
        assertEquals(3f, s.thresholds.colorDeltaE, 1e-6);
        assertEquals(20, s.thresholds.hardMinPx);
        // Only the listed thresholds are overridden; the rest, such as the ink fade ratio, come
        // from the strict preset.
        assertEquals(strict.inkFadeRatio, s.thresholds.inkFadeRatio, 1e-6);
    }

    @Test
    public void missingFieldsFallBackToDefaults() throws Exception {
        // No id, version or sensitivity, and a calibration strip of only two values.
        Models.SkuItem s = Models.SkuItem.fromJson(new JSONObject("{\"sku_code\":\"X\",\"roi_config\":{\"calib_strip\":[0,1]}}"));
        assertEquals(1, s.version);
        assertEquals("normal", s.sensitivity);
        // A strip that is not four values long is discarded, leaving null.
        assertNull(s.roiConfig.calibStrip);
        assertEquals(new VisionEngine.Thresholds().hardPeakDiff, s.thresholds.hardPeakDiff, 1e-6);
        assertNull(s.localDesignPath);
    }
}
