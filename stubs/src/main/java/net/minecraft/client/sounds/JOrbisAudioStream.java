// Stand-in for the game: only what the mod calls.
package net.minecraft.client.sounds;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

/**
 * Reads an Ogg Vorbis stream. The format comes from the Vorbis identification header; there is no
 * Vorbis decoder here, so no samples are produced.
 */
public class JOrbisAudioStream implements AutoCloseable {
    private final InputStream input;
    private final AudioFormat format;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        this.format = readFormat(new DataInputStream(input));
    }

    /** Parses the first Ogg page, which carries the Vorbis identification packet. */
    private static AudioFormat readFormat(DataInputStream in) throws IOException {
        byte[] capture = new byte[4];
        in.readFully(capture);
        if (capture[0] != 'O' || capture[1] != 'g' || capture[2] != 'g' || capture[3] != 'S') {
            throw new IOException("Not an Ogg stream");
        }
        // version, header type, granule position, serial number, sequence number, checksum
        in.readFully(new byte[1 + 1 + 8 + 4 + 4 + 4]);
        int segments = in.readUnsignedByte();
        in.readFully(new byte[segments]);
        byte[] packet = new byte[16];
        in.readFully(packet);
        if (packet[0] != 1 || !"vorbis".equals(new String(packet, 1, 6, java.nio.charset.StandardCharsets.US_ASCII))) {
            throw new IOException("Not a Vorbis stream");
        }
        int channels = packet[11] & 0xFF;
        int sampleRate = (packet[12] & 0xFF) | (packet[13] & 0xFF) << 8 | (packet[14] & 0xFF) << 16 | (packet[15] & 0xFF) << 24;
        return new AudioFormat(sampleRate, 16, channels, true, false);
    }

    public AudioFormat getFormat() {
        return format;
    }

    /** Hands the next decoded samples to the output; false when there are no more. */
    public boolean readChunk(FloatConsumer output) throws IOException {
        // This always returns false and passes no samples, whereas the game decodes the Vorbis
        // packets and hands over samples until the stream ends.
        return false;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
