// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs.repository;

public class Pack {
}
