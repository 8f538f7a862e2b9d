// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs.repository;

/** A pack both sides know by name and version. */
public record KnownPack(String namespace, String id, String version) {
}
