package com.fenrelix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

/**
 * The pets of the wardrobe: a swarm of bats circling the wearer's upper body, or spiders walking
 * round the feet. Drawn in the avatar's own pose in model pixels (y down, the feet at y = 24) as
 * flat quads on the cosmetics' white texture. Every pose is a function of the wearer's age, so
 * the swarm keeps no state of its own.
 */
final class BatSwarm {
    private BatSwarm() {}

    private static final float TAU = (float) (Math.PI * 2);

    static void submit(PoseStack ps, SubmitNodeCollector out, String pet, UUID id,
                       AvatarRenderState s, int light) {
        int kind = "bats".equals(pet) ? 0 : "spiders".equals(pet) ? 1 : -1;
        if (kind < 0) return;
        float t = s.ageInTicks;
        // Each wearer's swarm starts at its own phase, so two players' bats don't fly in step.
        float seed = id == null ? 0f : (id.hashCode() & 0xFFFF) / 65536f * TAU;
        out.submitCustomGeometry(ps, Cosmetics.lit(), kind == 0
                ? (p, vc) -> bats(p, vc, t, seed, light)
                : (p, vc) -> spiders(p, vc, t, seed, light));
    }

    // ---------------- bats ----------------

    private static final int BATS = 5;

    /** Five bats on their own circles round the chest and head, each flapping in its own rhythm. */
    private static void bats(PoseStack.Pose p, VertexConsumer vc, float t, float seed, int light) {
        for (int k = 0; k < BATS; k++) {
            // Radius 13-19 px, speed and height differ per bat; every other bat flies the other way.
            float r = 13f + k * 1.5f;
            float dir = (k & 1) == 0 ? 1f : -1f;
            float ang = seed + k * TAU / BATS + dir * t * (0.05f + k * 0.008f);
            float y = -4f + 3f * Mth.sin(t * 0.07f + k * 1.3f) + (k - 2) * 2f;
            float flap = Mth.sin(t * 0.9f + k * 2.1f);
            Frame f = new Frame(ang, r, y, dir);
            // Body: two crossed quads along the flight direction.
            f.quad(p, vc, 0, -0.8f, 1.4f, 0, -0.8f, -1.4f, 0, 0.8f, -1.4f, 0, 0.8f, 1.4f, 0x2A2230, light);
            f.quad(p, vc, -0.6f, 0, 1.4f, 0.6f, 0, 1.4f, 0.6f, 0, -1.4f, -0.6f, 0, -1.4f, 0x2A2230, light);
            // Wings: from the body's sides out to 4.5 px, the tips rising and falling with the beat.
            float tip = -3f * flap;
            for (int side = -1; side <= 1; side += 2) {
                f.quad(p, vc, side * 0.6f, 0, 1.1f, side * 4.5f, tip, 0.5f,
                        side * 4.5f, tip, -0.8f, side * 0.6f, 0, -1.1f, 0x3A2E44, light);
            }
        }
    }

    // ---------------- spiders ----------------

    private static final int SPIDERS = 3;

    /** Three spiders walking round the feet, their eight legs stepping in alternating pairs. */
    private static void spiders(PoseStack.Pose p, VertexConsumer vc, float t, float seed, int light) {
        for (int k = 0; k < SPIDERS; k++) {
            float ang = seed + k * TAU / SPIDERS + t * 0.03f;
            float bob = 0.15f * Mth.sin(t * 1.2f + k);
            Frame f = new Frame(ang, 11f, 23.2f + bob, 1f);
            // Body on top and a smaller head in front, a touch above the ground.
            f.quad(p, vc, -1.2f, 0, 1f, 1.2f, 0, 1f, 1.2f, 0, -2.2f, -1.2f, 0, -2.2f, 0x1E1E22, light);
            f.quad(p, vc, -0.8f, 0.1f, 2.4f, 0.8f, 0.1f, 2.4f, 0.8f, 0.1f, 1f, -0.8f, 0.1f, 1f, 0x28242A, light);
            // Eyes on the head's front.
            f.quad(p, vc, -0.6f, -0.3f, 2.45f, 0.6f, -0.3f, 2.45f, 0.6f, 0.1f, 2.45f, -0.6f, 0.1f, 2.45f, 0xC81E1E, light);
            for (int side = -1; side <= 1; side += 2)
                for (int l = 0; l < 4; l++) {
                    float c = 0.6f - l * 0.8f;
                    // Legs 0 and 2 of one side step with 1 and 3 of the other.
                    float swing = 0.6f * Mth.sin(t * 0.6f + k + ((l + (side > 0 ? 1 : 0)) & 1) * (float) Math.PI);
                    float fc = c * 1.4f + swing;
                    float ground = 0.8f - bob;
                    f.quad(p, vc, side * 1.1f, 0, c + 0.12f, side * 3.3f, ground, fc + 0.12f,
                            side * 3.3f, ground, fc - 0.12f, side * 1.1f, 0, c - 0.12f, 0x1E1E22, light);
                }
        }
    }

    /** A creature's place on its circle: local x to its right (outward for dir 1), y down, z
     *  forward along its path. */
    private record Frame(float px, float py, float pz, float rx, float rz, float fx, float fz) {
        Frame(float ang, float r, float y, float dir) {
            this(Mth.cos(ang) * r, y, Mth.sin(ang) * r, Mth.cos(ang) * dir, Mth.sin(ang) * dir,
                    -Mth.sin(ang) * dir, Mth.cos(ang) * dir);
        }

        void quad(PoseStack.Pose p, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1, float z1,
                  float x2, float y2, float z2, float x3, float y3, float z3, int rgb, int light) {
            Cosmetics.quad(p, vc, wx(x0, z0), py + y0, wz(x0, z0), wx(x1, z1), py + y1, wz(x1, z1),
                    wx(x2, z2), py + y2, wz(x2, z2), wx(x3, z3), py + y3, wz(x3, z3),
                    0, 0, 1, 1, rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, 255, light);
        }

        private float wx(float x, float z) { return px + x * rx + z * fx; }

        private float wz(float x, float z) { return pz + x * rz + z * fz; }
    }
}
