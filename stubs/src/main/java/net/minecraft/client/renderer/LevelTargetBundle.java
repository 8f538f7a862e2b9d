// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import java.util.Set;

import net.minecraft.resources.Identifier;

/** The render targets the level is drawn into, by id. */
public class LevelTargetBundle {
    public static final Identifier MAIN_TARGET_ID = Identifier.withDefaultNamespace("main");
    public static final Set<Identifier> MAIN_TARGETS = Set.of(MAIN_TARGET_ID);
}
