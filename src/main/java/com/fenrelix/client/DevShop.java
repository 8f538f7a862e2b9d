package com.fenrelix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Dev commands for the shops and the purchase path.
 *
 *  With {@code fakebuy on} this plays the launcher: it watches for
 *  {@code noway-buy.json} and {@code noway-coins.json}, settles against the
 *  wallet in {@code noway-emotes.json}, and answers in
 *  {@code noway-buy-result.json} / {@code noway-coins-result.json}. */
final class DevShop {
    private static final Logger LOG = LoggerFactory.getLogger("Noway");

    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path EMOTES = DIR.resolve("noway-emotes.json");
    private static final Path BUY = DIR.resolve("noway-buy.json");
    private static final Path RESULT = DIR.resolve("noway-buy-result.json");
    private static final Path ALIVE = DIR.resolve("noway-launcher.json");
    private static final Path COINS = DIR.resolve("noway-coins.json");
    private static final Path COINS_RESULT = DIR.resolve("noway-coins-result.json");

    /** Shield prices. The wardrobe and capes carry their prices themselves
     *  ({@code Wardrobe.prices}, {@code AnimatedCape.Def.price}). */
    private static final Map<String, Integer> SHIELDS = Map.of(
            "shield-heart", 500, "shield-void", 800,
            "shield-frost", 15000, "shield-blossom", 15000,
            "shield-sun", 20000, "shield-luna", 20000);

    private DevShop() {}

    private static boolean alive, fakeBuy;
    /** An error to answer every request with instead of settling. See {@code fakefail}. */
    private static String fakeFail;

    /** All known prices, built once from the shields, the wardrobe, the capes
     *  and the bundled {@code emotes.json}. */
    private static Map<String, Integer> prices;

    static boolean dev(Minecraft mc, String cmd) {
        String[] a = cmd.split("\\s+");
        // Unknown commands return false so the caller can handle them elsewhere.
        switch (a[0]) {
            case "shop" -> mc.setScreen(new DailyShopScreen(mc.screen));
            case "daily" -> daily(mc, a);
            case "shopsel" -> select(mc, a.length > 1 ? a[1] : "");
            case "social" -> FriendsScreen.open(mc.screen);
            // Set the wallet directly, as the launcher would have written it.
            case "coins" -> {
                JsonObject o = wallet();
                o.addProperty("coins", Integer.parseInt(a[1]));
                write(EMOTES, o);
            }
            case "owned" -> {
                JsonObject o = wallet();
                JsonArray ids = new JsonArray();
                // The id list is everything after the first five characters of the command, split
                // on commas or whitespace. "owned" alone writes an empty list and clears the
                // wallet's owned items.
                if (a.length > 1) for (String id : cmd.substring(5).split("[,\\s]+"))
                    if (!id.isBlank()) ids.add(id.trim());
                o.add("owned", ids);
                write(EMOTES, o);
            }
            case "launcheralive" -> {
                // "on" writes a heartbeat at once rather than waiting for the next tick. Any other
                // value deletes the heartbeat file.
                alive = a[1].equals("on");
                if (alive) heartbeat(); else try { Files.deleteIfExists(ALIVE); } catch (Exception ignored) {}
            }
            case "fakebuy" -> fakeBuy = a[1].equals("on");
            // Answer any request with this error instead of settling.
            // "fakefail" alone or "fakefail off" turns it off.
            case "fakefail" -> fakeFail = a.length > 1 && !a[1].equals("off") ? cmd.substring(9).trim() : null;
            // Drive the emote shop's wheel from a terminal.
            case "shopbuy" -> EmoteShopScreen.devPress();
            case "shopwheel" -> EmoteShopScreen.devWheel();
            default -> { return false; }
        }
        return true;
    }

    static void tick(Minecraft mc) {
        // Runs only while a launcher heartbeat or fake buying is on. Because of the short-circuit,
        // the counter only advances then. The work happens every 20th tick, which is about once a
        // second at the normal 20 ticks per second.
        if (!alive && !fakeBuy || ++ticks % 20 != 0) return;
        if (alive) heartbeat();
        if (fakeBuy && Files.exists(BUY)) answer();
        if (fakeBuy && Files.exists(COINS)) answerCoins();
    }

    private static int ticks;

