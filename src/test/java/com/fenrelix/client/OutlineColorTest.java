/*
 * Renders the game's block hit outline into a recording VertexConsumer and compares the colours
 * and line widths its vertices receive with the outlinecolor module's settings: off, a set colour
 * with opacity and width, and the rainbow flag. In finally the module's settings are reset and the
 * module is turned off.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Job 99: the outline of the block looked at, as the block outline module sets it. */
class OutlineColorTest {
    /** The colours (ARGB) and line widths the outline's vertices were given. */
    private static final class Lines implements VertexConsumer {
        final Set<Integer> colors = new HashSet<>();
        final Set<Float> widths = new HashSet<>();
        public VertexConsumer addVertex(PoseStack.Pose p, float x, float y, float z) { return this; }
        /**
         * Packs the four channels back into one ARGB int with alpha in the top byte, so the sets
         * compare directly with hex colours; each channel is assumed to be 0 to 255.
         */
        public VertexConsumer setColor(int r, int g, int b, int a) { colors.add(a << 24 | r << 16 | g << 8 | b); return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setOverlay(int o) { return this; }
        public VertexConsumer setLight(int l) { return this; }
        public VertexConsumer setNormal(PoseStack.Pose p, float x, float y, float z) { return this; }
        public VertexConsumer setLineWidth(float w) { widths.add(w); return this; }
    }

    private static Lines outline(Minecraft mc) {
        Lines out = new Lines();
        // A half-height box shape at a fixed block position, camera at the origin, with 0x66000000
        // as the colour the game passes in.
        mc.levelRenderer.renderHitOutline(new PoseStack(), out, 0, 0, 0, new BlockPos(1, 64, 2),
                new VoxelShape(List.of(new AABB(0, 0, 0, 1, 0.5, 1))), 0x66000000, 1f);
        return out;
    }

    @Test
    void outlineFollowsTheModulesColourOpacityThicknessAndRainbow() throws InterruptedException {
        Minecraft mc = Host.start();
        Modules.Module m = Modules.byId("outlinecolor");
        try {
            m.enabled = false;
            assertEquals(Set.of(0x66000000), outline(mc).colors);   // off: the game's own

            m.enabled = true;
            m.o.colors.put("Colour", 0xFF3366FF);
            // The test expects opacity 50 to become alpha 0x80, which is 128, half of 255 rounded
            // up.
            m.o.nums.put("Opacity", 50);
            // The test expects val 200 to give a line width of 2.
            m.o.val = 200;
            Lines set = outline(mc);
            assertEquals(Set.of(0x803366FF), set.colors);
            assertEquals(Set.of(2f), set.widths);

            m.o.flags.put("rainbow", true);
            // Only the first colour is read, on the assumption that one call gives a single
            // colour.
            int a = outline(mc).colors.iterator().next();
            // The 400 ms between the two samples lets the rainbow's hue move on.
            Thread.sleep(400);
            int b = outline(mc).colors.iterator().next();
            for (int c : new int[]{a, b}) {
                assertEquals(0x80, c >>> 24);                     // the opacity still holds
                int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, bl = c & 0xFF;
                // A full hue has one channel at 255 and another at 0.
                assertEquals(255, Math.max(r, Math.max(g, bl)));  // a full hue, not the colour set
                assertEquals(0, Math.min(r, Math.min(g, bl)));
            }
            assertNotEquals(a, b);                                // and it moves on with time
        } finally {
            // Reset and then turned off, whatever state the module was in before.
            m.reset();
            m.enabled = false;
        }
    }
}
