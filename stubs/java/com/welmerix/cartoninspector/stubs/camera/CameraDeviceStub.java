/*
 * STAND-IN for the phone's camera device (no camera exists under Robolectric). It is not app code:
 * Camera2Controller stays real Camera2 code and does not know this exists.
 *
 * install() registers one back camera (sensor turned 90 degrees, JPEG and preview sizes, a focus
 * range) with Robolectric's CameraManager. The shadows below, listed in robolectric.properties,
 * then play the device's part: a TextureView becomes available once attached (as after its first
 * hardware draw), a running repeating request makes TextureView.getBitmap show the image file as
 * preview frames, and a still capture writes that image as a real JPEG into each ImageReader
 * target, honouring JPEG_ORIENTATION by turning the pixels as a device may (see stillJpeg).
 * The setting "camera.image" (a system property) names the image file; it is read at every frame
 * and shot.
 */
package com.welmerix.cartoninspector.stubs.camera;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class CameraDeviceStub {
    public static final String IMAGE_SETTING = "camera.image";
    static final int SENSOR_ORIENTATION = 90;
    private static final int HAL_FORMAT_BLOB = 0x21;                    // JPEG streams
    private static final int HAL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;  // SurfaceTexture streams

    private static final Map<Surface, ImageReader> READER_SURFACES = new ConcurrentHashMap<>();
    private static final Map<ImageReader, Queue<byte[]>> PENDING_JPEGS = new ConcurrentHashMap<>();
    /** Names of the surfaces a session repeats a request into; a Surface made from a SurfaceTexture is named after it. */
    private static final Set<String> PREVIEWING = ConcurrentHashMap.newKeySet();
    private static volatile CaptureRequest lastRequest;

    private CameraDeviceStub() {}

    /** Registers the back camera "0" (once) and names the image it shows. */
    public static void install(Context context, File image) {
        System.setProperty(IMAGE_SETTING, image.getAbsolutePath());
        CameraManager manager = context.getSystemService(CameraManager.class);
        try {
            if (Arrays.asList(manager.getCameraIdList()).contains("0")) return;
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics scc = Shadow.extract(cc);
        scc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        scc.set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION);
        scc.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        StreamConfiguration[] configs = {
                new StreamConfiguration(HAL_FORMAT_BLOB, 1600, 1200, false),
                new StreamConfiguration(HAL_FORMAT_BLOB, 640, 480, false),
                new StreamConfiguration(HAL_FORMAT_IMPLEMENTATION_DEFINED, 1280, 960, false),
                new StreamConfiguration(HAL_FORMAT_IMPLEMENTATION_DEFINED, 1280, 720, false),
                new StreamConfiguration(HAL_FORMAT_IMPLEMENTATION_DEFINED, 640, 480, false),
        };
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        scc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                configs, none, none, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, true));
        ShadowCameraManager scm = Shadow.extract(manager);
        scm.addCamera("0", cc);
    }

    /** True while a session repeats a preview request into this view's texture. */
    public static boolean isPreviewing(TextureView view) {
        SurfaceTexture texture = view.getSurfaceTexture();
        return texture != null && PREVIEWING.contains(texture.toString());
    }

    /** The last request a session received (preview or still). */
    public static CaptureRequest lastRequest() { return lastRequest; }

    private static BufferedImage readImage() throws IOException {
        String path = System.getProperty(IMAGE_SETTING);
        if (path == null) throw new IOException("setting " + IMAGE_SETTING + " names no image");
        BufferedImage img = ImageIO.read(new File(path));
        if (img == null) throw new IOException("not an image: " + path);
        return img;
    }

    /**
     * The image is the scene upright as the user sees it on screen. The sensor sees it turned by
     * the sensor orientation less the display rotation; the device then turns the pixels clockwise
     * by the requested JPEG orientation, so a right request gives the image back upright.
     */
    static byte[] stillJpeg(int jpegOrientation) throws IOException {
        BufferedImage scene = readImage();
        int display = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay().getRotation() * 90;
        int turn = ((jpegOrientation - SENSOR_ORIENTATION + display) % 360 + 360) % 360;
        int w = scene.getWidth(), h = scene.getHeight();
        boolean swap = turn == 90 || turn == 270;
        BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = scene.getRGB(x, y);
                if (turn == 0) out.setRGB(x, y, rgb);
                else if (turn == 90) out.setRGB(h - 1 - y, x, rgb);
                else if (turn == 180) out.setRGB(w - 1 - x, h - 1 - y, rgb);
                else out.setRGB(y, w - 1 - x, rgb);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bos);
        return bos.toByteArray();
    }

    /** Capture sessions: the repeating request feeds the preview, a capture fills ImageReaders. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class SessionShadow extends ShadowCameraCaptureSessionImpl {
        private final Set<String> previewSurfaces = ConcurrentHashMap.newKeySet();

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            lastRequest = request;
            for (Surface target : request.getTargets()) {
                String name = ReflectionHelpers.getField(target, "mName");
                if (name != null) previewSurfaces.add(name);
            }
            PREVIEWING.addAll(previewSurfaces);
            return 1;
        }

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            lastRequest = request;
            Integer orientation = request.get(CaptureRequest.JPEG_ORIENTATION);
            byte[] jpeg;
            try {
                jpeg = stillJpeg(orientation == null ? 0 : orientation);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (Surface target : request.getTargets()) {
                ImageReader reader = READER_SURFACES.get(target);
                if (reader == null) continue;
                PENDING_JPEGS.computeIfAbsent(reader, r -> new ConcurrentLinkedQueue<>()).add(jpeg);
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            return 1;
        }

        @Override
        @Implementation
        protected void close() {
            PREVIEWING.removeAll(previewSurfaces);
            super.close();
        }
    }

    /** Remembers which surface belongs to which ImageReader. */
    @Implements(ImageReader.class)
    public static class ReaderShadow extends ShadowImageReader {
        @RealObject private ImageReader reader;

        @Override
        @Implementation
        protected Surface nativeGetSurface() {
            Surface s = super.nativeGetSurface();
            READER_SURFACES.put(s, reader);
            return s;
        }
    }

    /** An acquired image's single plane holds the JPEG bytes written for its reader. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ImageShadow extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws ClassNotFoundException {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            Queue<byte[]> queue = PENDING_JPEGS.get(reader);
            byte[] jpeg = queue == null || queue.isEmpty() ? new byte[0] : queue.poll();
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object plane = ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(jpeg)));
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, plane);
            return planes;
        }
    }

    /** A TextureView gets its SurfaceTexture once attached; while the preview runs it shows the image. */
    @Implements(TextureView.class)
    public static class PreviewShadow extends ShadowTextureView {
        @RealObject private TextureView view;

        @Implementation
        protected void onAttachedToWindow() {
            reflector(TextureViewReflector.class, view).onAttachedToWindow();
            view.post(() -> {
                if (view.getSurfaceTexture() != null || !view.isAttachedToWindow()) return;
                SurfaceTexture texture = new SurfaceTexture(0);
                view.setSurfaceTexture(texture);
                TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                if (listener != null) listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            });
        }

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            if (bitmap == null || !isPreviewing(view)) return bitmap;
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            try {
                Graphics2D g = frame.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(readImage(), 0, 0, w, h, null);
                g.dispose();
            } catch (IOException e) {
                return bitmap;
            }
            int[] px = frame.getRGB(0, 0, w, h, null, 0, w);
            bitmap.setPixels(px, 0, w, 0, 0, w, h);
            return bitmap;
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
