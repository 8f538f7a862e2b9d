// Stand-in for the game: only what the mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

/** Collects the boxes of one part; texOffs sets the texture origin of the boxes that follow. */
public class CubeListBuilder {
    private final List<Box> boxes = new ArrayList<>();
    private int texU;
    private int texV;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        return addBox(x, y, z, w, h, d, grow, 1.0F, 1.0F);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow,
            float texScaleU, float texScaleV) {
        // texScaleU and texScaleV are ignored in this stub. The game's builder uses them to scale
        // the box's texture mapping.
        boxes.add(new Box(texU, texV, x, y, z, w, h, d, grow));
        return this;
    }

    List<ModelPart.Cube> bake() {
        List<ModelPart.Cube> out = new ArrayList<>(boxes.size());
        for (Box b : boxes) {
            out.add(new ModelPart.Cube(b.u, b.v,
                    b.x - b.grow.growX, b.y - b.grow.growY, b.z - b.grow.growZ,
                    b.x + b.w + b.grow.growX, b.y + b.h + b.grow.growY, b.z + b.d + b.grow.growZ));
        }
        return out;
    }

    private record Box(int u, int v, float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
    }
}
