// Stand-in for the game: only what the mod calls.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

/** The server of a singleplayer world; it can be opened to the local network. */
public class IntegratedServer extends MinecraftServer {
    private int publishedPort = -1;

    public IntegratedServer(Path storageDir, String levelName) {
        super(storageDir, levelName);
    }

    /** Opens the world on the given port; false if it is already open. */
    public boolean publishServer(GameType gameMode, boolean allowCommands, int port) {
        if (isPublished()) return false;
        // This stub only records the port and opens no network listener, whereas the game binds
        // the port and returns false when that fails.
        publishedPort = port;
        return true;
    }

    public boolean isPublished() { return publishedPort > -1; }
    public int getPort() { return publishedPort; }
}
