// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

import java.util.UUID;

/** The signed-in account: player name and profile id. */
public class User {
    private final String name;
    private final UUID profileId;

    /**
     * The game's User also holds an access token.
     */
    public User(String name, UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    public String getName() { return name; }

    public UUID getProfileId() { return profileId; }
}
