/*
 * Extends the player renderer so that every new instance carries three extra render layers, and
 * every render state it fills is tagged for them. The layers read the style and UUID stored on the
 * state through Cosmetics.Styled rather than from the entity. Whether a style is attached depends
 * on the cosmetics module and on whether the avatar is the local player.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.Cosmetics;
import com.fenrelix.client.CosmeticsLayer;
import com.fenrelix.client.Modules;
import com.fenrelix.client.OutStyle;
import com.fenrelix.client.SkinEyes;
import com.fenrelix.client.TalkMouth;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// adds the cosmetics, skin eyes and talking mouth layers to the player renderer, and hands every
// filled avatar render state its wearer's style and id
@Mixin(AvatarRenderer.class)
public abstract class CosmeticsRenderMixin extends LivingEntityRenderer<Avatar, AvatarRenderState, PlayerModel> {
    /**
     * This constructor exists only to satisfy the superclass constructor for the compiler; a
     * mixin's own constructor body is not applied to the target.
     */
    protected CosmeticsRenderMixin() { super(null, 0f); }

    /**
     * Every constructor (wide and slim arms) ends here, after vanilla's own layers, so these draw
     * on top of them.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void noway$layers(CallbackInfo ci) {
        // Layers are drawn in the order added: cosmetics first, then the eyes, then the mouth.
        addLayer(new CosmeticsLayer(this));
        addLayer(new SkinEyes.Layer(this));
        addLayer(new TalkMouth.Layer(this));
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("RETURN"))
    private void noway$style(Avatar entity, AvatarRenderState state, float partialTicks, CallbackInfo ci) {
        UUID id = entity.getUUID();
        Minecraft mc = Minecraft.getInstance();
        // With no local player, no avatar counts as mine.
        boolean mine = mc.player != null && id.equals(mc.player.getUUID());
        // The id is always set, as the eyes and mouth look their style up by it; the style only
        // while the cosmetics module shows this wearer (others hidden by "Hide others").
        Modules.Module m = Modules.byId("cosmetics");
        // Example: with the module on and hideOthers set, the local player gets OutStyle.of(id)
        // and everyone else gets null. With the module off, every avatar gets null.
        OutStyle s = m.active() && (mine || !m.flag("hideOthers")) ? OutStyle.of(id) : null;
        ((Cosmetics.Styled) state).noway$cos(s, id);
    }
}
