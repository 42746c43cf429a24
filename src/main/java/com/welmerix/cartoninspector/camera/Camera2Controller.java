/*
 * Runs the back camera through Camera2 for both screens: a live preview in the given TextureView
 * and JPEG stills through an ImageReader. start opens the camera once the TextureView's surface
 * exists (waiting for it otherwise) and is safe to call twice; stop releases session, camera,
 * reader and the background thread. Camera callbacks arrive on that background thread, and so do
 * the CaptureCallback results, so callers post them to the main thread themselves. The exposure,
 * white-balance and focus settings are kept here and applied to every preview and still request.
 */
package com.welmerix.cartoninspector.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Camera2 后置相机：TextureView 实时预览 + ImageReader 拍摄 JPEG。
 */
public class Camera2Controller {

    private static final String TAG = "Camera2Controller";

    /** 拍照结果回调（在相机后台线程上调用） */
    public interface CaptureCallback {
        /**
         * Gets the EXIF-rotated, possibly downscaled bitmap together with the unmodified JPEG
         * bytes read from the ImageReader. Both come from the same image.
         */
        void onCaptured(Bitmap bitmap, byte[] jpeg);
        /**
         * Called synchronously on the caller's thread when the camera is not ready or the request
         * cannot be built. Otherwise it runs on the camera background thread.
         */
        void onError(String message);
    }

    private final Activity activity;
    private final TextureView textureView;
    private final CameraManager cameraManager;

    /**
     * Created in start and torn down in stop. openCamera refuses to run while the handler is null,
     * that is, before start or after stop.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * These three are volatile because the camera thread writes them while captureStill and stop
     * read them from the caller's thread.
     */
    private volatile CameraDevice cameraDevice;
    private volatile CameraCaptureSession session;
    private volatile ImageReader jpegReader;
    /**
     * Built once per session in createPreviewSession. Each settings change mutates it through
     * applyControls and rebuilds the repeating request from it.
     */
    private CaptureRequest.Builder previewBuilder;
    private Surface previewSurface;
    /**
     * Stays null until openCamera picks a size. reconfigurePreviewTransform does nothing until
     * then.
     */
    private Size previewSize;
    /**
     * Falls back to 0 when the characteristic is absent. It feeds both the JPEG orientation and
     * the width/height swap of the preview transform.
     */
    private int sensorOrientation;
    /**
     * In diopters. It stays 0 when the lens reports none, and applyControls then ignores manual
     * focus.
     */
    private float minFocusDistance;

    private volatile boolean started = false;
    /**
     * Settings kept across sessions, applied by applyControls to both preview and still requests.
     */
    private volatile boolean lockParams = false;
    private volatile boolean manualFocus = false;
    private volatile float focusFraction = 0f;

    public Camera2Controller(Activity activity, TextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
        this.cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // This covers start being called before the surface existed. openCamera's own guard
            // stops a second open when both paths fire.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { if (started) openCamera(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { reconfigurePreviewTransform(); }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });
    }

    /** 打开相机并开始预览；TextureView 尚未就绪时等其可用后再打开 */
    public void start() {
        // A second start is a no-op, so only one background thread is ever created per start/stop
        // cycle.
        if (started) return;
        started = true;
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // When the surface is not ready yet, the listener's onSurfaceTextureAvailable performs the
        // open later.
        if (textureView.isAvailable()) openCamera();
    }

