// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A title while something finishes, with one button (e.g. cancel). */
public class GenericWaitingScreen extends Screen {
    private final Component buttonLabel;
    private final Runnable buttonCallback;

    public GenericWaitingScreen(Component title, Component buttonLabel, Runnable buttonCallback) {
        super(title);
        this.buttonLabel = buttonLabel;
        this.buttonCallback = buttonCallback;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(buttonLabel, b -> onClose())
                .bounds(width / 2 - 75, height / 2 + 20, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, height / 2 - 20, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        buttonCallback.run();
    }
}
