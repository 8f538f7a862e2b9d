// Stand-in for the game: only what the mod calls.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Debug shapes drawn in the world for one frame. Nothing is drawn here: the shapes emitted since the
 * frame began are kept until the next frame ({@link #emitted()}); each call returns its properties.
 */
public class Gizmos {
    public record Line(Vec3 from, Vec3 to, int color, float width) {}
    public record Rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style) {}
    public record Cuboid(BlockPos pos, GizmoStyle style) {}
    public record Text(String text, Vec3 pos, TextGizmo.Style style) {}

    private static final List<Record> FRAME = new ArrayList<>();

    /** A new frame: the last frame's shapes are dropped. */
    public static void newFrame() {
        FRAME.clear();
    }

    /** The shapes emitted in this frame, in order. */
    public static List<Record> emitted() {
        return Collections.unmodifiableList(FRAME);
    }

    private static GizmoProperties emit(Record shape) {
        FRAME.add(shape);
        return new GizmoProperties();
    }

    public static GizmoProperties line(Vec3 from, Vec3 to, int color, float width) {
        return emit(new Line(from, to, color, width));
    }

    public static GizmoProperties rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style) {
        return emit(new Rect(a, b, c, d, style));
    }

    public static GizmoProperties cuboid(BlockPos pos, GizmoStyle style) {
        return emit(new Cuboid(pos.immutable(), style));
    }

    public static GizmoProperties billboardText(String text, Vec3 pos, TextGizmo.Style style) {
        return emit(new Text(text, pos, style));
    }
}
