// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** The toasts waiting to be shown, oldest first. */
public class ToastManager {
    private final List<Toast> queued = new ArrayList<>();

    public ToastManager() {
    }

    /**
     * Toasts only queue in this stub and are never shown or expired, unlike the game's
     * ToastManager.
     */
    public void addToast(Toast toast) {
        queued.add(toast);
    }

    public void clear() {
        queued.clear();
    }

    /** The queued toast of that type with that token, or null. */
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast t : queued)
            if (type.isInstance(t) && t.getToken().equals(token)) return type.cast(t);
        return null;
    }
}
