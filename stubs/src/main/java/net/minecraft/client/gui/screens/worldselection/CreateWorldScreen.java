// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Collects the settings of a new world in its ui state; Create hands the world to WorldOpenFlows. */
public class CreateWorldScreen extends Screen {
    private final Runnable onClose;
    private final WorldCreationUiState uiState = new WorldCreationUiState();

    private CreateWorldScreen(Minecraft minecraft, Runnable onClose) {
        super(Component.translatable("selectWorld.create"));
        this.onClose = onClose;
    }

    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        minecraft.setScreen(new CreateWorldScreen(minecraft, onClose));
    }

    /** A creative world with commands, for testing. */
    public static void testWorld(Minecraft minecraft, Runnable onClose) {
        CreateWorldScreen screen = new CreateWorldScreen(minecraft, onClose);
        screen.uiState.setName("Test World");
        screen.uiState.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
        screen.uiState.setAllowCommands(true);
        minecraft.setScreen(screen);
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"), b -> onCreate())
                .bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    private void onCreate() {
        // Nothing is created here: openWorld only runs onClose, while the game builds a new world
        // from the ui state and loads it.
        minecraft.createWorldOpenFlows().openWorld(uiState.getName(), onClose);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
        graphics.centeredText(font, uiState.getName(), width / 2, 40, 0xFFA0A0A0);
    }

    @Override
    public void onClose() {
        onClose.run();
    }
}
