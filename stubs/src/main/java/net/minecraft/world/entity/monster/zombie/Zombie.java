// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.monster.zombie;

public class Zombie {
}
