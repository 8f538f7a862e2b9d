package com.fenrelix.client.mixin;

import com.fenrelix.client.Modules;

import net.minecraft.client.renderer.state.OptionsRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// the render-state copy of the options reports no background opacity while the clear nametag module is on
@Mixin(OptionsRenderState.class)
public abstract class ClearNametagMixin {
    @Inject(method = "getBackgroundOpacity(F)F", at = @At("HEAD"), cancellable = true)
    private void noway$clearTag(float f, CallbackInfoReturnable<Float> cir) {
        // There is no caller check here: while the module is on, every read of this copy returns
        // 0.
        if (Modules.byId("clearnametag").active()) cir.setReturnValue(0f);
    }
}
