package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple Voice Chat "talking mouth": draws a mouth on a player's head that opens with that
 * player's voice-chat audio level. Voice chat is reached by reflection only. Without voice chat
 * the mouth can still be driven through the "talk" dev command.
 */
public final class TalkMouth {
    private TalkMouth() {}

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("noway", "talkmouth");
    private static final Logger LOG = LoggerFactory.getLogger("Noway");
    // uuid -> {previous, current, phase} -- per-player smoothed openness
    private static final Map<UUID, float[]> OPEN = new HashMap<>();
    private static boolean inited;

    /** module "talkmouth". */
    public static boolean on() {
        Modules.Module m = Modules.byId("talkmouth");
        return m != null && m.active();
    }

    /** Register the tick hook once (called from the Layer constructor). */
    static void init() {
        if (inited) return;
        inited = true;
        ClientTickEvents.END_CLIENT_TICK.register(TalkMouth::tick);
    }

    // ---------- simple voice chat, by reflection ----------

    private static boolean vcTried;
    private static MethodHandle getClient;       // () -> ClientVoicechat (may return null)
    private static MethodHandle getTalkCache;    // (ClientVoicechat) -> TalkCache
    private static MethodHandle isTalking;       // (TalkCache, UUID) -> boolean
    private static MethodHandle level;           // (TalkCache, UUID) -> double, dB

    private static boolean voice() {
        // The lookup is tried only once per run; later failures clear getClient, which keeps this
        // false.
        if (vcTried) return getClient != null;
        vcTried = true;
        try {
            if (!FabricLoader.getInstance().isModLoaded("voicechat")) return false;
            MethodHandles.Lookup lk = MethodHandles.publicLookup();
            Class<?> cm = Class.forName("de.maxhenkel.voicechat.voice.client.ClientManager");
            Class<?> cv = Class.forName("de.maxhenkel.voicechat.voice.client.ClientVoicechat");
            Class<?> tc = Class.forName("de.maxhenkel.voicechat.voice.client.TalkCache");
            // bind all four before publishing any, so a failure leaves nothing half-bound
            MethodHandle gc = lk.findStatic(cm, "getClient", MethodType.methodType(cv))
                    .asType(MethodType.methodType(Object.class));
            MethodHandle gt = lk.findVirtual(cv, "getTalkCache", MethodType.methodType(tc))
                    .asType(MethodType.methodType(Object.class, Object.class));
            MethodHandle it = lk.findVirtual(tc, "isTalking",
                    MethodType.methodType(boolean.class, UUID.class))
                    .asType(MethodType.methodType(boolean.class, Object.class, UUID.class));
            MethodHandle lv = lk.findVirtual(tc, "getPlayerAudioLevel",
                    MethodType.methodType(double.class, UUID.class))
                    .asType(MethodType.methodType(double.class, Object.class, UUID.class));
            getTalkCache = gt; isTalking = it; level = lv; getClient = gc; // getClient last = "ready"
            LOG.info("[Noway] talking mouth: simple voice chat found");
        } catch (Throwable t) {
            getClient = null; // stays unready; tick treats it as absent
            LOG.info("[Noway] talking mouth: no usable simple voice chat (" + t.getClass().getSimpleName() + ")");
        }
        return getClient != null;
    }

    /** 0..1 target for one player: the audio level rescaled from -50..-10 dB onto 0.15..1,
     *  or a bounce driven by the phase when no level is reported. */
    private static float target(Object cache, UUID id, float phase) {
        try {
            // invokeExact needs the call site to match the handle type exactly (Object, UUID) ->
            // boolean, so the casts here and on the next call must stay as written.
            if (!(boolean) isTalking.invokeExact(cache, id)) return 0f;
            double db = (double) level.invokeExact(cache, id);
            if (db <= -126.0) { // no usable level
                // The phase advances 1.7 per tick, so |sin| keeps the target bouncing between 0.45
                // and 0.8.
                return 0.45f + 0.35f * Math.abs((float) Math.sin(phase));
            }
            // Maps -50 dB to 0 and -10 dB to 1, e.g. -30 dB gives 20 / 40 = 0.5; anything under
            // about -44 dB is then lifted to the 0.15 floor.
            float a = (float) ((db + 50.0) / 40.0);
            return Math.max(0.15f, Math.min(1f, a));
        } catch (Throwable t) {
            // Any failure disables voice chat for the session: vcTried is already set, so voice()
            // keeps returning false from now on.
            getClient = null;
            return 0f;
        }
    }

