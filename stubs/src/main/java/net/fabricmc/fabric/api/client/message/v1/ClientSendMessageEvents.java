// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    /** Asked before a chat message is sent; the first listener returning false cancels it. */
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(ls -> message -> {
        for (AllowChat l : ls) if (!l.allowSendChatMessage(message)) return false;
        return true;
    });

    private ClientSendMessageEvents() {}

    @FunctionalInterface
    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }
}
