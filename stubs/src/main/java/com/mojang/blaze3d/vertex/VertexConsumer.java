// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.vertex;

/** Receives vertices; setters return this consumer so calls chain. */
public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);

    /** Width of the line this vertex belongs to; consumers that draw no lines ignore it. */
    default VertexConsumer setLineWidth(float width) {
        return this;
    }
}
