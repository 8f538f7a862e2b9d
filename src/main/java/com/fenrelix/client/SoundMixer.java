/*
 * Keeps per-sound volume factors, mutes and custom replacement clips in shared concurrent maps,
 * and persists them as JSON in the config directory; the static initializer loads them before
 * first use. The sound code calls playing() on the current thread, then factor() for the gain and
 * override() for a replacement buffer. importCustom() decodes a user file to mono floats,
 * stretches it toward the vanilla clip length with WSOLA, and writes a normalised 16-bit WAV into
 * DIR. The map entry is stored and the cached buffer is dropped, so the next override() call reads
 * the new file.
 */
package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.audio.SoundBuffer;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.lwjgl.system.MemoryUtil;

/**
 * Per-sound volume overrides and mutes; can swap any sound event for a user-supplied
 * audio file (wav/mp3/ogg), stretched to the vanilla clip length.
 */
public final class SoundMixer {
    private SoundMixer() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * JSON file holding the "vol", "muted" and "custom" sections that load() reads and save()
     * writes.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-sounds.json");
    static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("noway-sounds");
    /** sound id -> volume factor (1 = unchanged). Absent = unchanged. */
    public static final Map<String, Float> VOL = new ConcurrentHashMap<>();
    /** Fully silenced sound ids. */
    public static final Set<String> MUTED = ConcurrentHashMap.newKeySet();
    /** sound id -> stored WAV file name in the custom dir */
    public static final Map<String, String> CUSTOM = new ConcurrentHashMap<>();
    /**
     * Decoded buffers keyed by sound id string, filled lazily by override() and dropped by
     * removeCustom() and importCustom() so a replaced file is read again.
     */
    private static final Map<String, SoundBuffer> BUFFERS = new ConcurrentHashMap<>();
    /**
     * Most recently played id first; guarded by its own monitor in played() and recent() because
     * compound updates are not atomic on a synchronized list.
     */
    private static final List<String> RECENT = Collections.synchronizedList(new ArrayList<>());
    /** Sound event currently being played on this thread. */
    private static final ThreadLocal<Identifier> PLAYING = new ThreadLocal<>();

    static { load(); }

    /**
     * Gate for mutes, volume overrides and custom buffers; the music-slider check in factor() runs
     * before it and applies even when the module is off.
     */
    public static boolean on() { return Modules.byId("soundmixer").active(); }

    public static float vol(String id) { return VOL.getOrDefault(id, 1.0f); }

    /** Effective gain for a sound identifier: 0 if its music slider is off, 0 if muted, else the stored volume. */
    public static float factor(Identifier id) {
        // "music_disc..." also starts with "music", so the inner test picks RECORDS for discs and
        // MUSIC for the rest; a zero slider returns 0 before the module check.
        String p = id.getPath();
        if (p.startsWith("music") && Minecraft.getInstance().options != null) {
            SoundSource src = p.startsWith("music_disc") ? SoundSource.RECORDS : SoundSource.MUSIC;
            if (Minecraft.getInstance().options.getSoundSourceVolume(src) <= 0f) return 0f;
        }
        if (!on()) return 1f;
        String k = id.toString();
        if (MUTED.contains(k)) return 0f;
        return vol(k);
    }

    /** Set volume for an id, clamped to 0..2 and snapped to 5% steps; a value of 1 removes the override. */
    public static void setVol(String id, float v) {
        // Rounds to the nearest 1/20 before clamping, e.g. 0.537 becomes 10.74, then 11, then
        // 0.55, and 3.0 becomes 2.0; a value snapped to 1 deletes the key so vol() falls back to
        // its default.
        v = Math.max(0f, Math.min(2f, Math.round(v * 20) / 20f));
        if (Math.abs(v - 1f) < 1e-3f) VOL.remove(id); else VOL.put(id, v);
    }

    // ---------- custom sounds ----------

    public static void playing(Identifier id) { PLAYING.set(id); }
    /** Moves a sound to the front of the recent list (at most 60 entries). */
    public static void played(Identifier id) {
        String k = id.toString();
        // Removing first keeps each id at most once, and trimming from the tail caps the list at
        // 60 entries.
        synchronized (RECENT) { RECENT.remove(k); RECENT.add(0, k); while (RECENT.size() > 60) RECENT.remove(RECENT.size() - 1); }
    }
    public static List<String> recent() { synchronized (RECENT) { return new ArrayList<>(RECENT); } }

