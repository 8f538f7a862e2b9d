// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components.debug;

/** Whether a debug entry (e.g. hitboxes) is shown. */
public enum DebugScreenEntryStatus {
    ALWAYS_ON,
    NEVER
}
