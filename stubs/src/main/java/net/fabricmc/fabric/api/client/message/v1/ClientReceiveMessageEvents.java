// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    /** A game (system) message arrived; overlay is true for action-bar messages. */
    public static final Event<Game> GAME = new Event<>(ls -> (message, overlay) -> {
        for (Game l : ls) l.onReceiveGameMessage(message, overlay);
    });

    private ClientReceiveMessageEvents() {}

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
