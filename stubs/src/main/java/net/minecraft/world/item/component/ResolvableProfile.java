// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

/** A player profile used for a head, here always already resolved. */
public final class ResolvableProfile {
    /**
     * Drops the profile; the game's class keeps it.
     */
    private ResolvableProfile(GameProfile profile) {
    }

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile);
    }
}
