// Stand-in for the game: only what the mod calls.
package net.minecraft.world.inventory;

public class ShulkerBoxMenu {
}
