/*
 * Routes the player tab list's drawing through TabEditor: a reset at the start of each draw, the
 * player order, the header and footer, every fill and name, the room kept for ping and the ping
 * icon itself. The begin hook runs first each frame, and the sorted list is handed to TabEditor so
 * that later fills can be matched to a player cell; fill, name and ping all depend on that
 * per-frame state.
 */
package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.fenrelix.client.TabEditor;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tab list edits from {@link TabEditor}: order, fills, names, the ping column, header and footer. */
@Mixin(PlayerTabOverlay.class)
public abstract class TabEditorMixin {
    /**
     * The shared target descriptor, so every injector here hooks the same render method.
     */
    private static final String RENDER =
            "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;ILnet/minecraft/world/scores/Scoreboard;Lnet/minecraft/world/scores/Objective;)V";

    /** Every draw starts counting player cells from the first one again. */
    @Inject(method = RENDER, at = @At("HEAD"))
    private void noway$begin(GuiGraphicsExtractor g, int width, Scoreboard sb, Objective obj, CallbackInfo ci) {
        // Must run before any fill or name redirect of the frame, or cell counts would carry over
        // from the last draw.
        TabEditor.begin();
    }

    /** The list as drawn; TabEditor keeps it so the cell fills can find their player. */
    @Inject(method = "getPlayerInfos", at = @At("RETURN"), cancellable = true)
    private void noway$sort(CallbackInfoReturnable<List<PlayerInfo>> cir) {
        // Whatever list TabEditor returns is drawn, so it fixes both order and which players
        // appear.
        cir.setReturnValue(TabEditor.sort(cir.getReturnValue()));
    }

    /** A hidden header reads as none, so the list moves up into its place. */
    @ModifyExpressionValue(method = RENDER, at = @At(value = "FIELD",
            target = "Lnet/minecraft/client/gui/components/PlayerTabOverlay;header:Lnet/minecraft/network/chat/Component;"))
    private Component noway$header(Component header) {
        // Vanilla skips a null header, and the rows start higher as a result.
        return TabEditor.opt("disable header") ? null : header;
    }

    /**
     * Same as the header: a null footer is skipped and no room is kept for it.
     */
    @ModifyExpressionValue(method = RENDER, at = @At(value = "FIELD",
            target = "Lnet/minecraft/client/gui/components/PlayerTabOverlay;footer:Lnet/minecraft/network/chat/Component;"))
    private Component noway$footer(Component footer) {
        return TabEditor.opt("disable footer") ? null : footer;
    }

    /** Every fill of the list goes through TabEditor, which may drop it or add a highlight. */
    @Redirect(method = RENDER, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"))
    private void noway$fill(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        // The redirect replaces vanilla's call, so a fill shows only if TabEditor draws it itself.
        TabEditor.fill(g, x0, y0, x1, y1, color);
    }

    /** Player names; header and footer are drawn centred and do not pass here. */
    @Redirect(method = RENDER, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;III)V"))
    private void noway$name(GuiGraphicsExtractor g, Font f, Component c, int x, int y, int color) {
        // As with fills, TabEditor draws the name itself; it receives vanilla's colour and
        // position to keep or change.
        TabEditor.name(g, f, c, x, y, color);
    }

    /** The 13 px the row keeps for the ping icon. */
    @ModifyConstant(method = RENDER, constant = @Constant(intValue = 13))
    private int noway$pingRoom(int vanilla) {
        // Without an ordinal, every int 13 in the render method passes through here, not only the
        // ping width; TabEditor gets vanilla's value to return unchanged when no change is wanted.
        return TabEditor.pingRoom(vanilla);
    }

    /** Cancelling skips the ping icon: hidden, or drawn as a number instead. */
    @Inject(method = "extractPingIcon", at = @At("HEAD"), cancellable = true)
    private void noway$ping(GuiGraphicsExtractor g, int width, int x, int y, PlayerInfo p, CallbackInfo ci) {
        // A true answer means TabEditor took care of the ping, so the vanilla icon is not drawn.
        if (TabEditor.ping(g, width, x, y, p)) ci.cancel();
    }
}
