/*
 * Lets CorzPack choose the swing length in ticks for the local player only, falling back to
 * vanilla's value when it answers with a negative number.
 */
package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.fenrelix.client.CorzPack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The swing animation's length for your own player; every other entity keeps vanilla. */
@Mixin(LivingEntity.class)
public abstract class SwingAnimMixin {

    @ModifyReturnValue(method = "getCurrentSwingDuration()I", at = @At("RETURN"))
    private int noway$swing(int ticks) {
        // The cast through Object is needed because the compiler sees this mixin class, not
        // LivingEntity; every non-local entity returns vanilla's ticks untouched.
        if (!((Object) this instanceof LocalPlayer)) return ticks;
        // CorzPack gets vanilla's ticks so it can scale from them; for example, with vanilla at 6
        // and an answer of -1, 6 is kept.
        int own = CorzPack.swingTicks(ticks);
        // -1 is the Classic style or the module being off.
        return own < 0 ? ticks : own;
    }
}
