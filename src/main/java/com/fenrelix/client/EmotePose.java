/*
 * Poses a player model from a float array of emote parameters. apply first places each bone by
 * rotating its rest offset about a vertical pivot through roll, yaw and pitch. It then gives each
 * bone the Euler angles of the body rotation composed with that bone's local rotation. scaleWhole
 * scales and squashes the posed model on a PoseStack, and applyRaw writes 36 literal floats
 * instead. body fills the shared static matrix B that every later rot call reads, so it must run
 * before them.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;

import org.joml.Quaternionf;

/**
 * Writes an emote pose array onto the player model.
 */
public final class EmotePose {
    /**
     * Reads indices 0 to 20 unconditionally, so p needs at least 21 entries; index 22 is optional.
     */
    public static void apply(PlayerModel m, float[] p) {
        float lx = p[0], rx = p[1], lz = p[2], rz = p[3];
        float lLx = p[4], rLx = p[5], lLz = p[6], rLz = p[7];
        float hX = p[8], hY = p[9], hZ = p[10], th = p[11];
        float bX = p[12], zRoll = p[13], zYaw = p[14], bodyRock = p[15], bodyDepth = p[16];
        float follow = p[17], aimFrac = p[18], pivotYaw = p[19], skew = p[20];

        // The body is tilted by minus this angle and the legs by plus it, e.g. skew 12 gives
        // atan2(12, 12) = pi/4.
        float bend = (float) Math.atan2(skew, 12);

        // whole-body rotation angles; roll and yaw are negated
        float py = -pivotYaw, cr = -zRoll, cyw = -zYaw;
        // Cosines and sines are computed once and shared by all six placeBone calls.
        float crx = (float) Math.cos(cr), srx = (float) Math.sin(cr);
        float cyy = (float) Math.cos(cyw), syy = (float) Math.sin(cyw);
        float ccx = (float) Math.cos(th), scx = (float) Math.sin(th);
        placeBone(m.body, 0, 0, 0, py, crx, srx, cyy, syy, ccx, scx, bodyRock, bodyDepth);
        placeBone(m.head, 0, 0, 0, py, crx, srx, cyy, syy, ccx, scx, bodyRock, bodyDepth);
        placeBone(m.rightArm, -5, 2, 0, py, crx, srx, cyy, syy, ccx, scx, bodyRock, bodyDepth);
        placeBone(m.leftArm, 5, 2, 0, py, crx, srx, cyy, syy, ccx, scx, bodyRock, bodyDepth);
        placeBone(m.rightLeg, -1.9f, 12, 0, py, crx, srx, cyy, syy, ccx, scx, bodyRock, bodyDepth);
        placeBone(m.leftLeg, 1.9f, 12, 0, py, crx, srx, cyy, syy, ccx, scx, bodyRock, bodyDepth);

        // renderer body rotation, then per-bone exact rotations
        body(th, cyw, cr);
        // B already holds the body rotation here, so the local angles are what is added on top of
        // it and the six-argument tail is only the branch-choice hint.
        rot(m.body, bX - bend, 0, 0, th + bX - bend, cyw, cr);

        // follow works as a switch: above 0.5 the head takes the full body pitch, otherwise it
        // cancels 70% of it. With th = 1 the head gets local -0.7 and hint 0.3.
        float headX = follow > 0.5f ? 0f : -0.7f * th;
        rot(m.head, headX + hX, -hY, -hZ, th * (follow > 0.5f ? 1f : 0.3f) + hX,
                cyw - hY, cr - hZ);
        // Local pitch th*aimFrac - th plus the body's th gives a net th*aimFrac + lx, so aimFrac 1
        // keeps the arm with the body and 0 cancels the body pitch.
        rot(m.leftArm, th * aimFrac - th + lx, 0, -lz, th * aimFrac + lx, cyw, -lz + cr);
        rot(m.rightArm, th * aimFrac - th + rx, 0, -rz, th * aimFrac + rx, cyw, -rz + cr);

        // Legs keep the body pitch only when follow is on; otherwise a local -th cancels it.
        float legBase = follow > 0.5f ? th : 0f;
        rot(m.leftLeg, legBase - th + lLx + bend, 0, -lLz, legBase + lLx + bend, cyw, -lLz + cr);
        rot(m.rightLeg, legBase - th + rLx + bend, 0, -rLz, legBase + rLx + bend, cyw, -rLz + cr);
        m.leftLeg.z -= skew;
        m.rightLeg.z -= skew;

        // A missing or non-positive index 22 leaves the head at scale 1.
        float hs = p.length > 22 && p[22] > 0 ? p[22] : 1f;
        m.head.xScale = hs;
        m.head.yScale = hs;
        m.head.zScale = hs;
    }

    /** Scale the whole posed player (body, head, arms, legs) from the pose's scale + spin-squash fields. */
    public static void scaleWhole(PoseStack ps, float[] p) {
        // Needs at least 24 entries, otherwise nothing is scaled; a scale of 0.01 or less counts
        // as 1.
        if (p.length < 24) return;
        float scale = p[21] > 0.01f ? p[21] : 1f;
        float squash = Math.max(0f, Math.min(1f, p[23]));
        if (scale != 1f) ps.scale(scale, scale, scale);
        if (squash < 0.001f) return;
        // spin-squash about a body-pinned axis: pivot & axis from the solved body rotation
        float pivotY = -1.501f - p[19] / 16f;
        float th = p[11], zYaw = p[14], zRoll = p[13];
        Quaternionf r = new Quaternionf().rotationXYZ(th, -zYaw, -zRoll);
        // Squash 1 shrinks the axis to 0.05, squash 0.5 to 0.525.
        float sy = 1f - 0.95f * squash;
        // Translate, rotate, scale, inverse-rotate, translate back, so the squash runs along the
        // body's rotated z axis through the pivot.
        ps.translate(0f, pivotY, 0f);
        ps.mulPose(r);
        ps.scale(1f, 1f, sy);
        ps.mulPose(r.conjugate());
        ps.translate(0f, -pivotY, 0f);
    }

