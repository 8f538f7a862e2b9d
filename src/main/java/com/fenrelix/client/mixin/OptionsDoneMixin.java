/*
 * After the options screen lays out its widgets, moves the Done button to sit 12 pixels below the
 * lowest body widget. It measures the body as the visible widgets between y=40 and Done. If the
 * block of body plus Done sits below centre in the area from 40 to height-8, it shifts the whole
 * block up to centre it, but never above 40.
 */
package com.fenrelix.client.mixin;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsScreen.class)
public abstract class OptionsDoneMixin extends Screen {
    /**
     * This constructor exists only so the mixin can extend Screen and call children() and read
     * height.
     */
    protected OptionsDoneMixin(Component title) { super(title); }

    // Move Done right below the body buttons, lifting the whole block if it ends up too low,
    // but never above the top of the body area.
    @Inject(method = "repositionElements", at = @At("TAIL"), require = 0)
    private void noway$doneUnderButtons(CallbackInfo ci) {
        Button done = null;
        // Done is found by its message; if several buttons match, the last one wins.
        for (GuiEventListener c : children())
            if (c instanceof Button b && b.getMessage().equals(CommonComponents.GUI_DONE)) done = b;
        if (done == null) return;
        int bottom = -1;
        int top = Integer.MAX_VALUE;
        for (GuiEventListener c : children()) {
            // Hidden widgets, widgets at or below Done, and widgets above y=40 are not counted as
            // part of the body.
            if (c == done || !(c instanceof AbstractWidget w) || !w.visible
                    || w.getY() >= done.getY() || w.getY() < 40) continue;
            bottom = Math.max(bottom, w.getY() + w.getHeight());
            top = Math.min(top, w.getY());
        }
        // With no body widgets found, Done keeps vanilla's position.
        if (bottom < 0) return;
        int gap = 12;
        int newY = bottom + gap;

        int blockTop = top;
        int blockBottom = newY + done.getHeight();
        int areaTop = 40;
        int areaBottom = this.height - 8;
        // The shift is capped at 0, so the block only ever moves up. For example, with height 240,
        // top 60, bottom 200 and a Done height of 20: newY is 212, blockBottom is 232, and shift =
        // (40+232-292)/2 = -10.
        int shift = Math.min(0, (areaTop + areaBottom - (blockTop + blockBottom)) / 2);
        // The shift is pulled back so the block's top lands exactly at 40 if centring would lift
        // it higher.
        if (blockTop + shift < areaTop) shift = areaTop - blockTop;
        if (shift != 0) {
            for (GuiEventListener c : children())
                if (c != done && c instanceof AbstractWidget w && w.getY() >= 40 && w.getY() < done.getY())
                    w.setY(w.getY() + shift);
        }
        done.setY(newY + shift);
    }
}
