// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

/** Something that can hold items for rendering: a living entity, an item frame, ... */
public interface ItemOwner {
}
