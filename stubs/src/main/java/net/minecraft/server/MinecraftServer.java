// Stand-in for the game: only what the mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/**
 * A server: its levels, players, commands and recipes. There is no separate server thread, so
 * tasks given to execute run at once.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();

    private final Path storageDir;
    private final WorldData worldData;

    /** A server of the world saved in storageDir, with an overworld. */
    public MinecraftServer(Path storageDir, String levelName) {
        this.storageDir = storageDir;
        this.worldData = new WorldData(levelName);
        // Only the overworld exists here; the game's server also creates a level for each of its
        // other dimensions.
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
        levels.put(overworld.dimension(), overworld);
    }

    public void execute(Runnable task) { task.run(); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RecipeManager getRecipeManager() { return recipeManager; }

    public WorldData getWorldData() { return worldData; }
    public Path getWorldPath(LevelResource resource) { return storageDir.resolve(resource.getId()); }

    /**
     * Gives a bare source; the game's source names the server, sits at the overworld spawn and has
     * full permission.
     */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(); }
}
