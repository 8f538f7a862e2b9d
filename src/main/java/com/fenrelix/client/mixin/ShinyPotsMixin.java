package com.fenrelix.client.mixin;

import com.fenrelix.client.ShinyPots;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Shiny Pots: forces the enchant-foil shine on stacks that ShinyPots picks. Purely visual. */
@Mixin(ItemStack.class)
public abstract class ShinyPotsMixin {
    /**
     * Runs on every hasFoil call. ShinyPots.glint is consulted only for stacks that vanilla does
     * not already foil.
     */
    @Inject(method = "hasFoil()Z", at = @At("RETURN"), cancellable = true)
    private void noway$shinyPots(CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) return;                 // already foiled
        if (ShinyPots.glint((ItemStack) (Object) this)) cir.setReturnValue(true);
    }
}
