// Stand-in for the game: only what the mod calls.
package net.minecraft.world.damagesource;

/** What caused damage; the mod only passes null. */
public class DamageSource {
}
