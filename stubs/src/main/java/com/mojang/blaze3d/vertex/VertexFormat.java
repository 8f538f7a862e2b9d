// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A named list of vertex elements. */
public class VertexFormat {
    private final List<String> elements;

    public VertexFormat(List<String> elements) {
        this.elements = List.copyOf(elements);
    }

    public enum Mode {
        QUADS
    }
}
