// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

/** The player list (Tab): header, one row per online player (head + name), footer. */
public class PlayerTabOverlay {
    private final Minecraft minecraft;
    private Component header;
    private Component footer;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Component getNameForDisplay(PlayerInfo info) {
        // The game prefers the server-sent tab-list display name and team formatting; this stub
        // always shows the profile name.
        return Component.literal(info.getProfile().name());
    }

    /** The listed players in list order (by name), at most 80. */
    private List<PlayerInfo> getPlayerInfos() {
        List<PlayerInfo> players = new ArrayList<>(minecraft.getConnection().getListedOnlinePlayers());
        // The game also orders by game mode and team, not by name alone.
        players.sort(Comparator.comparing(p -> p.getProfile().name()));
        return players.size() > 80 ? players.subList(0, 80) : players;
    }

    /** The latency bars at the right end of a row: 5 bars under 150 ms down to 1, unknown below 0. */
    protected void extractPingIcon(GuiGraphicsExtractor graphics, int width, int x, int y, PlayerInfo info) {
        int ms = info.getLatency();
        String bars = ms < 0 ? "ping_unknown" : ms < 150 ? "ping_5" : ms < 300 ? "ping_4" : ms < 600 ? "ping_3"
                : ms < 1000 ? "ping_2" : "ping_1";
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("icon/" + bars),
                x + width - 11, y, 10, 8);
    }

    public void setHeader(Component header) { this.header = header; }
    public void setFooter(Component footer) { this.footer = footer; }

    public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, Scoreboard scoreboard, Objective objective) {
        // Unlike the game, this ignores scoreboard and objective and always lays players out in a
        // single column.
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) return;
        Font font = minecraft.font;
        List<PlayerInfo> players = getPlayerInfos();
        List<Component> names = new ArrayList<>();
        int rowW = 0;
        for (PlayerInfo p : players) {
            Component name = getNameForDisplay(p);
            names.add(name);
            // head, name, then the 13 px ping column (10 px icon and its gap)
            rowW = Math.max(rowW, 9 + font.width(name) + 13);
        }
        int x = screenWidth / 2 - rowW / 2;
        int y = 10;
        if (header != null) {
            for (FormattedCharSequence line : font.split(header, screenWidth - 50)) {
                graphics.centeredText(font, line, screenWidth / 2, y, 0xFFFFFFFF);
                y += font.lineHeight;
            }
            y++;
        }
        graphics.fill(x - 1, y - 1, x + rowW + 1, y + players.size() * 9, Integer.MIN_VALUE);
        for (int i = 0; i < players.size(); i++) {
            graphics.fill(x, y, x + rowW, y + 8, 0x20FFFFFF);
            PlayerFaceExtractor.extractRenderState(graphics, players.get(i).getSkin().body().texturePath(), x, y, 8, true, false, -1);
            graphics.text(font, names.get(i), x + 9, y, 0xFFFFFFFF);
            extractPingIcon(graphics, rowW, x, y, players.get(i));
            y += 9;
        }
        if (footer != null) {
            y++;
            for (FormattedCharSequence line : font.split(footer, screenWidth - 50)) {
                graphics.centeredText(font, line, screenWidth / 2, y, 0xFFFFFFFF);
                y += font.lineHeight;
            }
        }
    }
}
