// Stand-in for the game: only what the mod calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** The built-in skins, picked from the profile id when a player has no skin of their own. */
public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final PlayerSkin[] SKINS = new PlayerSkin[NAMES.length * 2];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            SKINS[i] = create(NAMES[i], PlayerModelType.SLIM);
            SKINS[NAMES.length + i] = create(NAMES[i], PlayerModelType.WIDE);
        }
    }

    private static PlayerSkin create(String name, PlayerModelType model) {
        String path = "entity/player/" + (model == PlayerModelType.SLIM ? "slim/" : "wide/") + name;
        ClientAsset.Texture body = new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace(path),
                Identifier.withDefaultNamespace("textures/" + path + ".png"));
        return new PlayerSkin(body, null, null, model, true);
    }

    /** The default skin for this id; the same id always gets the same skin. */
    public static PlayerSkin get(UUID id) {
        return SKINS[Math.floorMod(id.hashCode(), SKINS.length)];
    }
}
