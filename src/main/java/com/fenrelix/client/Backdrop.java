package com.fenrelix.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;
import org.slf4j.LoggerFactory;

/**
 * Frosted glass: copies the on-screen frame into its own texture, so the glass
 * can sample the world, and draws it through the gui blur pipeline, cut into
 * rounded rects.
 */
public final class Backdrop {
    private Backdrop() {
    }

    static final Identifier ID = Identifier.fromNamespaceAndPath("noway", "backdrop");

    private static final class Tex extends AbstractTexture {
        GpuTexture cur() {
            return this.texture;
        }

        void set(GpuTexture t) {
            // A resize closes the old texture and its view before the new ones replace them.
            if (this.texture != null) this.texture.close();
            if (this.textureView != null) this.textureView.close();
            this.texture = t;
            this.textureView = RenderSystem.getDevice().createTextureView(t);
            this.sampler = RenderSystem.getSamplerCache()
                    .getClampToEdge(FilterMode.LINEAR);
        }
    }

    private static Tex tex;
    /**
     * rect sets wanted while drawing and capture reads it. Nothing here clears failed once it is
     * set.
     */
    private static boolean wanted, failed;

    /**
     * The glass effect: a world is loaded, the theme style is 0, and the gui blur
     * shader is ready. Anything else means: just draw the tint.
     */
    static boolean on() {
        Minecraft mc = Minecraft.getInstance();
        return !failed && mc.level != null && Theme.style == 0 && OwnGui.blurReady();
    }

    /** Copies this frame, if any glass asked for it since the last copy. */
    public static void capture() {
        // Cleared before copying, so a frame that draws no glass means no copy on the next
        // capture.
        if (!wanted) return;
        wanted = false;
        try {
            Minecraft mc = Minecraft.getInstance();
            RenderTarget rt = mc.getMainRenderTarget();
            GpuTexture src = rt.getColorTexture();
            if (src == null) return;
            int w = rt.width, h = rt.height;
            if (tex == null) {
                tex = new Tex();
                Minecraft.getInstance().getTextureManager().register(ID, tex);
            }
            GpuTexture cur = tex.cur();
            // The texture is recreated only when the frame size or format changes.
            if (cur == null || cur.getWidth(0) != w || cur.getHeight(0) != h
                    || cur.getFormat() != src.getFormat()) {
                tex.set(RenderSystem.getDevice().createTexture("noway backdrop",
                        5, src.getFormat(), w, h, 1, 1));
            }
            RenderSystem.getDevice().createCommandEncoder()
                    .copyTextureToTexture(src, tex.getTexture(), 0, 0, 0, 0, 0, w, h);
        } catch (Throwable t) {
            failed = true;
            LoggerFactory.getLogger("Noway").warn("[Noway] glass blur off: {}", t.toString());
        }
    }

    /**
     * Draws the captured frame behind the glass as a rounded rect (GUI coords),
     * tinted by strength.
     */
    static void rect(GuiGraphicsExtractor g, float x, float y, float w, float h,
                     float radius, float strength) {
        if (!on()) return;
        wanted = true;
        if (tex == null || tex.cur() == null) return; // first frame: next one has it
        Minecraft mc = Minecraft.getInstance();
        // The GUI scale is rounded and never below 1, so GUI units map to whole screen pixels.
        int gs = Math.max(1, Math.round(mc.getWindow().getGuiScale()));
        int FW = mc.getWindow().getWidth(), FH = mc.getWindow().getHeight();
        // p is where the rect lands on screen after the current pose. X and Y stay in pose space
        // because the blits run under that same pose, while SX and SY pick the matching pixels in
        // the copied frame.
        Vector2f p = g.pose().transformPosition(x, y, new Vector2f());
        int X = Math.round(x * gs), Y = Math.round(y * gs);
        int W = Math.round(w * gs), H = Math.round(h * gs);
        int SX = Math.round(p.x * gs), SY = Math.round(p.y * gs);
        if (W <= 0 || H <= 0) return;
        // The radius is at most half the shorter side, so corners never overlap. W 100, H 30 and a
        // 20-pixel radius give R = 15.
        int R = Math.min(Math.round(radius * gs), Math.min(W, H) / 2);
        // Strength is clamped to 0..1 and becomes the alpha of a white tint. A strength of 0.5
        // gives 128.
        int c = SpaceBackground.argb(Math.round(Math.max(0, Math.min(1, strength)) * 255), 0xFFFFFF);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / gs, 1f / gs); // the blit call is in screen pixels
        for (int j = 0; j < H; j++) {
            // With H 30 and R 5, rows 0 to 4 are drawn one by one and rows 5 to 24 in a single
            // blit. j then jumps to 24, so the loop continues at 25.
            if (j == R && H - 2 * R > 0) { // the straight middle runs in one blit
                int mh = H - 2 * R;
                g.blit(OwnGui.GUI_BLUR, ID, X, Y + j, SX, SY + j,
                        W, mh, W, mh, FW, FH, c);
                j += mh - 1;
                continue;
            }
            // Each corner row is narrowed by its inset on both sides, and rows with no width left
            // are skipped.
            int in = Glass.insetOf(R, H, j);
            if (W - 2 * in > 0)
                g.blit(OwnGui.GUI_BLUR, ID, X + in, Y + j, SX + in, SY + j,
                        W - 2 * in, 1, W - 2 * in, 1, FW, FH, c);
        }
        // Undoes the 1/gs scale.
        pose.popMatrix();
    }
}
