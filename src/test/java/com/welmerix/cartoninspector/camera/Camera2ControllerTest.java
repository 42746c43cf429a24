/*
 * Checks Camera2Controller.decodeOrientedBitmap, which decodes JPEG bytes and turns the result
 * upright by its EXIF orientation, and gives null for bytes it cannot decode or for null. NATIVE
 * graphics mode makes decoding and pixel reads real, so the rotation can be checked pixel by
 * pixel.
 */
package com.welmerix.cartoninspector.camera;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Gallery and camera pictures are turned upright by their EXIF orientation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Camera2ControllerTest {

    @Test
    public void exifRotatedJpegIsTurnedUpright() throws Exception {
        // 40 x 20: red left half, blue right half, stored with "rotate 90" in its EXIF.
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        // Red left half, blue right half, so after rotation the colours tell which way the image
        // turned.
        for (int y = 0; y < 20; y++) for (int x = 0; x < 40; x++) img.setRGB(x, y, x < 20 ? 0xFF0000 : 0x0000FF);
        File f = File.createTempFile("exif", ".jpg");
        ImageIO.write(img, "jpg", f);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // Writes the orientation tag back into the same file.
        exif.saveAttributes();

        Bitmap b = Camera2Controller.decodeOrientedBitmap(Files.readAllBytes(f.toPath()));
        // A 90° clockwise turn swaps the sides: 40 x 20 becomes 20 wide and 40 tall.
        assertEquals(20, b.getWidth());
        assertEquals(40, b.getHeight());
        // The left (red) half ends up on top, so (10, 5) is red and (10, 35) is blue.
        assertTrue(Color.red(b.getPixel(10, 5)) > 200);
        assertTrue(Color.blue(b.getPixel(10, 35)) > 200);
    }

    @Test
    public void undecodableBytesGiveNull() {
        assertNull(Camera2Controller.decodeOrientedBitmap(new byte[]{1, 2, 3}));
        assertNull(Camera2Controller.decodeOrientedBitmap(null));
    }
}
