// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;

/**
 * Plain fields only; no living entity's data is copied in here.
 */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float scale = 1.0F;
    public float deathTime;
    public boolean isUpsideDown;
    public boolean hasRedOverlay;
    public boolean isInvisibleToPlayer;
    public Pose pose = Pose.STANDING;
    public Direction bedOrientation;
}
