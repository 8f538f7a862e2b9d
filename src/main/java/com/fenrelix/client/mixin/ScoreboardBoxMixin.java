/*
 * Reshapes the sidebar drawn by Gui.extractScoreboardSidebar. The objective's number format is
 * swapped for the blank format when ScoreboardBox hides numbers, and the alpha passed to the
 * background colour lookup goes through ScoreboardBox.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ScoreboardBox;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.Gui;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.network.chat.numbers.NumberFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** The sidebar as {@link ScoreboardBox} draws it: both only act while the box runs the sidebar. */
@Mixin(Gui.class)
public abstract class ScoreboardBoxMixin {
    /** Blank numbers take no width, so the box's size and the drawn rows agree. */
    @ModifyExpressionValue(method = "extractScoreboardSidebar", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/scores/Objective;numberFormatOrDefault(Lnet/minecraft/network/chat/numbers/NumberFormat;)Lnet/minecraft/network/chat/numbers/NumberFormat;"))
    private NumberFormat noway$hideNumbers(NumberFormat format) {
        // When hiding is off, the format chosen by numberFormatOrDefault is returned unchanged.
        return ScoreboardBox.hideNumbers() ? BlankFormat.INSTANCE : format;
    }

    /** Both backgrounds, the title strip and the rows, take the box's opacity. */
    @ModifyArg(method = "extractScoreboardSidebar", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Options;getBackgroundColor(F)I"))
    private float noway$background(float alpha) {
        // ScoreboardBox receives vanilla's alpha for each background, so each value is derived
        // from that background's own vanilla alpha.
        return ScoreboardBox.backgroundAlpha(alpha);
    }
}
