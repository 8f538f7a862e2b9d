package com.fenrelix.client.mixin;

import com.fenrelix.client.AccountBar;
import com.fenrelix.client.CapeStore;
import com.fenrelix.client.DevFootage;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the cape in a player's skin with the one from CapeStore, if it has one. For dev footage,
 * the local player's body texture and model can also be taken from another account's skin.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class CapeMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void noway$cape(CallbackInfoReturnable<PlayerSkin> cir) {
        // dev footage: local player shown with another account's body texture and model
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        UUID as = DevFootage.skinAs;
        // Swaps only the local player's body and model; cape, elytra and the secure flag stay
        // vanilla.
        if (as != null && self == Minecraft.getInstance().player) {
            PlayerSkin custom = AccountBar.skin(as, null);
            PlayerSkin vanilla = cir.getReturnValue();
            cir.setReturnValue(new PlayerSkin(custom.body(), vanilla.cape(), vanilla.elytra(),
                custom.model(), vanilla.secure()));
        }

        // the local player uses CapeStore's own cape; other players are looked up by UUID
        ClientAsset.Texture tex = self == Minecraft.getInstance().player
            ? CapeStore.texture()
            : CapeStore.of(self.getUUID());
        // Null means no custom cape, and the skin from the step above is returned unchanged.
        if (tex == null) return;
        // Reads the current return value, so a dev-footage body and model set above survive the
        // cape swap.
        PlayerSkin skin = cir.getReturnValue();
        cir.setReturnValue(new PlayerSkin(skin.body(), tex, skin.elytra(), skin.model(), skin.secure()));
    }
}
