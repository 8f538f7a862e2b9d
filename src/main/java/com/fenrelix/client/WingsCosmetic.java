package com.fenrelix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Animated wing back cosmetics. Each wing is a membrane of four hinged strips whose joints are
 * rotated by phase-shifted sines every frame, so the wing flaps instead of being one rigid card.
 * The flap speed, depth, lift, sweep and lean ease toward targets chosen from the wearer's
 * activity (elytra flight, falling, sprinting, walking, idle, or the Emotes preview).
 *
 * <p>Four styles - bat, feather, dragon, shadow - each with its own texture and a cached
 * {@link RenderType}.
 */
final class WingsCosmetic {
    private WingsCosmetic() {}

    /** Back-cosmetic ids that are wings; the index picks the texture. */
    static final String[] IDS = {"wings_bat", "wings_feather", "wings_dragon", "wings_shadow"};
    /**
     * Filled lazily by type(), one per IDS entry.
     */
    private static final RenderType[] TYPES = new RenderType[IDS.length];

    /** key = player uuid, or the preview marker - one wing pair per wearer, style swaps in place. */
    private static final Map<Object, Wing> WINGS = new HashMap<>();
    /**
     * A single shared key for the Emotes preview dummy keeps its animation state apart from the
     * real player's.
     */
    private static final Object PREVIEW = new Object();
    private static int calls;

    static boolean is(String back) { return index(back) >= 0; }

