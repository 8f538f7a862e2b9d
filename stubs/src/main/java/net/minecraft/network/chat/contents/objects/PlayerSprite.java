// Stand-in for the game: only what the mod calls.
package net.minecraft.network.chat.contents.objects;

import net.minecraft.world.item.component.ResolvableProfile;

/** A player's head drawn inline in text. */
public record PlayerSprite(ResolvableProfile player, boolean hat) {
}
