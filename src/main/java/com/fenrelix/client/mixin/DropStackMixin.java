/*
 * Replaces the whole-stack flag that the drop keybind passes to the local player's drop call. The
 * new value comes from DropStack, which also sees the stack held in the main hand.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.DropStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Drop Stack: the drop key throws what {@link DropStack#all} decides for the held stack. */
@Mixin(Minecraft.class)
public abstract class DropStackMixin {
    @Shadow public LocalPlayer player;

    @ModifyArg(method = "handleKeybinds", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;drop(Z)Z"))
    private boolean noway$dropStack(boolean ctrl) {
        // ctrl is the game's own choice, which DropStack may keep or replace. player is the
        // receiver of the wrapped drop call, so it is set whenever this runs.
        return DropStack.all(ctrl, player.getMainHandItem());
    }
}
