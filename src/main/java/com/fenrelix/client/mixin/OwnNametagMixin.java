/*
 * Lets the local player see their own name tag outside first person when Modules.ownNametag() is
 * on. It only ever turns a false result into true.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.Modules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public abstract class OwnNametagMixin {
    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/LivingEntity;D)Z", at = @At("RETURN"), cancellable = true)
    private void noway$showOwnName(LivingEntity entity, double distanceSquared, CallbackInfoReturnable<Boolean> cir) {
        // A name that is already shown, or the module being off, keeps vanilla's answer.
        if (cir.getReturnValueZ() || !Modules.ownNametag()) return;
        Minecraft mc = Minecraft.getInstance();
        // This applies only to the camera entity, outside first person, while names are being
        // rendered.
        if (entity != mc.getCameraEntity() || mc.options.getCameraType().isFirstPerson() || !Minecraft.renderNames()) return;
        // The tag stays hidden while the entity is invisible to the player or is carrying
        // passengers.
        if (entity.isInvisibleTo(mc.player) || entity.isVehicle()) return;
        cir.setReturnValue(true);
    }
}
