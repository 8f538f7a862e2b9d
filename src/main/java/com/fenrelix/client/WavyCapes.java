package com.fenrelix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/** Wavy capes: the cape rendered as a chain of hinged segments driven by damped springs,
 *  instead of vanilla's single stiff plate. The geometry is built in the cape part's own space
 *  and drawn through a custom geometry renderer. Only applies to avatars within range. */
public final class WavyCapes {
    private WavyCapes() {
    }

    public static final String ID = "wavycapes";

    /**
     * Bounds both the slider and the per-chain arrays, which hold MAX hinges and MAX + 1 levels.
     */
    private static final int MAX = 32;
    /**
     * A 32-block range, compared squared against distanceToCameraSq.
     */
    private static final double RANGE_SQ = 32.0 * 32.0;

    static Modules.Module mod;

    /** Registers the toggle and files it under "Visuals". */
    static void register() {
        mod = new Modules.Module(ID, "Wavy Capes", "Capes move in smooth waves instead of one stiff plate", false)
                .val("Segments", 16, 4, MAX, "")
                .flag("wind", true);
        Modules.ALL.add(mod);
        Modules.cat(ID, "Visuals");
    }

    /** Whether the wavy cape should be drawn: the module is on and the avatar is within range. */
    public static boolean active(AvatarRenderState s) {
        return mod != null && mod.active() && s.distanceToCameraSq < RANGE_SQ;
    }

    /** Poses the model, moves into the cape part's space, updates this avatar's chain and submits
     *  it as custom geometry with the given render type and light. */
    public static void submit(HumanoidModel<AvatarRenderState> model, AvatarRenderState s, PoseStack ps,
            SubmitNodeCollector out, RenderType type, int light) {
        // Posed first, so the part transforms read below reflect this frame's lean and animation.
        model.setupAnim(s);
        ModelPart cape = model.body.getChild("cape");
        ps.pushPose();
        // Applied parent to child: root, body, then cape. Another order would misplace the cape.
        model.root().translateAndRotate(ps);
        model.body.translateAndRotate(ps);
        cape.translateAndRotate(ps);
        // Geometry is built in model pixels: 10 wide (x -5..5) and 16 long. Scaling by 1/16 turns
        // pixels into block units.
        ps.scale(0.0625f, 0.0625f, 0.0625f);
        // The editor preview state gets its own fixed key; real players key by entity id.
        final int key = s == Emotes.previewState ? Integer.MIN_VALUE : s.id;
        Chain c = CHAINS.get(key);
        if (c == null) {
            c = new Chain();
            CHAINS.put(key, c);
        }
        final long now = System.currentTimeMillis();
        // Stamped before the sweep, so the chain in use is never expired by it.
        c.used = now;
        // Every 256 calls, drop chains idle for more than 10 seconds.
        if ((++calls & 255) == 0 && CHAINS.size() > 8) CHAINS.values().removeIf(x -> now - x.used > 10_000);
        // Clamped again because the dev hook can set any value. This keeps n within the array
        // sizes.
        c.update(s, Mth.clamp(mod.o.val, 4, MAX), mod.flag("wind"), light);
        out.submitCustomGeometry(ps, type, c);
        ps.popPose();
    }

    /** Per-avatar spring chain, keyed by entity id in {@link #CHAINS}. Doubles as the custom
     *  geometry renderer: {@link #render} emits this frame's rebuilt strip. */
    private static final Map<Integer, Chain> CHAINS = new HashMap<>();
    private static int calls;

    private static final class Chain implements SubmitNodeCollector.CustomGeometryRenderer {
        /** System-time stamp of the last frame this chain was drawn; {@link #submit} expires idle ones. */
        long used;
        private int n;
        private int light;
        /** Damped-spring angles (degrees) of the hinge lines between segments, base to tip. */
        private final float[] ang = new float[MAX];
        private final float[] vel = new float[MAX];
        /** Rebuilt geometry in the cape plane, y down: spine and outward normal per level 0..n. */
        private final float[] jy = new float[MAX + 1];
        private final float[] jz = new float[MAX + 1];
        private final float[] ny = new float[MAX + 1];
        private final float[] nz = new float[MAX + 1];
        private float lastAge = Float.NaN;
        private boolean init;

