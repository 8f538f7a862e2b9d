// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.vehicle.minecart;

public class MinecartTNT {
}
