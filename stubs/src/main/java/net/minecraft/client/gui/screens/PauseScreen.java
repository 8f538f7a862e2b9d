// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The in-game menu (Esc). Without showPauseMenu it only says "Paused" (e.g. F3+Esc). */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }

    /** The "Now Playing" toast is drawn over the full menu only. */
    public boolean rendersNowPlayingToast() {
        return showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int x = width / 2 - 102, y = height / 4 + 8;
        // The game's menu has more buttons, such as Advancements and Statistics; this stub adds
        // three.
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> minecraft.setScreen(null))
                .bounds(x, y + 24, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                b -> minecraft.setScreen(new OptionsScreen(this, minecraft.options, true)))
                .bounds(x, y + 96, 204, 20).build());
        boolean local = minecraft.isLocalServer();
        // The game disables this button and asks the reporting context first; here it quits at
        // once.
        addRenderableWidget(Button.builder(CommonComponents.disconnectButtonLabel(local), b -> {
            if (local) minecraft.disconnectWithSavingScreen();
            else minecraft.disconnectWithProgressScreen();
        }).bounds(x, y + 120, 204, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, showPauseMenu ? 40 : 10, 0xFFFFFFFF);
    }
}
