// Stand-in for the game: only what the mod calls.
package net.minecraft.gizmos;

public class TextGizmo {
    public static class Style {
    }
}
