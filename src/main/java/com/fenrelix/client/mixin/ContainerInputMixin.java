/*
 * Routes keyboard, mouse and wheel input of every container screen to the lock-slot, mouse-gesture
 * and shulker-peek features before vanilla handles it. Each hook finds the slot under the pointer
 * with the screen's own findSlot. When a feature reports that it used the event, the hook ends the
 * vanilla method at once with true; otherwise vanilla runs normally. Press, drag and release all
 * go to MouseMoves, so whatever gesture state it keeps spans the three calls.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.LockSlots;
import com.fenrelix.client.MouseMoves;
import com.fenrelix.client.ShulkerPeek;

import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Container screen input that needs the screen's slots: the lock key, the mouse gestures and the
 * shulker peek's tooltip. The search bars and the recipe panel ask first, through Fabric's screen
 * events, so a key typed into a bar never reaches these.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerInputMixin {
    /**
     * This is vanilla's own drag-spread slot set, handed to MouseMoves.drag along with the
     * gesture.
     */
    @Shadow @Final protected Set<Slot> quickCraftSlots;

    @Shadow protected abstract Slot findSlot(double mouseX, double mouseY);

    @Unique
    private AbstractContainerScreen<?> noway$self() {
        // The cast through Object is needed because, at compile time, this is the mixin class,
        // which is not a subtype of the screen.
        return (AbstractContainerScreen<?>) (Object) this;
    }

    /** The lock key on the hovered slot is taken before vanilla's own keys. */
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void noway$lockKey(KeyEvent e, CallbackInfoReturnable<Boolean> cir) {
        // Returning true marks the key as handled, so vanilla's own handling of that key does not
        // run as well.
        if (LockSlots.keyPressed(noway$self(), e)) cir.setReturnValue(true);
    }

    /** A press starts a gesture; only a right drag takes the press itself from vanilla. */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void noway$press(MouseButtonEvent e, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        // findSlot gives null when the press is not over a slot, and MouseMoves receives that null
        // as it is.
        if (MouseMoves.press(noway$self(), e, findSlot(e.x(), e.y()))) cir.setReturnValue(true);
    }

    @Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true)
    private void noway$drag(MouseButtonEvent e, double dx, double dy, CallbackInfoReturnable<Boolean> cir) {
        // findSlot is passed as a function rather than a single slot, so MouseMoves can look up
        // any position it needs.
        if (MouseMoves.drag(noway$self(), e, dx, dy, (x, y) -> findSlot(x, y), quickCraftSlots)) cir.setReturnValue(true);
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true)
    private void noway$release(MouseButtonEvent e, CallbackInfoReturnable<Boolean> cir) {
        // Only the event is passed. Anything MouseMoves tracks from the press and the drags is its
        // own state.
        if (MouseMoves.release(e)) cir.setReturnValue(true);
    }

    /** Wheel over a stack moves single items; the shulker peek has had the wheel first. */
    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void noway$wheel(double x, double y, double sx, double sy, CallbackInfoReturnable<Boolean> cir) {
        // Only the vertical wheel amount sy is used. When scroll returns false, the wheel goes on
        // to vanilla.
        if (MouseMoves.scroll(noway$self(), findSlot(x, y), sy)) cir.setReturnValue(true);
    }

    /** No vanilla tooltip where the shulker peek panel shows. */
    @Inject(method = "extractTooltip", at = @At("HEAD"), cancellable = true)
    private void noway$peekTip(GuiGraphicsExtractor g, int mx, int my, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla tooltip for this frame, not just the part
        // over the panel.
        if (ShulkerPeek.hideVanillaTip(noway$self())) ci.cancel();
    }
}
