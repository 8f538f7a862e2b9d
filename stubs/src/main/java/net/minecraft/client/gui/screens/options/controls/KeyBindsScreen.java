// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.options.controls;

public class KeyBindsScreen {
}
