// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.navigation;

public record ScreenPosition(int x, int y) {
}
