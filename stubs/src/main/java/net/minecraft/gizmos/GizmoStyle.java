// Stand-in for the game: only what the mod calls.
package net.minecraft.gizmos;

/** Outline color and width, and fill color (0 = none), of a gizmo shape. */
public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle strokeAndFill(int stroke, float strokeWidth, int fill) {
        return new GizmoStyle(stroke, strokeWidth, fill);
    }

    public static GizmoStyle fill(int fill) {
        return new GizmoStyle(0, 0.0F, fill);
    }
}
