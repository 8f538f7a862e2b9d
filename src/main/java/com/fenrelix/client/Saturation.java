package com.fenrelix.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.fenrelix.client.mixin.GameRendererAccessor;
import com.fenrelix.client.mixin.PostChainAccessor;
import com.fenrelix.client.mixin.PostPassAccessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;

import org.slf4j.LoggerFactory;

/**
 * Colour strength, contrast and brightness of the final picture, applied by the
 * noway:saturation post chain. The values are written into a uniform buffer that
 * replaces the first pass's SaturationConfig block.
 */
public final class Saturation {
    public static final String ID = "saturation";
    private static final Identifier CHAIN =
        Identifier.fromNamespaceAndPath("noway", "saturation");
    private static final String BLOCK = "SaturationConfig";

    private static Modules.Module M;
    /** Set after an error so the failing pass is not retried every frame. */
    private static boolean broken;
    private static PostChain last;
    private static GpuBuffer buf;
    /**
     * MIN_VALUE is outside the 0 to 200 range, so the first apply always writes.
     */
    private static int lastSat = Integer.MIN_VALUE, lastCon, lastBri;

    private Saturation() {}

    public static Modules.Module module() {
        return M = new Modules.Module("saturation", "Saturation",
            "Colour strength of the whole picture: 0 % is grey, 200 % is vivid. "
                + "Contrast and brightness sit next to it", true)
            .val("Saturation", 100, 0, 200, "%")
            .num("Contrast", 100, 50, 150, "%")
            .num("Brightness", 0, -50, 50, "%")
            .flag("hud", false, "Also the HUD and menus")
            .isNew().icon(Items.PAINTING);
    }

    /**
     * Runs the post chain once, either before the GUI or after it, depending on
     * the module's "hud" flag.
     */
    public static void apply(GameRenderer gr, boolean afterGui) {
        // The pass runs in only one of the two calls per frame. With "hud" on it runs after the
        // GUI, so the HUD and menus are affected too.
        if (broken || M == null || !M.active() || afterGui != M.flag("hud")) return;
        int sat = M.o.val, con = M.num("Contrast"), bri = M.num("Brightness");
        // 100 % saturation, 100 % contrast and 0 brightness leave the picture unchanged, so the
        // pass is skipped.
        if (sat == 100 && con == 100 && bri == 0) return;   // no pass at all

        try {
            Minecraft mc = Minecraft.getInstance();
            PostChain chain = mc.getShaderManager().getPostChain(CHAIN, LevelTargetBundle.MAIN_TARGETS);
            // no chain loaded: nothing to draw
            if (chain == null) return;
            // A different chain object has its own uniform map, so our buffer is put into it
            // again.
            if (chain != last || buf == null) bind(chain);
            // Upload only when a value changed since the last write.
            if (sat != lastSat || con != lastCon || bri != lastBri) {
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(
                    buf.slice(), values(sat / 100f, con / 100f, bri / 100f));
                lastSat = sat; lastCon = con; lastBri = bri;
            }
            chain.process(mc.getMainRenderTarget(), ((GameRendererAccessor) gr).noway$resourcePool());
        } catch (Throwable t) {
            broken = true;
            LoggerFactory.getLogger("Noway").warn("[Noway] Saturation disabled after an error", t);
        }
    }

    private static void bind(PostChain chain) {
        Map<String, GpuBuffer> uniforms = ((PostPassAccessor)
            ((PostChainAccessor) chain).noway$passes().get(0)).noway$customUniforms();
        // put our buffer in the first pass and release the one it replaces
        GpuBuffer b = RenderSystem.getDevice().createBuffer(
            () -> "Noway saturation", 136, values(1, 1, 0));
        GpuBuffer old = uniforms.put(BLOCK, b);
        // Close the buffer that put() replaced, unless it is ours.
        if (old != null && old != b) old.close();
        buf = b;
        last = chain;
        lastSat = Integer.MIN_VALUE;   // force one write into the new buffer
    }

    /** Three floats and one pad word, 16 bytes. */
    private static ByteBuffer values(float sat, float con, float bri) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocateDirect(16)
            .order(java.nio.ByteOrder.nativeOrder());
        b.putFloat(sat).putFloat(con).putFloat(bri).putFloat(0f);
        // Flip so the upload reads from 0 to 16.
        b.flip();
        return b;
    }
}
