/*
 * Drives MainActivity in connected mode through its buttons, menus, dialogs and key events,
 * against an InspectionServerStub listening on a local port. A test that starts a server keeps it
 * in the field so that the @After method stops it even when an assertion fails. Submitted records
 * are checked by reading the JSON files the server writes into its records directory. Offline
 * behaviour is produced by stopping the server partway through a test and, where needed, starting
 * a new one on the same port.
 */
package com.welmerix.cartoninspector;

import static com.welmerix.cartoninspector.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.welmerix.cartoninspector.data.LocalRepository;
import com.welmerix.cartoninspector.net.ApiClient;
import com.welmerix.cartoninspector.stubs.camera.CameraDeviceStub;
import com.welmerix.cartoninspector.stubs.server.InspectionServerStub;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the connected mode (JOBS.md 8 to 13 and 15) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedJobsTest {
    /**
     * Null when a test starts no server, or after a test has stopped it and cleared the field, so
     * stopServer skips it.
     */
    private InspectionServerStub server;

    @After
    public void stopServer() { if (server != null) server.stop(); }

    /**
     * Binding port 0 makes the OS pick an unused port, and the socket is closed before the number
     * is returned. Nothing listens there afterwards unless a test starts a server on it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** A launch after an earlier connection to {@code url}: connected mode, synced if it answers. */
    private static MainActivity connectedLaunch(String url, File cameraImage) {
        // The address and the connected flag are saved before launch, so the new activity starts
        // as if an earlier session had connected to this server.
        LocalRepository repo = new LocalRepository(app());
        repo.setServerUrl(url);
        repo.setServerConnected(true);
        return launch(cameraImage).get();
    }

    private static MainActivity synced(InspectionServerStub s, File cameraImage) {
        MainActivity a = connectedLaunch(s.address(), cameraImage);
        // Returns only once the status line reports a finished sync, so callers can assert on the
        // catalogue straight away.
        waitFor(() -> text(a, R.id.tvSyncStatus).startsWith("已同步"));
        return a;
    }

    private static void select(MainActivity a, String keyword) {
        // Opens the drawer, filters it by keyword and requires exactly one match before clicking
        // it. The wait ends when the left pane shows the selected design.
        click(a, R.id.btnOpenDrawer);
        ((EditText) a.findViewById(R.id.etSearchSku)).setText(keyword);
        ListView lv = a.findViewById(R.id.lvSkus);
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
        waitFor(() -> text(a, R.id.tvLeftHeader).startsWith("标准设计图"));
    }

    private static File[] records(InspectionServerStub s) {
        // listFiles returns null while the directory does not exist, so this yields an empty array
        // before the first record arrives.
        File[] fs = s.recordsDir().listFiles();
        return fs == null ? new File[0] : fs;
    }

    private static JSONObject record(File f) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** Gallery compare ("从手机相册选图测试" in the More menu) of the selected SKU. */
    private static void compareFromGallery(MainActivity a, File photo) {
        // Item 2 of the More menu is the gallery compare. The wait ends when the review bar
        // appears, which means a verdict is on screen.
        click(a, R.id.btnMoreMenu);
        chooseItem(2);
        pickFromGallery(a, photo);
        waitFor(() -> shown(a, R.id.reviewBar));
    }

    @Test
    public void manualAddressAndOperatorConnect() throws Exception {
        server = server();
        MainActivity a = launch(design("CT-1001")).get();
        click(a, R.id.btnMoreMenu);
        chooseItem(4);
        // Children 1 and 3 of the settings form are the address and operator fields, as the
        // setText calls below rely on.
        android.widget.LinearLayout form = (android.widget.LinearLayout) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(1)).setText(server.address() + "/");
        ((EditText) form.getChildAt(3)).setText(" 张工 ");
        pressButton(AlertDialog.BUTTON_POSITIVE);
        // Connecting switches the drawer and capture buttons to their connected labels, checked
        // after the settings are read back.
        waitFor(() -> text(a, R.id.btnConnectServer).equals("已连服务端"));
        LocalRepository repo = new LocalRepository(app());
        assertEquals("张工", repo.getOperator());
        assertEquals(server.address(), repo.getServerUrl());
        assertEquals("选受控图纸", text(a, R.id.btnOpenDrawer));
        assertEquals("直接拍", text(a, R.id.btnCaptureSplit));
    }

    @Test
    public void diagnosticsFailForARefusedPortAndAMalformedAddress() throws Exception {
        MainActivity a = launch(design("CT-1001")).get();
        // A port that was free a moment ago with nothing bound to it gives a refused connection
        // rather than a timeout.
        String refused = "http://127.0.0.1:" + freePort();
        for (String[] c : new String[][]{{refused, "电脑可达但服务端口被拒绝"}, {"http://:8080", "服务端地址格式错误"}}) {
            click(a, R.id.btnMoreMenu);
            chooseItem(4);
            android.widget.LinearLayout form = (android.widget.LinearLayout) shadowOf(dialog()).getView();
            ((EditText) form.getChildAt(1)).setText(c[0]);
            pressButton(AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> "服务端连接失败 · 自动诊断".equals(shadowOf(dialog()).getTitle().toString()));
            assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(c[1]));
            assertEquals("继续单机对比", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            // "手动修改地址" opens the settings again, filled with the failed address.
            pressButton(AlertDialog.BUTTON_NEUTRAL);
            android.widget.LinearLayout again = (android.widget.LinearLayout) shadowOf(dialog()).getView();
            assertEquals(c[0], ((EditText) again.getChildAt(1)).getText().toString());
            dialog().dismiss();
            // Dismissing the reopened settings leaves the button in its not-connected state.
            assertEquals("扫码连服务端", text(a, R.id.btnConnectServer));
        }
        // "重试连接" diagnoses the same address again.
        click(a, R.id.btnMoreMenu);
        chooseItem(4);
        ((EditText) ((android.widget.LinearLayout) shadowOf(dialog()).getView()).getChildAt(1)).setText(refused);
        pressButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "服务端连接失败 · 自动诊断".equals(shadowOf(dialog()).getTitle().toString()));
        AlertDialog first = dialog();
        // On the failure dialog, the positive button retries the same address.
        pressButton(AlertDialog.BUTTON_POSITIVE);
        // Waiting for a different dialog instance proves that the retry produced a fresh diagnosis
        // rather than leaving the first dialog up.
        waitFor(() -> dialog() != first && "服务端连接失败 · 自动诊断".equals(shadowOf(dialog()).getTitle().toString()));
    }

    @Test
    public void syncListsSearchesSelectsAndFallsBackToTheCache() throws Exception {
        server = server();
        MainActivity a = synced(server, design("CT-1001"));
        assertEquals("已同步 3 款受控图纸（断网可用）", text(a, R.id.tvSyncStatus));
        assertEquals("CT-1001  v3", text(a, R.id.tvActiveSku));
        ListView lv = a.findViewById(R.id.lvSkus);
        assertEquals(3, lv.getAdapter().getCount());
        for (String kw : new String[]{"ct-33", "电钻", "0360002"}) {
            ((EditText) a.findViewById(R.id.etSearchSku)).setText(kw);
            assertEquals(kw, 1, lv.getAdapter().getCount());
        }
        select(a, "橙汁");
        assertEquals("CT-2040  v1", text(a, R.id.tvActiveSku));
        assertEquals("标准设计图 v1", text(a, R.id.tvLeftHeader));
        // Picking an entry also closes the drawer.
        assertFalse(shown(a, R.id.skuDrawerBackdrop));

        // Server down: the next launch uses the saved catalogue and the downloaded designs.
        server.stop();
        server = null;
        // A plain launch, relying on the URL and connected flag saved during the first launch. The
        // stopped server makes the sync fall back to the cached catalogue and designs.
        MainActivity b = launch(design("CT-1001")).get();
        waitFor(() -> text(b, R.id.tvSyncStatus).startsWith("离线缓存模式"));
        assertEquals("离线缓存模式 · 本地 3 款可用", text(b, R.id.tvSyncStatus));
        assertEquals("CT-1001  v3", text(b, R.id.tvActiveSku));
        assertEquals("标准设计图 v3", text(b, R.id.tvLeftHeader));
    }

    @Test
    public void connectedCompareUsesTheSkuBarcodeFromGalleryAndCamera() throws Exception {
        server = server();
        MainActivity a = synced(server, design("CT-2040"));
        select(a, "CT-2040");
        compareFromGallery(a, photo("CT-2040", "none"));
        // The OK banner quotes the SKU barcode, so the barcode is checked as part of the compare.
        assertEquals("[合格 OK] 未发现印刷异常（条码 036000291452 一致）", text(a, R.id.tvVerdictBanner));
        assertTrue(shown(a, R.id.btnSubmitOk));
        assertEquals("重拍", text(a, R.id.btnRetake));

        // "重拍" goes to fullscreen; Back leaves it. "直接拍" shoots without fullscreen.
        click(a, R.id.btnRetake);
        assertTrue(shown(a, R.id.fullscreenHud));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The system property sets which image file CameraDeviceStub delivers for the next still.
        System.setProperty(CameraDeviceStub.IMAGE_SETTING, photo("CT-2040", "blot").getPath());
        click(a, R.id.btnCaptureSplit);
        // While the shot is in progress the capture button shows its busy label, and it returns to
        // "直接拍" once the review is shown.
        assertEquals("稳拍中...", text(a, R.id.btnCaptureSplit));
        waitFor(() -> shown(a, R.id.reviewBar));
        assertTrue(text(a, R.id.tvVerdictBanner).startsWith("[不合格 NG]"));
        assertEquals("直接拍", text(a, R.id.btnCaptureSplit));
    }

    @Test
    public void submitOnlineAndQueueOfflineThenResend() throws Exception {
        int port = freePort();
        server = new InspectionServerStub(port, DATA, Files.createTempDirectory("server").toFile());
        server.start();
        MainActivity a = synced(server, design("CT-1001"));

        // Batch number (shown in the mode tag) and a review note travel with the record.
        click(a, R.id.btnMoreMenu);
        // Item 0 of the More menu asks for the batch number, and the mode tag then shows it.
        chooseItem(0);
        find(shadowOf(dialog()).getView(), EditText.class).setText("PO-20261218-01");
        pressButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("设计图首检 · PO-20261218-01", text(a, R.id.tvModeTag));
        compareFromGallery(a, photo("CT-1001", "blot"));
        click(a, R.id.btnReviewMore);
        // Item 1 of the review menu adds a note, which must appear as "notes" in the record.
        chooseItem(1);
        find(shadowOf(dialog()).getView(), EditText.class).setText("供应商返工");
        pressButton(AlertDialog.BUTTON_POSITIVE);
        click(a, R.id.btnSubmitNg);
        // The NG submit writes exactly one JSON file on the server. Its fields carry the verdict,
        // SKU, batch, note, detected defect type, metrics and both images as base64.
        waitFor(() -> records(server).length == 1);
        JSONObject rec = record(records(server)[0]);
        assertEquals("NG", rec.getString("verdict"));
        assertEquals("CT-1001", rec.getString("sku_code"));
        assertEquals("PO-20261218-01", rec.getString("batch_no"));
        assertEquals("供应商返工", rec.getString("notes"));
        assertEquals("ink_streak_dirt", rec.getJSONArray("defects").getJSONObject(0).getString("type"));
        assertTrue(rec.getJSONObject("metrics").has("main_delta_e"));
        assertTrue(rec.getString("photo_base64").length() > 1000);
        assertTrue(rec.getString("annotated_base64").length() > 1000);
        waitFor(() -> "已保存 (NG) 到来料检系统".equals(toast()));
        assertFalse(shown(a, R.id.reviewBar));

        // Server down: the OK record is queued, counted on More and listed as pending.
        server.stop();
        compareFromGallery(a, photo("CT-1001", "none"));
        // A queue that cannot be written says so and keeps the review open for another try.
        File queue = new File(app().getFilesDir(), "iqc_cache/pending_records");
        // Replacing the queue directory with a plain file makes enqueueing fail. The review must
        // stay open so the user can retry.
        assertTrue(queue.delete() && queue.createNewFile());
        click(a, R.id.btnSubmitOk);
        waitFor(() -> toast().startsWith("保存失败"));
        assertTrue(shown(a, R.id.reviewBar));
        // Restoring the directory lets the second submit succeed offline. The More button then
        // counts one pending record.
        assertTrue(queue.delete() && queue.mkdir());
        click(a, R.id.btnSubmitOk);
        waitFor(() -> "离线已保存，联网后自动补传".equals(toast()));
        assertEquals("更多 (1)", text(a, R.id.btnMoreMenu));
        click(a, R.id.btnMoreMenu);
        // Item 5 lists records newest first, and the pending one is marked as awaiting resend.
        chooseItem(5);
        String newest = dialog().getListView().getAdapter().getItem(0).toString();
        assertTrue(newest, newest.startsWith("[OK]") && newest.endsWith("CT-1001(PO-20261218-01) | 待补传"));

        // Server back: "补传离线队列" sends it and empties the queue.
        server = new InspectionServerStub(port, DATA, server.recordsDir().getParentFile());
        server.start();
        // The neutral button of the record list dialog resends the queue. Success empties it and
        // drops the count from the More label.
        pressButton(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> "已补传 1 条离线记录".equals(toast()));
        assertEquals(2, records(server).length);
        assertEquals(0, new LocalRepository(app()).getPendingRecordFiles().length);
        assertEquals("更多", text(a, R.id.btnMoreMenu));
    }

    @Test
    public void nextSyncResendsQueuedRecords() throws Exception {
        server = server();
        new LocalRepository(app()).enqueuePendingRecord("{\"sku_id\":1001,\"verdict\":\"OK\"}");
        synced(server, design("CT-1001"));
        waitFor(() -> records(server).length == 1);
        waitFor(() -> new LocalRepository(app()).getPendingRecordFiles().length == 0);
    }

    @Test
    public void goldenSampleIsSavedUploadedAndToggled() throws Exception {
        server = server();
        // The camera delivers a real photo rather than a design, so item 3 of More saves a shot as
        // the golden sample and uploads it.
        MainActivity a = synced(server, photo("CT-1001", "none"));
        click(a, R.id.btnMoreMenu);
        chooseItem(3);
        waitFor(() -> "已设为本批标准实拍样并同步到后台".equals(toast()));
        assertEquals("本批标准样", text(a, R.id.tvModeTag));
        assertEquals("本批标准实拍样", text(a, R.id.tvLeftHeader));
        assertTrue(new LocalRepository(app()).getGoldenFile(1001).length() > 100);
        // The catalogue, read directly through ApiClient, must point at the uploaded golden file
        // for SKU 1001.
        JSONObject sku = new JSONObject(ApiClient.getText(server.address() + "/api/skus")).getJSONArray("skus").getJSONObject(0);
        assertEquals("/files/goldens/1001.jpg", sku.getString("golden_url"));

        // Golden-mode compare uses the golden; the toggle goes back to the design.
        compareFromGallery(a, photo("CT-1001", "none"));
        click(a, R.id.btnSubmitOk);
        waitFor(() -> records(server).length == 1);
        // A record submitted while golden mode is active carries mode "golden". Item 1 of More
        // then switches back to the design.
        assertEquals("golden", record(records(server)[0]).getString("mode"));
        click(a, R.id.btnMoreMenu);
        chooseItem(1);
        assertEquals("设计图首检", text(a, R.id.tvModeTag));

        // Another SKU without a golden refuses golden mode; promoting the last photo makes one.
        select(a, "CT-3300");
        click(a, R.id.btnMoreMenu);
        chooseItem(1);
        assertEquals("当前图纸尚未保存标准实拍样，请先拍一张合格件设为标准样", toast());
        assertEquals("设计图首检", text(a, R.id.tvModeTag));
        compareFromGallery(a, photo("CT-3300", "none"));
        click(a, R.id.btnReviewMore);
        chooseItem(2);
        waitFor(() -> "本批标准样".equals(text(a, R.id.tvModeTag)));
        assertTrue(new LocalRepository(app()).getGoldenFile(3300).length() > 100);

        // A device without the golden file gets it from the catalogue at the next sync.
        File golden = new LocalRepository(app()).getGoldenFile(1001);
        assertTrue(golden.delete());
        // The drawer sync re-downloads the deleted golden, because the catalogue still lists its
        // golden_url.
        click(a, R.id.btnDrawerSync);
        waitFor(() -> golden.length() > 100);
    }

    @Test
    public void serverMenuDiagnosesRescansAndDisconnectsForTheNextLaunch() throws Exception {
        server = server();
        MainActivity a = synced(server, design("CT-1001"));
        click(a, R.id.btnConnectServer);
        assertEquals("服务端连接：" + server.address(), shadowOf(dialog()).getTitle().toString());
        chooseItem(1);
        waitFor(() -> "连接诊断通过".equals(shadowOf(dialog()).getTitle().toString()));
        click(a, R.id.btnConnectServer);
        chooseItem(2);
        // Rescan starts QrScanActivity for a result rather than connecting directly.
        assertEquals(QrScanActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click(a, R.id.btnConnectServer);
        chooseItem(3);
        assertEquals("后台与检验员设置", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        click(a, R.id.btnConnectServer);
        chooseItem(0);
        waitFor(() -> "同步完成，共 3 款图纸".equals(toast()));

        // Back closes the drawer first.
        click(a, R.id.btnOpenDrawer);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shown(a, R.id.skuDrawerBackdrop));

        click(a, R.id.btnConnectServer);
        chooseItem(4);
        // Disconnecting returns the current screen to standalone mode at once.
        assertEquals("扫码连服务端", text(a, R.id.btnConnectServer));
        assertEquals("单机独立模式 · 请先选原图", text(a, R.id.tvActiveSku));
        MainActivity next = launch(design("CT-1001")).get();
        // A fresh launch shows the standalone drawer label, so the disconnect was persisted.
        assertEquals("选设计图/原图", text(next, R.id.btnOpenDrawer));
    }
}