    // ---------- the per-tick update ----------

    private static void tick(Minecraft mc) {
        if (mc.level == null) { if (!OPEN.isEmpty()) OPEN.clear(); return; }
        boolean active = on();
        Object cache = null;
        // A dev override skips the voice chat lookup entirely, so the override works without the
        // mod.
        if (active && devForce < 0 && voice()) {
            try {
                Object client = (Object) getClient.invokeExact();
                if (client != null) cache = (Object) getTalkCache.invokeExact(client);
            } catch (Throwable t) {
                getClient = null; // stop asking for the rest of the session
            }
        }
        if (cache == null && devForce < 0) {
            // nothing to show (module off / voicechat absent): just let open mouths close
            if (!OPEN.isEmpty()) OPEN.values().removeIf(f -> { f[0] = f[1]; f[1] *= 0.5f; return f[1] < 0.01f && f[0] < 0.01f; });
            return;
        }
        for (AbstractClientPlayer p : mc.level.players()) {
            UUID id = p.getUUID();
            float[] f = OPEN.get(id);
            float t;
            if (devForce >= 0) t = devForce;
            else t = target(cache, id, f == null ? 0f : f[2]);
            if (f == null) {
                // Silent players get no entry, so OPEN can stay empty and the layer can return
                // early.
                if (t <= 0f) continue; // stays closed, no entry
                OPEN.put(id, f = new float[3]);
            }
            f[2] += 1.7f; // bounce phase
            f[0] = f[1];
            // Opening from 0 toward 1 gives 0.65 after one tick and 0.8775 after two; closing from
            // 1 toward 0 gives 0.65, then 0.4225.
            f[1] += (t - f[1]) * (t > f[1] ? 0.65f : 0.35f); // open fast, close slower
            // The entry is kept at 0 rather than removed; only the decay path or the sweep below
            // drops entries.
            if (f[1] < 0.005f) f[1] = 0f;
        }
        // occasional sweep so entries of players who left don't accumulate
        if (OPEN.size() > 16 && (mc.level.getGameTime() & 127) == 0)
            OPEN.keySet().removeIf(id -> mc.level.getPlayerByUUID(id) == null);
    }

    // openness interpolated between the last two ticks by the partial tick
    static float openness(UUID id, float pt) {
        float[] f = OPEN.get(id);
        if (f == null) return 0f;
        // pt runs 0..1, blending linearly from the previous tick's value to the current one.
        return f[0] + (f[1] - f[0]) * pt;
    }

    // ---------- the mouth texture + geometry ----------

    private static boolean texReady, texFailed;
    private static RenderType type;

    /** Once per run: registers a 4x4 white texture and its translucent render type. */
    private static boolean ready() {
        if (texReady) return true;
        if (texFailed) return false;
        try {
            NativeImage img = new NativeImage(4, 4, true);
            for (int y = 0; y < 4; y++)
                for (int x = 0; x < 4; x++) img.setPixel(x, y, 0xFFFFFFFF);
            DynamicTexture t = new DynamicTexture(() -> "noway talkmouth", img);
            Minecraft.getInstance().getTextureManager().register(TEX, t);
            t.upload();
            type = RenderTypes.entityTranslucent(TEX);
            texReady = true;
        } catch (Exception e) {
            // The failure is latched: the texture is never retried and no mouth is drawn for the
            // rest of the run.
            texFailed = true;
        }
        return texReady;
    }

    /**
     * The head layer: draws the mouth in the head's space via {@code head.translateAndRotate}.
     */
    public static final class Layer extends RenderLayer<AvatarRenderState, PlayerModel> {
        public Layer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
            super(parent);
            TalkMouth.init();
        }

