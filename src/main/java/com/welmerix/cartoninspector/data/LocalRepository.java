/*
 * Keeps the inspection app's offline data in the app's private files directory and its settings in
 * a private SharedPreferences file. The constructor fixes every path and creates the design,
 * golden and queue folders, so later writes into them can assume the folders exist. The catalog
 * and history files appear on first write. loadCachedSkus parses the saved catalog through
 * Models.SkuItem.fromJson, then attaches local design and golden paths only when the files named
 * by getDesignFile and getGoldenFile are present. Every write goes through writeBytes, which
 * removes a half-written file and hands the error to its caller, so a failed save is never taken
 * for a saved one.
 */
package com.welmerix.cartoninspector.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地持久化仓库：图纸/金标/待上传队列/本地历史 + Server地址与连接状态。
 */
public class LocalRepository {

    private static final String PREFS = "carton_iqc_prefs";
    private final File cacheRoot;
    private final File designsDir;
    private final File goldensDir;
    private final File queueDir;
    private final File historyFile;
    private final SharedPreferences prefs;
    private final Context ctx;

    public LocalRepository(Context c) {
        // The application context is kept so the repository holds no reference to a short-lived
        // Activity.
        ctx = c.getApplicationContext();
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        cacheRoot = new File(ctx.getFilesDir(), "iqc_cache");
        designsDir = new File(cacheRoot, "designs");
        goldensDir = new File(cacheRoot, "goldens");
        queueDir = new File(cacheRoot, "pending_records");
        historyFile = new File(cacheRoot, "local_history.json");
        // mkdirs also creates cacheRoot as a parent, and it does nothing for folders that already
        // exist.
        designsDir.mkdirs();
        goldensDir.mkdirs();
        queueDir.mkdirs();
    }

    // ================= 配置 =================
    public String getServerUrl() { return prefs.getString("server_url", ""); }

    /** 保存 Server 地址（自动去除末尾斜杠/空白） */
    public void setServerUrl(String url) {
        String u = url == null ? "" : url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        prefs.edit().putString("server_url", u).apply();
    }

    /** 仅在已标记连接且 Server 地址非空时返回 true */
    public boolean isServerConnected() {
        // Clearing the URL makes this false even while the stored flag is still true.
        return prefs.getBoolean("server_connected", false) && !getServerUrl().isEmpty();
    }
    public void setServerConnected(boolean v) {
        prefs.edit().putBoolean("server_connected", v).apply();
    }
    public String getOperator() { return prefs.getString("operator", "IQC检验员"); }
    public void setOperator(String v) { prefs.edit().putString("operator", v == null ? "IQC检验员" : v.trim()).apply(); }

    // ================= SKU 缓存 =================
    public void saveCatalogJson(String json) throws IOException {
        writeBytes(new File(cacheRoot, "catalog.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    public List<Models.SkuItem> loadCachedSkus() {
        List<Models.SkuItem> list = new ArrayList<>();
        File f = new File(cacheRoot, "catalog.json");
        // A missing file or a missing "skus" array gives an empty list. A parse error partway
        // through keeps the SKUs already added, because the catch falls through to the return.
        if (!f.exists()) return list;
        try {
            String json = new String(readBytes(f), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.optJSONArray("skus");
            if (arr == null) return list;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Models.SkuItem sku = Models.SkuItem.fromJson(o);
                File design = getDesignFile(sku);
                // A file of 100 bytes or less is not linked and counts as missing.
                if (design.exists() && design.length() > 100) sku.localDesignPath = design.getAbsolutePath();
                File golden = getGoldenFile(sku.id);
                if (golden.exists() && golden.length() > 100) sku.localGoldenPath = golden.getAbsolutePath();
                list.add(sku);
            }
        } catch (Exception ignored) {}
        return list;
    }

    // ================= 图纸/金标文件 =================
    public File getDesignFile(Models.SkuItem sku) {
        // Only the first 8 characters of the design hash go into the name, so a changed design
        // gets a new file. For example, id 12 with hash "a1b2c3d4…" gives sku_12_a1b2c3d4.png.
        // With a shorter or empty hash and version 3, it gives sku_12_v3.png.
        String h = sku.designSha256 != null && sku.designSha256.length() >= 8
                ? sku.designSha256.substring(0, 8) : "v" + sku.version;
        return new File(designsDir, "sku_" + sku.id + "_" + h + ".png");
    }

    /**
     * There is one golden file per SKU id, so saving again overwrites the previous image.
     */
    public File getGoldenFile(int skuId) { return new File(goldensDir, "golden_" + skuId + ".jpg"); }

    public void saveGoldenBytes(int skuId, byte[] data) throws IOException {
        writeBytes(getGoldenFile(skuId), data);
    }

    // ================= 待上传队列 =================
    public void enqueuePendingRecord(String json) throws IOException {
        // Each record is its own file named by the current milliseconds. Nothing here removes
        // files from the queue.
        File f = new File(queueDir, "rec_" + System.currentTimeMillis() + ".json");
        writeBytes(f, json.getBytes(StandardCharsets.UTF_8));
    }

    public File[] getPendingRecordFiles() {
        File[] fs = queueDir.listFiles();
        // listFiles returns null for an I/O error or a non-directory, and the empty array lets
        // callers loop without a null check. The order of the files is not sorted.
        return fs == null ? new File[0] : fs;
    }

    // ================= 本地历史（最新在前，最多保留 100 条） =================
    public synchronized void appendLocalHistory(JSONObject item) {
        try {
            // The new item is written first, followed by at most 99 older entries, so the file
            // holds at most 100 entries, newest first. For example, with 100 stored entries the
            // oldest one is dropped.
            JSONArray arr = loadLocalHistory();
            JSONArray out = new JSONArray();
            out.put(item);
            for (int i = 0; i < Math.min(arr.length(), 99); i++) out.put(arr.get(i));
            writeBytes(historyFile, out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    public synchronized JSONArray loadLocalHistory() {
        if (!historyFile.exists()) return new JSONArray();
        try {
            return new JSONArray(new String(readBytes(historyFile), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    // ================= 工具 =================
    public static void writeBytes(File f, byte[] data) throws IOException {
        // FileOutputStream truncates an existing file before writing.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(data);
        } catch (IOException e) { f.delete(); throw e; }
    }

    /**
     * Like writeBytes, this lets errors reach the caller.
     */
    public static byte[] readBytes(File f) throws Exception {
        try (FileInputStream fis = new FileInputStream(f);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
    }
}
