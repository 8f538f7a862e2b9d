// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

import java.util.function.Predicate;

public final class EntitySelector {
    public static final Predicate<Entity> CAN_BE_PICKED = e -> !e.isSpectator() && e.isPickable();

    private EntitySelector() {}
}
