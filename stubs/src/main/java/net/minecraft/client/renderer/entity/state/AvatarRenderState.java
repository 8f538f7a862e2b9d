// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    /** The entity id of the avatar this state was extracted from. */
    public int id;
    public PlayerSkin skin;
    public boolean isSpectator;
    public boolean showExtraEars;
    public boolean showCape;
    public float capeFlap;
    public float capeLean;
    public float capeLean2;
}