    /** Buffer to substitute for the sound being created, or null to leave it untouched. */
    public static SoundBuffer override() {
        // Depends on playing() having set the id on this same thread beforehand. A load failure
        // returns null without caching, so the file is retried on every later call.
        Identifier id = PLAYING.get();
        if (id == null || !on()) return null;
        String k = id.toString();
        String f = CUSTOM.get(k);
        if (f == null) return null;
        SoundBuffer b = BUFFERS.get(k);
        if (b != null) return b;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(DIR.resolve(f).toFile())) {
            byte[] bytes = in.readAllBytes();
            // Copies the whole decoded stream into native memory allocated by MemoryUtil, which
            // SoundBuffer takes with the stream's own format.
            ByteBuffer bb = MemoryUtil.memAlloc(bytes.length);
            bb.put(bytes).flip();
            b = new SoundBuffer(bb, in.getFormat());
            BUFFERS.put(k, b);
            return b;
        } catch (Exception ignored) { return null; }
    }

    public static void removeCustom(String id) {
        // Clears the map entry and the cache even when no file was stored; the save still runs so
        // the JSON matches memory.
        String f = CUSTOM.remove(id);
        BUFFERS.remove(id);
        if (f != null) try { Files.deleteIfExists(DIR.resolve(f)); } catch (Exception ignored) {}
        save();
    }

    public record Pcm(float[] samples, int rate) {}

    /** Decodes mp3 (JLayer), ogg (JOrbis) and anything else as wav to mono float samples. */
    public static Pcm decode(Path file) throws Exception {
        // The extension test ignores case; any name not ending in .mp3 or .ogg goes to the
        // javax.sound path, which throws for formats it cannot read.
        String n = file.getFileName().toString().toLowerCase();
        if (n.endsWith(".mp3")) return decodeMp3(file);
        if (n.endsWith(".ogg")) try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) { return decodeOgg(in); }
        return decodeWav(file);
    }

    /** Interleaved -> mono, with simple average downmix. */
    private static Pcm mono(float[] inter, int ch, int rate) {
        // Averages each frame, e.g. stereo [0.2, 0.4, -1.0, 0.0] gives [0.3, -0.5]; integer
        // division drops a trailing partial frame.
        if (ch <= 1) return new Pcm(inter, rate);
        float[] m = new float[inter.length / ch];
        for (int i = 0; i < m.length; i++) { float s = 0; for (int c = 0; c < ch; c++) s += inter[i * ch + c]; m[i] = s / ch; }
        return new Pcm(m, rate);
    }

    static Pcm decodeOgg(InputStream in) throws Exception {
        try (JOrbisAudioStream s = new JOrbisAudioStream(in)) {
            AudioFormat f = s.getFormat();
            FloatArrayList all = new FloatArrayList();
            // Each decoded interleaved sample is appended until readChunk reports the end of the
            // stream.
            while (s.readChunk(all::add)) { /* drain */ }
            return mono(all.toFloatArray(), f.getChannels(), (int) f.getSampleRate());
        }
    }

    private static Pcm decodeWav(Path file) throws Exception {
        try (AudioInputStream raw = AudioSystem.getAudioInputStream(file.toFile())) {
            AudioFormat src = raw.getFormat();
            // Asks for signed 16-bit little-endian PCM at the source rate and channel count, so
            // the loop below can read two bytes per sample.
            AudioFormat want = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, src.getSampleRate(),
                    16, src.getChannels(), src.getChannels() * 2, src.getSampleRate(), false);
            try (AudioInputStream in = AudioSystem.getAudioInputStream(want, raw)) {
                byte[] b = in.readAllBytes();
                float[] s = new float[b.length / 2];
                // The low byte is masked and the high byte keeps its sign, e.g. bytes 0x00, 0x80
                // give -32768, which maps to -1.0.
                for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8)) / 32768f;
                return mono(s, want.getChannels(), (int) want.getSampleRate());
            }
        }
    }

    private static Pcm decodeMp3(Path file) throws Exception {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
            Bitstream bs = new Bitstream(in);
            Decoder dec = new Decoder();
            FloatArrayList all = new FloatArrayList();
            // These defaults matter only when no frame decodes, and that case throws below.
            int rate = 44100, ch = 1;
            Header h;
            while ((h = bs.readFrame()) != null) {
                SampleBuffer sb = (SampleBuffer) dec.decodeFrame(h, bs);
                rate = sb.getSampleFrequency();
                ch = sb.getChannelCount();
                short[] b = sb.getBuffer();
                int len = sb.getBufferLength();
                for (int i = 0; i < len; i++) all.add(b[i] / 32768f);
                bs.closeFrame();
                // Stops once more than 40 seconds of interleaved samples are stored, e.g. 44100 *
                // 2 * 40 = 3,528,000 values for stereo.
                if (all.size() > rate * ch * 40) break; // cap at ~40 s
            }
            bs.close();
            if (all.isEmpty()) throw new Exception("no audio frames found");
            return mono(all.toFloatArray(), ch, rate);
        }
    }

    /** Length in seconds of the sound event as vanilla would play it (ogg sources only). */
    public static double vanillaSeconds(Minecraft mc, Identifier event) {
        try {
            // getSound draws a random variant, so events with several variants may measure
            // differently on each call. Any failure yields 0, which callers treat as an unknown
            // length.
            WeighedSoundEvents w = mc.getSoundManager().getSoundEvent(event);
            if (w == null) return 0;
            Sound s = w.getSound(RandomSource.create());
            if (s == null || s.shouldStream()) return 0; // streamed sounds are not measured
            Optional<Resource> res = mc.getResourceManager().getResource(s.getPath());
            if (res.isEmpty()) return 0;
            try (JOrbisAudioStream st = new JOrbisAudioStream(res.get().open())) {
                AudioFormat f = st.getFormat();
                long[] n = { 0 };
                while (st.readChunk(v -> n[0]++)) { /* count samples */ }
                // The count covers interleaved samples, so it is divided by channels times rate,
                // e.g. 88200 stereo samples at 44100 Hz give 1.0 s.
                return (double) n[0] / (f.getChannels() * f.getSampleRate());
            }
        } catch (Exception e) { return 0; }
    }

    private static float[] hann(int n) {
        float[] w = new float[n];
        // Dividing by n rather than n - 1 makes shifted copies at half-window overlap sum to 1, so
        // overlapped frames keep a constant gain.
        for (int i = 0; i < n; i++) w[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / n));
        return w;
    }

    /** WSOLA time-stretch: lengthens/shortens WITHOUT changing pitch. ratio = output/input length. */
    static float[] wsola(float[] x, int rate, double ratio) {
        // At 48 kHz the window is 1200 samples (600 overlap, 600 hop, 300 search radius); below
        // about 10.24 kHz the 256 floor applies, and clearing the low bit keeps N even.
        int N = Math.max(256, (int) (rate * 0.025)) & ~1; // 25 ms window
        int ov = N / 2;          // synthesis overlap
        int hopOut = N - ov;
        int tol = N / 4;         // alignment search radius
        // Reading advances hopOut / ratio per frame while writing advances hopOut, e.g. ratio 2
        // reads 300 samples per 600 written, doubling the length.
        double hopIn = hopOut / ratio;
        int outLen = (int) (x.length * ratio);
        float[] y = new float[outLen + N];
        float[] win = hann(N);
        int prev = 0;
        int frames = outLen / hopOut;
        for (int k = 0; k < frames; k++) {
            int outPos = k * hopOut;
            int start;
            if (k == 0) start = 0; else {
                // natural is where the input continues after the previous frame's overlap start;
                // candidates near the nominal position are scored by correlation with it.
                int natural = prev + hopOut;
                int nominal = (int) Math.round(k * hopIn);
                int lo = Math.max(0, nominal - tol);
                int hi = Math.min(x.length - N, nominal + tol);
                start = Math.max(0, Math.min(x.length - N, nominal));
                // The search runs only if the reference segment fits inside the input and the
                // clamped range is not empty; otherwise the clamped nominal start is used.
                if (natural + ov <= x.length && lo <= hi) { // best phase match in crossfade region
                    double best = -Double.MAX_VALUE;
                    for (int c = lo; c <= hi; c += 2) { // stride 2 for speed
                        double s = 0;
                        for (int i = 0; i < ov; i++) s += x[natural + i] * x[c + i];
                        if (s > best) { best = s; start = c; }
                    }
                }
            }
            // Once a window would run past the input, frames stop and the rest of the output stays
            // zero.
            if (start + N > x.length) break;
            for (int i = 0; i < N; i++) y[outPos + i] += x[start + i] * win[i];
            prev = start;
        }
        // y carries N spare samples so the last frame's window never writes out of bounds; the
        // copy trims it to outLen.
        return Arrays.copyOf(y, outLen);
    }

    /** Stretch to the vanilla clip length (pitch preserved). If the result is still longer than vanilla
     *  the beginning is kept and cut off with a fade at the end. */
    static float[] fit(float[] in, int rate, double targetSec) {
        // An unknown vanilla length (0) or an empty clip returns the input as it is.
        if (targetSec <= 0 || in.length == 0) return in;
        int target = (int) Math.round(targetSec * rate);
        // The ratio is clamped to 0.5..2, e.g. a 3 s clip for a 1 s target stretches only to 1.5 s
        // and is then cut below.
        double ratio = Math.max(0.5, Math.min(2.0, target / (double) in.length));
        // Ratios within 2% of 1 skip stretching.
        float[] out = Math.abs(ratio - 1.0) < 0.02 ? in : wsola(in, rate, ratio);
        // Allows 10 ms over the target, 441 samples at 44100 Hz, before cutting; the fade then
        // spans 1323 samples.
        if (out.length > target + rate / 100) { // still longer than vanilla: keep the start, cut the rest
            out = Arrays.copyOf(out, target);
            int fade = Math.min(out.length, rate * 3 / 100); // 30 ms anti-click fade at the cut
            for (int i = 0; i < fade; i++) out[out.length - fade + i] *= 1f - i / (float) fade;
        }
        return out;
    }

    private static void writeWav(float[] mono, int rate, Path out) throws Exception {
        float peak = 0;
        for (float v : mono) peak = Math.max(peak, Math.abs(v));
        // Examples: peak 0.5 gives gain 1.7, peak 0.1 would give 8.5 but is capped at 4, and
        // near-silence keeps gain 1.
        float gain = peak > 0.001f ? Math.min(4f, 0.85f / peak) : 1f; // normalise to 85% peak, at most 4x gain
        byte[] b = new byte[mono.length * 2];
        for (int i = 0; i < mono.length; i++) {
            // Clamping after scaling keeps each value inside the short range; the low byte is
            // written first for little-endian order.
            short s = (short) Math.max(-32768, Math.min(32767, Math.round(mono[i] * gain * 32767)));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat f = new AudioFormat(rate, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), f, mono.length),
                AudioFileFormat.Type.WAVE, out.toFile());
    }

    /** Enables a custom file: converts and time-stretches to the vanilla length. Returns a status message. */
    public static String importCustom(Minecraft mc, Identifier event, Path file) {
        try {
            // Decode, cap, fit, write, then update the map and save; any error ends the process
            // with a message and leaves the current entry untouched.
            Pcm pcm = decode(file);
            double target = vanillaSeconds(mc, event);
            float[] s = pcm.samples();

            // Cap the source length: 4x the vanilla length (at least 1 s), or 15 s if unknown.
            double maxSecs = target > 0 ? Math.max(1.0, target * 4.0) : 15.0;
            // With a 0.5 s vanilla clip the cap is max(1, 2) = 2 s, 88200 samples at 44100 Hz.
            int cap = (int) (maxSecs * pcm.rate());
            boolean cut = s.length > cap;
            if (cut) s = Arrays.copyOf(s, cap);

            s = fit(s, pcm.rate(), target);
            Files.createDirectories(DIR);
            // Colons and slashes become dots, so each event maps to one flat file name inside DIR
            // and importing again overwrites it.
            String name = event.toString().replace(':', '.').replace('/', '.') + ".wav";
            writeWav(s, pcm.rate(), DIR.resolve(name));
            BUFFERS.remove(event.toString()); // drop cached buffer if replaced
            CUSTOM.put(event.toString(), name);
            save();
            return String.format("Custom sound set: %s -> %.2f s%s", file.getFileName(),
                    (double) s.length / pcm.rate(), target > 0 ? String.format(" (original %.2f s)", target) : "")
                    + (cut ? ", only the beginning of the file was used" : "");
        } catch (Throwable e) {
            // Errors as well as exceptions become a status string; a null message falls back to
            // the class name.
            return "Could not use " + file.getFileName() + ": " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    public static void load() {
        try {
            if (!Files.exists(FILE)) return;
            // Entries are merged into the maps without clearing them. Volumes are clamped but not
            // snapped, and an exception stops reading partway while keeping entries already added.
            JsonObject j = GSON.fromJson(Files.readString(FILE), JsonObject.class);
            if (j.has("vol")) for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("vol").entrySet())
                VOL.put(e.getKey(), Math.max(0f, Math.min(2f, e.getValue().getAsFloat())));
            if (j.has("muted")) for (JsonElement e : j.getAsJsonArray("muted")) MUTED.add(e.getAsString());
            // Custom entries whose WAV no longer exists in DIR are skipped.
            if (j.has("custom")) for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("custom").entrySet())
                if (Files.exists(DIR.resolve(e.getValue().getAsString()))) CUSTOM.put(e.getKey(), e.getValue().getAsString());
        } catch (Exception ignored) {}
    }

    public static void save() {
        try {
            JsonObject j = new JsonObject();
            JsonObject vol = new JsonObject(), custom = new JsonObject();
            // Writes the full current state each time, replacing the previous file; failures are
            // ignored.
            VOL.forEach(vol::addProperty);
            CUSTOM.forEach(custom::addProperty);
            JsonArray muted = new JsonArray();
            MUTED.forEach(muted::add);
            j.add("vol", vol); j.add("muted", muted); j.add("custom", custom);
            Files.writeString(FILE, GSON.toJson(j));
        } catch (Exception ignored) {}
    }
}
