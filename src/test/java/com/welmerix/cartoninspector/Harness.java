package com.welmerix.cartoninspector;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerix.cartoninspector.stubs.camera.CameraDeviceStub;
import com.welmerix.cartoninspector.stubs.server.InspectionServerStub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared steps for the job tests: images, the stand-ins, waiting, taps and dialogs. */
final class Harness {
    /**
     * A relative path, resolved against the working directory of the test run.
     */
    static final File DATA = new File("stubs/server-data");

    private Harness() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static File design(String sku) { return new File(DATA, "designs/" + sku + ".png"); }

    /** A copy of the design as a JPEG "photo", with an optional edit: a black blot or a whited-out line. */
    static File photo(String sku, String edit) throws Exception {
        BufferedImage src = ImageIO.read(design(sku));
        // JPEG has no alpha channel, so the design is first drawn onto an RGB image that ImageIO
        // can write as JPEG.
        BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, null);
        // The blot is a 40 x 30 oval at (400, 470), so its centre is (420, 485) in design pixels;
        // an edit of "none" matches neither branch and gives a plain re-encoding.
        if ("blot".equals(edit)) { g.setColor(Color.BLACK); g.fillOval(400, 470, 40, 30); }
        // Whites out a 300 x 50 strip from (70, 70), which removes printed content for the
        // missing-print case.
        if ("missing".equals(edit)) { g.setColor(Color.WHITE); g.fillRect(70, 70, 300, 50); }
        g.dispose();
        File f = File.createTempFile(sku + "-" + edit, ".jpg");
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** Grants CAMERA, registers the camera stand-in showing {@code image}, and starts MainActivity. */
    static ActivityController<MainActivity> launch(File image) {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        CameraDeviceStub.install(app(), image);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> CameraDeviceStub.isPreviewing(c.get().findViewById(R.id.cameraTexture)));
        return c;
    }

    static InspectionServerStub server() throws Exception {
        File state = java.nio.file.Files.createTempDirectory("server").toFile();
        // Port 0 is passed, so tests read the real endpoint back through address() instead of
        // assuming a port.
        InspectionServerStub s = new InspectionServerStub(0, DATA, state);
        s.start();
        return s;
    }

    /** Runs the main looper (advancing its clock) until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because the looper clock below is virtual and is
        // moved forward by hand.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper's clock forward 50 ms so delayed posts fall due, then
            // sleeps 10 ms of real time so background threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Runs anything that was posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        // performClick returns false when the view has no click listener, so a tap on a dead
        // control fails the test here.
        assertTrue(a.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    /** Taps item {@code index} of the latest list dialog. */
    static void chooseItem(int index) {
        shadowOf(dialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressButton(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Answers the latest gallery request of {@code a} with {@code image}. */
    static void pickFromGallery(Activity a, File image) {
        // Fails if the activity started nothing for a result; the recorded request is consumed.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** The first view of the given type below {@code v}, or null. */
    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first and pre-order, so v itself wins, then the earliest match in child order.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
