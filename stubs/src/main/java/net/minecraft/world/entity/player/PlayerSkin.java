// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

/** A player's textures; cape and elytra may be null. */
public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
                         PlayerModelType model, boolean secure) {
}
