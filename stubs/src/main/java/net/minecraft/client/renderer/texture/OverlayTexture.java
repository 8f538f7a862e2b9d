// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * The 16x16 entity overlay: the top half is the red hurt flash, the bottom half white with alpha
 * fading across u. Packed overlay coords are u | v << 16.
 */
public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private final DynamicTexture texture = new DynamicTexture(() -> "Entity Color Overlay", 16, 16, false);

    public OverlayTexture() {
        NativeImage pixels = texture.getPixels();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                if (y < 8) {
                    pixels.setPixel(x, y, 0xB2FF0000);
                } else {
                    int alpha = (int) ((1.0F - x / 15.0F * 0.75F) * 255.0F);
                    pixels.setPixel(x, y, alpha << 24 | 0xFFFFFF);
                }
            }
        }
        texture.upload();
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
