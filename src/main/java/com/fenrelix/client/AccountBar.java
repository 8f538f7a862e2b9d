package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenrelix.client.mixin.ScreenInvoker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * The title-screen account bar: top-right head opening {@link AccountScreen}. Switching
 * means quitting and relaunching as a different account.
 * <p>
 * On quit we hand {@code noway-switch.json} (in the config dir) to the No Way launcher. The
 * launcher heartbeats {@code noway-launcher.json}; switching is only offered while that file is fresh.
 * </p>
 */
public final class AccountBar {
    private static final Gson GSON = new Gson();
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    /** Accounts the No Way launcher manages (owned by it, only read here). */
    static final Path ACCOUNTS = DIR.resolve("noway-accounts.json");
    /** Handoff to the launcher: relaunch as this account, joining this server. */
    static final Path SWITCH = DIR.resolve("noway-switch.json");
    /** Heartbeat from the launcher, holding the time it last beat. */
    static final Path ALIVE = DIR.resolve("noway-launcher.json");
    /** Last server joined, for pre-filling the picker. */
    static final Path LAST = DIR.resolve("noway-lastserver.txt");

    static final int SIZE = 26;
    static final int GAP = 4;
    static final int EDGE = 6;

    /** A launcher-managed account: its name plus its UUID. */
    public record Acc(String name, UUID id) {}

    /**
     * Finished skins by UUID; entries are never removed, so each account's skin is fetched at most
     * once per session.
     */
    private static final Map<UUID, PlayerSkin> SKINS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * UUIDs whose fetch has started. A failed or empty fetch leaves the id here, so it is not
     * retried and the default skin stays.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    /**
     * The account's skin, fetched once in the background by UUID.
     * Falls back to the default UUID skin until it arrives.
     */
    public static PlayerSkin skin(UUID id, String name) {
        PlayerSkin have = SKINS.get(id);
        if (have != null) return have;
        var mc = net.minecraft.client.Minecraft.getInstance();
        // add() is true only for the first caller, so concurrent calls for one UUID start one
        // fetch.
        if (PENDING.add(id)) {
            java.util.concurrent.CompletableFuture.runAsync(() -> {
                try {
                    var r = mc.services().sessionService().fetchProfile(id, false);
                    if (r != null) {
                        mc.getSkinManager().get(r.profile())
                          .thenAccept(o -> o.ifPresent(sk -> SKINS.put(id, sk)));
                    }
                } catch (Exception ignored) {}
            });
        }
        // Also returned on the call that started the fetch; later calls get the cached skin once
        // it lands.
        return DefaultPlayerSkin.get(id);
    }

    /** The accounts the No Way launcher holds, in order. Empty if the file is missing or unreadable. */
    public static List<Acc> accounts() {
        List<Acc> out = new ArrayList<>();
        try {
            // Any missing key, null or bad id throws out of the loop; accounts read before it are
            // still returned.
            JsonObject j = GSON.fromJson(Files.readString(ACCOUNTS), JsonObject.class);
            for (JsonElement e : j.getAsJsonArray("list")) {
                JsonObject a = e.getAsJsonObject();
                // Dashes are stripped and re-inserted as 8-4-4-4-rest, so both the dashed and the
                // 32-digit form parse: 32 hex digits become 8-4-4-4-12.
                String raw = a.get("id").getAsString().replace("-", "");
                UUID id = UUID.fromString(
                        raw.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)",
                                "$1-$2-$3-$4-$5"));
                out.add(new Acc(a.get("name").getAsString(), id));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** True while the launcher's heartbeat is less than 15 seconds old. */
    public static boolean launcherAlive() {
        try {
            JsonObject h = GSON.fromJson(Files.readString(ALIVE), JsonObject.class);
            // "t" is compared as epoch milliseconds; a beat 20,000 ms old gives false, as does a
            // missing file or key.
            return System.currentTimeMillis() - h.get("t").getAsLong() < 15_000L;
        } catch (Exception e) {
            return false;
        }
    }

    /** Last server added/joined, to pre-fill the switch picker. */
    public static String lastServer() {
        try { return Files.readString(LAST).trim(); } catch (Exception e) { return ""; }
    }

    public static void rememberServer(String ip) {
        try {
            // Null or blank input leaves the previous file untouched.
            if (ip != null && !ip.isBlank()) Files.writeString(LAST, ip.trim());
        } catch (Exception ignored) {}
    }

    /**
     * Hand off to the launcher and quit; the launcher relaunches as {@code a}, joining
     * {@code server} (blank = menu). Does nothing if the handoff file can't be written.
     */
    public static void switchTo(net.minecraft.client.Minecraft mc, Acc a, String server) {
        JsonObject j = new JsonObject();
        j.addProperty("name", a.name());
        j.addProperty("server", server == null ? "" : server.trim());
        // Only the name and server are handed off. The game stops only after the write succeeds;
        // otherwise it keeps running.
        try { Files.writeString(SWITCH, GSON.toJson(j)); } catch (Exception e) { return; }
        mc.stop();
    }

    public static void hook() {
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (!(screen instanceof TitleScreen)) return;
            // Bell is rightmost: bx = w - 6 - 26, so at w = 427 it is 395, and the head sits at
            // 395 - 4 - 26 = 365.
            int bx = w - EDGE - SIZE;
            int hx = bx - GAP - SIZE;
            // Two transparent buttons: the head opens AccountScreen, the bell opens BellScreen.
            // Overlay stamps the glyph on top of each.
            Button head = Button
                .builder(Component.empty(), b -> mc.setScreen(new AccountScreen(screen)))
                .bounds(hx, EDGE, SIZE, SIZE)
                .build();
            Button bell = Button
                .builder(Component.empty(), b -> mc.setScreen(new BellScreen(screen)))
                .bounds(bx, EDGE, SIZE, SIZE)
                .build();
            ((ScreenInvoker) screen).noway$addWidget(head);
            ((ScreenInvoker) screen).noway$addWidget(bell);
            // Registered on each init of the title screen; drawn after the screen, so the glyphs
            // sit above the transparent buttons.
            ScreenEvents.afterExtract(screen).register((s, g, mx, my, dt) ->
                    overlay(mc, g, hx, bx));
        });
    }

    private static final String[] BELL = {
        "....XX....", "...XXXX...", "..XXXXXX..", "..XXXXXX..", "..XXXXXX..",
        ".XXXXXXXX.", ".XXXXXXXX.", "XXXXXXXXXX", "..........", "....XX...."
    };

    private static void overlay(net.minecraft.client.Minecraft mc, GuiGraphicsExtractor g, int hx, int bx) {
        net.minecraft.client.User u = mc.getUser();
        // An 18-pixel face inset 4 centres in the 26-pixel button: y = EDGE 6 + 4 = 10.
        PlayerFaceExtractor.extractRenderState(g, skin(u.getProfileId(), u.getName()), hx + 4, 10, 18);
        // Bell glyph centered horizontally on its button.
        int ox = bx + (SIZE - 10) / 2 + 0;
        int oy = 14;
        MenuIcons.draw(g, "bell", ox, oy, 0xFFE4E4EA);

    }
}
