// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.component;

/** Marks a spear that can make a piercing (lunge) attack. */
public record PiercingWeapon(boolean dealsKnockback, boolean dismounts) {
}
