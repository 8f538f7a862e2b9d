// Stand-in for the game: only what the mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** The definition of a part: its boxes, rest pose and named child definitions. */
public class PartDefinition {
    private CubeListBuilder cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(CubeListBuilder cubes, PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        PartDefinition old = children.put(name, child);
        // a replaced part keeps the children it had
        if (old != null) child.children.putAll(old.children);
        return child;
    }

    public PartDefinition getChild(String name) {
        PartDefinition child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Drops the boxes of this part and of every descendant, keeping the tree and poses. */
    public PartDefinition clearRecursively() {
        cubes = CubeListBuilder.create();
        for (PartDefinition child : children.values()) child.clearRecursively();
        return this;
    }

    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        for (Map.Entry<String, PartDefinition> e : children.entrySet()) {
            baked.put(e.getKey(), e.getValue().bake(texWidth, texHeight));
        }
        // texWidth and texHeight go unused in this stub, whose cubes carry no texture coordinates.
        // The game's bake uses them to work out each face's UVs.
        ModelPart part = new ModelPart(cubes.bake(), baked);
        part.setInitialPose(partPose);
        part.loadPose(partPose);
        return part;
    }
}