        void update(AvatarRenderState s, int segs, boolean wind, int l) {
            light = l;
            // n starts at 0, so the first update always seeds the chain.
            if (segs != n) {
                n = segs;
                // Re-seed the chain when the segment count changes.
                init = false;
            }
            // The cape's rest angle from vanilla's lean/flap values.
            final float base = 6f + s.capeLean / 2f + s.capeFlap;
            final float age = s.ageInTicks;
            // Step by the age delta, capped at 3 ticks and sub-stepped 8 times per tick.
            final float dt = Float.isNaN(lastAge) ? 0f : Mth.clamp(age - lastAge, 0f, 3f);
            lastAge = age;
            if (!init) {
                for (int i = 0; i < n; i++) {
                    ang[i] = base;
                    vel[i] = 0;
                }
                init = true;
            }
            // Hinge i is pulled toward hinge i-1, the first one toward the rest angle.
            final int steps = Math.max(1, Math.round(dt * 8f));
            final float h = dt / steps;
            for (int st = 0; st < steps; st++) {
                for (int i = 0; i < n; i++) {
                    // The loop ascends, so hinge i follows the value hinge i-1 already has after
                    // this sub-step. Reversing the loop slows how far motion travels along the
                    // chain per step.
                    float target = i == 0 ? base : ang[i - 1];
                    float acc = (target - ang[i]) * 3.2f - vel[i] * 1.6f;
                    // Velocity is updated before the angle, and the angle uses the new velocity.
                    vel[i] += acc * h;
                    ang[i] += vel[i] * h;
                    // Keep hinges from bending past flat toward the body.
                    if (ang[i] < 0f) {
                        ang[i] = 0f;
                        if (vel[i] < 0f) {
                            vel[i] = 0f;
                        }
                    }
                    if (ang[i] > 150f) {
                        // Hard stop at 150 degrees.
                        ang[i] = 150f;
                        vel[i] = 0f;
                    }
                }
            }
            // Rebuild the spine from the hinge angles relative to the rest angle, with normals
            // averaged between neighbouring segments.
            final float seg = 16f / n;
            jy[0] = 0;
            jz[0] = 0;
            float prevNy = 0, prevNz = 1;
            for (int i = 0; i < n; i++) {
                // Relative angle clamped to ±40° of the rest pose.
                float rel = Mth.clamp(ang[i] - base, -40f, 40f);
                // Wind sway grows toward the tip, from 3.5/n degrees on the first segment to the
                // full 3.5 on the last.
                if (wind) rel += Mth.sin(age * 0.09f + i * 0.45f) * 3.5f * (i + 1) / n;
                final float r = rel * (float) (Math.PI / 180);
                // rel 0 gives direction (1, 0): straight down the cape plane.
                float dy = Mth.cos(r), dz = -Mth.sin(r);
                jy[i + 1] = jy[i] + dy * seg;
                jz[i + 1] = jz[i] + dz * seg;
                // Segment normal = perpendicular (-dz, dy).
                float sny = -dz, snz = dy;
                if (i == 0) {
                    ny[0] = sny;
                    nz[0] = snz;
                } else {
                    float ay = prevNy + sny, az = prevNz + snz;
                    // Relative angles stay within about ±43.5°, so neighbouring normals differ by
                    // under 90°. Their sum is therefore never zero.
                    float len = (float) Math.sqrt(ay * ay + az * az);
                    ny[i] = ay / len;
                    nz[i] = az / len;
                }
                prevNy = sny;
                prevNz = snz;
            }
            // The tip level takes the last segment's own normal.
            ny[n] = prevNy;
            nz[n] = prevNz;
        }

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer vc) {
            // UVs are texel positions on the 64-texel-wide cape texture.
            final float T = 64f;
            for (int i = 0; i < n; i++) {
                // The strip covers texel rows 1..17. With n 16, segment 0 maps v 1/64..2/64.
                float v0 = (1 + 16f * i / n) / T;
                float v1 = (1 + 16f * (i + 1) / n) / T;
                float ya = jy[i], za = jz[i], yb = jy[i + 1], zb = jz[i + 1];
                // The opposite surface lies one unit behind the spine along the normal.
                float oya = ya - ny[i], oza = za - nz[i];
                float oyb = yb - ny[i + 1], ozb = zb - nz[i + 1];
                // Opposite surface, u texels 1..11.
                face(pose, vc, 5, -5, oya, oza, oyb, ozb, 1 / T, 11 / T, v0, v1, -1);
                // Front surface, u texels 12..22 (0.1875 = 12/64).
                face(pose, vc, -5, 5, ya, za, yb, zb, 0.1875f, 22 / T, v0, v1, 1);
                // Side edges span spine to opposite surface along the segment, u texels 0..1 and 11..12.
                vert(pose, vc, -5, ya, za, 0, v0, -1, 0, 0);
                vert(pose, vc, -5, yb, zb, 0, v1, -1, 0, 0);
                vert(pose, vc, -5, oyb, ozb, 1 / T, v1, -1, 0, 0);
                vert(pose, vc, -5, oya, oza, 1 / T, v0, -1, 0, 0);
                vert(pose, vc, 5, ya, za, 0.1875f, v0, 1, 0, 0);
                vert(pose, vc, 5, oya, oza, 11 / T, v0, 1, 0, 0);
                vert(pose, vc, 5, oyb, ozb, 11 / T, v1, 1, 0, 0);
                vert(pose, vc, 5, yb, zb, 0.1875f, v1, 1, 0, 0);
            }
            // Tip cap closing the bottom end.
            float ob = jy[n] - ny[n], obz = jz[n] - nz[n];
            vert(pose, vc, -5, ob, obz, 11 / T, 0, 0, 1, 0);
            vert(pose, vc, 5, ob, obz, 21 / T, 0, 0, 1, 0);
            vert(pose, vc, 5, jy[n], jz[n], 21 / T, 1 / T, 0, 1, 0);
            vert(pose, vc, -5, jy[n], jz[n], 11 / T, 1 / T, 0, 1, 0);
        }

