// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How submitted geometry is drawn: a named setup and the texture it samples. */
public class RenderType {
    private final String name;
    private final Identifier texture;

    public RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
