// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The accessibility settings page. */
public class AccessibilityOptionsScreen extends OptionsSubScreen {
    /**
     * The page has only its title and Done, while the game's accessibility page lists its options.
     */
    public AccessibilityOptionsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("options.accessibility.title"));
    }
}
