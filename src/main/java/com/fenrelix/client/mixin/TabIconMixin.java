/*
 * Changes the tab list in two places. Each player's display name passes through a chain of
 * decorators, and the player-head draw call is redirected to put a logo icon before the heads of
 * mod users. The two halves work together: the name gets four leading spaces when a logo is due,
 * and the head shifts right by the icon width. The head call only knows the skin texture, so a
 * static texture-to-player map finds the owning player. That map is rebuilt when older than 250 ms
 * or when the connection changes.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ClanHighlight;
import com.fenrelix.client.NametagFxDraw;
import com.fenrelix.client.NowayNet;
import com.fenrelix.client.TabEditor;
import com.fenrelix.client.TabIcon;
import com.fenrelix.client.TierTags;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tab list: decorates player names and, when the logo setting is on, draws our logo icon before
 *  the head of every player using the mod. Everyone else renders unchanged. */
@Mixin(PlayerTabOverlay.class)
public abstract class TabIconMixin {

    /** Name effects, clan highlight, room for the logo and tier tags. */
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void noway$pad(PlayerInfo player, CallbackInfoReturnable<Component> cir) {
        // Each step feeds on the previous return value. A failure in the name-effect or tier-tag
        // step is swallowed, leaving the name as the last step left it.
        try { cir.setReturnValue(NametagFxDraw.tab(cir.getReturnValue(), player)); }
        catch (Exception ignored) {}
        if (ClanHighlight.is(player.getProfile().name()))
            cir.setReturnValue(
                    ClanHighlight.mark(cir.getReturnValue()));
        // Four spaces reserve room in the name for the icon that noway$head draws. Both places
        // check TabEditor.logo(), so the padding and the icon appear together.
        if (NowayNet.uses(player.getProfile().id())
                && TabEditor.logo())
            cir.setReturnValue(Component.literal("    ").append(cir.getReturnValue()));
        try {
            cir.setReturnValue(
                    TierTags.tag(cir.getReturnValue(), player.getProfile().id()));
        } catch (Exception ignored) {}
    }

    /**
     * Replaces the face draw call inside the overlay's render extraction, so whatever this method
     * draws is all the head gets.
     */
    @Redirect(
            method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;ILnet/minecraft/world/scores/Scoreboard;Lnet/minecraft/world/scores/Objective;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/PlayerFaceExtractor;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/resources/Identifier;IIIZZI)V"))
    private void noway$head(GuiGraphicsExtractor g, Identifier tex, int x,
                            int y, int size, boolean hat, boolean flip, int color) {
        final int icoW = 13;   // icon width plus gap before the head
        // Players whose texture maps to no mod user, or any player when the logo setting is off,
        // get the vanilla call unchanged.
        PlayerInfo owner = TabEditor.logo()
                ? noway$owner(tex) : null;   // no logo when the user turned it off
        if (owner == null) {
            PlayerFaceExtractor.extractRenderState(
                    g, tex, x, y, size, hat, flip, color);
            return;
        }
        // The icon takes the original x position, and the head moves right by icoW. The icon's
        // last argument comes from NowayNet.hasOut for the owning player.
        TabIcon.draw(g, x, y, NowayNet.hasOut(owner.getProfile().id()));
        PlayerFaceExtractor.extractRenderState(
                g, tex, x + icoW, y, size, hat, flip, color);
    }

    // Body texture \u2192 player index, rebuilt at most 4\u00d7/s instead of scanning
    // the player list per row per frame.
    private static final HashMap<Identifier, PlayerInfo> noway$owners =
            new HashMap<>();
    /**
     * System.nanoTime of the last rebuild.
     */
    private static long noway$ownersAt;
    /**
     * Connection the map was built for; a different connection forces a rebuild even within 250
     * ms.
     */
    private static Object noway$ownersConn;

    private static PlayerInfo noway$owner(Identifier tex) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) return null;
        long now = System.nanoTime();
        // Example: a lookup 0.3 s after the last rebuild exceeds 250,000,000 ns and rebuilds the
        // map; one 0.1 s after reuses it.
        if (conn != noway$ownersConn || now - noway$ownersAt > 250_000_000L) {
            noway$owners.clear();
            // Only mod users are indexed. putIfAbsent keeps the first listed player when two share
            // a body texture.
            for (PlayerInfo p : conn.getOnlinePlayers())
                if (NowayNet.uses(p.getProfile().id()))
                    noway$owners.putIfAbsent(p.getSkin().body().texturePath(), p);
            noway$ownersAt = now;
            noway$ownersConn = conn;
        }
        // Null for unmapped textures, which the caller treats as no logo.
        return noway$owners.get(tex);
    }
}
