// Stand-in for the game: only what the mod calls.
package net.minecraft.resources;

public class RegistryOps {
}
