// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.network.chat.Component;

/** "Loading terrain" with the progress of the tracker. */
public class LevelLoadingScreen extends Screen {
    private final LevelLoadTracker tracker;

    public LevelLoadingScreen(LevelLoadTracker tracker, Reason reason) {
        super(Component.translatable("connect.joining"));
        this.tracker = tracker;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF101010);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int percent = Math.round(tracker.progress() * 100F);
        graphics.centeredText(font, title, width / 2, height / 2 - 30, 0xFFFFFFFF);
        graphics.centeredText(font, percent + "%", width / 2, height / 2 - 16, 0xFFFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Why the level is loading; portals get their own backdrop in the game. */
    public enum Reason {
        OTHER
    }
}
