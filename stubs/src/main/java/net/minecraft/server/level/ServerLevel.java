// Stand-in for the game: only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** A level held by the server. */
public class ServerLevel extends Level {
    private final RegistryAccess registryAccess = new RegistryAccess();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        // Ignores the server and gives every dimension the same type, unlike the game.
        super(dimension, new DimensionType(false), false);
    }

    public RegistryAccess registryAccess() { return registryAccess; }
}
