// Stand-in for the game: only what the mod calls.
package net.minecraft.gizmos;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Debug shapes drawn in the world for one frame. Nothing is drawn here; each call returns its properties. */
public class Gizmos {
    public static GizmoProperties line(Vec3 from, Vec3 to, int color, float width) {
        return new GizmoProperties();
    }

    public static GizmoProperties rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style) {
        return new GizmoProperties();
    }

    public static GizmoProperties cuboid(BlockPos pos, GizmoStyle style) {
        return new GizmoProperties();
    }

    public static GizmoProperties billboardText(String text, Vec3 pos, TextGizmo.Style style) {
        return new GizmoProperties();
    }
}
