// Stand-in for the game: only what the mod calls.
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0f, 0f);

    /**
     * Both values are dropped, unlike Minecraft's Vec2, which keeps them in its x and y fields.
     */
    public Vec2(float x, float y) {
    }
}