    /** 释放会话、相机、ImageReader 与后台线程 */
    public void stop() {
        // Cleared first, so an onOpened that arrives after this point closes the device instead of
        // keeping it.
        started = false;
        if (session != null) { session.close(); session = null; }
        if (cameraDevice != null) { cameraDevice.close(); cameraDevice = null; }
        if (jpegReader != null) { jpegReader.close(); jpegReader = null; }
        if (previewSurface != null) { previewSurface.release(); previewSurface = null; }
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            // Joining waits for the looper to finish callbacks already posted. An interrupt
            // restores the flag and returns without waiting further.
            try { backgroundThread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    private void openCamera() {
        // A non-null reader means an open has already begun, which keeps start and the surface
        // listener from opening twice.
        if (jpegReader != null || backgroundHandler == null) return;
        try {
            String cameraId = null;
            // Takes the first back-facing camera in the order getCameraIdList returns them.
            for (String id : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) { cameraId = id; break; }
            }
            if (cameraId == null) { Log.w(TAG, "no back camera"); return; }
            CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer so = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = so == null ? 0 : so;
            Float mfd = cc.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            minFocusDistance = mfd == null ? 0f : mfd;

            // 拍照取最大 JPEG 尺寸；预览取同宽高比、宽不超过 1920 的最大尺寸
            Size jpegSize = Arrays.stream(map.getOutputSizes(ImageFormat.JPEG))
                    .max((a, b) -> Long.compare((long) a.getWidth() * a.getHeight(), (long) b.getWidth() * b.getHeight())).get();
            Size best = null;
            for (Size s : map.getOutputSizes(SurfaceTexture.class)) {
                // Cross-multiplying avoids floating-point ratios. For a 4000x3000 JPEG, 1920x1440
                // matches (1920*3000 == 1440*4000 == 5,760,000) and 1920x1080 does not, so
                // 1920x1440 wins.
                boolean sameAspect = (long) s.getWidth() * jpegSize.getHeight() == (long) s.getHeight() * jpegSize.getWidth();
                if (s.getWidth() <= 1920 && sameAspect && (best == null || s.getWidth() > best.getWidth())) best = s;
            }
            // When no size of the JPEG's aspect fits within width 1920, it falls back to the first
            // listed preview size.
            previewSize = best != null ? best : map.getOutputSizes(SurfaceTexture.class)[0];
            // Room for two images. captureStill closes each image right after copying it, so slots
            // are freed.
            jpegReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            // Device callbacks run on the background thread, which is why the session callbacks
            // and captures below use the same handler.
            cameraManager.openCamera(cameraId, deviceCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "openCamera failed", e);
        }
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override public void onOpened(CameraDevice device) {
            // stop ran while the open was pending, so the device is closed at once and never
            // stored.
            if (!started) { device.close(); return; }
            cameraDevice = device;
            createPreviewSession();
        }
        // Clearing both references makes captureStill report not-ready and makes
        // applyPreviewRequest a no-op.
        @Override public void onDisconnected(CameraDevice device) { device.close(); cameraDevice = null; session = null; }
        @Override public void onError(CameraDevice device, int error) {
            Log.e(TAG, "camera error " + error);
            device.close(); cameraDevice = null; session = null;
        }
    };

    private void createPreviewSession() {
        try {
            SurfaceTexture st = textureView.getSurfaceTexture();
            // The buffer size is set before wrapping the texture, so the camera renders at
            // previewSize and not at the view's size.
            st.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(st);
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(previewSurface);
            // The session includes the JPEG reader's surface so stills can be shot without
            // reconfiguring. The repeating preview request targets only the preview surface.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, jpegReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession s) {
                            // The device may have been disconnected or failed before configuration
                            // finished.
                            if (cameraDevice == null) return;
                            session = s;
                            // Applies any lock and focus settings made before the session existed.
                            applyPreviewRequest();
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession s) { Log.e(TAG, "session configure failed"); }
                    }, backgroundHandler);
            // Runs on the UI thread because it reads the view size and sets its transform.
            // previewSize is known by now.
            activity.runOnUiThread(this::reconfigurePreviewTransform);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "createPreviewSession failed", e);
        }
    }

    /** 曝光/白平衡锁定与对焦方式，预览与拍照请求共用 */
    private void applyControls(CaptureRequest.Builder b) {
        b.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        b.set(CaptureRequest.CONTROL_AE_LOCK, lockParams);
        b.set(CaptureRequest.CONTROL_AWB_LOCK, lockParams);
        // LENS_FOCUS_DISTANCE is in diopters, and the minimum focus distance is the largest value,
        // the closest focus. A fraction of 0 is infinity and 1 is closest; with 10 diopters, 0.5
        // gives 5 diopters, about 0.2 m.
        if (manualFocus && minFocusDistance > 0) {
            b.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            b.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusFraction * minFocusDistance);
        } else {
            b.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
    }

    private void applyPreviewRequest() {
        // Reads the volatile field once. Before the session is configured this returns quietly,
        // and the stored settings are applied later from onConfigured.
        CameraCaptureSession s = session;
        if (s == null || previewBuilder == null) return;
        try {
            applyControls(previewBuilder);
            s.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "preview request failed", e);
        }
    }

    /** 锁定/解除自动曝光与白平衡，立即作用于预览 */
    public void setLockParams(boolean lock) {
        lockParams = lock;
        applyPreviewRequest();
    }

    /** manual 为 true 时按最近对焦距离的比例 fraction (0..1) 手动对焦，否则连续自动对焦 */
    public void setManualFocus(boolean manual, float fraction) {
        manualFocus = manual;
        // Clamped to 0..1, so for example 1.3 becomes 1 and -0.2 becomes 0.
        focusFraction = Math.max(0f, Math.min(1f, fraction));
        applyPreviewRequest();
    }

    /** 拍一张 JPEG，按 EXIF 方向解码后连同原始字节交给回调 */
    public void captureStill(CaptureCallback cb) {
        // Each volatile field is read once into a local, so a concurrent stop cannot null it
        // halfway through this method.
        CameraDevice device = cameraDevice;
        CameraCaptureSession s = session;
        ImageReader reader = jpegReader;
        if (device == null || s == null || reader == null) { cb.onError("相机未就绪，请稍候再拍"); return; }
        try {
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the reader is targeted, so the still does not also render into the preview.
            b.addTarget(reader.getSurface());
            applyControls(b);
            b.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation());
            // The listener is installed per capture and removed on the first image, so a later
            // image cannot re-fire this callback.
            reader.setOnImageAvailableListener(r -> {
                r.setOnImageAvailableListener(null, null);
                byte[] jpeg;
                // The image is closed by try-with-resources before decoding, which frees its
                // reader slot early.
                try (Image img = r.acquireLatestImage()) {
                    if (img == null) { cb.onError("拍照失败：未取得图像"); return; }
                    ByteBuffer buf = img.getPlanes()[0].getBuffer();
                    // For a JPEG image, plane 0 holds the compressed file, and remaining() is its
                    // byte length.
                    jpeg = new byte[buf.remaining()];
                    buf.get(jpeg);
                }
                Bitmap bmp = decodeOrientedBitmap(jpeg);
                if (bmp == null) cb.onError("拍照失败：图像无法解码");
                else cb.onCaptured(bmp, jpeg);
            }, backgroundHandler);
            s.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession cs, CaptureRequest request, CaptureFailure failure) {
                    // Removing the listener keeps a late image from reaching a callback that has
                    // already received onError.
                    reader.setOnImageAvailableListener(null, null);
                    cb.onError("拍照失败（" + failure.getReason() + "）");
                }
            }, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            cb.onError("拍照失败：" + e.getMessage());
        }
    }

    private int displayRotationDegrees() {
        // getRotation returns 0 to 3 for the four quarter turns, so multiplying by 90 gives 0, 90,
        // 180 or 270 degrees.
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    /** 后置相机：JPEG 方向 = (传感器方向 - 屏幕旋转 + 360) % 360 */
    private int jpegOrientation() {
        // With a sensor at 90: rotation 0 gives 90, rotation 90 gives 0, and rotation 270 gives
        // (90 - 270 + 360) % 360 = 180.
        return (sensorOrientation - displayRotationDegrees() + 360) % 360;
    }

    /** 按屏幕旋转与视图尺寸重算预览变换：转正并等比铺满（居中裁切） */
    public void reconfigurePreviewTransform() {
        Size ps = previewSize;
        int vw = textureView.getWidth(), vh = textureView.getHeight();
        // Skipped before a size is chosen or before the view has been laid out. The size-change
        // listener calls this again later.
        if (ps == null || vw == 0 || vh == 0) return;
        int rot = displayRotationDegrees();
        // 画面转正后的宽高：传感器方向与屏幕方向相差 90° 时宽高互换
        boolean swap = (sensorOrientation - rot + 360) % 180 != 0;
        float bw = swap ? ps.getHeight() : ps.getWidth();
        float bh = swap ? ps.getWidth() : ps.getHeight();
        float cx = vw / 2f, cy = vh / 2f;
        Matrix m = new Matrix();
        if (rot == 90 || rot == 270) {
            // 系统按竖屏铺放缓冲区：先还原为缓冲区比例，再转回屏幕方向
            m.setScale(vh / (float) vw, vw / (float) vh, cx, cy);
            m.postRotate(rot == 90 ? 270 : 90, cx, cy);
        } else if (rot == 180) {
            m.postRotate(180, cx, cy);
        }
        // Taking the larger ratio fills the view and crops the overflow rather than letterboxing.
        // For a 1080x1920 view and a 1440x1920 image, scale = max(0.75, 1.0) = 1, so the width is
        // stretched by 1440/1080 and centre-cropped.
        float scale = Math.max(vw / bw, vh / bh);
        // TextureView first stretches the buffer to the view size, so this factor makes the
        // displayed size exactly scale*bw by scale*bh.
        m.postScale(scale * bw / vw, scale * bh / vh, cx, cy);
        textureView.setTransform(m);
    }

    /**
     * 解码 JPEG 并按 EXIF 方向转正；无法解码时返回 null。比对只用到长边 1440 像素，
     * 故按 2 的倍数缩小解码（长边不小于 1440），高像素照片不会整幅占满内存
     */
    public static Bitmap decodeOrientedBitmap(byte[] data) {
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. If the
        // bytes cannot be parsed they stay negative, the loop is skipped, and the second decode
        // returns null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= 1440) opts.inSampleSize *= 2;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bmp == null) return null;
        int orientation;
        try {
            // Read from the same bytes. A missing tag counts as normal orientation.
            orientation = new ExifInterface(new ByteArrayInputStream(data))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            // When the EXIF cannot be read, the unrotated bitmap is returned rather than failing.
            return bmp;
        }
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
            // TRANSPOSE is a 90° rotation followed by a horizontal mirror, and TRANSVERSE a 270°
            // rotation followed by the same mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(270); m.postScale(-1, 1); break;
            default: return bmp;
        }
        // Filtering smooths non-right-angle scaling. The result is a new bitmap drawn through the
        // matrix.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }
}
