/*
 * Restyles the hit outline in LevelRenderer.renderHitOutline. At the method's head, the colour and
 * line-width arguments are passed through OutlineColor, and the block position and shape are
 * handed to OutlineColor.fill.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.OutlineColor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Block Outline: the looked-at block's outline takes the module's colour and thickness, and its fill. */
@Mixin(LevelRenderer.class)
public abstract class OutlineColorMixin {
    /** The outline's colour, its only int argument. */
    @ModifyVariable(method = "renderHitOutline", at = @At("HEAD"), argsOnly = true)
    private int noway$color(int color) {
        // OutlineColor receives vanilla's colour, and whatever it returns is the colour the method
        // draws with.
        return OutlineColor.color(color);
    }

    /** The outline's line width, its only float argument. */
    @ModifyVariable(method = "renderHitOutline", at = @At("HEAD"), argsOnly = true)
    private float noway$width(float width) {
        // The same applies to the width: OutlineColor's return value becomes the line width for
        // the rest of the method.
        return OutlineColor.width(width);
    }

    @Inject(method = "renderHitOutline", at = @At("HEAD"))
    private void noway$fill(PoseStack poseStack, VertexConsumer buffer, double camX, double camY, double camZ,
                            BlockPos pos, VoxelShape shape, int color, float lineWidth, CallbackInfo ci) {
        // Only the position and shape go to fill; the outline's buffer, camera offset, colour and
        // width are not passed on.
        OutlineColor.fill(pos, shape);
    }
}
