// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Custom payloads on the play connection. There is no network: sent payloads are kept in a list,
 * received ones are handed in by the connection.
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();
    private static final List<CustomPacketPayload> SENT = new ArrayList<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (RECEIVERS.containsKey(type.id())) return false;
        RECEIVERS.put(type.id(), handler);
        return true;
    }

    /** Sendable when connected and the payload type is registered for the server direction. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Minecraft mc = Minecraft.getInstance();
        // Only the connection and local registration are checked; Fabric API also needs the server
        // to have said it can receive this payload type.
        return mc != null && mc.getConnection() != null
                && PayloadTypeRegistry.serverboundPlay().contains(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        if (!canSend(payload.type())) throw new IllegalStateException("Cannot send payload " + payload.type().id());
        // The payload is only kept in SENT, unlike Fabric API, which writes it to the server
        // connection.
        SENT.add(payload);
    }

    /**
     * Fabric API's own part in the connection, not its API: hands a received payload to the
     * receiver of its type, if there is one.
     */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, Minecraft::getInstance);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
