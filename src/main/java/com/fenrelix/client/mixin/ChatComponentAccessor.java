/*
 * Accessor and invoker interface over ChatComponent: casting to it exposes private message lists,
 * scroll position, and the width, scale and line-height helpers.
 */
package com.fenrelix.client.mixin;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    @Accessor("allMessages")
    List<GuiMessage> noway$all();

    @Accessor("trimmedMessages")
    List<GuiMessage.Line> noway$trimmed();

    /**
     * ChatCaptureMixin drops the SmoothChat offset when this is above 0 while typing.
     */
    @Accessor("chatScrollbarPos")
    int noway$scroll();

    @Accessor("chatScrollbarPos")
    void noway$setScroll(int i);

    @Invoker("refreshTrimmedMessages")
    void noway$refresh();

    @Invoker("getWidth")
    int noway$width();

    /**
     * Scale and line height give ChatCaptureMixin's shift: offset times lineHeight times scale.
     */
    @Invoker("getScale")
    double noway$scale();

    @Invoker("getLineHeight")
    int noway$lineHeight();
}
