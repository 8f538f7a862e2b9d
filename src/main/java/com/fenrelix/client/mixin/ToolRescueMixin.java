/*
 * Guards both client entry points of block breaking with one check. When ToolRescue.blockMining
 * returns true, any dig in progress is stopped and the call returns false without vanilla running;
 * otherwise vanilla proceeds as usual.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ToolRescue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tool Rescue: refuses starting or continuing to mine while ToolRescue blocks mining, stopping
 *  any dig in progress. */
@Mixin(MultiPlayerGameMode.class)
public abstract class ToolRescueMixin {

    @Inject(method = "startDestroyBlock", at = @At("HEAD"), cancellable = true)
    private void noway$rescueStart(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        noway$check(cir);
    }

    @Inject(method = "continueDestroyBlock", at = @At("HEAD"), cancellable = true)
    private void noway$rescueContinue(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        noway$check(cir);
    }

    /**
     * Both injections share this method, so starting and continuing a dig obey the same rule.
     * Setting a return value on a cancellable HEAD injection skips the original method.
     */
    private void noway$check(CallbackInfoReturnable<Boolean> cir) {
        if (!ToolRescue.blockMining(Minecraft.getInstance()))
            return;
        MultiPlayerGameMode gm = (MultiPlayerGameMode) (Object) this;
        // The stop is made only while a dig is active, so refusing a fresh start does nothing
        // beyond returning false.
        if (gm.isDestroying()) gm.stopDestroyBlock();   // release any in-progress dig
        cir.setReturnValue(false);
    }
}