    static int index(String back) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(back)) return i;
        return -1;
    }

    /** Cached per style. */
    private static RenderType type(int i) {
        if (TYPES[i] == null) {
            Identifier tex = Identifier.fromNamespaceAndPath("noway", "textures/cosmetics/" + IDS[i] + ".png");
            // The shadow wings glow, the rest are painted (translucent so the alpha of the texture works).
            TYPES[i] = i == 3 ? RenderTypes.entityTranslucentEmissive(tex) : RenderTypes.entityTranslucent(tex);
        }
        return TYPES[i];
    }

    static void submit(PoseStack ps, SubmitNodeCollector out, String back,
            UUID id, AvatarRenderState s, int light) {
        int k = index(back);
        if (k < 0) return;
        // The preview is recognised by reference identity, not by equality.
        boolean preview = s == Emotes.previewState;
        Object key = preview ? PREVIEW : id;
        Wing w = WINGS.get(key);
        // The style index is passed on every frame, so switching styles keeps the same Wing and
        // its animation state.
        if (w == null) { w = new Wing(); WINGS.put(key, w); }
        long now = System.currentTimeMillis();
        // The current wing is stamped before the prune, so it is never dropped in the same call.
        w.used = now;
        // Every 256th call, once more than four wearers are tracked, drop wings unused for 10 s.
        if ((++calls & 0xFF) == 0 && WINGS.size() > 4) WINGS.values().removeIf(x -> now - x.used > 10_000);
        w.update(k, s, light, preview);
        out.submitCustomGeometry(ps, type(k), w);
    }

    // Geometry, in the pose's local space. Each wing = a membrane of four strips between these five
    // stations; a strip is one quad whose outer edge is hinged on the previous strip.
    private static final float S = 0.2f;            // blocks per model pixel
    private static final float TOP = -3.2f;         // upper edge (y)
    private static final float BOTTOM = 8.400001f;  // lower edge (y)
    /**
     * Strip widths are 26, 26, 38 and 38 px. The whole span is 128 px × 0.2 = 25.6 local units,
     * and X/128 maps it onto u from 0 to 1.
     */
    private static final float[] X = {0, 26, 52, 90, 128}; // strip stations (model x), also the texture u in pixels of 128
    private static final float[] CUP = {0.8f, 1.4f, 2.0f, 2.4f}; // lower-edge cup per strip

    /** Both wings as one pre-expanded quad buffer, rewritten in place each extracted frame. */
    private static final class Wing implements SubmitNodeCollector.CustomGeometryRenderer {
        long used;
        private int kind, light;
        /**
         * A NaN lastAge marks the first update, before any earlier frame exists.
         */
        private float lastAge = Float.NaN, vy, phase;
        private double lastY;
        // Animation state: amplitude/freq/lift/sweep/lean ease toward a target per activity, so
        // switching activity blends the same wing, no snapping between poses.
        private float freq = 0.07f, amp = 0.12f, lift = 0.35f, sweep = 0.55f, lean = 0f;
        /**
         * The layout is wing*48 + strip*12 + corner*3. Corners run top-inner, top-outer,
         * bottom-outer, bottom-inner.
         */
        private final float[] p = new float[2 * 12 * 4]; // 2 wings x 4 strips x 4 corners x xyz
        private final Matrix4f m = new Matrix4f();       // corner transform, reused
        private final Vector3f v = new Vector3f();

        void update(int k, AvatarRenderState s, int l, boolean preview) {
            kind = k;
            light = l;
            // Tick delta since the last frame smooths the inferred vertical speed and drives the eases.
            float age = s.ageInTicks;
            // The first frame counts as one tick. A backward age gives 0, and gaps are capped at 3
            // ticks.
            float dt = Float.isNaN(lastAge) ? 1f : Mth.clamp(age - lastAge, 0f, 3f);
            if (preview) vy = 0; // the dummy never moves: no phantom falling pose while the screen animates
            else if (!Float.isNaN(lastAge) && dt > 0.01f)
                vy = Mth.lerp(0.35f, vy, (float) ((s.y - lastY) / dt));
            lastY = s.y;
            lastAge = age;

            // Activity from the render state: walk speed, elytra flight, and a downward vertical speed for falls.
            float walk = s.walkAnimationSpeed;
            boolean elytra = s.isFallFlying;
            // A fall means dropping faster than 0.25 blocks per tick. Elytra flight takes priority
            // over every other state.
            boolean falling = !elytra && vy < -0.25f;
            boolean sprint = !elytra && !falling && walk > 0.95f;
            boolean walking = !elytra && !falling && !sprint && walk > 0.15f;
            // Targets per activity: flap frequency, amplitude, lift, sweep and forward lean.
            float tf, ta, tl, ts, tn;
            if (elytra)        { tf = 0.22f; ta = 0.35f; tl = 0.55f; ts = 0.12f; tn = 0.10f; }
            else if (falling)  { tf = 0.55f; ta = 0.55f; tl = 0.50f; ts = 0.22f; tn = 0.15f; } // spreads wide, nose down
            else if (sprint)   { tf = 0.30f; ta = 0.40f; tl = 0.35f; ts = 0.38f; tn = 0.40f; } // deep beats, leans into the run
            else if (walking)  { tf = 0.16f; ta = 0.28f; tl = 0.35f; ts = 0.48f; tn = 0.25f; } // slow walk-cycle flutter
            else if (preview)  { tf = 0.10f; ta = 0.16f; tl = 0.35f; ts = 0.50f; tn = 0.0f; }  // menu: relaxed, calm flap
            else               { tf = 0.07f; ta = 0.12f; tl = 0.35f; ts = 0.55f; tn = 0.0f; }  // idle: slow breathing wings
            // Eases scale with dt so the animation speed does not depend on the frame rate.
            float e = 1.0f - (float) Math.pow(0.9, dt);
            freq += (tf - freq) * e;
            amp += (ta - amp) * e;
            lift += (tl - lift) * e;
            sweep += (ts - sweep) * e;
            lean += (tn - lean) * e;
            // Phase is in radians. Idle freq 0.07 gives one beat per 2π / 0.07 ≈ 90 ticks.
            phase += freq * dt;

            build(1f, 0);  // the two wings are the same membrane mirrored
            build(-1f, 1);
        }

        /** One wing into slot {@code wing} (a negative sign mirrors it on x). */
        private void build(float sign, int wing) {
            // Each joint lags the previous one by 0.35 rad, so the beat travels outward along the
            // wing.
            float fA = Mth.sin(phase);
            float fB = Mth.sin(phase - 0.35f);
            float fC = Mth.sin(phase - 0.70f);
            float fD = Mth.sin(phase - 1.05f);
            // Each further strip bends relative to the previous one, its flap lagging behind.
            m.identity().translate(2.2f, 0.6f, 2.3f).rotateX(lean).rotateY(-(sweep + fA * amp * 0.25f)).rotateZ(-(lift + fA * amp));
            int o = wing * 48;
            float la = (X[1] - X[0]) * S;
            // Only the bottom-outer corner is cupped. The root edge stays at z = 0.
            corner(o, 0, TOP, 0); corner(o + 3, la, TOP, 0); corner(o + 6, la, BOTTOM, CUP[0]); corner(o + 9, 0, BOTTOM, 0);
            // Translating to the previous strip's end before rotating makes each hinge turn about
            // that edge. Swapping the order would detach the strips.
            m.translate(la, 0, 0).rotateY(-(sweep * 0.35f + fB * amp * 0.15f)).rotateZ(-(0.12f + fB * amp * 0.35f));
            strip(o + 12, o, (X[2] - X[1]) * S, CUP[1]);
            m.translate((X[2] - X[1]) * S, 0, 0).rotateY(-(sweep * 0.25f + fC * amp * 0.15f)).rotateZ(-(-0.18f + fC * amp * 0.35f));
            strip(o + 24, o + 12, (X[3] - X[2]) * S, CUP[2]);
            m.translate((X[3] - X[2]) * S, 0, 0).rotateY(-(sweep * 0.15f + fD * amp * 0.10f)).rotateZ(-(-0.30f + fD * amp * 0.40f));
            strip(o + 36, o + 24, (X[4] - X[3]) * S, CUP[3]);
            // Negating x after the transform mirrors the whole wing, rotations included, so both
            // sides share one set of angles.
            if (sign < 0) for (int i = o; i < o + 48; i += 3) p[i] = -p[i]; // mirror the finished wing
        }

        /** Copy the inner edge from the previous strip (shared rib), transform the outer edge. */
        private void strip(int i, int j, float len, float cup) {
            // The inner edge reuses the previous strip's outer corners, so neighbouring strips
            // share exact vertices and leave no gaps.
            p[i] = p[j + 3]; p[i + 1] = p[j + 4]; p[i + 2] = p[j + 5];
            corner(i + 3, len, TOP, 0);
            corner(i + 6, len, BOTTOM, cup);
            p[i + 9] = p[j + 6]; p[i + 10] = p[j + 7]; p[i + 11] = p[j + 8];
        }

        private void corner(int i, float x, float y, float z) {
            m.transformPosition(x, y, z, v);
            p[i] = v.x; p[i + 1] = v.y; p[i + 2] = v.z;
        }

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer vc) {
            // The shadow wings are slightly see-through.
            int a = kind == 3 ? 235 : 255;
            for (int wing = 0; wing < 2; wing++)
                for (int st = 0; st < 4; st++) {
                    int i = wing * 48 + st * 12;
                    // Each strip maps u from X[st]/128 to X[st+1]/128 and v over the full height.
                    // Strip 2, for example, spans 52/128 ≈ 0.41 to 90/128 ≈ 0.70.
                    Cosmetics.quad(pose, vc, p[i], p[i + 1], p[i + 2], p[i + 3], p[i + 4], p[i + 5],
                            p[i + 6], p[i + 7], p[i + 8], p[i + 9], p[i + 10], p[i + 11],
                            X[st] / 128f, 0, X[st + 1] / 128f, 1, 255, 255, 255, a, light);
                }
        }
    }
}
