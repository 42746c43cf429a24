/*
 * The start: this app's host here is Robolectric, so this launcher plays the phone. It launches
 * MainActivity as the home screen would, with CAMERA granted and the camera stand-in
 * (stubs/, CameraDeviceStub) showing the image named by the setting "camera.image", lets the
 * screen settle, saves a screenshot of the whole window as a PNG (setting "screenshot") and prints
 * its path. Run by the README's start command through JUnit, since Robolectric runs as a runner.
 */
package com.welmerix.cartoninspector.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;

import com.welmerix.cartoninspector.MainActivity;
import com.welmerix.cartoninspector.stubs.camera.CameraDeviceStub;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

public class AppStart {

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        @Test
        public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            CameraDeviceStub.install(app, new File(System.getProperty(CameraDeviceStub.IMAGE_SETTING)));
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextureView preview = activity.findViewById(com.welmerix.cartoninspector.R.id.cameraTexture);
            for (int i = 0; i < 100 && !CameraDeviceStub.isPreviewing(preview); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File out = new File(System.getProperty("screenshot", "screenshot.png"));
            try (FileOutputStream fos = new FileOutputStream(out)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        }
    }

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Phone.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
