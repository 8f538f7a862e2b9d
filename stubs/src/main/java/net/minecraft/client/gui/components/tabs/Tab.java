// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components.tabs;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** One tab of a tabbed screen; it lays its widgets out in the area it is given. */
public interface Tab {
    void doLayout(ScreenRectangle rectangle);
}
