/*
 * Replaces the count text drawn on an item slot when SellPack reports a real count that differs
 * from the stack size. The label comes from SellPack.countLabel and is shrunk by its length,
 * snapped to whole screen pixels, and right-aligned to the slot's bottom-right corner.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.SellPack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiGraphicsExtractor.class)
public abstract class RealCountMixin {
    // Either method name may be the one present; require=0 tolerates a missing target.
    @Inject(method = {"itemCount", "renderItemCount"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void noway$realCount(Font font, ItemStack stack, int x, int y, String label,
                                 CallbackInfo ci) {
        // Custom labels and single items are left to vanilla.
        if (label != null || stack.getCount() <= 1) return;
        long real = SellPack.realCount(stack);
        if (real == stack.getCount()) return;   // same count — vanilla draws identically
        ci.cancel();
        GuiGraphicsExtractor gg = (GuiGraphicsExtractor) (Object) this;
        String shown = SellPack.countLabel(real);
        // Labels of two characters or fewer keep full size, three characters shrink to 0.8, and
        // anything longer shrinks to 0.66.
        float want = shown.length() <= 2 ? 1f : shown.length() == 3 ? 0.8f : 0.66f;
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        // Example: at gui scale 3 with want 0.8, round(2.4) is 2, so scale is 2/3. The max keeps
        // at least one screen pixel per unit.
        float scale = (float) (Math.max(1, Math.round(gui * want)) / gui);   // snapped to whole screen pixels
        int w = font.width(shown);
        var pose = gg.pose();
        pose.pushMatrix();
        // Translating to the slot's far corner, then drawing at x = -width and y = -8,
        // right-aligns the scaled text bottom-right.
        pose.translate(x + 17f, y + 17f);
        pose.scale(scale, scale);
        gg.text(font, shown, -w, -8, 0xFFFFFFFF, true);
        pose.popMatrix();
    }
}
