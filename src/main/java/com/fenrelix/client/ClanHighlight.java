/*
 * Keeps a list of clan names stored as a JSON array in the config directory, loaded once when the
 * class initialises, and decides whether a player name is a clan mate so a coloured marker can be
 * prepended. is checks the list first and then, with the team flag, whether both players share a
 * scoreboard team. module builds the module whose custom action opens a NameListScreen editing
 * NAMES, with save as its callback.
 */
package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Clan highlight: members of your own clan get a coloured marker in front of
 * their name tag and in the tab list. "Option": everyone on your own scoreboard
 * team is a clan mate automatically.
 */
public final class ClanHighlight {
    private ClanHighlight() {}

    public static final List<String> NAMES = new ArrayList<>();
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("noway-clan.json");
    private static final Gson GSON = new Gson();

    static {
        try {
            if (Files.exists(FILE)) {
                List<String> l =
                        GSON.fromJson(Files.readString(FILE), new TypeToken<List<String>>() {}.getType());
                if (l != null) {
                    NAMES.addAll(l);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Write failures are ignored; the in-memory list stays as edited.
     */
    public static void save() {
        try {
            Files.writeString(FILE, GSON.toJson(NAMES));
        } catch (Exception ignored) {
        }
    }

    public static Modules.Module module() {
        Modules.Module m = new Modules.Module(
                        "clanhighlight",
                        "Clan Highlight",
                        "Your clan mates get a coloured marker in the name tag and in the tab list "
                                + "(gear = the list; option: everyone on your scoreboard team)",
                        true)
                .flag("team", true);
        // Opens the editor over NAMES, passing the current screen so it can return there.
        m.custom = () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new NameListScreen(
                    mc.screen,
                    "CLAN HIGHLIGHT",
                    "Players on this list are marked. ADD or Enter adds the name.",
                    NAMES,
                    ClanHighlight::save));
        };
        return m;
    }

    public static int color() {
        // An exactly white accent falls back to a fixed green.
        return Theme.accent == 0xFFFFFF ? 0x34D96B : Theme.accent;
    }

    public static boolean is(String name) {
        Modules.Module m = Modules.byId("clanhighlight");
        if (!m.active() || name == null) {
            return false;
        }
        // The queried name is lowercased, so only list entries stored in lower case can match.
        String n = name.toLowerCase(Locale.ROOT);
        Minecraft mc = Minecraft.getInstance();
        // never mark yourself
        if (mc.player != null && n.equals(mc.player.getName().getString().toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (NAMES.contains(n)) {
            return true;
        }
        // With the team option, a player with no team matches nobody, even others without a team.
        if (m.flag("team") && mc.level != null && mc.player != null) {
            Scoreboard sb = mc.level.getScoreboard();
            PlayerTeam mine = sb.getPlayersTeam(mc.player.getName().getString());
            // Team lookup uses the name as given, not the lowercased copy.
            return mine != null && mine == sb.getPlayersTeam(name);
        }
        return false;
    }

    /** Marker prepended to the name when this player is a clan mate. */
    public static MutableComponent mark(Component name) {
        // Prefixes a diamond and a space in the clan colour to the original name.
        return Component.literal("\u25c6 ").withColor(color()).append(name);
    }
}
