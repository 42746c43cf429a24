/*
 * Tests QrCodeDecoder on RgbImage input. Byte-mode URLs must be read at error-correction levels L
 * and M, including with a scratch and after a quarter turn, while blank images, images too small
 * to hold a code and level-H codes all give null. The image helper draws each code at 4 px per
 * module, offset into a grey frame, so the decoder has to find the code rather than start at the
 * corner.
 */
package com.welmerix.cartoninspector.vision;

import static org.junit.Assert.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Map;

import org.junit.Test;

/** QR reading the connect job rests on: byte-mode URLs at EC levels L and M, with damage. */
public class QrCodeDecoderTest {

    /** The code drawn 4 px a module on white, on a larger grey image. */
    private static RgbImage image(String text, ErrorCorrectionLevel ec) throws Exception {
        // Size 0 x 0 asks the writer for its minimum size: one pixel per module plus its default
        // quiet zone.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.ERROR_CORRECTION, ec));
        // The grey frame adds 100 px on the left and right and 60 px at the top and bottom.
        int scale = 4, w = m.getWidth() * scale + 200, h = m.getHeight() * scale + 120;
        RgbImage img = new RgbImage(w, h);
        java.util.Arrays.fill(img.pixels, 0xFFC8C8C8);
        for (int y = 0; y < m.getHeight() * scale; y++) {
            for (int x = 0; x < m.getWidth() * scale; x++) {
                // Each output pixel reads module (x / 4, y / 4) and is placed at offset (100, 60).
                img.pixels[(y + 60) * w + x + 100] = m.get(x / scale, y / scale) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return img;
    }

    @Test
    public void readsUrlsAtLevelsLAndM() throws Exception {
        assertEquals("http://127.0.0.1:8765", QrCodeDecoder.decode(image("http://127.0.0.1:8765", ErrorCorrectionLevel.M)));
        String longer = "https://inspection.example/api?station=IQC-02&line=7";
        assertEquals(longer, QrCodeDecoder.decode(image(longer, ErrorCorrectionLevel.L)));
    }

    @Test
    public void correctsDamagedModulesAndTurnedCodes() throws Exception {
        RgbImage img = image("http://127.0.0.1:8765", ErrorCorrectionLevel.M);
        // A white scratch across some data modules, away from the finders.
        for (int y = 150; y < 158; y++) for (int x = 190; x < 230; x++) img.pixels[y * img.width + x] = 0xFFFFFFFF;
        assertEquals("http://127.0.0.1:8765", QrCodeDecoder.decode(img));
        // The same damaged image turned a quarter clockwise must decode too.
        assertEquals("http://127.0.0.1:8765", QrCodeDecoder.decode(img.rotateCW(90)));
    }

    @Test
    public void nothingFoundGivesNull() throws Exception {
        RgbImage blank = new RgbImage(300, 300);
        java.util.Arrays.fill(blank.pixels, 0xFFFFFFFF);
        assertNull(QrCodeDecoder.decode(blank));
        // 30 x 30 pixels is too small to hold any code at all.
        assertNull(QrCodeDecoder.decode(new RgbImage(30, 30)));
        // Level H is not read.
        assertNull(QrCodeDecoder.decode(image("http://127.0.0.1:8765", ErrorCorrectionLevel.H)));
    }
}
