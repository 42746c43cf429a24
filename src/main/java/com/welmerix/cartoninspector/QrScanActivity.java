/*
 * Runs a full-screen camera scanner that looks for a QR code holding an http or https address and
 * returns it to the caller with setResult under EXTRA_SCANNED_URL. onCreate builds the preview, a
 * centered reticle and the top and bottom bars in code, then hands the TextureView to
 * Camera2Controller. onResume starts the camera and a repeating main-thread tick that grabs a
 * 640x480 frame and decodes it on one background thread. onPause stops both. A picked gallery
 * image goes through the same decoder on that thread, while the manual button returns only
 * EXTRA_MANUAL_REQUEST set to true, with no URL.
 */
package com.welmerix.cartoninspector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerix.cartoninspector.camera.Camera2Controller;
import com.welmerix.cartoninspector.vision.QrCodeDecoder;
import com.welmerix.cartoninspector.vision.RgbImage;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class QrScanActivity extends Activity {
    public static final String EXTRA_SCANNED_URL    = "scanned_url";
    public static final String EXTRA_MANUAL_REQUEST = "manual_request";

    /**
     * onActivityResult matches this code to tell the gallery pick apart from other results.
     */
    private static final int REQ_GALLERY_QR = 401;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker means camera frames and gallery images decode one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService decodeExec = Executors.newSingleThreadExecutor();
    /**
     * True while a camera frame is being decoded. scanTick grabs a frame only when its
     * compareAndSet wins, so at most one frame is in flight and ticks during a slow decode are
     * skipped rather than queued; every exit path of the frame task resets it.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    /**
     * Written by the worker thread once a URL is found and by onDestroy; volatile so the
     * main-thread tick sees the change and stops rescheduling.
     */
    private volatile boolean finished = false;

    private TextureView textureView;
    private TextView tvStatus;
    private Camera2Controller cameraController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#0F172A"));

        // Full-screen camera preview
        textureView = new TextureView(this);
        root.addView(textureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Centered scan reticle frame
        View frame = new View(this);
        GradientDrawable frameStroke = new GradientDrawable();
        frameStroke.setColor(Color.TRANSPARENT);
        frameStroke.setStroke(dp(3), Color.parseColor("#3B82F6"));
        frameStroke.setCornerRadius(dp(6));
        frame.setBackground(frameStroke);
        // The reticle is only a visual guide: the decoder receives the whole scaled preview frame,
        // not just the area inside this square.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(220), dp(220));
        lp.gravity = Gravity.CENTER;
        root.addView(frame, lp);

        // Top status bar
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(Color.parseColor("#CC0F172A"));
        topBar.setPadding(dp(16), dp(10), dp(16), dp(10));

        tvStatus = new TextView(this);
        tvStatus.setText("请将电脑客户端的「手机扫码连接」二维码放入框内");
        tvStatus.setTextColor(Color.WHITE);
        tvStatus.setTextSize(14f);
        // Width 0 with weight 1 lets the status text take all the space left of the cancel button.
        topBar.addView(tvStatus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button btnClose = makeBtn("取消", "#334155");
        // Finishing without setResult hands the caller the default RESULT_CANCELED.
        btnClose.setOnClickListener(v -> finish());
        topBar.addView(btnClose);

        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topLp.gravity = Gravity.TOP;
        root.addView(topBar, topLp);

        // Bottom action bar
        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setBackgroundColor(Color.parseColor("#CC0F172A"));
        bottomBar.setPadding(dp(16), dp(10), dp(16), dp(10));

        Button btnGalleryScan = makeBtn("从相册识别二维码", "#1E293B");
        btnGalleryScan.setOnClickListener(v -> {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(Intent.createChooser(pick, "选择二维码截图"), REQ_GALLERY_QR);
        });
        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
        lp0.rightMargin = dp(12);
        bottomBar.addView(btnGalleryScan, lp0);

        Button btnManual = makeBtn("手动输入服务端地址", "#1D4ED8");
        btnManual.setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra(EXTRA_MANUAL_REQUEST, true);
            // RESULT_OK here carries no URL, so the caller has to check EXTRA_MANUAL_REQUEST
            // before reading EXTRA_SCANNED_URL.
            setResult(RESULT_OK, result);
            finish();
        });
        bottomBar.addView(btnManual, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));

        FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomLp.gravity = Gravity.BOTTOM;
        root.addView(bottomBar, bottomLp);

        setContentView(root);
        cameraController = new Camera2Controller(this, textureView);
    }

    private Button makeBtn(String label, String bgColor) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(Color.WHITE);
        b.setTextSize(13f);
        b.setAllCaps(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(bgColor));
        bg.setCornerRadius(dp(4));
        b.setBackground(bg);
        b.setPadding(dp(16), dp(6), dp(16), dp(6));
        return b;
    }

    private int dp(int v) {
        // Converts dp to pixels, rounded to the nearest pixel; at density 2.75, dp(3) =
        // round(8.25) = 8 and dp(220) = 605.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraController != null) cameraController.start();
        // The first grab comes half a second after the camera is started.
        mainHandler.postDelayed(scanTick, 500);
    }

    @Override
    protected void onPause() {
        // The tick is removed before the camera stops, so no pending tick grabs from a stopped
        // preview; a decode already queued still runs.
        mainHandler.removeCallbacks(scanTick);
        if (cameraController != null) cameraController.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        finished = true;
        // shutdownNow interrupts the worker and drops queued tasks, so a gallery decode still
        // waiting is discarded.
        decodeExec.shutdownNow();
        super.onDestroy();
    }

    private final Runnable scanTick = new Runnable() {
        @Override
        public void run() {
            // Once a URL has been accepted, no further frames are taken and the loop is not
            // rescheduled.
            if (finished) return;
            if (textureView != null && textureView.isAvailable()
                    && decoding.compareAndSet(false, true)) {
                // The preview is scaled to a 640x480 bitmap whatever the view size, giving 307200
                // pixels per decode.
                Bitmap snap = textureView.getBitmap(640, 480);
                if (snap != null) {
                    decodeExec.execute(() -> {
                        try {
                            int w = snap.getWidth(), h = snap.getHeight();
                            int[] px = new int[w * h];
                            snap.getPixels(px, 0, w, 0, 0, w, h);
                            // The bitmap is recycled right after its pixels are copied, so the
                            // decoder works only on the int array.
                            snap.recycle();
                            RgbImage img = new RgbImage(w, h, px);
                            String url = QrCodeDecoder.decode(img);
                            // Only http and https payloads count; other QR content is ignored and
                            // scanning continues. The prefix test runs on the raw text, so leading
                            // whitespace makes it fail, while trailing whitespace is trimmed from
                            // the returned value.
                            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                                // Set on the worker before posting, so the next tick stops even
                                // before finish runs on the main thread.
                                finished = true;
                                mainHandler.post(() -> {
                                    Intent result = new Intent();
                                    result.putExtra(EXTRA_SCANNED_URL, url.trim());
                                    setResult(RESULT_OK, result);
                                    finish();
                                });
                                // Cleared even on success; further grabs are stopped by finished
                                // instead.
                                decoding.set(false);
                            } else {
                                decoding.set(false);
                            }
                        } catch (Throwable t) {
                            // Any failure just releases the flag, so the next tick retries with a
                            // fresh frame.
                            decoding.set(false);
                        }
                    });
                } else {
                    // getBitmap gave nothing, so the flag is released for the next tick to try
                    // again.
                    decoding.set(false);
                }
            }
            // Ticks run every 320 ms; a tick that skips its grab because a decode is still running
            // is still rescheduled.
            if (!finished) mainHandler.postDelayed(this, 320);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a Uri does nothing, and camera scanning carries
        // on after onResume.
        if (requestCode == REQ_GALLERY_QR && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The image is decoded on the shared worker, halved while its longer side stays at
            // least 760 (the size the decoder works at), so a 4000x3000 picture comes in at
            // 1000x750 instead of needing a 12-million-int pixel array.
            decodeExec.execute(() -> {
                try (InputStream probe = getContentResolver().openInputStream(uri);
                     InputStream is = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(probe, null, opts);
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = 1;
                    while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= 760) opts.inSampleSize *= 2;
                    Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
                    // A null bitmap is turned into an exception so it reaches the same failure
                    // toast with this message.
                    if (bm == null) throw new Exception("无法读取图片");
                    int w = bm.getWidth(), h = bm.getHeight();
                    int[] px = new int[w * h];
                    bm.getPixels(px, 0, w, 0, 0, w, h);
                    bm.recycle();
                    String url = QrCodeDecoder.decode(new RgbImage(w, h, px));
                    mainHandler.post(() -> {
                        // Applies the same http/https test as the camera path, but a miss shows a
                        // toast instead of being silently skipped.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                            Intent result = new Intent();
                            result.putExtra(EXTRA_SCANNED_URL, url.trim());
                            setResult(RESULT_OK, result);
                            finish();
                        } else {
                            Toast.makeText(this,
                                    "未在图片中识别到有效的服务端二维码", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                    mainHandler.post(() ->
                            Toast.makeText(this, "识码失败：" + e.getMessage(), Toast.LENGTH_LONG).show());
                }
            });
        }
    }
}
