// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components;

public interface Renderable {
}
