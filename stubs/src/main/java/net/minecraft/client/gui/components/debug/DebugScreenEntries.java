// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

/** Ids of the debug entries. */
public final class DebugScreenEntries {
    public static final Identifier ENTITY_HITBOXES = Identifier.fromNamespaceAndPath("minecraft", "entity_hitboxes");

    private DebugScreenEntries() {
    }
}
