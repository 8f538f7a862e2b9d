// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** "You died!": respawn, or leave to the title screen. */
public class DeathScreen extends Screen {
    private final Component causeOfDeath;
    /**
     * Never disabled in this stub, unlike the game, which keeps these buttons inactive for the
     * first 20 ticks after death.
     */
    private final List<Button> exitButtons = new ArrayList<>();

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
    }

    @Override
    protected void init() {
        exitButtons.clear();
        exitButtons.add(addRenderableWidget(Button.builder(Component.translatable("deathScreen.respawn"), b -> {
            if (minecraft.player != null) minecraft.player.respawn();
            minecraft.setScreen(null);
        }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build()));
        exitButtons.add(addRenderableWidget(Button.builder(Component.translatable("deathScreen.titleScreen"),
                b -> minecraft.disconnectWithProgressScreen())
                .bounds(width / 2 - 100, height / 4 + 96, 200, 20).build()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 30, 0xFFFFFFFF);
        if (causeOfDeath != null) graphics.centeredText(font, causeOfDeath, width / 2, 85, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
