/*
 * Holds an image as a row-major array of packed pixel ints, with red in bits 16-23, green in 8-15
 * and blue in 0-7, and builds new images from it by bilinear resizing, quarter-turn rotation and
 * cropping. Each operation allocates a new RgbImage and only reads the source pixels.
 */
package com.welmerix.cartoninspector.vision;

public class RgbImage {
    public final int width;
    public final int height;
    /**
     * Pixel (x, y) is at index y * width + x, so every method assumes the length is width *
     * height.
     */
    public final int[] pixels;

    /**
     * All pixels start as zero.
     */
    public RgbImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /**
     * Keeps the given array itself, not a copy, so writes through either reference are seen by
     * both.
     */
    public RgbImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public RgbImage copy() {
        int[] out = new int[pixels.length];
        System.arraycopy(pixels, 0, out, 0, pixels.length);
        return new RgbImage(width, height, out);
    }

    /**
     * An unchanged size returns a copy, so the caller always gets a separate image.
     */
    public RgbImage resizeBilinear(int targetW, int targetH) {
        if (targetW == width && targetH == height) {
            return copy();
        }
        RgbImage out = new RgbImage(targetW, targetH);
        float scaleX = (float) width / (float) targetW;
        float scaleY = (float) height / (float) targetH;
        for (int y = 0; y < targetH; y++) {
            // Map the target pixel center back into source coordinates.
            float sy = (y + 0.5f) * scaleY - 0.5f;
            if (sy < 0) {
                sy = 0;
            }
            // Clamping keeps edge samples inside the image. Halving a width of 4 to 2 gives scaleX
            // 2, so x=1 maps to sx=2.5 and blends columns 2 and 3 equally.
            if (sy > height - 1) {
                sy = height - 1;
            }
            int y0 = (int) sy;
            // On the last row y1 equals y0, so interpolation rereads that row instead of indexing
            // past the array.
            int y1 = Math.min(height - 1, y0 + 1);
            float fy = sy - y0;
            int row0 = y0 * width;
            int row1 = y1 * width;
            int outRow = y * targetW;
            for (int x = 0; x < targetW; x++) {
                float sx = (x + 0.5f) * scaleX - 0.5f;
                if (sx < 0) {
                    sx = 0;
                }
                if (sx > width - 1) {
                    sx = width - 1;
                }
                int x0 = (int) sx;
                int x1 = Math.min(width - 1, x0 + 1);
                float fx = sx - x0;

                int c00 = pixels[row0 + x0];
                int c01 = pixels[row0 + x1];
                int c10 = pixels[row1 + x0];
                int c11 = pixels[row1 + x1];

                // Each channel is masked out and interpolated on its own; the source alpha byte is
                // never read.
                int r = bilerp((c00 >> 16) & 255, (c01 >> 16) & 255, (c10 >> 16) & 255, (c11 >> 16) & 255, fx, fy);
                int g = bilerp((c00 >> 8) & 255, (c01 >> 8) & 255, (c10 >> 8) & 255, (c11 >> 8) & 255, fx, fy);
                int b = bilerp(c00 & 255, c01 & 255, c10 & 255, c11 & 255, fx, fy);
                // Output is always fully opaque.
                out.pixels[outRow + x] = (255 << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    public RgbImage rotateCW(int degrees) {
        // Brings any angle into 0..359, so -90 becomes 270 and 450 becomes 90.
        int deg = ((degrees % 360) + 360) % 360;
        if (deg == 0) {
            return copy();
        }
        if (deg == 180) {
            RgbImage out = new RgbImage(width, height);
            for (int y = 0; y < height; y++) {
                int row = y * width;
                int outRow = (height - 1 - y) * width;
                for (int x = 0; x < width; x++) {
                    out.pixels[outRow + (width - 1 - x)] = pixels[row + x];
                }
            }
            return out;
        }
        // Any other angle is treated as 90 or 270; dimensions swap.
        RgbImage out = new RgbImage(height, width);
        if (deg == 90) {
            for (int y = 0; y < height; y++) {
                int row = y * width;
                // Source row y becomes output column height-1-y and source column x becomes output
                // row x; the output row length is height.
                int dx = height - 1 - y;
                for (int x = 0; x < width; x++) {
                    out.pixels[dx + x * height] = pixels[row + x];
                }
            }
        } else {
            for (int y = 0; y < height; y++) {
                int row = y * width;
                for (int x = 0; x < width; x++) {
                    // For 270 degrees, source (x, y) lands on output row width-1-x, column y.
                    out.pixels[(width - 1 - x) * height + y] = pixels[row + x];
                }
            }
        }
        return out;
    }

    /**
     * Right and bottom are exclusive and clamped so the result is never smaller than 1x1; crop(-5,
     * -5, 2, 2) on a 10x10 image returns its top-left 2x2 block.
     */
    public RgbImage crop(int left, int top, int right, int bottom) {
        int x0 = Math.max(0, Math.min(width - 1, left));
        int y0 = Math.max(0, Math.min(height - 1, top));
        int x1 = Math.max(x0 + 1, Math.min(width, right));
        int y1 = Math.max(y0 + 1, Math.min(height, bottom));
        int cropW = x1 - x0;
        int cropH = y1 - y0;
        RgbImage out = new RgbImage(cropW, cropH);
        for (int y = 0; y < cropH; y++) {
            System.arraycopy(pixels, (y0 + y) * width + x0, out.pixels, y * cropW, cropW);
        }
        return out;
    }

    /**
     * Blends the top and bottom pairs by fx, then blends those two results by fy, rounding and
     * clamping to 0..255.
     */
    private static int bilerp(int c00, int c01, int c10, int c11, float fx, float fy) {
        float top = c00 + (c01 - c00) * fx;
        float bottom = c10 + (c11 - c10) * fx;
        int value = Math.round(top + (bottom - top) * fy);
        if (value < 0) {
            return 0;
        }
        if (value > 255) {
            return 255;
        }
        return value;
    }
}
