// Stand-in for the game: only what the mod calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/** How an advancement is shown: its title. */
public class DisplayInfo {
    private final Component title;

    public DisplayInfo(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }
}
