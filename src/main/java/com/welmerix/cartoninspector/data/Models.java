/*
 * Holds the plain data objects built from the server's SKU JSON. SkuItem.fromJson reads every
 * field with a fallback, so missing keys never throw. It fills the ROI boxes through parseBoxes,
 * then derives thresholds from the sensitivity before applying any server overrides. The two local
 * path fields are never read from JSON; LocalRepository.loadCachedSkus sets them.
 */
package com.welmerix.cartoninspector.data;

import com.welmerix.cartoninspector.vision.VisionEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据模型。
 */
public class Models {

    /** SKU 完整数据结构 */
    public static class SkuItem {
        public int id;
        public String skuCode;
        public String name;
        public String barcode;
        public int version;
        public String designSha256;
        public String designUrl;
        public String goldenUrl;
        public long goldenUpdatedAt;
        /**
         * Stays null unless a cached file larger than 100 bytes exists.
         */
        public String localDesignPath;
        public String localGoldenPath;
        public String sensitivity = "normal";
        /**
         * These defaults let a SKU without roi_config keep default-constructed objects instead of
         * null.
         */
        public VisionEngine.RoiConfig roiConfig = new VisionEngine.RoiConfig();
        public VisionEngine.Thresholds thresholds = new VisionEngine.Thresholds();

        public static SkuItem fromJson(JSONObject o) {
            SkuItem s = new SkuItem();
            s.id = o.optInt("id", 0);
            s.skuCode = o.optString("sku_code", "");
            // When "name" is missing, it falls back to the SKU code read just above.
            s.name = o.optString("name", s.skuCode);
            s.barcode = o.optString("barcode", "");
            s.version = o.optInt("version", 1);
            // An empty hash makes getDesignFile fall back to a version-based file name.
            s.designSha256 = o.optString("design_sha256", "");
            s.designUrl = o.optString("design_url", "");
            s.goldenUrl = o.optString("golden_url", "");
            s.goldenUpdatedAt = o.optLong("golden_updated_at", 0);
            s.sensitivity = o.optString("sensitivity", "normal");

            JSONObject roiObj = o.optJSONObject("roi_config");
            if (roiObj != null) {
                // Once roi_config is present, each missing array replaces the default list with an
                // empty one.
                s.roiConfig.inspectBoxes = parseBoxes(roiObj.optJSONArray("inspect_boxes"));
                s.roiConfig.maskBoxes = parseBoxes(roiObj.optJSONArray("mask_boxes"));
                s.roiConfig.colorSwatches = parseBoxes(roiObj.optJSONArray("color_swatches"));
                JSONArray strip = roiObj.optJSONArray("calib_strip");
                // The strip is taken only when it has exactly 4 entries; otherwise the default
                // stays. An entry that is not numeric becomes NaN through optDouble.
                if (strip != null && strip.length() == 4) {
                    s.roiConfig.calibStrip = new float[]{(float) strip.optDouble(0),(float) strip.optDouble(1),(float) strip.optDouble(2),(float) strip.optDouble(3)};
                }
            }

            // 先按灵敏度取默认阈值，再用服务端 thresholds 中存在的字段逐项覆盖
            s.thresholds = VisionEngine.Thresholds.forSensitivity(s.sensitivity);
            // Each lookup uses the current default as its fallback, so an absent key keeps the
            // sensitivity value. For example, {"color_delta_e":3} changes only colorDeltaE.
            JSONObject t = o.optJSONObject("thresholds");
            if (t != null) {
                s.thresholds.hardMinPx = t.optInt("hard_min_px", s.thresholds.hardMinPx);
                s.thresholds.hardPeakDiff = (float) t.optDouble("hard_peak_diff", s.thresholds.hardPeakDiff);
                s.thresholds.faintGhostMean = (float) t.optDouble("faint_ghost_mean", s.thresholds.faintGhostMean);
                s.thresholds.blurDropRatio = (float) t.optDouble("blur_drop_ratio", s.thresholds.blurDropRatio);
                s.thresholds.inkFadeRatio = (float) t.optDouble("ink_fade_ratio", s.thresholds.inkFadeRatio);
                s.thresholds.colorDeltaE = (float) t.optDouble("color_delta_e", s.thresholds.colorDeltaE);
            }
            return s;
        }

        private static List<float[]> parseBoxes(JSONArray arr) {
            List<float[]> list = new ArrayList<>();
            if (arr == null) return list;
            for (int i = 0; i < arr.length(); i++) {
                JSONArray a = arr.optJSONArray(i);
                // Entries that are not 4-element arrays are skipped silently, so an output index
                // may not match its input index.
                if (a == null || a.length() != 4) continue;
                list.add(new float[]{(float) a.optDouble(0),(float) a.optDouble(1),(float) a.optDouble(2),(float) a.optDouble(3)});
            }
            return list;
        }
    }
}
