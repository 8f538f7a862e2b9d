// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;

/** A stack of model transforms: each entry holds a pose matrix and its normal matrix. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        poses.addLast(last().copy());
    }

    public void popPose() {
        if (poses.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public void translate(float x, float y, float z) {
        last().translate(x, y, z);
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        last().scale(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        last().rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        last().mulPose(matrix);
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }

        public Matrix4f pose() {
            return pose;
        }

        public void setIdentity() {
            pose.identity();
            normal.identity();
        }

        public void translate(float x, float y, float z) {
            pose.translate(x, y, z);
        }

        public void scale(float x, float y, float z) {
            pose.scale(x, y, z);
            if (x == y && y == z) {
                // uniform scale: only a flip of sign matters for normals
                if (x < 0f) normal.scale(-1f);
            } else {
                float ix = 1f / x, iy = 1f / y, iz = 1f / z;
                float k = (float) Math.cbrt(Math.abs(ix * iy * iz));
                normal.scale(k * ix, k * iy, k * iz);
            }
        }

        public void rotate(Quaternionf rotation) {
            pose.rotate(rotation);
            normal.rotate(rotation);
        }

        public void mulPose(Matrix4fc matrix) {
            pose.mul(matrix);
            normal.mul(new Matrix3f(matrix).invert().transpose());
        }
    }
}