        @Override
        public void submit(PoseStack ps, SubmitNodeCollector out, int light, AvatarRenderState s,
                           float yRot, float xRot) {
            if (OPEN.isEmpty()) return; // nobody is talking
            if (!(s instanceof Cosmetics.Styled st) || s.isInvisible || Emotes.isWheel(s)) return;
            UUID id = st.noway$cosId();
            if (id == null) return;
            float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
            float o = openness(id, pt);
            // on() is checked here too, so turning the module off hides mouths at once instead of
            // waiting for them to decay; ready() builds the texture on the first draw.
            if (o < 0.02f || !on() || !ready()) return;
            PlayerModel m = getParentModel();
            if (!m.head.visible) return;
            Geo geo = new Geo(); // one per submit, since drawing is deferred
            geo.open = o;
            geo.light = light;
            OutStyle style = OutStyle.of(id);
            geo.mask = style == null ? 0L : SkinEyes.parse(style.mouth); // 0 = the default mouth
            ps.pushPose();
            m.head.translateAndRotate(ps);
            // model units are pixels: scale to 1/16 block
            ps.scale(0.0625f, 0.0625f, 0.0625f);
            out.submitCustomGeometry(ps, type, geo);
            ps.popPose();
        }
    }

    private static final class Geo implements SubmitNodeCollector.CustomGeometryRenderer {
        float open;
        int light;
        long mask; // 8x8 pixel drawing, one bit per pixel; 0 = the default mouth

        @Override
        public void render(PoseStack.Pose p, VertexConsumer vc) {
            if (mask != 0) {
                // one quad per set pixel on the face plane; alpha rises with the openness
                int a = Math.round(40f + 150f * Math.min(1f, open));
                // The face plane is at z = -4 in head pixels; the extra 0.015 keeps the quads in
                // front of the skin.
                float z = -4.015f;
                for (int y = 0; y < 8; y++)
                    for (int x = 0; x < 8; x++) {
                        // Bit y*8+x, so bit 0 is the top-left pixel; rows map to y -8..0 and
                        // columns to x -4..4.
                        if ((mask >>> (y * 8 + x) & 1) == 0) continue;
                        float x0 = x - 4, x1 = x0 + 1;
                        float y0 = y - 8, y1 = y0 + 1;
                        Cosmetics.quad(p, vc, x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z,
                                0, 0, 1, 1, 20, 8, 10, a, light);
                    }
                return;
            }
            // At open 0 the mouth is 0.35 high and 3.2 wide, and at open 1 it is 1.8 high and 4.0
            // wide.
            float h = 0.35f + open * 1.45f; // height grows with the openness
            float w = 1.6f + open * 0.4f;
            float y0 = -2.05f, y1 = y0 + h;
            float z = -4.015f;              // just in front of the face
            Cosmetics.quad(p, vc, -w, y0, z, w, y0, z, w, y1, z, -w, y1, z,
                    0, 0, 1, 1, 34, 12, 14, 255, light);
            // a tongue once the mouth is properly open
            if (open > 0.45f) {
                // Grows from 0 at the threshold, so the tongue appears without a jump; at open 1
                // it is 0.605 high.
                float th = (open - 0.45f) * 1.1f;
                float tw = w * 0.6f;
                float z2 = z - 0.005f; // slightly in front of the mouth quad (no z-fight)
                Cosmetics.quad(p, vc, -tw, y1 - th, z2, tw, y1 - th, z2, tw, y1, z2, -tw, y1, z2,
                        0, 0, 1, 1, 150, 60, 66, 255, light);
            }
        }
    }

    // ---------------- dev override ----------------

    /** 0..1 (clamped): overrides the openness target for every player, voicechat installed
     *  or not. <0 = real levels. */
    static float devForce = -1f;

    /** {@code talk <0..1>} / {@code talk off}. */
    static boolean dev(Minecraft mc, String c) {
        // The trailing space is required: a bare "talk" is not treated as this command.
        if (!c.startsWith("talk ")) return false;
        String a = c.substring(5).trim();
        if (a.equals("off")) devForce = -1f;
        else try { devForce = Math.max(0f, Math.min(1f, Float.parseFloat(a))); } catch (NumberFormatException e) { return true; }
        // Calling voice() here triggers the one-time voice chat lookup if it has not run yet.
        LOG.info("[Noway] talking mouth: dev force " + devForce + ", voicechat " + voice());
        return true;
    }
}
