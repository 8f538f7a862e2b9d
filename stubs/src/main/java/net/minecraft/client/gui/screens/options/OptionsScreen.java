// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.options;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The options menu: buttons to the settings pages in two columns from y 48, and Done at the bottom.
 * repositionElements() places them (after init and on every resize). Like a settings page, it has
 * a title, goes back to the screen it came from and saves the options on leaving.
 */
public class OptionsScreen extends OptionsSubScreen {
    /**
     * Only five page buttons are made here; the game's options screen also has the field of view
     * slider and buttons such as skin, sound and chat settings.
     */
    private final List<Button> body = new ArrayList<>();
    private Button doneButton;

    public OptionsScreen(Screen lastScreen, Options options, boolean inGame) {
        super(lastScreen, options, Component.translatable("options.title"));
    }

    @Override
    protected void init() {
        body.clear();
        body.add(addRenderableWidget(Button.builder(Component.translatable("options.video"),
                b -> minecraft.setScreen(new VideoSettingsScreen(this, minecraft, options))).build()));
        body.add(addRenderableWidget(Button.builder(Component.translatable("options.controls"),
                b -> minecraft.setScreen(new KeyBindsScreen(this, options))).build()));
        body.add(addRenderableWidget(Button.builder(Component.translatable("options.language"),
                b -> minecraft.setScreen(new LanguageSelectScreen(this, options, minecraft.getLanguageManager()))).build()));
        body.add(addRenderableWidget(Button.builder(Component.translatable("options.accessibility"),
                b -> minecraft.setScreen(new AccessibilityOptionsScreen(this, options))).build()));
        body.add(addRenderableWidget(Button.builder(Component.translatable("options.resourcepack"),
                b -> minecraft.setScreen(new PackSelectionScreen(minecraft.getResourcePackRepository(), repo -> {
                    options.updateResourcePacks(repo);
                    minecraft.setScreen(this);
                }, minecraft.getResourcePackDirectory(), Component.translatable("resourcePack.title")))).build()));
        doneButton = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).build());
        repositionElements();
    }

    @Override
    protected void repositionElements() {
        for (int i = 0; i < body.size(); i++) {
            Button b = body.get(i);
            b.setPosition(width / 2 - 155 + (i % 2) * 160, 48 + (i / 2) * 24);
        }
        doneButton.setPosition(width / 2 - 100, height - 27);
        doneButton.setWidth(200);
    }
}
