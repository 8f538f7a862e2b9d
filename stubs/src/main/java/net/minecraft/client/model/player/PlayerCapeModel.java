// Stand-in for the game: only what the mod calls.
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/** The cape: one plate hanging from the back of the player body. */
public class PlayerCapeModel extends PlayerModel {
    private final ModelPart cape;

    public PlayerCapeModel(ModelPart root) {
        super(root, false);
        this.cape = body.getChild("cape");
    }

    public static LayerDefinition createCapeLayer() {
        MeshDefinition mesh = PlayerModel.createMesh(CubeDeformation.NONE, false);
        PartDefinition body = mesh.getRoot().clearRecursively().getChild("body");
        body.addOrReplaceChild("cape",
                CubeListBuilder.create().texOffs(0, 0).addBox(-5.0F, 0.0F, -1.0F, 10.0F, 16.0F, 1.0F, CubeDeformation.NONE, 1.0F, 0.5F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 2.0F, 0.0F, (float) Math.PI, 0.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** Swings the cape back by the lean and flap, and sideways by the second lean. */
    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
        float side = state.capeLean2 / 2.0F * Mth.DEG_TO_RAD;
        cape.rotateBy(new Quaternionf()
                .rotateY(-(float) Math.PI)
                .rotateX((6.0F + state.capeLean / 2.0F + state.capeFlap) * Mth.DEG_TO_RAD)
                .rotateZ(side)
                .rotateY((float) Math.PI - side));
    }
}
