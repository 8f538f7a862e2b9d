/*
 * While MakeRoom.recording() is true, each GUI element, text, item, picture-in-picture state and
 * blit added to GuiRenderState has its bounds passed to MakeRoom.grow. This lets MakeRoom build up
 * the area the interface covers during a recording. All five hooks run at HEAD and never cancel,
 * so vanilla adds every state unchanged whether or not recording is on.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.MakeRoom;

import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderState.class)
public abstract class MakeRoomMixin {
    @Inject(method = "addGuiElement", at = @At("HEAD"))
    private void noway$element(GuiElementRenderState s, CallbackInfo ci) {
        // Checking recording() first means grow only ever sees bounds submitted between MakeRoom's
        // own start and stop.
        if (MakeRoom.recording()) MakeRoom.grow(s.bounds());
    }

    @Inject(method = "addText", at = @At("HEAD"))
    private void noway$text(GuiTextRenderState s, CallbackInfo ci) {
        if (MakeRoom.recording()) MakeRoom.grow(s.bounds());
    }

    @Inject(method = "addItem", at = @At("HEAD"))
    private void noway$item(GuiItemRenderState s, CallbackInfo ci) {
        if (MakeRoom.recording()) MakeRoom.grow(s.bounds());
    }

    @Inject(method = "addPicturesInPictureState", at = @At("HEAD"))
    private void noway$pip(PictureInPictureRenderState s, CallbackInfo ci) {
        if (MakeRoom.recording()) MakeRoom.grow(s.bounds());
    }

    @Inject(method = "addBlitToCurrentLayer", at = @At("HEAD"))
    private void noway$blit(BlitRenderState s, CallbackInfo ci) {
        if (MakeRoom.recording()) MakeRoom.grow(s.bounds());
    }
}
