/*
 * Routes mouse drags and releases on the chat screen first to the chat windows module, then to
 * text selection, and last to the vanilla screen handler. Once a handler returns true, the event
 * goes no further.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ChatWindows;
import com.fenrelix.client.Modules;
import com.fenrelix.client.TextSelect;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ChatScreen.class)
public abstract class ChatScreenDragMixin extends Screen {
    protected ChatScreenDragMixin(Component title) { super(title); }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // Window dragging runs only while the "chatwin" module is active, and when it takes the
        // event the text selection is cleared so both don't act on one gesture.
        if (Modules.byId("chatwin").active() && ChatWindows.mouseDrag(Minecraft.getInstance(), e.x(), e.y())) {
            TextSelect.clear();
            return true;
        }
        if (TextSelect.drag(Minecraft.getInstance(), e.x(), e.y())) return true;
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // A release follows the same order as a drag, so a window move ends before text selection
        // sees the button come up.
        if (Modules.byId("chatwin").active() && ChatWindows.mouseUp(Minecraft.getInstance(), e.x(), e.y())) {
            TextSelect.clear();
            return true;
        }
        if (TextSelect.release(Minecraft.getInstance(), e.x(), e.y())) return true;
        return super.mouseReleased(e);
    }
}
