// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.debug.DebugRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Draws the world. Nothing is drawn here, so there are no chunk meshes to rebuild or targets to resize. */
public class LevelRenderer {
    private final DebugRenderer debugRenderer = new DebugRenderer();

    /** The level seen through the camera: only the frame's gizmos, new each frame, emitted by the debug renderer around it. */
    public void renderLevel(Camera camera, float partialTick) {
        Gizmos.newFrame();
        Vec3 at = camera.position();
        debugRenderer.emitGizmos(at.x, at.y, at.z, partialTick);
    }

    public void allChanged() {
    }

    public void resize(int width, int height) {
    }

    /**
     * Draws the outline of the block the player looks at: the twelve edges of every box of its
     * shape as lines of the given colour (ARGB) and width, relative to the camera.
     */
    public void renderHitOutline(PoseStack poseStack, VertexConsumer buffer, double camX, double camY, double camZ,
                                 BlockPos pos, VoxelShape shape, int color, float lineWidth) {
        PoseStack.Pose pose = poseStack.last();
        double ox = pos.getX() - camX, oy = pos.getY() - camY, oz = pos.getZ() - camZ;
        // Each box's own twelve edges are drawn, so edges inside a shape built from several boxes
        // show too, unlike the game, which draws the edges of the merged shape.
        for (AABB b : shape.toAabbs()) {
            double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
            for (int i = 0; i < 2; i++)
                for (int j = 0; j < 2; j++) {
                    edge(pose, buffer, ox + b.minX, oy + ys[i], oz + zs[j], ox + b.maxX, oy + ys[i], oz + zs[j], color, lineWidth);
                    edge(pose, buffer, ox + xs[i], oy + b.minY, oz + zs[j], ox + xs[i], oy + b.maxY, oz + zs[j], color, lineWidth);
                    edge(pose, buffer, ox + xs[i], oy + ys[j], oz + b.minZ, ox + xs[i], oy + ys[j], oz + b.maxZ, color, lineWidth);
                }
        }
    }

    private static void edge(PoseStack.Pose pose, VertexConsumer buffer, double x0, double y0, double z0,
                             double x1, double y1, double z1, int color, float lineWidth) {
        float dx = (float) (x1 - x0), dy = (float) (y1 - y0), dz = (float) (z1 - z0);
        float len = Math.max(1e-6F, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        for (int k = 0; k < 2; k++) {
            buffer.addVertex(pose, (float) (k == 0 ? x0 : x1), (float) (k == 0 ? y0 : y1), (float) (k == 0 ? z0 : z1))
                    .setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24)
                    .setNormal(pose, dx / len, dy / len, dz / len)
                    .setLineWidth(lineWidth);
        }
    }
}
