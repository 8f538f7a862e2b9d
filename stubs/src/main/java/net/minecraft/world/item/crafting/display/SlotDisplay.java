// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting.display;

public interface SlotDisplay {
}
