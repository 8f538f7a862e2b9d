// Stand-in for the game: only what the mod calls.
package net.minecraft.client.model.geom.builders;

/** How much a box grows on each side beyond its nominal size. */
public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    final float growX;
    final float growY;
    final float growZ;

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    public CubeDeformation(float growX, float growY, float growZ) {
        this.growX = growX;
        this.growY = growY;
        this.growZ = growZ;
    }

    public CubeDeformation extend(float amount) {
        return new CubeDeformation(growX + amount, growY + amount, growZ + amount);
    }
}
