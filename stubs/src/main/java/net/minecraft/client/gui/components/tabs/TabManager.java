// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components.tabs;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Which tab of a tabbed screen is open, and the area tabs are laid out in. */
public class TabManager {
    private Tab currentTab;
    private ScreenRectangle tabArea = new ScreenRectangle(0, 0, 0, 0);

    public TabManager() {
    }

    public void setTabArea(ScreenRectangle area) {
        this.tabArea = area;
        if (currentTab != null) currentTab.doLayout(area);
    }

    /**
     * playClickSound is ignored in this stub, unlike the game, which plays the button click sound
     * when it is set.
     */
    public void setCurrentTab(Tab tab, boolean playClickSound) {
        this.currentTab = tab;
        if (tab != null) tab.doLayout(tabArea);
    }

    public Tab getCurrentTab() {
        return currentTab;
    }
}
