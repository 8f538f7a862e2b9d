// Stand-in for the game: only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** A player as the server holds it. */
public class ServerPlayer extends Player {
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    /**
     * Gives a bare source; the game's carries this player, its position, level and permission.
     */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(); }
}
