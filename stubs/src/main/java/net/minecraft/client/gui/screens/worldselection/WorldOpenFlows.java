// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;

/** Opens saved worlds. There are no saved worlds here, so opening one is cancelled. */
public class WorldOpenFlows {
    public WorldOpenFlows(Minecraft minecraft) {
    }

    /**
     * Always cancels here; the game's version loads the named save.
     */
    public void openWorld(String levelId, Runnable onCancel) {
        onCancel.run();
    }
}
