/*
 * Loads emote clip definitions once from a bundled JSON resource and reads coins and owned ids
 * from a wallet file in the config directory. Frame arrays become poses through one interpolating
 * sampler. play() sets the local clip and its clock, tick() ends it on sneak or walk input, and
 * sample() fills the shared pose buffer from the elapsed time. Remote players, menu previews and
 * wheel segments each keep their own clock and output buffer, so a renderer must read a buffer
 * right after its sample call. The two toggle ids start no clip; they ease a scale or a depth
 * factor on a smoothstep curve instead.
 */
package com.fenrelix.client;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sampled animation clips ({@code assets/noway/emotes.json}) played as a free pose until an
 *  action resets it. Clips carry 24 floats per keyframe; {@code raw} clips carry 36. */
public final class Emotes {
    // floats per keyframe: normal clips / raw clips
    public static final int N = 24;
    public static final int RAW = 36;

    /**
     * One clip: d holds frames back to back with stride() floats each, and loopA, loopB and dur
     * are seconds; all fields are filled by load().
     */
    public static final class Def {
        public String id;
        public String label;
        public String cat;
        public float dur;
        public int price;
        public float[] d;
        public boolean raw;
        public float loopA;
        public float loopB;
        public boolean move;
        // end-to-start offset of the loop section, computed once by seam()
        float[] seam;

        /**
         * sampleAt derives the frame count as d.length / stride(), so floats left over after the
         * last whole frame are never read.
         */
        public int stride() { return raw ? RAW : N; }
    }

    /**
     * Overwritten by the JSON "fps" value; sampleAt multiplies seconds by it to get a frame index.
     */
    private static int fps = 15;
    private static final Logger LOGGER = LoggerFactory.getLogger("Noway");

    private static List<Def> all;

