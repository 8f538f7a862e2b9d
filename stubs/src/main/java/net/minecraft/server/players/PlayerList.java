// Stand-in for the game: only what the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** The players on a server. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerPlayer getPlayer(UUID id) {
        // Nothing ever adds to this list, so this stub always gives null; the game returns any
        // joined player.
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
}
