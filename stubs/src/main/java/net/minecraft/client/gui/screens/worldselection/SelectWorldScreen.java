// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The singleplayer world list (there are no saved worlds here): create a new one, or go back. */
public class SelectWorldScreen extends Screen {
    protected final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.translatable("selectWorld.title"));
        this.lastScreen = lastScreen;
    }

    /**
     * Only Create and Done are added; the game's screen also has the world list, a search box and
     * play, edit and delete buttons.
     */
    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"),
                b -> CreateWorldScreen.openFresh(minecraft, () -> minecraft.setScreen(this)))
                .bounds(width / 2 - 154, height - 52, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 + 4, height - 52, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
