// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import net.minecraft.resources.Identifier;

/** Ids of the game's own HUD layers, in drawing order. */
public final class VanillaHudElements {
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");
    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");
    public static final Identifier HELD_ITEM_TOOLTIP = Identifier.withDefaultNamespace("held_item_tooltip");
    public static final Identifier MOB_EFFECTS = Identifier.withDefaultNamespace("mob_effects");
    public static final Identifier BOSS_BAR = Identifier.withDefaultNamespace("boss_bar");
    public static final Identifier SCOREBOARD = Identifier.withDefaultNamespace("scoreboard");
    public static final Identifier OVERLAY_MESSAGE = Identifier.withDefaultNamespace("overlay_message");
    public static final Identifier TITLE_AND_SUBTITLE = Identifier.withDefaultNamespace("title_and_subtitle");
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");
    public static final Identifier PLAYER_LIST = Identifier.withDefaultNamespace("player_list");
    public static final Identifier SUBTITLES = Identifier.withDefaultNamespace("subtitles");

    /**
     * Fabric API names more game layers, such as the health, food and armor bars; only these
     * eleven exist here.
     */
    static final List<Identifier> ORDER = List.of(CROSSHAIR, HOTBAR, HELD_ITEM_TOOLTIP, MOB_EFFECTS, BOSS_BAR,
            SCOREBOARD, OVERLAY_MESSAGE, TITLE_AND_SUBTITLE, CHAT, PLAYER_LIST, SUBTITLES);

    private VanillaHudElements() {}
}
