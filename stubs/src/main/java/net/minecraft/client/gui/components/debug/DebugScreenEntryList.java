// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components.debug;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The status of each debug entry and whether the F3 overlay is open. */
public class DebugScreenEntryList {
    private final Map<Identifier, DebugScreenEntryStatus> statuses = new HashMap<>();
    private boolean overlayVisible;

    public DebugScreenEntryList() {
    }

    public void setStatus(Identifier entry, DebugScreenEntryStatus status) {
        statuses.put(entry, status);
    }

    public void setOverlayVisible(boolean visible) {
        this.overlayVisible = visible;
    }
}
