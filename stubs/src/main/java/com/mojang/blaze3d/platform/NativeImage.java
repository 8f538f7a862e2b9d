// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** An image held in memory as ARGB pixels (0xAARRGGBB), read and written as PNG. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored because Java arrays always start zeroed; the game's image has undefined
     * pixels unless useCalloc is true.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("Could not read image: not a supported format");
        NativeImage img = new NativeImage(src.getWidth(), src.getHeight(), false);
        src.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        return img;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getPixel(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        check(x, y);
        pixels[y * width + x] = argb;
    }

    /** Scales the w x h area at (x, y) onto the whole target image (bilinear). */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage target) {
        check(x, y);
        check(x + w - 1, y + h - 1);
        for (int ty = 0; ty < target.height; ty++) {
            float sy = Math.max(0f, (ty + 0.5f) * h / target.height - 0.5f);
            int y0 = (int) sy, y1 = Math.min(h - 1, y0 + 1);
            float fy = sy - y0;
            for (int tx = 0; tx < target.width; tx++) {
                float sx = Math.max(0f, (tx + 0.5f) * w / target.width - 0.5f);
                int x0 = (int) sx, x1 = Math.min(w - 1, x0 + 1);
                float fx = sx - x0;
                int c00 = getPixel(x + x0, y + y0), c10 = getPixel(x + x1, y + y0);
                int c01 = getPixel(x + x0, y + y1), c11 = getPixel(x + x1, y + y1);
                int out = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    float top = ch(c00, shift) * (1 - fx) + ch(c10, shift) * fx;
                    float bottom = ch(c01, shift) * (1 - fx) + ch(c11, shift) * fx;
                    out |= Math.min(255, Math.round(top * (1 - fy) + bottom * fy)) << shift;
                }
                target.pixels[ty * target.width + tx] = out;
            }
        }
    }

    public void writeToFile(File file) throws IOException {
        writeToFile(file.toPath());
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, width, height, pixels, 0, width);
        try (var stream = Files.newOutputStream(path)) {
            if (!ImageIO.write(out, "png", stream)) throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private static int ch(int c, int shift) { return (c >>> shift) & 255; }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds " + width + "x" + height);
    }
}
