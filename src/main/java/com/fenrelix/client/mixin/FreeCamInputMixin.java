package com.fenrelix.client.mixin;

import com.fenrelix.client.FreeCam;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// while freecam is active the movement keys go to the camera instead of the player
@Mixin(KeyboardInput.class)
public abstract class FreeCamInputMixin extends ClientInput {
    /**
     * At TAIL the vanilla tick has already read the keys, so the real state is captured for the
     * camera before it is cleared.
     */
    @Inject(method = "tick()V", at = @At("TAIL"))
    private void noway$freecam(CallbackInfo ci) {
        if (!FreeCam.active) return;
        FreeCam.keys = keyPresses;
        keyPresses = Input.EMPTY; // the avatar stays still while the free camera flies
        // moveVector must be zeroed too, since it was already computed from the keys this tick.
        moveVector = Vec2.ZERO;
    }
}
