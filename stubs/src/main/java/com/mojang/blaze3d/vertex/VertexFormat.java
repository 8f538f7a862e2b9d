// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A named list of vertex elements. */
public class VertexFormat {
    public VertexFormat(List<String> elements) {
    }

    public enum Mode {
        QUADS
    }
}
