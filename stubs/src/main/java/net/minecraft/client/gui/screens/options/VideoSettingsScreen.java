// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The video settings page. */
public class VideoSettingsScreen extends OptionsSubScreen {
    /**
     * minecraft is ignored and no video options are listed, unlike the game's video settings page.
     */
    public VideoSettingsScreen(Screen lastScreen, Minecraft minecraft, Options options) {
        super(lastScreen, options, Component.translatable("options.videoTitle"));
    }
}
