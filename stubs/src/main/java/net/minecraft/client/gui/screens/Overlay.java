// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

/** Something drawn over everything else while the game loads (the loading overlay). */
public abstract class Overlay implements Renderable {
}