    /**
     * all is assigned before parsing starts, so a failure mid-loop keeps the defs added so far,
     * and that partial list is returned from then on without another read attempt.
     */
    private static synchronized void load() {
        if (all != null) return;
        all = new ArrayList<>();
        // A missing resource fails while the reader is built, lands in the catch below and leaves
        // the list empty.
        try (var in = Emotes.class.getResourceAsStream("/assets/noway/emotes.json");
             var r = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
            var root = JsonParser.parseReader(r).getAsJsonObject();
            fps = root.get("fps").getAsInt();
            for (var el : root.getAsJsonArray("emotes")) {
                var o = el.getAsJsonObject();
                Def def = new Def();
                def.id = o.get("id").getAsString();
                def.label = o.get("label").getAsString();
                def.cat = o.get("cat").getAsString();
                def.dur = o.get("dur").getAsFloat();
                // An absent price becomes 0, which puts the clip in the cheapest tier of
                // coins(Def).
                def.price = o.has("price") ? o.get("price").getAsInt() : 0;
                def.raw = o.has("raw") && o.get("raw").getAsBoolean();
                var a = o.getAsJsonArray("d");
                def.d = new float[a.size()];
                for (int i = 0; i < def.d.length; i++) def.d[i] = a.get(i).getAsFloat();
                // "loop":[a,b] - the section repeated after the first pass; absent = the whole clip
                if (o.has("loop")) { var l = o.getAsJsonArray("loop"); def.loopA = l.get(0).getAsFloat(); def.loopB = l.get(1).getAsFloat(); }
                else { def.loopA = 0; def.loopB = def.dur; }
                // "move": the emote keeps playing while you walk or jump (see tick())
                def.move = o.has("move") && o.get("move").getAsBoolean();
                all.add(def);
            }
        } catch (Exception e) { LOGGER.warn("[Noway] emotes.json could not be read", e); }
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public static List<Def> all() { load(); return all; }

    /**
     * Linear scan; an unknown id gives null, which setRemote treats as "no emote".
     */
    public static Def byId(String id) {
        for (Def d : all()) if (d.id.equals(id)) return d;
        return null;
    }

    // emotes every player owns without buying them
    public static final String[] FREE = {"wave"};

    private static final java.nio.file.Path OWNED =
            net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("noway-emotes.json");

    /**
     * Re-reads and parses the file on every call; an absent file or bad JSON yields an empty
     * object, so callers see 0 coins and only FREE as owned.
     */
    private static com.google.gson.JsonObject wallet() {
        try { return JsonParser.parseString(java.nio.file.Files.readString(OWNED)).getAsJsonObject(); }
        catch (Exception e) { return new com.google.gson.JsonObject(); }
    }

    public static Set<String> ownedIds() {
        // Seeded with FREE so free emotes count as owned even without a wallet; a missing or
        // malformed "owned" array is swallowed, keeping entries read before the failure.
        Set<String> own = new java.util.HashSet<>(List.of(FREE));
        try { for (var e : wallet().getAsJsonArray("owned")) own.add(e.getAsString()); } catch (Exception ignored) {}
        return own;
    }

    public static int coins() {
        try { return wallet().get("coins").getAsInt(); } catch (Exception e) { return 0; }
    }

    public static boolean isFree(Def d) { return List.of(FREE).contains(d.id); }

    /** price in coins: free emotes cost nothing, an explicit price of 500 or more is used as
     *  is, otherwise the tier picked by the data price is interpolated by a stable hash of
     *  the id, so the same id always gets the same price */
    public static int coins(Def d) {
        if (isFree(d)) return 0;
        int p = d.price;
        if (p >= 500) return p; // an explicit price in the data stays sovereign
        // Each row is {highest data price, low, high}; the first row whose limit is >= p gives the
        // range, e.g. p = 120 skips 60 and 100 and lands on {140, 2600, 3900}.
        int[][] tiers = { {60, 500, 900}, {100, 1200, 1900}, {140, 2600, 3900},
                          {200, 5200, 7400}, {Integer.MAX_VALUE, 9000, 14500} };
        int[] t = tiers[tiers.length - 1];
        for (var x : tiers) if (p <= x[0]) { t = x; break; }
        // FNV-1a over the id -> stable fraction, then snap to multiples of 25
        int h = 0x811c9dc5;
        for (int i = 0; i < d.id.length(); i++) { h ^= d.id.charAt(i); h *= 0x01000193; }
        // Unsigned hash mod 10000 gives a fraction from 0 to 0.9999; e.g. frac 0.53 in {60, 500,
        // 900} gives 712, and 712 / 25 = 28.48 rounds to 28, so the price is 700.
        double frac = (Integer.toUnsignedLong(h) % 10000L) / 10000.0;
        double price = t[1] + frac * (t[2] - t[1]);
        return (int) Math.round(price / 25.0) * 25;
    }

    /** only emotes the player actually OWNS (free + paid) */
    public static List<Def> owned() {
        // Keeps the order of all(); wallet ids without a loaded def are dropped.
        Set<String> own = ownedIds();
        List<Def> out = new ArrayList<>();
        for (Def d : all()) if (own.contains(d.id)) out.add(d);
        return out;
    }

    /**
     * The local clip, null when none runs; start holds the nanoTime it began at.
     */
    public static Def current;
    private static long start;
    private static net.minecraft.client.CameraType savedCam;

    // free-pose sample buffers (filled by sample()); set ONLY when a pose exists
    public static final float[] pose = new float[36];
    /**
     * Tells readers of pose whether 24 or 36 entries are valid.
     */
    public static boolean poseRaw;

    public static boolean active() { return current != null; }

    /**
     * Toggle ids return before touching current, so a running clip keeps playing; playing any clip
     * again resets its clock to zero.
     */
    public static void play(Def d) {
        Minecraft mc = Minecraft.getInstance();
        // camera modifiers toggle instead of starting a clip
        if (TOGGLE_TINY.equals(d.id)) { toggleTiny(); return; }
        if (TOGGLE_FLAT.equals(d.id)) { toggleFlat(); return; }
        current = d;
        start = System.nanoTime();
        NowayNet.emoteChanged();
        if (!isToggle(d.id)) EmoteChannel.send(d.id, 0);
    }

    /**
     * The change notice and channel message go out only when a clip was running; the flag reset
     * and camera restore run on every call.
     */
    public static void stop() {
        if (current != null) { current = null; NowayNet.emoteChanged(); EmoteChannel.send(null, 0); }
        poseRaw = false;
        if (savedCam != null) { Minecraft.getInstance().options.setCameraType(savedCam); savedCam = null; }
    }

    /** movement input outside of screens resets the free pose */
    public static void tick(Minecraft mc) {
        if (current == null) return;
        // No player, for example after leaving a world, drops the emote.
        if (mc.player == null) { stop(); return; }
        var o = mc.options;
        // sneaking always ends the pose; walking or jumping only ends clips without "move";
        // nothing ends it while a screen is open
        boolean walk = o.keyUp.isDown() || o.keyDown.isDown() || o.keyLeft.isDown()
                || o.keyRight.isDown() || o.keyJump.isDown();
        // Sneak alone ends any clip; movement keys end only clips without the move flag.
        boolean input = o.keyShift.isDown() || (walk && !current.move);
        if (mc.screen == null && input) stop();
    }

    /** how long YOUR emote has been running, in milliseconds */
    public static long ownAgeMs() { return Emotes.current == null ? 0 : (System.nanoTime() - Emotes.start) / 1_000_000; }

    /** other players' emotes, driven by the SAME sampler as our own (single pose path).
     *  epoch-based so a late join lands in the right frame; toggles are never stored here */
    private static final java.util.Map<java.util.UUID, Remote> REMOTE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * One buffer for every remote avatar; each sampleRemote call overwrites it.
     */
    public static final float[] remotePose = new float[36];
    public static boolean remoteRaw;

    private record Remote(Def d, long start) {}

    // when set, retainRemote() keeps every remote emote
    public static boolean devRemote;

    /** record another player's emote, started ageMs ago; the same clip with a clock less
     *  than 1.5 s apart keeps its old start */
    public static void setRemote(java.util.UUID id, String emote, long ageMs) {
        // A null or unknown id, or a toggle, removes the player's entry.
        Def d = emote == null ? null : byId(emote);
        if (d == null || isToggle(d.id)) { REMOTE.remove(id); return; }
        // Turns the reported age into a local nanoTime start, so a player who joins late samples
        // the frame the sender is on.
        long st = System.nanoTime() - ageMs * 1_000_000;
        Remote old = REMOTE.get(id);
        // Identity comparison works because byId always returns instances from the one shared
        // list; a start that shifts under 1.5 s is kept so playback does not jump.
        if (old != null && old.d() == d && Math.abs(old.start() - st) < 1_500_000_000L) return;
        REMOTE.put(id, new Remote(d, st));
    }
    /** the emote id a player is CURRENTLY playing */
    public static String remoteId(java.util.UUID id) {
        Remote r = id == null ? null : REMOTE.get(id);
        return r == null ? null : r.d().id;
    }
    /** drop state for players that left the world */
    public static void retainRemote(java.util.Set<java.util.UUID> keep) {
        // Skipped entirely while devRemote is set.
        if (!devRemote) REMOTE.keySet().retainAll(keep);
    }
    /** the remote emote bound to an avatar (by its client entity id), if any */
    private static Remote remote(int entityId) {
        // Resolves the client entity id to a UUID through the current level; null when the map is
        // empty, there is no level, or the entity is unknown.
        if (REMOTE.isEmpty()) return null;
        var lvl = Minecraft.getInstance().level;
        var e = lvl == null ? null : lvl.getEntity(entityId);
        return e == null ? null : REMOTE.get(e.getUUID());
    }

    /** refresh the shared remote pose for this avatar; true when it has one */
    public static boolean sampleRemote(int entityId) {
        Remote r = remote(entityId);
        if (r == null) { remoteRaw = false; return false; }
        sampleLoop(r.d(), (System.nanoTime() - r.start()) / 1_000_000_000f, remotePose);
        remoteRaw = r.d().raw;
        return true;
    }
    /** true while your own emote keeps playing during movement */
    public static boolean walking() { Def c = current; return c != null && c.move; }

    /** refresh {@link #pose} from the current clip; false when no pose is held */
    public static boolean sample() {
        var c = current;
        if (c == null) { poseRaw = false; return false; }
        sampleLoop(c, (System.nanoTime() - start) / 1_000_000_000f, pose);
        poseRaw = c.raw;
        return true;
    }

    // seam-aware playback: after the first pass the loop section repeats, and the offset
    // between its end and its start is eased out right after each join so the loop does
    // not pop
    private static final float[] seamA = new float[36], seamB = new float[36];
    /**
     * Example with loopA 1, loopB 3: e = 2.5 plays once at 2.5; e = 3.15 gives u = 0.15, samples
     * 1.15, and with tail 0.3, t = 0.5 and w = 0.5 adds half of the end-minus-start offset. At u =
     * 0, w = 1, so the output matches the pose at loopB and the join does not jump.
     */
    private static void sampleLoop(Def c, float e, float[] out) {
        float a = c.loopA, b = c.loopB, len = b - a;
        // len <= 0 also covers an inverted loop: time clamps at loopB and holds there.
        if (e <= b || len <= 0) { sampleAt(c, Math.min(e, b), out); return; } // first pass plays once
        if (len < 0.05f) { sampleAt(c, a, out); return; } // too short to loop: hold its start
        float u = (e - b) % len;
        sampleAt(c, a + u, out);
        float tail = Math.min(0.3f, len * 0.4f);
        if (u >= tail) return;
        // Computed lazily per clip and cached on the Def.
        float[] sm = seam(c);
        float t = u / tail;
        float w = 1 - t * t * (3 - 2 * t);
        for (int k = 0; k < sm.length; k++) out[k] += sm[k] * w;
    }

    private static float[] seam(Def c) {
        if (c.seam != null) return c.seam;
        // The lock guards the shared seamA/seamB scratch buffers.
        synchronized (seamA) {
            int s = c.stride();
            sampleAt(c, c.loopA, seamA);
            sampleAt(c, c.loopB, seamB);
            float[] r = new float[s];
            for (int k = 0; k < s; k++) {
                float d = seamB[k] - seamA[k];
                boolean angle = c.raw ? k % 6 >= 3 : k < 15; // angle channels wrap to the shortest turn
                // Wraps the difference into about -pi..pi, e.g. 6.0 rad rounds to one full turn
                // and becomes 6.0 - 6.283 = -0.283.
                if (angle) d -= (float) (2 * Math.PI * Math.round(d / (2 * Math.PI)));
                r[k] = d;
            }
            return c.seam = r; // benign race: every writer computes the same value
        }
    }

    /**
     * Linear interpolation between neighbouring frames: at fps 15, e = 0.5 gives f = 7.5, so
     * frames 7 and 8 blend at t = 0.5. Times outside the clip clamp to the first or last frame.
     */
    private static void sampleAt(Def c, float e, float[] out) {
        int s = c.stride();
        int frames = c.d.length / s;
        // With no whole frame the full 36-float buffer is zeroed.
        if (frames == 0) { java.util.Arrays.fill(out, 0f); return; }
        float f = Math.max(0, Math.min(e * fps, frames - 1));
        int i0 = (int) f, i1 = Math.min(frames - 1, i0 + 1);
        float t = f - i0;
        for (int k = 0; k < s; k++) out[k] = c.d[i0 * s + k] + (c.d[i1 * s + k] - c.d[i0 * s + k]) * t;
    }

    /** an independent sample buffer for PREVIEWS - it must never share state with {@link #pose} */
    public static final float[] previewPose = new float[36];
    public static boolean previewRaw;
    private static long previewStart;
    private static Def previewDef;
    /** the UI state the current preview is drawn for (see capeHidden()) */
    public static Object previewState;

    /** (re)start a ghost preview for this clip */
    public static void preview(Def d) {
        // The same Def keeps its clock, so calling this every frame does not restart the clip.
        if (d != previewDef) { previewDef = d; previewStart = System.nanoTime(); }
    }
    public static void clearPreview() { previewDef = null; previewState = null; previewRaw = false; }

    // per-wheel-segment ghosts: render state -> clip, plus an optional fixed time
    public static final java.util.Map<Object, Def> WHEEL = new java.util.IdentityHashMap<>();
    public static final java.util.Map<Object, Float> WHEEL_T = new java.util.IdentityHashMap<>();
    /** bind a clip to a wheel segment: t >= 0 freezes the clip at that time, otherwise it loops */
    public static void wheelState(Object state, Def d, float t) { WHEEL.put(state, d); WHEEL_T.put(state, t); }
    public static void wheelClear() { WHEEL.clear(); WHEEL_T.clear(); }
    public static boolean isWheel(Object state) { return state != null && WHEEL.containsKey(state); }
    // a dedicated wheel pose buffer, separate from pose and previewPose
    public static final float[] wheelPose = new float[36];
    public static boolean wheelRaw;
    /**
     * One clock shared by every wheel segment.
     */
    private static long wheelStart = System.nanoTime();
    /** reset the idle-loop clock to the moment the wheel opens, so a segment plays from its
     *  NATURAL pose each time */
    public static void wheelRestart() { wheelStart = System.nanoTime(); }
    /** refresh the shared wheel pose buffer for this segment; false = plain avatar */
    public static boolean sampleWheel(Object state) {
        Def c = WHEEL.get(state);
        if (c == null) { wheelRaw = false; return false; }
        Float t = WHEEL_T.get(state);
        float s = (System.nanoTime() - wheelStart) / 1_000_000_000f, e;
        if (t != null && t >= 0) e = Math.min(t, c.dur);                        // frozen / scrubbed
        else if (c.loopB > c.loopA + 0.05f) e = c.loopA + s % (c.loopB - c.loopA); // looper
        else e = Math.min(s % (c.dur + 0.6f), c.dur);                          // non-looper: play, pause, repeat
        sampleAt(c, e, wheelPose);
        wheelRaw = c.raw;
        return true;
    }

    // camera modifiers: toggles that ease the avatar down to half size (tiny) or to a flat
    // depth (flat)
    public static final String TOGGLE_TINY = "winzig", TOGGLE_FLAT = "zweidimensional";
    private static final float TINY = 0.5f, TINY_SECS = 0.45f;
    /**
     * tinySince is the nanoTime of the current ease; tinyOn gives its direction.
     */
    private static boolean tinyOn; private static long tinySince;
    private static final float FLAT = 0.05f, FLAT_SECS = 0.45f;   // flat keeps 5% depth, not zero
    private static boolean flatOn; private static long flatSince;

    public static boolean isToggle(String id) { return TOGGLE_TINY.equals(id) || TOGGLE_FLAT.equals(id); }

    // emotes that hide the cape
    private static final java.util.Set<String> NO_CAPE = java.util.Set.of(
        "unendliches_sitzen", "moonwalk", "the_floss", "der_mega_stoss", "flugzeug",
        "naruto_lauf", "matrix", "rurik", "kurz_vor_dem_sturz", "gleichgewicht",
        "zweidimensional", "roboter_tentakel", "winzig", "verliebt",
        "spinnen_hang", "schlafen", "twerk");
    // which emote decides: the preview clip for the preview state, the segment clip for a
    // wheel ghost, your current emote on your own avatar, and the remote emote on others
    public static boolean capeHidden(Object state, boolean own) {
        // your own avatar hides the cape while tiny or flat (not in previews or wheel ghosts)
        if (own && state != previewState && !WHEEL.containsKey(state) && (tiny() || flat())) return true;
        // Precedence: the preview state first, then wheel ghosts, then your own avatar.
        Def d = (state == previewState) ? previewDef
              : WHEEL.containsKey(state) ? WHEEL.get(state)
              : own ? current : null;
        // Other avatars fall back to their remote clip, found through the render state's entity
        // id.
        if (d == null && !own && state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState ar) {
            Remote r = remote(ar.id);
            if (r != null) d = r.d();
        }
        return d != null && NO_CAPE.contains(d.id);
    }
    static void toggleTiny() {
        // tinySince is back-dated by the fraction of the ease already covered, so reversing
        // mid-ease continues from the current scale: at scale 0.75 while shrinking, done = 0.5,
        // the start moves 0.225 s back, and the growing curve resumes at 0.75.
        float now = tinyScale(); tinyOn = !tinyOn; NowayNet.emoteChanged();
        float done = tinyOn ? (1 - now) / (1 - TINY) : (now - TINY) / (1 - TINY);
        tinySince = System.nanoTime() - (long) (Math.max(0, Math.min(1, done)) * TINY_SECS * 1e9);
    }
    /** current eased scale, 1 when off */
    public static float tinyScale() {
        // Progress t runs 0..1 over TINY_SECS and is then shaped with smoothstep.
        float t = Math.min(1, (System.nanoTime() - tinySince) / 1e9f / TINY_SECS);
        t = t * t * (3 - 2 * t);
        return tinyOn ? 1 - (1 - TINY) * t : TINY + (1 - TINY) * t;
    }
    /** true while tiny is on or still easing back to full size */
    public static boolean tiny() { return tinyOn || tinyScale() < 0.999f; }

    private static void toggleFlat() {
        float now = flatDepth(); flatOn = !flatOn; NowayNet.emoteChanged();
        float done = flatOn ? (1 - now) / (1 - FLAT) : (now - FLAT) / (1 - FLAT);
        flatSince = System.nanoTime() - (long) (Math.max(0, Math.min(1, done)) * FLAT_SECS * 1e9);
    }
    /** turn flat off if it is on */
    public static void flatOff() { if (flatOn) toggleFlat(); }
    /**
     * Same eased curve as tinyScale, ending at 5% depth when on.
     */
    public static float flatDepth() {
        float t = Math.min(1, (System.nanoTime() - flatSince) / 1e9f / FLAT_SECS);
        t = t * t * (3 - 2 * t);
        return flatOn ? 1 - (1 - FLAT) * t : FLAT + (1 - FLAT) * t;
    }
    /** true while flat is on or still easing back to full depth */
    public static boolean flat() { return flatOn || flatDepth() < 0.999f; }

    /** your toggles as a bitmask: bit0 flat, bit1 tiny */
    public static int toggleMask() { return (flatOn ? 1 : 0) | (tinyOn ? 2 : 0); }

    // the same masks for other players. volatile whole-map swap: readers see one immutable
    // snapshot, never a half-applied update.
    private static volatile java.util.Map<java.util.UUID, Integer> REMOTE_TOGGLES = java.util.Map.of();
    /**
     * Stored by reference; readers use whichever map was assigned last.
     */
    public static void setRemoteToggles(java.util.Map<java.util.UUID, Integer> m) { REMOTE_TOGGLES = m; }
    /** the mask for this avatar's player, 0 = default (nothing suppressed) */
    public static int remoteToggles(int entityId) {
        // Read into a local once, so the whole lookup uses one snapshot.
        var m = REMOTE_TOGGLES;
        if (m.isEmpty()) return 0;
        var lvl = Minecraft.getInstance().level;
        var e = lvl == null ? null : lvl.getEntity(entityId);
        Integer f = e == null ? null : m.get(e.getUUID());
        return f == null ? 0 : f;
    }

    /** refresh {@link #previewPose}: the preview clip plays, pauses 0.6 s and repeats */
    public static boolean samplePreview() {
        Def c = previewDef;
        if (c == null) { previewRaw = false; return false; }
        // Example: dur 2 gives a 2.6 s cycle; e from 2 to 2.6 holds the last frame.
        float loop = c.dur + 0.6f;
        float e = (System.nanoTime() - previewStart) / 1_000_000_000f % loop;
        sampleAt(c, Math.min(e, c.dur), previewPose);
        previewRaw = c.raw;
        return true;
    }
}
