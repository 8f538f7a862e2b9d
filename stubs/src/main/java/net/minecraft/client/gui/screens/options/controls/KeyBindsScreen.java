// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/** The key binds page. */
public class KeyBindsScreen extends OptionsSubScreen {
    /**
     * No key binds are listed here, unlike the game's page, which lists every key mapping.
     */
    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("controls.keybinds.title"));
    }
}
