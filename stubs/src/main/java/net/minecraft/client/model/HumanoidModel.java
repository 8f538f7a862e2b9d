// Stand-in for the game: only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;

/** Head (with hat), body, two arms and two legs. */
public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.hat = head.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** Head follows the look angles; arms and legs swing with the walk animation. */
    @Override
    public void setupAnim(T state) {
        // This stub poses only the head look, the walk swing and crouching. The game's
        // HumanoidModel also poses the arms for held items and attacks, and handles swimming and
        // riding.
        super.setupAnim(state);
        head.yRot = state.yRot * Mth.DEG_TO_RAD;
        head.xRot = state.xRot * Mth.DEG_TO_RAD;
        float pos = state.walkAnimationPos;
        float speed = state.walkAnimationSpeed;
        rightArm.xRot = Mth.cos(pos * 0.6662F + (float) Math.PI) * speed;
        leftArm.xRot = Mth.cos(pos * 0.6662F) * speed;
        rightLeg.xRot = Mth.cos(pos * 0.6662F) * 1.4F * speed;
        leftLeg.xRot = Mth.cos(pos * 0.6662F + (float) Math.PI) * 1.4F * speed;
        if (state.isCrouching) {
            body.xRot = 0.5F;
            body.y = 3.2F;
            head.y = 4.2F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            rightArm.y = 5.2F;
            leftArm.y = 5.2F;
            rightLeg.z = 4.0F;
            leftLeg.z = 4.0F;
            rightLeg.y = 12.2F;
            leftLeg.y = 12.2F;
        }
    }
}
