// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** The level the client shows: blocks from the level's store, plus the entities it was sent. */
public class ClientLevel extends Level {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");

    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final RegistryAccess registryAccess = new RegistryAccess();
    /**
     * Every position gets this plains holder in this stub. The game's getBiome reads the biome
     * stored in the chunk at that position.
     */
    private final Holder<Biome> biome = new Holder.Reference<>(ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/biome")),
            Identifier.withDefaultNamespace("plains")), new Biome());

    /** An empty overworld (all air until blocks are set). */
    public ClientLevel() {
        super(true);
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    /** The whole level is one biome. */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    // entities

    /** Adds the entity, replacing any entity with the same id. */
    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        entities.add(entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e != null) {
            e.remove(reason);
            entities.remove(e);
        }
    }

    public Iterable<Entity> entitiesForRendering() { return new ArrayList<>(entities); }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    /** Ticks every entity and the clock. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved()) entities.remove(e);
            else e.tick();
        }
        tickTime();
    }

    // leaving

    /** Leaves this level: the client drops it and the player. */
    public void disconnect(Component reason) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.level == this) mc.disconnectFromWorld(reason);
    }
}
