/*
 * After vanilla fills an avatar's render state, rebuilds its name tag in layers: a clan highlight,
 * then a tier prefix, then a logo glyph. The logo is added only for the local player with the
 * own-nametag module on, or for other players NowayNet reports as users. Each step wraps the
 * previous result, so the logo ends up in front of everything else.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ClanHighlight;
import com.fenrelix.client.Modules;
import com.fenrelix.client.NowayNet;
import com.fenrelix.client.TierTags;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class NametagLogoMixin {
    /**
     * All logo glyphs are drawn from the noway:logo font, so the private-use characters below only
     * mean something in that font.
     */
    private static final FontDescription FONT =
            new FontDescription.Resource(Identifier.fromNamespaceAndPath("noway", "logo"));

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("RETURN"))
    private void noway$logo(Avatar entity, AvatarRenderState state, float partialTicks, CallbackInfo ci) {
        // Avatars with no name tag are left alone.
        if (state.nameTag == null) return;
        // Before the net-uses check: users without the Noway network still highlight.
        if (ClanHighlight.is(entity.getName().getString()))
            state.nameTag = ClanHighlight.mark(state.nameTag);
        Minecraft mc = Minecraft.getInstance();
        UUID id = entity.getUUID();

        // Tier prefix for this player, no Noway needed.
        state.nameTag = TierTags.tag(state.nameTag, id);

        boolean mine = mc.player != null && id.equals(mc.player.getUUID());
        // The local player needs Modules.ownNametag(); anyone else needs NowayNet.uses(id).
        if (mine ? !Modules.ownNametag() : !NowayNet.uses(id)) return;
        boolean plus = mine ? Modules.plusActive() : NowayNet.hasOut(id);
        // Animated glyphs follow the static logo glyph in the font.
        char glyph = plus ? (char) (0xE001 + (int) (System.currentTimeMillis() / 80 % 32)) : (char) 0xE000;
        state.nameTag = Component.empty()
                .append(Component.literal(String.valueOf(glyph)).withStyle(Style.EMPTY.withFont(FONT)))
                .append(Component.literal(" "))
                .append(state.nameTag);
    }
}
