// Stand-in for the game: only what the mod calls.
package net.minecraft.gizmos;

/** Settings of one emitted gizmo. */
public class GizmoProperties {
    private boolean alwaysOnTop;

    /** Drawn through blocks. */
    public GizmoProperties setAlwaysOnTop() {
        alwaysOnTop = true;
        return this;
    }
}
