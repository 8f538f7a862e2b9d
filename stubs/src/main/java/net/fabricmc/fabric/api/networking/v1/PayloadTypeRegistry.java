// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The custom payload types (and their codecs) known for one direction of the play phase. */
public final class PayloadTypeRegistry<B extends ByteBuf> {
    private static final PayloadTypeRegistry<ByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<ByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>();

    private final Map<Identifier, StreamCodec<? super B, ?>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<ByteBuf> clientboundPlay() { return CLIENTBOUND_PLAY; }

    public static PayloadTypeRegistry<ByteBuf> serverboundPlay() { return SERVERBOUND_PLAY; }

    /**
     * Returns nothing here, whereas Fabric API returns the registered type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.containsKey(type.id())) throw new IllegalArgumentException("Packet type " + type.id() + " is already registered!");
        codecs.put(type.id(), codec);
    }

    /** True once a payload type with this id was registered. */
    public boolean contains(Identifier id) { return codecs.containsKey(id); }
}
