// Stand-in for the game: only what the mod calls.
package net.minecraft.tags;

public class BlockTags {
}