    private static void select(Minecraft mc, String id) {
        try {
            java.lang.reflect.Method m =
                    Class.forName("com.fenrelix.client.EmoteShopScreen").getDeclaredMethod("select", String.class);
            m.setAccessible(true);
            if (java.lang.reflect.Modifier.isStatic(m.getModifiers())) m.invoke(null, id);
            else if (mc.screen instanceof EmoteShopScreen s) m.invoke(s, id);
            else LOG.warn("[Noway] dev shopsel: shop not open");
        } catch (NoSuchMethodException e) {
            LOG.warn("[Noway] dev shopsel: EmoteShopScreen.select(String) missing");
        } catch (Exception e) {
            LOG.warn("[Noway] dev shopsel failed", e);
        }
    }

    private static void heartbeat() {
        JsonObject o = new JsonObject();
        o.addProperty("t", System.currentTimeMillis());
        write(ALIVE, o);
    }

    private static JsonObject wallet() {
        JsonObject o;
        try {
            o = JsonParser.parseString(Files.readString(EMOTES)).getAsJsonObject();
        } catch (Exception e) {
            // Missing or unreadable file: start from an empty wallet.
            o = new JsonObject();
        }
        if (!o.has("owned") || !o.get("owned").isJsonArray()) o.add("owned", new JsonArray());
        if (!o.has("coins")) o.addProperty("coins", 0);
        return o;
    }

    private static void write(Path f, JsonObject o) {
        try {
            // Write a temp file and move it in, so a reader never sees it half-written.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, o.toString());
            // If the atomic move fails, the target is written in place and the temp file is
            // removed.
            try { Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Exception e) { Files.writeString(f, o.toString()); Files.deleteIfExists(tmp); }
        } catch (Exception e) {
            LOG.warn("[Noway] dev write {} failed", f.getFileName(), e);
        }
    }

    /** Drive the daily shop from a terminal: "daily" opens it, "daily day +1"
     *  shifts the day, "daily list" logs its stock, "daily hover N" highlights
     *  a card. */
    private static void daily(Minecraft mc, String[] a) {
        if (a.length == 1) { mc.setScreen(new DailyShopScreen(mc.screen)); return; }
        switch (a[1]) {
            case "day" -> {
                String v = a.length > 2 ? a[2] : "+1";
                // A signed value shifts the offset and a bare number sets it. With devDays 3, "-1"
                // gives 2 and "5" gives 5.
                DailyShop.devDays = (v.startsWith("+") || v.startsWith("-"))
                        ? DailyShop.devDays + Integer.parseInt(v) : Integer.parseInt(v);
                if (mc.screen instanceof DailyShopScreen s) s.reload();
                LOG.info("[Noway] dev daily: day offset {} -> epoch day {}", DailyShop.devDays, DailyShop.epochDay(System.currentTimeMillis()));
            }
            case "hover" -> DailyShopScreen.devHover = a.length > 2 ? Integer.parseInt(a[2]) : -1;
            case "list" -> LOG.info("[Noway] dev daily: {}", DailyShopScreen.today(mc).describe());
            // Select or equip a card without the mouse: "sel 3" / "equip 3".
            case "sel", "equip" -> {
                if (mc.screen instanceof DailyShopScreen s)
                    s.devSelect(a.length > 2 ? Integer.parseInt(a[2]) : 0, a[1].equals("equip"));
                else LOG.warn("[Noway] dev daily {}: daily shop not open", a[1]);
            }
            // Scroll the shop ("scroll", default "end") or switch tabs ("owned" / "today").
            case "scroll", "owned", "today" -> {
                if (mc.screen instanceof DailyShopScreen s) {
                    if (a[1].equals("scroll"))
                        s.devScroll(a.length > 2 ? a[2] : "end");
                    else s.devTab(a[1].equals("owned"));
                } else LOG.warn("[Noway] dev daily {}: daily shop not open", a[1]);
            }
            default -> LOG.warn("[Noway] dev daily: unknown '{}' (daily | daily day +1 | daily list | daily sel n | daily equip n)", a[1]);
        }
    }

