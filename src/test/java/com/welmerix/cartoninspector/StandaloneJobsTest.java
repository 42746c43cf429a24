package com.welmerix.cartoninspector;

import static com.welmerix.cartoninspector.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.hardware.camera2.CaptureRequest;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.welmerix.cartoninspector.stubs.camera.CameraDeviceStub;
import com.welmerix.cartoninspector.view.OverlayGuideView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the standalone mode (JOBS.md 1 to 6 and 14), from MainActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneJobsTest {

    /** Picks the design of CT-1001 from the gallery as the standalone reference. */
    private static MainActivity withGalleryReference() throws Exception {
        MainActivity a = launch(design("CT-1001")).get();
        // The first drawer item is the gallery source for the reference.
        click(a, R.id.btnOpenDrawer);
        chooseItem(0);
        pickFromGallery(a, design("CT-1001"));
        // The header naming the gallery original is the sign that the reference has loaded.
        waitFor(() -> text(a, R.id.tvLeftHeader).contains("相册原图"));
        return a;
    }

    /** Shoots the standalone reference with the camera ("拍摄原图作为比对基准" in the More menu). */
    private static void shootReference(MainActivity a) {
        click(a, R.id.btnMoreMenu);
        chooseItem(1);
        waitFor(() -> text(a, R.id.tvLeftHeader).equals("单机基准原图：相机实拍原图"));
    }

    private static MainActivity compareWithGallery(String edit) throws Exception {
        MainActivity a = withGalleryReference();
        // In standalone mode this button picks the captured photo from the gallery, as its label
        // reads.
        click(a, R.id.btnCaptureSplit);
        pickFromGallery(a, photo("CT-1001", edit));
        // The review bar appears only after the comparison has produced a verdict.
        waitFor(() -> shown(a, R.id.reviewBar));
        return a;
    }

    @Test
    public void firstStartIsStandaloneAndStartsThePreview() {
        MainActivity a = launch(design("CT-1001")).get();
        assertEquals("选设计图/原图", text(a, R.id.btnOpenDrawer));
        assertEquals("扫码连服务端", text(a, R.id.btnConnectServer));
        assertEquals("单机独立模式 · 请先选原图", text(a, R.id.tvActiveSku));
        assertEquals("仅出结果", text(a, R.id.tvModeTag));
        assertEquals("相册选实拍图", text(a, R.id.btnCaptureSplit));
        assertEquals("全屏拍照对比", text(a, R.id.btnEnterFullscreen));
        assertFalse(shown(a, R.id.reviewBar));
        assertTrue(CameraDeviceStub.isPreviewing(a.findViewById(R.id.cameraTexture)));
    }

    @Test
    public void withoutCameraPermissionItIsRequested() {
        // Built without Harness.launch, so CAMERA is not granted and the activity has to ask for
        // it.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertFalse(CameraDeviceStub.isPreviewing(a.findViewById(R.id.cameraTexture)));
        // A shot without a camera is refused with a message.
        click(a, R.id.btnMoreMenu);
        // The same menu entry as shootReference, which refuses here because no preview ever
        // started.
        chooseItem(1);
        assertEquals("相机未就绪，请稍候再拍", toast());
    }

    @Test
    public void referenceFromGalleryShowsItsSize() throws Exception {
        MainActivity a = withGalleryReference();
        // 800 x 600 is the size of the CT-1001 design picked from the gallery.
        assertEquals("单机基准原图：相册原图 (800x600)", text(a, R.id.tvLeftHeader));
        assertEquals("单机对比 · 相册原图 (800x600)", text(a, R.id.tvActiveSku));
    }

    @Test
    public void referenceShotWithTheCamera() {
        MainActivity a = launch(design("CT-3300")).get();
        // The wait inside shootReference is the assertion: it fails unless the header reports the
        // camera reference.
        shootReference(a);
    }

    @Test
    public void matchingGalleryPhotoIsOkAndOffersNoSubmit() throws Exception {
        MainActivity a = compareWithGallery("none");
        assertTrue(text(a, R.id.tvVerdictBanner).startsWith("[合格 OK]"));
        // A standalone OK offers no defect strip and no submit buttons, only re-picking the
        // reference and "continue comparing".
        assertFalse(shown(a, R.id.hsvDefects));
        assertFalse(shown(a, R.id.btnSubmitOk));
        assertFalse(shown(a, R.id.btnSubmitNg));
        assertTrue(shown(a, R.id.btnStandalonePickRef));
        assertEquals("继续对比", text(a, R.id.btnRetake));
    }

    @Test
    public void missingPrintIsNgWithADefectChip() throws Exception {
        MainActivity a = compareWithGallery("missing");
        assertTrue(text(a, R.id.tvVerdictBanner).startsWith("[不合格 NG]"));
        LinearLayout chips = a.findViewById(R.id.llDefectChips);
        // Each chip reads "#index defect type"; the whited-out strip is classed as missing print.
        assertEquals("#1 漏印 / 断墨", ((Button) chips.getChildAt(0)).getText().toString());
    }

    @Test
    public void fullscreenCaptureComparesAndRestoresTheButtons() {
        MainActivity a = launch(design("CT-1001")).get();
        shootReference(a);
        click(a, R.id.btnEnterFullscreen);
        assertTrue(shown(a, R.id.fullscreenHud));
        // Fullscreen hides the top bar and shows the HUD.
        assertFalse(shown(a, R.id.topBar));
        click(a, R.id.btnFsCapture);
        // With anti-shake on (the default here), the shutter first shows the steadying label
        // before it shoots.
        assertEquals("稳拍中...", text(a, R.id.btnFsCapture));
        waitFor(() -> shown(a, R.id.reviewBar));
        assertTrue(text(a, R.id.tvVerdictBanner).startsWith("[合格 OK]"));
        assertFalse(shown(a, R.id.fullscreenHud));
        // After the review opens, the fullscreen and split capture labels are reset.
        assertEquals("拍照比对", text(a, R.id.btnFsCapture));
        assertEquals("相册选实拍图", text(a, R.id.btnCaptureSplit));

        // "继续对比" returns to the preview, where a volume key is the shutter.
        click(a, R.id.btnRetake);
        assertFalse(shown(a, R.id.reviewBar));
        assertTrue(shown(a, R.id.splitPreviewBar));
        // A true return means the activity consumed the key as a shutter press.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        waitFor(() -> shown(a, R.id.reviewBar));
    }

    @Test
    public void reviewToolsSwitchLayerShowMetricsAndZoom() throws Exception {
        MainActivity a = compareWithGallery("blot");
        click(a, R.id.btnReviewMore);
        // The first review menu item switches the right panel between the red/cyan overlay and the
        // result view, so choosing it twice returns to the result.
        chooseItem(0);
        assertEquals("红青透视叠加（红=基准 / 青=实拍）", text(a, R.id.tvRightHeader));
        click(a, R.id.btnReviewMore);
        chooseItem(0);
        assertEquals("实拍比对结果（点击红框 1:1 放大）", text(a, R.id.tvRightHeader));
        click(a, R.id.btnReviewMore);
        chooseItem(1);
        // The second item shows the metrics dialog; the blot makes the overall verdict NG.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("综合判定：NG"));

        // A chip opens the zoom dialog of its defect.
        LinearLayout chips = a.findViewById(R.id.llDefectChips);
        chips.getChildAt(0).performClick();
        assertEquals("#1 留白区脏污 / 飞墨", ((android.widget.TextView) shadowOf(dialog()).getView().findViewById(R.id.tvZoomTitle)).getText().toString());
        // Closed so the tap below has to open a new zoom dialog of its own.
        dialog().dismiss();

        // So does a tap on the box drawn on the reference (the box's centre, once the view has drawn).
        OverlayGuideView left = a.findViewById(R.id.leftRefView);
        left.layout(0, 0, 400, 300);
        // Layout and one draw let the view work out where the fitted image sits before a touch is
        // mapped back to it.
        left.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)));
        // The work image is 768 x 576; fitted with a 2% margin into 400 x 300 it is 384 x 288 at (8, 6).
        float x = 8 + 384 * (420f / 800), y = 6 + 288 * (485f / 600);
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point make a tap.
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("#1 留白区脏污 / 飞墨", ((android.widget.TextView) shadowOf(dialog()).getView().findViewById(R.id.tvZoomTitle)).getText().toString());

        // Re-pick the reference: the review closes and the source picker opens.
        click(a, R.id.btnStandalonePickRef);
        assertFalse(shown(a, R.id.reviewBar));
        // The source picker that opens lists two sources.
        assertEquals(2, dialog().getListView().getCount());
    }

    @Test
    public void backClosesFullscreenThenReview() throws Exception {
        MainActivity a = compareWithGallery("none");
        // The first back press closes the review; the second, made in fullscreen, leaves
        // fullscreen and brings the top bar back.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shown(a, R.id.reviewBar));
        click(a, R.id.btnEnterFullscreen);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shown(a, R.id.fullscreenHud));
        assertTrue(shown(a, R.id.topBar));
    }

    @Test
    public void cameraTuningReachesTheNextRequestAndTheOverlay() {
        MainActivity a = launch(design("CT-1001")).get();
        click(a, R.id.btnMoreMenu);
        // The sixth More-menu item opens the camera tuning dialog, whose content is a LinearLayout
        // of controls addressed here by child index.
        chooseItem(5);
        View box = shadowOf(dialog()).getView();
        LinearLayout controls = (LinearLayout) box;
        ((CheckBox) controls.getChildAt(0)).setChecked(true);
        ((CheckBox) controls.getChildAt(1)).setChecked(false);
        ((SeekBar) controls.getChildAt(3)).setProgress(40);
        ((SeekBar) controls.getChildAt(5)).setProgress(35);
        pressButton(AlertDialog.BUTTON_POSITIVE);
        CaptureRequest r = CameraDeviceStub.lastRequest();
        assertEquals(Boolean.TRUE, r.get(CaptureRequest.CONTROL_AE_LOCK));
        assertEquals(Boolean.TRUE, r.get(CaptureRequest.CONTROL_AWB_LOCK));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_OFF), r.get(CaptureRequest.CONTROL_AF_MODE));
        // Seek bar progress 35 arrives as a focus distance of 3.5, one tenth of the progress
        // value.
        assertEquals(3.5f, r.get(CaptureRequest.LENS_FOCUS_DISTANCE), 1e-4);
        assertEquals("已应用相机工位参数", toast());

        // Anti-shake off: the shutter no longer shows "稳拍中...".
        shootReference(a);
        click(a, R.id.btnEnterFullscreen);
        click(a, R.id.btnFsCapture);
        // With anti-shake off, the shutter skips the steadying label.
        assertNotEquals("稳拍中...", text(a, R.id.btnFsCapture));
    }
}
