// Stand-in for the game: only what the mod calls.
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
}
