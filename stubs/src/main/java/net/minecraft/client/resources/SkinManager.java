// Stand-in for the game: only what the mod calls.
package net.minecraft.client.resources;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.PlayerSkin;

/** Skins by profile id. Nothing is downloaded here: only skins put in are known. */
public class SkinManager {
    private final Map<UUID, PlayerSkin> skins = new HashMap<>();

    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        return CompletableFuture.completedFuture(Optional.ofNullable(skins.get(profile.id())));
    }
}