    /**
     * Built on first use and then kept, even if emotes.json failed to load. Later sources
     * overwrite earlier ones on the same id, so emotes.json wins over capes, the wardrobe and
     * shields. An emote without a price costs 0.
     */
    private static synchronized Map<String, Integer> prices() {
        if (prices != null) return prices;
        prices = new HashMap<>(SHIELDS);
        prices.putAll(Wardrobe.prices());
        for (AnimatedCape.Def d : AnimatedCape.all()) prices.put(d.shopId(), d.price());
        try (var in = DevShop.class.getResourceAsStream("/assets/noway/emotes.json");
             var r = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
            for (JsonElement el : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("emotes")) {
                JsonObject e = el.getAsJsonObject();
                prices.put(e.get("id").getAsString(), e.has("price") ? e.get("price").getAsInt() : 0);
            }
        } catch (Exception e) {
            LOG.warn("[Noway] dev fakebuy: emotes.json could not be read", e);
        }
        return prices;
    }

    /** Settle a purchase request against {@code noway-emotes.json} and answer
     *  in {@code noway-buy-result.json}. */
    private static void answer() {
        JsonObject rq = null;
        try {
            // A leading byte-order mark is stripped before parsing.
            rq = JsonParser.parseString(Files.readString(BUY).replace("\uFEFF", "")).getAsJsonObject();
        } catch (Exception ignored) {}
        // The request is removed before it is answered, even when unreadable, so each file is
        // handled once and a bad one is not re-read every second.
        try { Files.deleteIfExists(BUY); } catch (Exception ignored) {}

        String id = "";
        try { if (rq != null && rq.has("id")) id = rq.get("id").getAsString().trim(); } catch (Exception ignored) {}

        JsonObject w = wallet();
        int coins = w.get("coins").getAsInt();
        // A plain copy used for lookups. A purchase appends to the wallet's own array.
        java.util.List<String> owned = new java.util.ArrayList<>();
        for (JsonElement e : w.getAsJsonArray("owned")) owned.add(e.getAsString());

        Integer cost = id.isEmpty() ? null : prices().get(id);
        String error = null;
        // Checks run in this order. A fake failure overrides everything but an unreadable request.
        // An id missing from the price table fails as unknown even if it would be free.
        if (rq == null) error = "bad request";
        else if (fakeFail != null) error = fakeFail;
        else if (cost == null) error = "unknown item";
        else if (List.of(Emotes.FREE).contains(id) || owned.contains(id)) {
            // Free or already owned: succeeds with nothing taken.
        }
        else if (coins < cost) error = "not enough coins";
        else {
            coins -= cost;
            w.addProperty("coins", coins);
            w.getAsJsonArray("owned").add(id);
            write(EMOTES, w);
        }

        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("ok", error == null);
        if (error != null) out.addProperty("error", error);
        // The balance after settling, unchanged on failure. With 1000 coins, buying shield-heart
        // answers ok with 500.
        out.addProperty("coins", coins);
        out.addProperty("t", System.currentTimeMillis());
        write(RESULT, out);
        LOG.info("[Noway] dev fakebuy {}", out);
    }

    /** Settle a coin gift request: takes the amount from the wallet and
     *  answers in {@code noway-coins-result.json}. */
    private static void answerCoins() {
        JsonObject rq = null;
        try { rq = JsonParser.parseString(Files.readString(COINS).replace("\uFEFF", "")).getAsJsonObject(); }
        catch (Exception ignored) {}
        try { Files.deleteIfExists(COINS); } catch (Exception ignored) {}

        // Fields are read in order. The first missing or mistyped one stops parsing and leaves the
        // rest at these defaults, which end in "bad request" through to == false.
        String id = ""; int amount = 0; boolean to = false;
        try {
            if (rq != null) {
                id = rq.get("id").getAsString().trim();
                amount = rq.get("amount").getAsInt();
                to = rq.has("to") && !rq.get("to").getAsString().isEmpty();
            }
        } catch (Exception ignored) {}

        JsonObject w = wallet();
        int coins = w.get("coins").getAsInt();
        String error = null;
        // The recipient is only checked to be non-empty.
        if (rq == null || id.isEmpty() || !to) error = "bad request";
        else if (fakeFail != null) error = fakeFail;
        else if (amount <= 0 || amount > 100_000) error = "bad amount";
        else if (coins < amount) error = "not enough coins";
        else { coins -= amount; w.addProperty("coins", coins); write(EMOTES, w); }

        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("ok", error == null);
        if (error != null) out.addProperty("error", error);
        out.addProperty("coins", coins);
        out.addProperty("t", System.currentTimeMillis());
        write(COINS_RESULT, out);
        LOG.info("[Noway] dev fakecoins {}", out);
    }
}
