// Stand-in for the game: only what the mod calls.
package com.mojang.authlib.minecraft;

import java.util.UUID;

import com.mojang.authlib.yggdrasil.ProfileResult;

/** Looks up account profiles. */
public interface MinecraftSessionService {
    /** The profile for the id, or null when it is unknown. */
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);
}
