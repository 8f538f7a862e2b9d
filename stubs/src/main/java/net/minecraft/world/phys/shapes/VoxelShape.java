// Stand-in for the game: only what the mod calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
