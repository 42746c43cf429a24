package com.welmerix.cartoninspector;

import static com.welmerix.cartoninspector.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welmerix.cartoninspector.stubs.camera.CameraDeviceStub;
import com.welmerix.cartoninspector.stubs.server.InspectionServerStub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** JOBS.md 7: connect by QR code, from camera frames and from a gallery image. */
@RunWith(RobolectricTestRunner.class)
public class QrConnectTest {
    /**
     * Stays null in tests that need no server, which is why stopServer checks it.
     */
    private InspectionServerStub server;

    @After
    public void stopServer() { if (server != null) server.stop(); }

    /** A 640 x 480 "photo" of a screen showing the given QR image in its middle. */
    private static File screenPhoto(BufferedImage qr) throws Exception {
        // Centres a 300 x 300 QR: (640 − 300) / 2 = 170 across and (480 − 300) / 2 = 90 down, on a
        // light grey backdrop.
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(230, 232, 235));
        g.fillRect(0, 0, 640, 480);
        g.drawImage(qr, 170, 90, 300, 300, null);
        g.dispose();
        File f = File.createTempFile("qrcode", ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    private static BufferedImage qrOf(String text) throws Exception {
        // The 300 x 300 bit matrix includes the writer's quiet zone, so white margin is part of
        // the image.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // A set module becomes black (0) and an unset one white (0xFFFFFF).
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        return img;
    }

    private static Button button(Activity a, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Matches buttons by their visible label; the first match is taken, and the lookup throws
        // if no view carries the text.
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    /** MainActivity opens the scanner; the scanner's result goes back to MainActivity. */
    private static ActivityController<QrScanActivity> openScanner(MainActivity main) {
        click(main, R.id.btnConnectServer);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QrScanActivity.class.getName(), request.getComponent().getClassName());
        // The scanner is built from the exact request intent, so any extras MainActivity put on it
        // reach the scanner.
        return Robolectric.buildActivity(QrScanActivity.class, request).setup();
    }

    private static void returnResult(MainActivity main, QrScanActivity scanner) {
        // Passes the scanner's result code and data on to MainActivity's result handling.
        shadowOf(main).receiveResult(new Intent(main, QrScanActivity.class),
                shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void cameraFramesWithTheServerQrConnect() throws Exception {
        server = server();
        MainActivity main = launch(design("CT-1001")).get();
        // Set after MainActivity launched on a design, so the camera frames now show the server's
        // QR on a screen photo.
        System.setProperty(CameraDeviceStub.IMAGE_SETTING, screenPhoto(ImageIO.read(server.qrCode())).getPath());
        QrScanActivity scanner = openScanner(main).get();
        // The scanner finishes by itself once a frame decodes to a server address.
        waitFor(scanner::isFinishing);
        assertEquals(server.address(), shadowOf(scanner).getResultIntent().getStringExtra(QrScanActivity.EXTRA_SCANNED_URL));

        returnResult(main, scanner);
        // The button label switches to the connected text, the address is then stored in the
        // repository, and the sync status reports three designs.
        waitFor(() -> text(main, R.id.btnConnectServer).equals("已连服务端"));
        assertEquals(server.address(), new com.welmerix.cartoninspector.data.LocalRepository(main).getServerUrl());
        waitFor(() -> text(main, R.id.tvSyncStatus).startsWith("已同步 3 款"));
    }

    @Test
    public void galleryImageWithTheServerQrIsReturned() throws Exception {
        MainActivity main = launch(design("CT-1001")).get();
        QrScanActivity scanner = openScanner(main).get();
        button(scanner, "从相册识别二维码").performClick();
        // No server listens on this address; the scanner returns the URL without checking that it
        // is reachable.
        pickFromGallery(scanner, screenPhoto(qrOf("http://127.0.0.1:9/")));
        waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("http://127.0.0.1:9/", shadowOf(scanner).getResultIntent().getStringExtra(QrScanActivity.EXTRA_SCANNED_URL));
    }

    @Test
    public void galleryImageWithoutAServerQrGivesTheToast() throws Exception {
        MainActivity main = launch(design("CT-1001")).get();
        QrScanActivity scanner = openScanner(main).get();
        // Two non-server inputs: a QR holding plain text instead of a URL, and a design image with
        // no code at all; each must give the toast and leave the scanner open.
        for (File image : new File[]{screenPhoto(qrOf("LOT-20261218")), design("CT-3300")}) {
            button(scanner, "从相册识别二维码").performClick();
            pickFromGallery(scanner, image);
            waitFor(() -> "未在图片中识别到有效的服务端二维码".equals(toast()));
            // Cleared so that the next round's wait cannot pass on the toast from the previous
            // round.
            org.robolectric.shadows.ShadowToast.reset();
            assertFalse(scanner.isFinishing());
        }
    }

    @Test
    public void manualButtonAsksMainActivityForTheSettingsDialog() {
        MainActivity main = launch(design("CT-1001")).get();
        QrScanActivity scanner = openScanner(main).get();
        button(scanner, "手动输入服务端地址").performClick();
        // The manual button ends the scan with a flag instead of a URL, and MainActivity answers
        // that flag by opening its settings dialog.
        assertTrue(shadowOf(scanner).getResultIntent().getBooleanExtra(QrScanActivity.EXTRA_MANUAL_REQUEST, false));
        returnResult(main, scanner);
        assertEquals("后台与检验员设置", shadowOf(dialog()).getTitle().toString());
    }
}
