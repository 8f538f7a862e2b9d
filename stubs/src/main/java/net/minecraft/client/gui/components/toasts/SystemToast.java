// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** A plain title + message toast, identified by its SystemToastId. */
public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Shows a new toast, or updates the text of the one with that id already queued. */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        SystemToast existing = manager.getToast(SystemToast.class, id);
        if (existing == null) manager.addToast(new SystemToast(id, title, message));
        else existing.reset(title, message);
    }

    /**
     * Only the text is swapped here, unlike the game, where a reset also restarts the toast's
     * display time.
     */
    private void reset(Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public SystemToastId getToken() {
        return id;
    }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
        public static final SystemToastId UNSECURE_SERVER_WARNING = new SystemToastId();
    }
}
