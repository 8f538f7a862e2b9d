// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>(ls -> client -> {
        for (ClientStarted l : ls) l.onClientStarted(client);
    });

    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(ls -> client -> {
        for (ClientStopping l : ls) l.onClientStopping(client);
    });

    private ClientLifecycleEvents() {}

    @FunctionalInterface
    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
