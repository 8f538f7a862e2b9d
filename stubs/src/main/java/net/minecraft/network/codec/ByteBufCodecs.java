// Stand-in for the game: only what the mod calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public class ByteBufCodecs {
    private static final int MAX_STRING_LENGTH = 32767;

    /** A string as a VarInt byte count and its UTF-8 bytes. */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(ByteBuf buffer) {
            int len = readVarInt(buffer);
            if (len < 0 || len > MAX_STRING_LENGTH * 3) throw new IllegalArgumentException("Bad string length " + len);
            if (len > buffer.readableBytes()) throw new IllegalArgumentException("String longer than the buffer");
            String s = buffer.toString(buffer.readerIndex(), len, StandardCharsets.UTF_8);
            buffer.skipBytes(len);
            return s;
        }

        @Override
        public void encode(ByteBuf buffer, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_STRING_LENGTH * 3) throw new IllegalArgumentException("String too long");
            writeVarInt(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    private static int readVarInt(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    private static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }
}
