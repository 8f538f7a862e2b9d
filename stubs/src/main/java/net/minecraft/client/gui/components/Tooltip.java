// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The hover text of a widget. */
public class Tooltip {
    /**
     * The message is dropped in this stub, unlike the game's Tooltip, which keeps it to show on
     * hover.
     */
    private Tooltip(Component message) {
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }
}
