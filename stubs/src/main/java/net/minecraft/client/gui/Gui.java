// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The in-game HUD: chat, tab list, the action-bar (overlay) message and the GUI tick counter. */
public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private final PlayerTabOverlay tabList;
    private int tickCount;
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
        this.tabList = new PlayerTabOverlay(minecraft);
    }

    public ChatComponent getChat() { return chat; }
    public PlayerTabOverlay getTabList() { return tabList; }
    public int getGuiTicks() { return tickCount; }

    /** The action-bar message, shown for 60 ticks. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessageString = message;
        overlayMessageTime = 60;
    }

    public void tick() {
        tickCount++;
        if (overlayMessageTime > 0) overlayMessageTime--;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (minecraft.options.hideGui) return;
        extractOverlayMessage(graphics);
        extractChat(graphics);
    }

    private void extractOverlayMessage(GuiGraphicsExtractor graphics) {
        if (overlayMessageString == null || overlayMessageTime <= 0) return;
        graphics.centeredText(minecraft.font, overlayMessageString, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
    }

    private void extractChat(GuiGraphicsExtractor graphics) {
        boolean focused = minecraft.screen instanceof ChatScreen;
        chat.extractRenderState(graphics, minecraft.font, graphics.mouseX(), graphics.mouseY(), tickCount,
                focused ? ChatComponent.DisplayMode.FOREGROUND : ChatComponent.DisplayMode.BACKGROUND, focused);
    }

    /** A full-screen texture (pumpkin blur, powder snow) at the given alpha. */
    private void extractTextureOverlay(GuiGraphicsExtractor graphics, Identifier texture, float alpha) {
        int color = (Math.round(alpha * 255) & 0xFF) << 24 | 0xFFFFFF;
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 0f, 0f, graphics.guiWidth(), graphics.guiHeight(),
                graphics.guiWidth(), graphics.guiHeight(), color);
    }

    /** Subtitles drawn after the screen; there is no sound system here, so there are none. */
    public void extractDeferredSubtitles() {
    }
}
