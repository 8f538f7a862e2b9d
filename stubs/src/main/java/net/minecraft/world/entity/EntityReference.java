// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

/** A reference to an entity by its UUID. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    public EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return entity == null ? null : new EntityReference<>(entity.getUUID());
    }

    public UUID getUUID() { return uuid; }

    @Override
    public boolean equals(Object o) { return o instanceof EntityReference<?> r && r.uuid.equals(uuid); }

    @Override
    public int hashCode() { return uuid.hashCode(); }
}