        /** One quad between levels a and b spanning x0..x1; side -1/1 picks the normal's direction
         *  across the strip, side 0 makes an edge face with an x-facing normal. */
        private void face(PoseStack.Pose pose, VertexConsumer vc, float x0, float x1, float ya, float za, float yb, float zb, float u0, float u1, float v0, float v1, float side) {
            float ey = yb - ya, ez = zb - za;
            float l = (float) Math.sqrt(ey * ey + ez * ez);
            // A segment shorter than 1e-5 gets a plain z normal with the side's sign. For edge
            // faces the y/z parts are zeroed below, and nx is signum(x0): -1 at x -5.
            float nyy = l < 1e-5f ? 0 : -ez / l * Math.signum(side == 0 ? 1 : side), nzz = l < 1e-5f ? side : ey / l * (side == 0 ? 1 : side), nx = side == 0 ? Math.signum(x0) : 0;
            if (side == 0) {
                nyy = 0;
                nzz = 0;
            }
            vert(pose, vc, x0, ya, za, u0, v0, nx, nyy, nzz);
            vert(pose, vc, x1, ya, za, u1, v0, nx, nyy, nzz);
            vert(pose, vc, x1, yb, zb, u1, v1, nx, nyy, nzz);
            vert(pose, vc, x0, yb, zb, u0, v1, nx, nyy, nzz);
        }

        private void vert(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z, float u, float v, float nx, float ny, float nz) {
            // White vertex colour, so the texture is drawn untinted.
            vc.addVertex(pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
        }
    }
}
