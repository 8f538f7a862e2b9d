// Stand-in for the game: only what the mod calls.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

/**
 * Holds only the profile; authlib's record also carries the profile's actions.
 */
public record ProfileResult(GameProfile profile) {
}
