// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.resources.Identifier;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/** The in-game HUD: chat, tab list, sidebar, the action-bar (overlay) message and the GUI tick counter. */
public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private final PlayerTabOverlay tabList;
    private int tickCount;
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
        this.tabList = new PlayerTabOverlay(minecraft);
        // The game's own HUD layers that draw something here; Fabric API's registry runs them in order.
        HudElementRegistry.setVanilla(VanillaHudElements.OVERLAY_MESSAGE, (g, t) -> extractOverlayMessage(g));
        HudElementRegistry.setVanilla(VanillaHudElements.CHAT, (g, t) -> extractChat(g));
        HudElementRegistry.setVanilla(VanillaHudElements.SCOREBOARD, (g, t) -> extractScoreboardSidebar(g));
        HudElementRegistry.setVanilla(VanillaHudElements.PLAYER_LIST, (g, t) -> extractTabList(g));
    }

    public ChatComponent getChat() { return chat; }
    public PlayerTabOverlay getTabList() { return tabList; }
    public int getGuiTicks() { return tickCount; }

    /** The action-bar message, shown for 60 ticks. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored in this stub; the game uses it to cycle the message colour while
        // it shows.
        overlayMessageString = message;
        overlayMessageTime = 60;
    }

    public void tick() {
        tickCount++;
        if (overlayMessageTime > 0) overlayMessageTime--;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (minecraft.options.hideGui) return;
        HudElementRegistry.render(graphics, deltaTracker);
    }

    private void extractOverlayMessage(GuiGraphicsExtractor graphics) {
        if (overlayMessageString == null || overlayMessageTime <= 0) return;
        // Drawn in solid white for every remaining tick in this stub; the game fades the message
        // out over its last ticks.
        graphics.centeredText(minecraft.font, overlayMessageString, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
    }

    private void extractChat(GuiGraphicsExtractor graphics) {
        boolean focused = minecraft.screen instanceof ChatScreen;
        chat.extractRenderState(graphics, minecraft.font, graphics.mouseX(), graphics.mouseY(), tickCount,
                focused ? ChatComponent.DisplayMode.FOREGROUND : ChatComponent.DisplayMode.BACKGROUND, focused);
    }

    /** The player list while its key is held, in a world with a connection. */
    private void extractTabList(GuiGraphicsExtractor graphics) {
        // The game hides the list in a local world with one listed player and no list objective;
        // this stub shows it whenever the key is held.
        if (minecraft.level == null || minecraft.getConnection() == null || !minecraft.options.keyPlayerList.isDown()) return;
        Scoreboard scoreboard = minecraft.level.getScoreboard();
        tabList.extractRenderState(graphics, graphics.guiWidth(), scoreboard, scoreboard.getDisplayObjective(DisplaySlot.LIST));
    }

    /**
     * The sidebar objective (the player's team colour slot first) at the right edge, vertically
     * centred: the title over one row per score, highest first, at most 15, name left and score right.
     */
    private void extractScoreboardSidebar(GuiGraphicsExtractor graphics) {
        if (minecraft.level == null || minecraft.player == null) return;
        Scoreboard scoreboard = minecraft.level.getScoreboard();
        PlayerTeam team = scoreboard.getPlayersTeam(minecraft.player.getScoreboardName());
        DisplaySlot teamSlot = team == null ? null : DisplaySlot.teamColorToSlot(team.getColor());
        Objective objective = teamSlot == null ? null : scoreboard.getDisplayObjective(teamSlot);
        if (objective == null) objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        if (objective == null) return;
        Font font = minecraft.font;
        NumberFormat format = objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
        List<PlayerScoreEntry> rows = scoreboard.listPlayerScores(objective).stream()
                .filter(e -> !e.isHidden())
                .sorted(Comparator.comparingInt(PlayerScoreEntry::value).reversed()
                        .thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER))
                .limit(15).toList();
        Component title = objective.getDisplayName();
        int width = font.width(title), colon = font.width(": ");
        List<Component> names = new ArrayList<>(), scores = new ArrayList<>();
        for (PlayerScoreEntry e : rows) {
            Component name = PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(e.owner()), e.ownerName());
            Component score = e.formatValue(format);
            names.add(name);
            scores.add(score);
            int sw = font.width(score);
            width = Math.max(width, font.width(name) + (sw > 0 ? colon + sw : 0));
        }
        int total = rows.size() * 9;
        int bottom = graphics.guiHeight() / 2 + total / 3, top = bottom - total;
        int left = graphics.guiWidth() - width - 3, right = graphics.guiWidth() - 1;
        graphics.fill(left - 2, top - 10, right, top - 1, minecraft.options.getBackgroundColor(0.4f));
        graphics.fill(left - 2, top - 1, right, bottom, minecraft.options.getBackgroundColor(0.3f));
        graphics.text(font, title, left + width / 2 - font.width(title) / 2, top - 9, 0xFFFFFFFF, false);
        for (int i = 0; i < rows.size(); i++) {
            int y = top + i * 9;
            graphics.text(font, names.get(i), left, y, 0xFFFFFFFF, false);
            graphics.text(font, scores.get(i), right - font.width(scores.get(i)), y, 0xFFFFFFFF, false);
        }
    }

    /** A full-screen texture (pumpkin blur, powder snow) at the given alpha. */
    private void extractTextureOverlay(GuiGraphicsExtractor graphics, Identifier texture, float alpha) {
        int color = (Math.round(alpha * 255) & 0xFF) << 24 | 0xFFFFFF;
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 0f, 0f, graphics.guiWidth(), graphics.guiHeight(),
                graphics.guiWidth(), graphics.guiHeight(), color);
    }

    /** Subtitles drawn after the screen; there is no sound system here, so there are none. */
    public void extractDeferredSubtitles() {
    }
}
