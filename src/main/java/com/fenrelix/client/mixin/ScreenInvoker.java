/*
 * Invoker interface that lets outside code add a renderable widget to any Screen and call Screen's
 * static click-event handler.
 */
package com.fenrelix.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Screen.class)
public interface ScreenInvoker {
    @Invoker("addRenderableWidget")
    <T extends GuiEventListener & Renderable & NarratableEntry> T noway$addWidget(T widget);

    /** Vanilla's click-event dispatcher. */
    @Invoker("defaultHandleGameClickEvent")
    static void noway$handleClick(ClickEvent event, Minecraft mc, Screen parent) {
        // This body never runs, because Mixin replaces a static invoker's body; reaching it means
        // the invoker was not applied.
        throw new AssertionError();
    }
}
