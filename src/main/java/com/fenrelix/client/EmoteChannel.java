package com.fenrelix.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;

/** The Noway emote channel: tells a server that registers the
 *  {@code noway:emote} payload which emote is running. */
public final class EmoteChannel {
    /** Ticks until the running emote is sent again after joining; -1 = none pending. */
    private static int retry = -1;
    /** Whether the channel could be sent on at the last check. */
    private static boolean couldSend;

    private EmoteChannel() {}

    public static void init() {
        // Registered in both directions so the receiver below can be installed and the payload can
        // be sent.
        PayloadTypeRegistry.serverboundPlay().register(EmotePayload.TYPE, EmotePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EmotePayload.TYPE, EmotePayload.CODEC);
        // Incoming payloads are ignored.
        ClientPlayNetworking.registerGlobalReceiver(EmotePayload.TYPE, (payload, ctx) -> {});

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            couldSend = canSend();
            resendRunning();
            // One more send 40 ticks after joining (two seconds at 20 ticks per second) in case
            // the channel only becomes sendable later.
            retry = 40;
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            retry = -1;
            couldSend = false;
        });
        ClientTickEvents.END_CLIENT_TICK.register(EmoteChannel::tick);
    }

    /** Resends the running emote when the channel becomes sendable, and once
     *  more when the post-join retry runs out. */
    private static void tick(Minecraft mc) {
        // Without a connection, state is reset so the next join starts fresh.
        if (mc.getConnection() == null) {
            couldSend = false;
            retry = -1;
            return;
        }
        boolean can = canSend();
        // Sends only when the channel turns sendable, and cancels the pending retry so that edge
        // sends once.
        if (can && !couldSend) {
            resendRunning();
            retry = -1;
        }
        couldSend = can;
        // Counts down only while connected. At zero it is set to -1, so it fires once.
        if (retry > 0 && --retry == 0) {
            retry = -1;
            resendRunning();
        }
    }

    private static boolean canSend() {
        try {
            return ClientPlayNetworking.canSend(EmotePayload.TYPE);
        } catch (Exception e) {
            return false;      // no connection / no registry
        }
    }

    /** Sends the current emote again, with its age, unless it is a toggle. */
    private static void resendRunning() {
        Emotes.Def d = Emotes.current;
        // Nothing runs when current is null. Toggle emotes are never resent.
        if (d != null && !Emotes.isToggle(d.id)) {
            send(d.id, Emotes.ownAgeMs());
        }
    }

    // ——— packet IO ———

    /** Announce an emote. {@code id == null} stops it. Toggle emotes are never
     *  sent. {@code ageMs} says how far in the emote already is (0 = its
     *  beginning). */
    public static void send(String id, long ageMs) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Calls from other threads are queued onto the client thread and handled there.
        if (!mc.isSameThread()) { mc.execute(() -> send(id, ageMs)); return; }
        if (id != null && Emotes.isToggle(id)) return; // toggles are not sent
        if (mc.getConnection() == null) return;
        // Re-checked on every call.
        if (!canSend()) return;
        // Only backslashes and quotes in the id are escaped, and the age is clamped at 0. Id a"b
        // with age -5 gives {"id":"a\"b","a":0}.
        String json = id == null ? "{\"id\":null}"
                : "{\"id\":\"" + id.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"a\":" + Math.max(0, ageMs) + "}";
        try {
            ClientPlayNetworking.send(new EmotePayload(json));
        } catch (Exception ignored) {}
    }

    /** The channel's payload: a single UTF-8 string holding a small JSON
     *  object, e.g. {@code {"id":"flip","a":0}}. */
    public record EmotePayload(String json) implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<EmotePayload> TYPE =
                new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(
                        net.minecraft.resources.Identifier.fromNamespaceAndPath("noway", "emote"));
        public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, EmotePayload> CODEC =
                net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8.map(EmotePayload::new, EmotePayload::json);

        @Override public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> type() { return TYPE; }
    }

}
