// Stand-in for the game: only what the mod calls.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.SoundBuffer;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The decoded audio of each sound file, loaded once and kept. */
public class SoundBufferLibrary {
    private final ResourceManager resourceManager;
    private final Map<Identifier, CompletableFuture<SoundBuffer>> cache = new HashMap<>();

    public SoundBufferLibrary(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** The whole file decoded into one buffer; fails when the file is missing or not Ogg Vorbis. */
    public CompletableFuture<SoundBuffer> getCompleteBuffer(Identifier location) {
        return cache.computeIfAbsent(location, id -> CompletableFuture.supplyAsync(() -> {
            Resource resource = resourceManager.getResource(id)
                    .orElseThrow(() -> new CompletionException(new IOException("no sound file " + id)));
            try (InputStream in = resource.open(); JOrbisAudioStream stream = new JOrbisAudioStream(in)) {
                FloatArrayList samples = new FloatArrayList();
                // readChunk in these stubs always returns false, so this loop ends at once and the
                // buffer holds no samples, whereas the game's buffer holds the decoded audio.
                while (stream.readChunk(samples::add)) {
                    // read to the end
                }
                ByteBuffer pcm = ByteBuffer.allocateDirect(samples.size() * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < samples.size(); i++) {
                    pcm.putShort((short) Math.max(-32768, Math.min(32767, Math.round(samples.getFloat(i) * 32767f))));
                }
                return new SoundBuffer(pcm.flip(), stream.getFormat());
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }));
    }
}
