package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.fenrelix.client.mixin.ScreenInvoker;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Pose;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Skin eyes: a 64-bit mask of pixels on the head's 8x8 front face. Those
 * pixels are covered by a lid while the player blinks or sleeps, or drawn as
 * full-bright glowing quads when the style asks for glowing eyes. Also holds
 * the mouth mask and the voice-chat hook that asks for it.
 */
public final class SkinEyes {

    private static final Logger LOG = LoggerFactory.getLogger("Noway");
    /** uuid -> [nextBlinkTick, blinkEndTick]. */
    private static final Map<UUID, long[]> BLINK = new HashMap<>();
    private static final Random RND = new Random();
    private static boolean inited;
    private static long ticks;
    static int devForce = -1; // -1 auto, 0 open, 1 shut

    private SkinEyes() {}

    /** Whether the skin eyes module is active; gates rendering for all players. */
    public static boolean on() {
        Modules.Module m = Modules.find("skineyes");
        return m != null && m.active();
    }

    static void init() {
        if (inited) return;
        inited = true;
        hookVoiceChat();
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            ticks++;
            if (mc.level == null) {
                // Leaving the world drops all blink timers, so the next world starts fresh.
                BLINK.clear();
                return;
            }
            // Stale entries are pruned only once the map holds more than 32 players, and then only
            // every 256 ticks.
            if (BLINK.size() > 32 && (ticks & 0xffL) == 0L)
                BLINK.keySet().removeIf(id -> mc.level.getPlayerByUUID(id) == null);
        });
    }

    /** 16 hex chars -> 64-bit face-pixel mask (0 when empty/invalid). */
    static long parse(String hex) {
        // Parsed unsigned, so masks with the top bit set (bit 63, the bottom-right pixel) are
        // accepted. Anything that is not exactly 16 hex digits becomes an empty mask.
        if (hex == null || hex.length() != 16) return 0;
        try { return Long.parseUnsignedLong(hex, 16); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Zero is stored as the empty string, which parse turns back into 0. Other masks are
     * zero-padded, e.g. 1 -> "0000000000000001", so the length check in parse holds.
     */
    static String hex(long m) { return m == 0 ? "" : String.format("%016x", m); }

    // ---- shared by the drawing screen and the dev commands -----------------

    static long ownMask() { return parse(OutStyle.self().eyes); }

    static void saveOwn(long m) {
        OutStyle s = OutStyle.self().copy();
        if (s == null) s = new OutStyle();
        s.eyes = hex(m);
        OutStyle.saveSelf(s);
    }

    static long ownMouth() { return parse(OutStyle.self().mouth); }

    static void saveMouth(long m) {
        OutStyle s = OutStyle.self().copy();
        if (s == null) s = new OutStyle();
        s.mouth = hex(m);
        OutStyle.saveSelf(s);
    }

    // Flag file: once the mouth picker has been answered (or a mouth is
    // already saved) it is no longer forced open.
    private static final Path MOUTH_SEEN =
            FabricLoader.getInstance().getConfigDir().resolve("noway-mouth-prompt-seen.txt");

    static boolean mouthPromptSeen() {
        // A saved mouth counts as answered even when the flag file is absent.
        return Files.exists(MOUTH_SEEN) || ownMouth() != 0;
    }

    static void markMouthPromptSeen() {
        try { Files.writeString(MOUTH_SEEN, "1"); } catch (Exception e) { LOG.warn("[Noway] mouth flag: " + e); }
    }

    /** On the voice chat screen: opens the forced mouth picker until it has
     *  been answered, afterwards adds a "Draw new mouth" button. */
    static void hookVoiceChat() {
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            // Matched by class name, so this class needs no compile-time link to the voice chat
            // mod.
            if (!screen.getClass().getName().equals("de.maxhenkel.voicechat.gui.VoiceChatScreen"))
                return;
            if (!mouthPromptSeen()) {
                // Switched via execute rather than directly inside the init callback.
                mc.execute(() -> mc.setScreen(new SkinEyesScreen(screen, true, true)));
                return;
            }
            int bw = 120;
            ((ScreenInvoker) screen).noway$addWidget(
                    Button.builder(Component.literal("Draw new mouth"),
                            b -> mc.setScreen(new SkinEyesScreen(screen, true, false)))
                            .bounds((w - bw) / 2, h - 24, bw, 20)
                            .build());
        });
    }

    /** Whether this player's eyes render shut this frame: sleeping / schlafen
     *  emote is a hard shut, otherwise a random blink every 60-140 ticks that
     *  lasts 3 ticks. */
    static boolean shut(UUID id, AvatarRenderState s) {
        // The dev override beats sleeping and the schlafen emote.
        if (devForce >= 0) return devForce == 1;
        if (s.pose == Pose.SLEEPING) return true;
        Minecraft mc = Minecraft.getInstance();
        boolean own = mc.player != null && id.equals(mc.player.getUUID());
        String emote = own ? (Emotes.current == null ? null : Emotes.current.id) : Emotes.remoteId(id);
        if ("schlafen".equals(emote)) return true;
        long[] b = BLINK.get(id);
        if (b == null) {
            // The first time a player is seen, the first blink is scheduled 60-140 ticks ahead
            // instead of firing at once.
            b = new long[] { ticks + 60 + RND.nextInt(81), 0 };
            BLINK.put(id, b);
        }
        // Example: a blink due at tick 1100 shuts the lids for ticks 1100-1102, and the next blink
        // is due between 1160 and 1240.
        if (ticks >= b[0]) {
            b[1] = ticks + 3;
            b[0] = ticks + 60 + RND.nextInt(81);
        }
        return ticks < b[1];
    }

    /** The dev subcommands for skin eyes and mouth; returns whether the command was handled. */
    static boolean dev(Minecraft mc, String c) {
        if (c.equals("skinmouth")) {
            mc.setScreen(new SkinEyesScreen(mc.screen, true, !mouthPromptSeen()));
            return true;
        }
        if (c.equals("mouthreset")) {
            try { Files.deleteIfExists(MOUTH_SEEN); } catch (Exception ignored) {}
            // The flag and the saved mouth are cleared together, because either one alone still
            // counts as seen. Clearing both makes the forced picker open again.
            saveMouth(0);
            return true;
        }
        if (c.startsWith("mouth ")) {
            String a = c.substring(6).trim();
            saveMouth(a.equals("off") ? 0 : parse(a));
            return true;
        }
        if (c.equals("skineyes")) {
            mc.setScreen(new SkinEyesScreen(mc.screen));
            return true;
        }
        if (c.equals("blink")) {
            for (long[] b : BLINK.values()) b[0] = 0; // next frame blinks every eyes-wearer
            LOG.info("[Noway] skin eyes: blink");
            return true;
        }
        if (c.startsWith("eyeshut ")) {
            String a = c.substring(8).trim();
            // Any argument other than "off" or "1" forces the eyes open.
            devForce = a.equals("off") ? -1 : a.equals("1") ? 1 : 0;
            return true;
        }
        if (c.startsWith("eyeglow ")) {
            OutStyle s = OutStyle.self().copy();
            if (s == null) s = new OutStyle();
            // Only the ending is checked, so any argument ending in "on" turns glow on and
            // everything else turns it off.
            s.eyeglow = c.endsWith("on") ? "glowing_eyes" : "none";
            OutStyle.saveSelf(s);
            return true;
        }
        if (c.startsWith("eyes ")) {
            String a = c.substring(5).trim();
            saveOwn(a.equals("off") ? 0 : parse(a));
            LOG.info("[Noway] skin eyes: mask " + OutStyle.self().eyes);
            return true;
        }
        return false;
    }

    /** White texture for glowing eyes; each pixel's quad is tinted by vertex colour. */
    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("noway", "textures/cosmetics/eye_white.png");

    public static final class Layer extends RenderLayer<AvatarRenderState, PlayerModel> {
        public Layer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
            super(parent);
            // Every renderer calls this, but the inited flag registers the tick hook only once.
            init();
        }

        @Override
        public void submit(PoseStack ps, SubmitNodeCollector out, int light,
                           AvatarRenderState s, float yRot, float xRot) {
            if (!(s instanceof Cosmetics.Styled st) || s.isInvisible || Emotes.isWheel(s)) return;
            UUID id = st.noway$cosId();
            if (id == null || !on()) return;
            OutStyle style = OutStyle.of(id);
            if (style == null || style.eyes.isEmpty()) return;
            long mask = parse(style.eyes);
            if (mask == 0) return;
            PlayerModel m = getParentModel();
            // Nothing to draw when the head itself is hidden.
            if (!m.head.visible) return;

            Identifier tex = s.skin.body().texturePath();
            boolean shut = shut(id, s);
            // Glow applies only to open eyes, so a shut lid always hides it.
            boolean glow = !shut && "glowing_eyes".equals(style.eyeglow);
            if (!shut && !glow) return; // open without glow is the plain skin eyes

            Geo geo = new Geo(); // one per submit, since drawing is deferred
            geo.mask = mask;
            geo.lid = shut;
            // Lids take the world light; glowing eyes are full-bright.
            geo.light = shut ? light : 0x00F000F0;
            geo.glow = glow;
            if (glow) {
                // eyek is a percentage clamped to 10-100. For example, 50 -> 0.5 and 0 -> 0.1.
                geo.k = Math.max(0.1f, Math.min(1f, style.eyek / 100f));
                // Colours are read from the skin before the texture is swapped to the white one.
                geo.cols = eyeColours(tex, style.eyecol);
                tex = WHITE;
            }
            ps.pushPose();
            m.head.translateAndRotate(ps);
            ps.scale(0.0625f, 0.0625f, 0.0625f); // model units -> skin pixels
            // Lids sample the skin itself. Glow quads sample the white texture and take their
            // colour from the vertices.
            out.submitCustomGeometry(ps, shut
                    ? RenderTypes.entityTranslucent(tex)
                    : RenderTypes.entityTranslucentEmissive(tex), geo);
            ps.popPose();
        }
    }

    // ---- eye glow colours --------------------------------------------------

    private static final Map<Identifier, int[]> SKINCOL = new HashMap<>();

    /** Per-pixel glow colours: the picked colour for every pixel, or the
     *  skin's brightened 8x8 face, cached per skin texture. */
    static int[] eyeColours(Identifier tex, String own) {
        // Picked colour wins.
        int[] out = new int[64];
        if (own != null && own.length() == 6) {
            try { Arrays.fill(out, Integer.parseInt(own, 16)); return out; }
            catch (NumberFormatException ignored) {}
        }
        int[] c = SKINCOL.get(tex);
        if (c == null) {
            c = readFace(tex);
            // A failed read is not cached, so it is tried again on the next call.
            if (c == null) {
                Arrays.fill(out, 0xE6E6E6); // unreadable: default whites
                return out;
            }
            // Once the cache passes 64 skins it is emptied whole rather than evicting a single
            // entry.
            if (SKINCOL.size() > 64) SKINCOL.clear();
            SKINCOL.put(tex, c);
        }
        return c;
    }

    private static int[] readFace(Identifier tex) {
        Minecraft mc = Minecraft.getInstance();
        NativeImage img = null;
        boolean close = false;
        try {
            AbstractTexture t = mc.getTextureManager().getTexture(tex);
            // A DynamicTexture's pixels belong to that texture and are not closed here. Only an
            // image read from the resource is closed, through the close flag.
            if (t instanceof DynamicTexture d) img = d.getPixels();
            if (img == null) {
                Optional<Resource> r = mc.getResourceManager().getResource(tex);
                if (r.isEmpty()) return null;
                try (InputStream in = r.get().open()) {
                    img = NativeImage.read(in);
                    close = true;
                }
            }
            // Scale factor for high-resolution skins.
            int k = Math.max(1, img.getWidth() / 64);
            boolean hat = img.getHeight() >= img.getWidth(); // hat layer read only for square skins
            int[] out = new int[64];
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++) {
                    // The face front is texture pixels 8-15 on both axes. The hat front is columns
                    // 40-47 on the same rows.
                    int p = img.getPixel((8 + x) * k, (8 + y) * k);
                    if (hat) { // a mostly opaque hat pixel replaces the face pixel
                        int h = img.getPixel((40 + x) * k, (8 + y) * k);
                        if ((h >>> 24) > 127) p = h;
                    }
                    int r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
                    // Flooring the strongest channel at 1 avoids dividing by zero on black. A
                    // black pixel comes out as 40, 40, 40.
                    int mx = Math.max(Math.max(r, g), Math.max(b, 1));
                    float f = Math.max(1f, 230f / mx); // brighten so the strongest channel reaches 230
                    // Example: 100, 50, 20 gives f = 2.3 -> 255 (clamped), 155, 86. Because f is
                    // never below 1, bright pixels are only lifted by 40.
                    out[y * 8 + x] = Math.min(255, (int) (r * f + 40)) << 16
                            | Math.min(255, (int) (g * f + 40)) << 8
                            | Math.min(255, (int) (b * f + 40));
                }
            return out;
        } catch (Exception e) {
            // Any failure returns null, and eyeColours then falls back to its default whites.
            return null;
        } finally {
            if (close && img != null) img.close();
        }
    }

    /** Flat quads in head space on the face's front plane, one per mask pixel:
     *  lids textured from the skin pixel above each vertical run, or glowing
     *  tinted squares. */
    private static final class Geo implements SubmitNodeCollector.CustomGeometryRenderer {
        long mask;
        boolean lid;
        boolean glow;
        int light;
        int[] cols;
        /** Glow factor from the style (0.1-1.0). */
        float k = 1f;

        @Override
        public void render(PoseStack.Pose p, VertexConsumer vc) {
            if (glow) {
                glow(p, vc);
                return;
            }
            float z = -4.02f; // just in front of the face
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++) {
                    // Mask bit y * 8 + x is face column x, row y counted from the top. Bit 0 is
                    // the top-left pixel.
                    if ((mask >>> (y * 8 + x) & 1L) == 0) continue;
                    // First unmarked pixel above this vertical run supplies the lid colour.
                    int sy;
                    // Walks up while pixels are marked and stops at row 0. A run that reaches the
                    // top of the face takes row 0.
                    for (sy = y - 1; sy > 0 && (mask >>> (sy * 8 + x) & 1L) != 0; sy--) {}
                    if (sy < 0) sy = 0;
                    float u0 = (8 + x) / 64f, v0 = (8 + sy) / 64f;
                    float u1 = u0 + 1f / 64f, v1 = v0 + 1f / 64f;
                    // The face spans x -4..4 and y -8..0 in skin pixels, with its front plane at z
                    // = -4. At -4.02 the lids sit just off that plane instead of z-fighting it.
                    float x0 = x - 4f, x1 = x0 + 1;
                    float y0 = y - 8f, y1 = y0 + 1;
                    Cosmetics.quad(p, vc, x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z,
                            u0, v0, u1, v1, 255, 255, 255, 255, light);
                }
        }

        /** Full-bright squares tinted with each pixel's colour, in front of the face. */
        private void glow(PoseStack.Pose p, VertexConsumer vc) {
            // A single pass of full-size, opaque squares. Each further row would add squares at
            // its own size, alpha and z.
            float[][] pass = { { 1.0f, 1.0f, -4.62f } }; // size, alpha, z
            for (float[] ps : pass) {
                float h = ps[0] / 2f; // half square width
                float z = ps[2];
                // Alpha is clamped to 1-255, e.g. 1.0 -> 255.
                int a = Math.max(1, Math.min(255, (int) (ps[1] * 255f)));
                for (int y = 0; y < 8; y++)
                    for (int x = 0; x < 8; x++) {
                        if ((mask >>> (y * 8 + x) & 1L) == 0) continue;
                        int c = cols[y * 8 + x];
                        // Centres sit half a pixel in. For example, x = 0 -> -3.5, the middle of
                        // the leftmost column.
                        float cx = x - 3.5f, cy = y - 7.5f; // pixel centre in head space
                        Cosmetics.quad(p, vc, cx - h, cy - h, z, cx + h, cy - h, z,
                                cx + h, cy + h, z, cx - h, cy + h, z,
                                0, 0, 1, 1, c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff, a,
                                0x00F000F0);
                    }
            }
        }
    }
}
