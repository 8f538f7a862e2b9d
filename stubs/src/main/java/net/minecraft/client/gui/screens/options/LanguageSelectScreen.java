// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.network.chat.Component;

/** The language page. */
public class LanguageSelectScreen extends OptionsSubScreen {
    /**
     * languageManager is ignored and no languages are listed, unlike the game's page, which lists
     * them from it.
     */
    public LanguageSelectScreen(Screen lastScreen, Options options, LanguageManager languageManager) {
        super(lastScreen, options, Component.translatable("options.language.title"));
    }
}
