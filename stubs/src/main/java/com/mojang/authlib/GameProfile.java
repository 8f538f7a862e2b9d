// Stand-in for the game: only what the mod calls.
package com.mojang.authlib;

import java.util.UUID;

/** An account: its UUID and name. */
public record GameProfile(UUID id, String name) {
}
