// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** A progress message shown while the game works (e.g. leaving a world). */
public class ProgressScreen extends Screen {
    /**
     * clearScreenAfterStop is ignored in this stub, unlike the game, which closes the screen when
     * progress stops if it is set.
     */
    public ProgressScreen(boolean clearScreenAfterStop) {
        super(Component.empty());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