    /** Apply the 36 floats literally as {x,y,z,rx,ry,rz} per part: pos = initial rest + offset, rot absolute. */
    public static void applyRaw(PlayerModel m, float[] p) {
        // Part i uses entries 6i to 6i+5, so p must hold 36 floats.
        ModelPart[] parts = {m.head, m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg};
        for (int i = 0; i < parts.length; i++) {
            ModelPart part = parts[i];
            PartPose rest = part.getInitialPose();
            int k = i * 6;
            part.x = rest.x() + p[k];
            part.y = rest.y() + p[k + 1];
            part.z = rest.z() + p[k + 2];
            part.xRot = p[k + 3];
            part.yRot = p[k + 4];
            part.zRot = p[k + 5];
        }
    }

    // row-major world rotation from renderer intrinsics X (pitch), then Y (yaw), then Z (roll)
    private static final float[] B = new float[9], L = new float[9], M = new float[9];
    private static final float PI = (float) Math.PI, TAU = (float) (Math.PI * 2);

    private static void body(float x, float y, float z) { rot3(B, x, y, z); }

    /**
     * With all three angles zero the matrix is the identity.
     */
    private static void rot3(float[] o, float x, float y, float z) {
        float cx = (float) Math.cos(x), sx = (float) Math.sin(x);
        float cy = (float) Math.cos(y), sy = (float) Math.sin(y);
        float cz = (float) Math.cos(z), sz = (float) Math.sin(z);
        o[0] = cy * cz;                 o[1] = -cy * sz;                o[2] = sy;
        o[3] = cx * sz + sx * sy * cz;  o[4] = cx * cz - sx * sy * sz;  o[5] = -sx * cy;
        o[6] = sx * sz - cx * sy * cz;  o[7] = sx * cz + cx * sy * sz;  o[8] = cx * cy;
    }

    /**
     * Sets M = B·L, body rotation then local rotation; gx, gy, gz are the angles the result should
     * stay near.
     */
    private static void rot(ModelPart part, float lx, float ly, float lz, float gx, float gy, float gz) {
        rot3(L, lx, ly, lz);
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++)
            M[r * 3 + c] = B[r * 3] * L[c] + B[r * 3 + 1] * L[3 + c] + B[r * 3 + 2] * L[6 + c];

        // Euler (ZYX) extraction, preferring the branch whose angles are nearest targets (mod 2pi)
        float y = (float) Math.asin(Math.max(-1f, Math.min(1f, -M[6])));
        float x, z;
        // Near gimbal lock only x+z or x−z is defined, so z is pinned to its target and x is
        // solved from it.
        if (Math.abs(M[6]) > 0.9999f) { z = gz; x = gimbalX(z, M); }
        else { x = (float) Math.atan2(M[7], M[8]); z = (float) Math.atan2(M[3], M[0]); }

        float x1 = near(x, gx), y1 = near(y, gy), z1 = near(z, gz);
        // (x+π, π−y, z+π) describes the same rotation; after wrapping each angle near its target,
        // the set with the smaller summed distance wins, with ties going to the first.
        float x2 = near(x + PI, gx), y2 = near(PI - y, gy), z2 = near(z + PI, gz);
        if (Math.abs(x1 - gx) + Math.abs(y1 - gy) + Math.abs(z1 - gz)
                <= Math.abs(x2 - gx) + Math.abs(y2 - gy) + Math.abs(z2 - gz)) {
            part.xRot = x1; part.yRot = y1; part.zRot = z1;
        } else { part.xRot = x2; part.yRot = y2; part.zRot = z2; }
    }

    /**
     * Shifts v by whole turns toward ref, e.g. v = 0.1 and ref = 6.4 gives round(1.003) = 1, so
     * the result is 6.383.
     */
    private static float near(float v, float ref) { return v + TAU * Math.round((ref - v) / TAU); }

    private static float gimbalX(float z, float[] m) {
        float cz = (float) Math.cos(z), sz = (float) Math.sin(z), sy = -m[6];
        float sx = sy * (cz * m[1] + sz * m[4]);
        float cx = -sz * m[1] + cz * m[4];
        return (float) Math.atan2(sx, cx);
    }

    // world position: local offset rotated by R about a vertical pivot, then lowered by the rock and pushed back by the depth
    private static void placeBone(ModelPart part, float px, float py, float pz,
                                  float pivotY,
                                  float crx, float srx, float cyy, float syy, float ccx, float scx,
                                  float rockC, float depthC) {
        // When all angles are zero, the bone ends at (px, py − rockC, pz − depthC).
        float dx = px, dy = py - pivotY, dz = pz;
        float x1 = dx * crx - dy * srx, y1 = dx * srx + dy * crx, z1 = dz;      // R_z(cr)
        float x2 = x1 * cyy + z1 * syy, y2 = y1, z2 = -x1 * syy + z1 * cyy;     // R_y(cyw)
        float wx = x2, wy = y2 * ccx - z2 * scx, wz = y2 * scx + z2 * ccx;      // R_x(th)
        part.x = wx;
        part.y = wy + pivotY - rockC;
        part.z = wz - depthC;
    }
}
