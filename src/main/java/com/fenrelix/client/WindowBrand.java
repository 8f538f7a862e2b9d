/*
 * Sets the window icon from whichever bundled icon PNG sizes can be loaded. Each image's ARGB
 * pixels are converted to RGBA bytes in native memory, and all loaded sizes are handed to GLFW in
 * one call. A size whose resource is missing or fails to load is skipped.
 */
package com.fenrelix.client;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryUtil;

/** Sets the window icon from the bundled icon PNGs, one per available size. */
public final class WindowBrand {
    private static final int[] SIZES = {16, 32, 48, 64, 128, 256};

    public static void apply(Minecraft mc) {
        List<ByteBuffer> pixels = new ArrayList<>();
        // Room is reserved for all six sizes, and try-with-resources releases this struct buffer
        // afterwards.
        try (GLFWImage.Buffer buf = GLFWImage.malloc(SIZES.length)) {
            int n = 0;
            for (int s : SIZES) {
                try (InputStream in = WindowBrand.class.getResourceAsStream(
                        "/assets/noway/icons/icon_" + s + ".png")) {
                    if (in == null) continue;
                    BufferedImage img = ImageIO.read(in);
                    ByteBuffer px = MemoryUtil.memAlloc(s * s * 4);
                    // GLFW expects RGBA bytes
                    for (int y = 0; y < s; y++)
                        for (int x = 0; x < s; x++) {
                            int argb = img.getRGB(x, y);
                            // Reorders ARGB to RGBA, with an unsigned shift for alpha; 0x80FF2010
                            // becomes the bytes FF 20 10 80.
                            px.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb)
                                    .put((byte) (argb >>> 24));
                        }
                    px.flip();
                    pixels.add(px);
                    // n counts only the images that loaded, so skipped sizes leave no empty slots
                    // between the filled ones.
                    buf.position(n++).width(s).height(s).pixels(px);
                } catch (Exception e) {
                    // skip this size
                }
            }
            if (n > 0) {
                // Limiting the buffer to n entries makes GLFW see only the filled images.
                buf.position(0).limit(n);
                GLFW.glfwSetWindowIcon(mc.getWindow().handle(), buf);
            }
        } finally {
            // Pixel memory comes from memAlloc, so it is released here explicitly, even when an
            // exception escapes.
            for (ByteBuffer b : pixels) MemoryUtil.memFree(b);
        }
    }
}
