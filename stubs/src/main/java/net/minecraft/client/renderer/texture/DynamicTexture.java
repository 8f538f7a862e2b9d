// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.TextureFormat;

/** A texture made from an image held in memory; upload() pushes pixel changes to the GPU. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        createTexture(label, pixels.getWidth(), pixels.getHeight());
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        createTexture(label, width, height);
    }

    private void createTexture(Supplier<String> label, int width, int height) {
        this.texture = RenderSystem.getDevice().createTexture(label.get(), 5, TextureFormat.RGBA8, width, height, 1, 1);
        this.textureView = RenderSystem.getDevice().createTextureView(texture);
        this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    /** Copies the pixels to the GPU texture; there is no GPU, so nothing is copied. */
    public void upload() {
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
