// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** What an entity renderer draws in one frame, copied out of the entity. */
public class EntityRenderState {
    public static final int NO_OUTLINE = 0;

    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean isDiscrete;
    public boolean displayFireAnimation;
    public int lightCoords = 0xF000F0;
    public int outlineColor = NO_OUTLINE;
    public Component nameTag;
    public Vec3 nameTagAttachment;
    public Component scoreText;
    public float shadowRadius;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    /** One patch of the shadow, relative to the entity. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
