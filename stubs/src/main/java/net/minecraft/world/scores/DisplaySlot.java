// Stand-in for the game: only what the mod calls.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;

public enum DisplaySlot {
    LIST, SIDEBAR, BELOW_NAME,
    TEAM_BLACK, TEAM_DARK_BLUE, TEAM_DARK_GREEN, TEAM_DARK_AQUA, TEAM_DARK_RED, TEAM_DARK_PURPLE,
    TEAM_GOLD, TEAM_GRAY, TEAM_DARK_GRAY, TEAM_BLUE, TEAM_GREEN, TEAM_AQUA, TEAM_RED,
    TEAM_LIGHT_PURPLE, TEAM_YELLOW, TEAM_WHITE;

    /** The team sidebar slot for a team colour, or null for a format code that is no colour. */
    public static DisplaySlot teamColorToSlot(ChatFormatting color) {
        // Null gives null here, unlike Minecraft, whose switch over the colour throws.
        if (color == null) return null;
        for (DisplaySlot s : values()) if (s.name().equals("TEAM_" + color.name())) return s;
        return null;
    }
}
