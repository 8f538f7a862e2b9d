/*
 * Tracks money earned from selling: chat and action-bar lines are reduced to plain text, matched
 * by a fixed order of patterns, and every accepted sale goes through sale(). sale() updates the
 * session and all-time totals, a 24-hour event list and a running minute test. tick() drives the
 * time-based work: it pauses or finishes tests, saves the file in batches, polls the auction
 * listings for price alarms and refreshes the market list. The same static state feeds the HUD,
 * the shop-value tooltip and the persisted JSON file, which load() reads once at registration.
 */
package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Sell stats: money from selling on retrix (per hour over the last 5 min, session, 24h, all time,
// item count, AH sales), a minute test with progress bar and a compact HUD with a minute chart.
// Also holds the shop value tooltip and the AH price alarm watchlist.
public final class SellPack {
    /**
     * Holds only static members and is never instantiated.
     */
    private SellPack() {}
    private static final Logger LOG = LoggerFactory.getLogger("noway");
    private static final Gson GSON = new Gson();
    /**
     * Stats, finished tests and alarms all live in this one JSON file in the loader's config
     * directory.
     */
    private static final java.nio.file.Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("noway-sellstats.json");
    /**
     * Shared by the market and auction requests; connecting is capped at 8 s, and each request
     * also sets a 15 s timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(8)).build();

    // money events {ms,money,items} over the last 24h, persisted
    static final List<double[]> EVENTS = new ArrayList<>();
    /**
     * The session figures start at zero each run and are never written to disk; allMoney and ahAll
     * are restored by load(). The ah fields hold only auction-house income, which is also counted
     * in the general totals through sale().
     */
    static double allMoney, sesMoney, ahSes, ahAll;
    /**
     * sesActiveMs adds up only short gaps between sales (see sale), and lastSale is the time of
     * the previous sale, or 0 before the first.
     */
    static long allItems, sesItems, sesActiveMs, lastSale;
    /**
     * The last multiplier read from a bonus line, never below 1; finishTest copies it into each
     * result.
     */
    static double multi = 1.0;

    // finished minute tests, newest first
    static final List<JsonObject> TESTS = new ArrayList<>();
    // pricealarm watchlist {mat, under}
    static final List<String[]> ALARMS = new ArrayList<>();
    /**
     * testStart == 0 means no minute test is running; otherwise it is the wall-clock start, which
     * tick() may push forward.
     */
    static long testStart;
    static double testMoney;
    static long testItems;
    static String testName = "";
    static final long TEST_MS = 60_000L;

    static void register() {
        // Runs before any listener is registered, so persisted totals and events are in place
        // before the first message can be counted.
        load();
        // the sellstats HUD: money gained from selling on retrix (per hour over the last 5 min,
        // compact figures)
        Modules.Module sell = new Modules.Module("sellstats", "Sell Stats",
                "Money from selling on retrix: per hour (last 5 min), session, 24 h, all time, items, minute test",
                false).flag("bars", true, "Minute bars").flag("alltime", true, "All time")
                .pos(0, 120).isNew().icon(Items.GOLD_INGOT)
                .extra("OPEN SELL HUB", SellHub::new);
        // Sets a display option on this module's HUD settings.
        sell.o.round = 5;
        sell.hud = new SellHud();
        add(sell);
        add(new Modules.Module("shopvalue", "Shop Value",
                "Sell price from the retrix shop in the item tooltip (worth lore first, else the public market list)",
                false).flag("stack", true, "Whole stack").isNew().icon(Items.EMERALD));
        add(new Modules.Module("pricealarm", "AH Price Alarm",
                "Toast when the retrix auction house lists an item at or under your price (only watches, never buys)",
                false).isNew().icon(Items.BELL)
                .extra("OPEN SELL HUB", p -> new SellHub(p, 4)));
        add(new Modules.Module("sellmacro", "Sell Macro",
                "Sells your picked items through /sellgui by itself. Only on retrix, any key or click stops it. Set it up in the Sell Hub",
                false).isNew().icon(Items.HOPPER).extra("OPEN SELL HUB", SellHub::new));

        // capture sale money from chat + action bar whether or not a module is enabled,
        // but only while on retrix
        ClientReceiveMessageEvents.GAME.register((msg, overlay) -> {
            // Exceptions are swallowed, so a line that fails to parse cannot break the client's
            // own message handling.
            try {
                if (!Modules.onXyntrix()) return;
                // Action-bar text goes through onActionBar first, which drops repeats; chat goes
                // straight to the parser.
                if (overlay) onActionBar(msg); else onMessage(msg.getString(), false);
            } catch (Exception ignored) {}
        });
        // shop value tooltips
        ItemTooltipCallback.EVENT.register((stack, ctx, flag, lines) -> {
            // Runs for every tooltip; tooltip() returns at once unless the shopvalue module is
            // active.
            try { tooltip(stack, lines); } catch (Exception ignored) {}
        });
    }

    /**
     * Each module is added to the global list and filed under the "Info" category.
     */
    private static void add(Modules.Module m) { Modules.ALL.add(m); Modules.cat(m.id, "Info"); }

    // drops § color codes, maps characters found in the lookup string onto letters from 'a' on
    // and lowercases everything else
    static String plain(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '§' and the character after it are skipped together; a '§' at the very end is kept
            // and lowercased.
            if (c == '§' && i + 1 < s.length()) { i++; continue; }
            int k = "".indexOf(c);
            b.append(k >= 0 ? (char) ('a' + k) : Character.toLowerCase(c));
        }
        return b.toString();
    }

    private static final Pattern SOLD_EN = Pattern.compile("");
    private static final Pattern SOLD_DE = Pattern.compile("");
    private static final Pattern AUTO = Pattern.compile("");
    /**
     * Matches a sell keyword, then up to 40 characters without '+' or a newline, then '+', an
     * optional '$' and a number with an optional k/m/b suffix, captured as group 1.
     */
    private static final Pattern SELLPLUS = Pattern.compile("(?:auto\\s*-?\\s*sell|sell\\s*-?\\s*all|spawner|verkauft?)[^+\\n]{0,40}\\+\\s*\\$?\\s*([0-9][0-9.,]*\\s*[kmb]?)");
    /**
     * Matches an auction-sale phrase in English or German, then up to 80 characters without '$',
     * then "for"/"für" and the amount as group 1.
     */
    private static final Pattern AH = Pattern.compile("(?:bought\\s+your|your\\s+(?:item|auction)|dein(?:e)?\\s+(?:artikel|auktion))[^$\\n]{0,80}?(?:for|f(?:ü|u)r)\\s*\\$?\\s*([0-9][0-9.,]*\\s*[kmb]?)");
    private static final Pattern BONUS = Pattern.compile("");

    // parses a money figure with comma / dot separators and an optional suffix multiplier
    static double money(String s) {
        // The figure is trimmed and lowercased first, so a suffix compares in lower case.
        s = s.trim().toLowerCase(Locale.ROOT);
        double mul = 1;
        if (s.endsWith("")) mul = 1e3;
        else if (s.endsWith("")) mul = 1e6;
        else if (s.endsWith("")) mul = 1e9;
        if (mul > 1) s = s.substring(0, s.length() - 1).trim();
        // Separator handling, traced: "1.234,56" has both, and the comma comes later, giving
        // 1234.56; "1,234" has one comma with 3 digits after it, giving 1234; "12,5" gives 12.5;
        // "1.234.567" has several dots, giving 1234567; a single dot such as "1.5" is left for
        // parseDouble.
        int dot = s.lastIndexOf('.'), com = s.lastIndexOf(',');
        if (dot >= 0 && com >= 0) // both present: the LATER one is the decimal separator
            s = dot > com ? s.replace(",", "") : s.replace(".", "").replace(',', '.');
        else if (com >= 0)        // comma only: 1 or 2 digits after a single one = decimal, else thousands
            s = s.length() - com <= 3 && s.indexOf(',') == com ? s.replace(',', '.') : s.replace(",", "");
        else if (dot >= 0 && s.indexOf('.') != dot)
            s = s.replace(".", ""); // multiple dots = thousands grouping
        // Anything parseDouble rejects yields 0, which sale() then ignores.
        try { return Double.parseDouble(s) * mul; } catch (Exception e) { return 0; }
    }

    static long count(String s) {
        // All non-digits are removed, so "1,234x" gives 1234; a result with no digits, or too long
        // for a long, gives 0.
        try { return Long.parseLong(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return 0; }
    }

    /**
     * Last action-bar text and when it arrived, used to drop repeats of the same text.
     */
    private static String lastBar = "";
    private static long lastBarAt;

    // action bar messages (overlay = true)
    public static void onActionBar(Component c) {
        try {
            if (c == null || !Modules.onXyntrix()) return;
            String s = c.getString();
            long now = System.currentTimeMillis();
            // Only an identical text within 1.5 s counts as a repeat; the same text after a longer
            // pause counts as a new sale.
            if (s.equals(lastBar) && now - lastBarAt < 1500) return; // skip the re-broadcast burst
            lastBar = s; lastBarAt = now;
            onMessage(s, true);
        } catch (Exception ignored) {}
    }

    // one parser for chat and action bar
    static void onMessage(String raw, boolean overlay) {
        // Every pattern runs on plain(raw), so they are written against lowercase text without
        // colour codes.
        String p = plain(raw);
        Matcher m;
        // Auction income is checked first and only in chat, and only when the cheap keyword test
        // passes. An amount in (0, 1e13] is added to both AH totals and also counted as a sale
        // with no items.
        if (!overlay && (p.contains("bought") || p.contains("gekauft")) && (m = AH.matcher(p)).find()) {
            double v = money(m.group(1));
            if (v > 0 && v <= 1e13) { ahSes += v; ahAll += v; sale(v, 0); }
            return;
        }
        // the multiplier line: sets the live multiplier, then logs its own money
        if ((m = BONUS.matcher(p)).find()) {
            // The multiplier is clamped to at least 1, so a parse failure (0) leaves it at 1, not
            // 0.
            multi = Math.max(1, money(m.group(1)));
            sale(money(m.group(2)), 0);
            return;
        }
        // Each branch returns after its sale, so one message is counted at most once even if
        // several patterns would match.
        if (!overlay && (m = SOLD_EN.matcher(p)).find()) { sale(money(m.group(2)), count(m.group(1))); return; }
        if (!overlay && (m = SOLD_DE.matcher(p)).find()) { sale(money(m.group(2)), count(m.group(1))); return; }
        // auto-sell lines on the action bar: money from group 1, item count taken from group 2
        if (overlay && (m = AUTO.matcher(p)).find()) {
            // Item count is the first number followed by "×", "x" or "items" in the second group,
            // e.g. "64x" gives 64; with none, the sale counts 0 items.
            Matcher n = Pattern.compile("([0-9][0-9.,]*)\\s*(?:×|x|items)").matcher(m.group(2));
            sale(money(m.group(1)), n.find() ? count(n.group(1)) : 0); return;
        }
        // This fallback runs for chat and action bar alike, after the more specific patterns.
        if ((m = SELLPLUS.matcher(p)).find()) {
            Matcher n = Pattern.compile("").matcher(p);
            sale(money(m.group(1)), n.find() ? count(n.group(1)) : 0); return;
        }
        // Lines with no sell keyword are dropped silently, which keeps ordinary chat out of the
        // log.
        if (!p.contains("sell") && !p.contains("sold") && !p.contains("verkauf")) return;
        // a sell-looking line NOT parsed, log it so the format can be fixed from a level:info log
        LOG.info("[Noway] sell line not matched ({}): {}", overlay ? "bar" : "chat", p);
    }

    static void sale(double amount, long items) {
        // Non-positive amounts, which include parse failures, and amounts above 1e13 are rejected
        // before any state changes.
        if (amount <= 0 || amount > 1e13) return;
        long now = System.currentTimeMillis();
        // Only gaps under 2 minutes count as active time. Sales at 0 s, 30 s and 200 s add 30 s:
        // the 170 s gap is treated as a break.
        if (lastSale > 0 && now - lastSale < 120_000) sesActiveMs += now - lastSale;
        lastSale = now;
        sesMoney += amount; sesItems += items;
        allMoney += amount; allItems += items;
        EVENTS.add(new double[]{now, amount, items});
        // A sale counts toward the test only inside its 60 s window, even if tick() has not yet
        // finished the test.
        if (testStart > 0 && now - testStart <= TEST_MS) { testMoney += amount; testItems += items; }
        prune(now);
        // Saving is deferred; tick() writes the file at most once every 5 s.
        saveSoon = true;
    }

    /**
     * Events older than 24 h (86,400,000 ms) are dropped, so EVENTS and the saved file stay
     * bounded to one day.
     */
    static void prune(long now) { EVENTS.removeIf(e -> e[0] < now - 86_400_000L); }

    static double sum(long fromMs) {
        double s = 0;
        // Linear scan over all events; EVENTS is not sorted by time.
        for (double[] e : EVENTS) if (e[0] >= fromMs) s += e[1];
        return s;
    }

    // $xx/h over the last 5 min, extrapolated to the hour (the active span when shorter)
    static double perHour() {
        long now = System.currentTimeMillis(), from = now - 300_000L;
        double s = 0; long first = now;
        // first ends up as the oldest event in the 5-minute window; with no events it stays at
        // now.
        for (double[] e : EVENTS) if (e[0] >= from) { s += e[1]; first = Math.min(first, (long) e[0]); }
        if (s <= 0) return 0;
        // The span is never under one minute, which keeps a single fresh sale from extrapolating
        // wildly. Example: 50,000 earned with the oldest event 2 min ago is 50,000 / 120,000 ms ×
        // 3,600,000 = 1,500,000 per hour; if the oldest event is 20 s ago, the 60 s floor gives
        // 3,000,000.
        long span = Math.max(60_000, now - first);
        return s / span * 3_600_000d;
    }

    // short money figure with a unit suffix per thousand step
    static String compact(double v) {
        double a = Math.abs(v);
        // Below 1000, whole values are printed as integers; the test uses the absolute value, but
        // the output keeps v's sign.
        if (a < 1000) return a == Math.rint(a) ? String.valueOf((long) v) : String.format(Locale.ROOT, "", v);
        String[] u = {"", "", "", ""};
        int i = -1;
        // Divides by 1000 once per suffix step and stops at the last suffix. 2,500,000 is divided
        // twice, leaving 2.5 with index 1.
        while (a >= 1000 && i < u.length - 1) { a /= 1000; v /= 1000; i++; }
        String n = a >= 100 ? String.format(Locale.ROOT, "", v)
                : a >= 10 ? String.format(Locale.ROOT, "", v)
                : String.format(Locale.ROOT, "", v);
        return n.replaceAll("", "") + u[i];
    }

    // short duration label, with hours once it reaches an hour
    static String time(long ms) {
        // Works in whole seconds. 3,725,000 ms is 3725 s, so the hours form with 1 hour and 2
        // minutes; anything below 3600 s shows minutes and seconds.
        long s = ms / 1000;
        return s >= 3600 ? s / 3600 + "" + s / 60 % 60 + "" : s / 60 + "" + s % 60 + "";
    }

    static void tick(Minecraft mc) {
        long now = System.currentTimeMillis();
        // a macro-only test is paused while the sell macro isn't running: the paused time
        // shifts the test start forward
        if (testStart > 0 && testMacroOnly && !SellMacro.running()) testStart += Math.max(0, now - lastTick);
        lastTick = now;
        // A test ends on the first tick after its 60 s have passed.
        if (testStart > 0 && now - testStart > TEST_MS) finishTest();

        SellMacro.tick(mc);

        // Batches the saves requested by sale() into at most one write per 5 s.
        if (saveSoon && now - lastSave > 5000) { saveSoon = false; lastSave = now; save(); }
        // The auction list is fetched at most once a minute, and only with the alarm module on and
        // at least one watch entry.
        if (Modules.byId("pricealarm").active() && !ALARMS.isEmpty() && now - lastPoll > 60_000) {
            lastPoll = now; pollAh();
        }
        // shop value reads the shared SellMarket list, so it needs it loaded just as much as the
        // sell macro does
        if ((Modules.byId("shopvalue").active() || Modules.byId("sellmacro").active())
                && Modules.onXyntrix() && now - lastMarket > 21_600_000) {
            // lastMarket starts at 0, so the first qualifying tick loads the market list right
            // away.
            lastMarket = now; loadMarket(); // refresh every 6 h
        }
    }

    /**
     * Time of the previous tick, used only to measure paused time for macro-only tests.
     */
    static long lastTick;

    static void startTest(String name) {
        // Starting a new test drops any test still running without saving it.
        testStart = System.currentTimeMillis();
        testMoney = 0; testItems = 0;
        // A blank or null name becomes "Test N", where N is one more than the number of stored
        // results; with 3 stored it is "Test 4".
        testName = name == null || name.isBlank() ? "Test " + (TESTS.size() + 1) : name.trim();
    }

    static float testLeft() {
        // Fraction of the minute still left, from 1 down to 0; 15 s in gives 0.75. With no test it
        // returns 0.
        return testStart == 0 ? 0 : Math.max(0, 1f - (System.currentTimeMillis() - testStart) / (float) TEST_MS);
    }

    static boolean testMacroOnly; // test time only runs while the sell macro runs

    static void finishTest() {
        JsonObject j = new JsonObject();
        j.addProperty("name", testName);
        j.addProperty("money", testMoney);
        j.addProperty("items", testItems);
        j.addProperty("multi", multi);
        j.addProperty("", testStart);
        // The newest result goes first; the loop below keeps at most 12.
        TESTS.add(0, j);
        while (TESTS.size() > 12) TESTS.remove(TESTS.size() - 1);
        // Clearing testStart stops sale() from adding to this test and hides the HUD progress row.
        testStart = 0;
        // Saves at once, not through the deferred flag.
        save();
    }

    // ---- persistence ----
    static void load() {
        try {
            if (!Files.exists(FILE)) return;
            JsonObject j = GSON.fromJson(Files.readString(FILE), JsonObject.class);
            // Missing keys default to 0. Any parse error aborts the rest of the load silently,
            // keeping what was already read.
            allMoney = j.has("allMoney") ? j.get("allMoney").getAsDouble() : 0;
            allItems = j.has("allItems") ? j.get("allItems").getAsLong() : 0;
            ahAll = j.has("ahAll") ? j.get("ahAll").getAsDouble() : 0;
            if (j.has("events")) for (JsonElement el : j.getAsJsonArray("events")) {
                JsonArray a = el.getAsJsonArray();
                // Each event is read as three numbers: time, money and items.
                EVENTS.add(new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()});
            }
            if (j.has("tests")) for (JsonElement el : j.getAsJsonArray("tests"))
                TESTS.add(el.getAsJsonObject());
            if (j.has("alarms")) for (JsonElement el : j.getAsJsonArray("alarms")) {
                JsonArray a = el.getAsJsonArray();
                ALARMS.add(new String[]{a.get(0).getAsString(), a.get(1).getAsString()});
            }
            // Drops events that aged past 24 h while the game was closed.
            prune(System.currentTimeMillis());
        } catch (Exception ignored) {}
    }

    static void save() {
        try {
            JsonObject j = new JsonObject();
            j.addProperty("allMoney", allMoney);
            j.addProperty("allItems", allItems);
            j.addProperty("ahAll", ahAll);
            JsonArray ev = new JsonArray();
            for (double[] e : EVENTS) { JsonArray a = new JsonArray();
                // Time and item count are written as whole numbers and money as a double, matching
                // what load() reads back.
                a.add((long) e[0]); a.add(e[1]); a.add((long) e[2]); ev.add(a); }
            j.add("events", ev);
            JsonArray t = new JsonArray(); TESTS.forEach(t::add); j.add("tests", t);
            JsonArray al = new JsonArray();
            for (String[] a : ALARMS) { JsonArray x = new JsonArray(); x.add(a[0]); x.add(a[1]); al.add(x); }
            j.add("alarms", al);
            // Rewrites the whole file each time.
            Files.writeString(FILE, GSON.toJson(j));
        } catch (Exception ignored) {}
    }
    private static boolean saveSoon;
    private static long lastSave, lastPoll, lastMarket;

    // ---- shop value ----
    static final Map<String, Double> PRICE = new ConcurrentHashMap<>();
    private static final Pattern WORTH = Pattern.compile("");

    private static final Pattern REAL = Pattern.compile("");
    // the real item count from the item lore on retrix, else the stack count
    public static long realCount(ItemStack st) {
        if (st.isEmpty()) return 0;
        // Lore is read only for stacks of more than one, and only when Modules.onXyntrix() holds;
        // single items always report 1.
        if (st.getCount() > 1) {
            ItemLore lore = st.get(DataComponents.LORE);
            if (lore != null && Modules.onXyntrix())
                for (Component l : lore.lines()) {
                    Matcher m = REAL.matcher(plain(l.getString()));
                    if (m.find()) try {
                        long n = Long.parseLong(m.group(1).replaceAll("", ""));
                        // The first lore line with a positive number wins; numbers that do not
                        // parse are skipped.
                        if (n > 0) return n;
                    } catch (NumberFormatException ignored) {}
                }
        }
        return st.getCount();
    }

    public static String countLabel(long n) {
        // Values under 1000 print as they are.
        if (n < 1000) return String.valueOf(n);
        String[] u = {"", "", "", ""};
        double a = n; int i = -1;
        while (a >= 1000 && i < u.length - 1) { a /= 1000; i++; }
        // At 10 and above the value is cut to a whole number, so 12,345 shows 12 with the first
        // suffix. Below 10 it is floored to one tenth, and a trailing ".0" is removed.
        String s = a >= 100 ? String.valueOf((long) a) : a >= 10 ? String.valueOf((long) a)
                : String.format(Locale.ROOT, "", Math.floor(a * 10) / 10).replaceAll("\\.0$", "");
        return s + u[i];
    }

    static void tooltip(ItemStack st, java.util.List<Component> lines) {
        if (st.isEmpty() || !Modules.byId("shopvalue").active() || !Modules.onXyntrix()) return;
        // Price keys are the item's registry path in upper case; a diamond becomes "DIAMOND".
        String mat = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath().toUpperCase(Locale.ROOT);
        for (Component c : lines) {
            Matcher m = WORTH.matcher(plain(c.getString()));
            if (m.find()) {
                // A worth value the server shows in the tooltip is cached for this material, so
                // later tooltips without it still have a price.
                double v = money(m.group(1)); if (v > 0) PRICE.put(mat, v);
                return; // worth shown by the server already, nothing to add
            }
        }
        // Index 1 puts new lines just below the name; an empty tooltip uses 0.
        int at = Math.min(1, lines.size());
        String pn = plain(st.getHoverName().getString());
        if (mat.equals("SPAWNER") || mat.equals("TRIAL_SPAWNER")) {
            // spawners are priced per type from the hover name
            String type = pn.replace("spawner", "").replace("-", " ").trim()
                    .replace(' ', '_').toUpperCase(java.util.Locale.ROOT);
            SellMarket.Entry sp = SellMarket.get("spawner:" + type);
            if (sp != null && sp.current()) lines.add(at, Component.literal("" + compact(sp.sell())
                    + "" + compact(sp.buy())).withColor(0xC8CCD4));
            return;
        }
        // order price and auction house line from the shared market list
        SellMarket.Entry en = SellMarket.get(mat);
        // The stack total is capped by what the order still takes: with order 10, 20 left and a
        // stack of 64, the total is 10 × 20 = 200.
        if (en != null && en.order > 0) lines.add(at, Component.literal("" + compact(en.order)
                + "" + en.orderLeft + ""
                + (st.getCount() > 1 ? "" + st.getCount()
                + "" + compact(en.order * Math.min(st.getCount(), en.orderLeft)) : ""))
                .withColor(0xC8CCD4));
        // Every line goes in at the same index, so later ones end up above earlier ones: the
        // cached price, then the auction line, then the order line.
        if (en != null && en.ah != null) lines.add(at, Component.literal(
                "" + compact(en.ah[0]) + ""
                + (int) en.ah[1] + "").withColor(0xC8CCD4));
        Double v = PRICE.get(mat);
        if (v == null || v <= 0) return;
        String t = "" + compact(v);
        long n = realCount(st);
        // The stack total uses realCount, so lore counts for stacks above 64 are multiplied in.
        if (n > 1 && Modules.byId("shopvalue").flag("stack"))
            t += "" + n + "" + compact(v * n);
        // inserted just below the item name line
        lines.add(at, Component.literal(t).withColor(0xC8CCD4));
    }

    static void loadMarket() { SellMarket.load(); }

    // older market.json parser; loadMarket uses SellMarket.load() instead
    static void loadMarketOld() {
        HTTP.sendAsync(HttpRequest.newBuilder(URI.create("https://retrix.net/assets/market.json"))
                .timeout(java.time.Duration.ofSeconds(15)).GET().build(),
                HttpResponse.BodyHandlers.ofString()).thenAccept(r -> {
            try {
                JsonObject d = GSON.fromJson(r.body(), JsonObject.class).getAsJsonObject("shopDaily");
                int n = 0;
                for (var e : d.entrySet()) {
                    JsonArray days = e.getValue().getAsJsonArray();
                    if (days.isEmpty()) continue;
                    // Uses only the last day of each material's series, with index 1 as its sell
                    // price.
                    JsonArray last = days.get(days.size() - 1).getAsJsonArray();
                    String mat = e.getKey().replace("material:", "");
                    double sell = last.get(1).getAsDouble();
                    // putIfAbsent keeps prices already learned from worth lore, and n counts only
                    // the positive prices seen.
                    if (sell > 0) { PRICE.putIfAbsent(mat, sell); n++; } // only fill blanks
                }
                LOG.info("[Noway] shop value: {} prices from market.json", n);
            } catch (Exception e) { LOG.info("[Noway] shop value: market.json failed ({})", e.toString()); }
        });
    }

    // ---- AH price alarm: poll /api/ah/listings, toast new listings at or under price ----
    private static final Set<String> SEEN = new HashSet<>();

    static void pollAh() {
        HTTP.sendAsync(HttpRequest.newBuilder(URI.create("https://retrix.net/api/ah/listings"))
                .timeout(java.time.Duration.ofSeconds(15)).GET().build(),
                HttpResponse.BodyHandlers.ofString()).thenAccept(r -> {
            try {
                JsonArray ls = GSON.fromJson(r.body(), JsonObject.class).getAsJsonArray("listings");
                int hits = 0;
                for (JsonElement e : ls) {
                    JsonObject o = e.getAsJsonObject();
                    String mat = o.get("material").getAsString();
                    String id = o.get("").getAsString();
                    double price = o.get("price").getAsDouble();
                    int amount = o.has("amount") ? o.get("amount").getAsInt() : 1;
                    for (String[] a : ALARMS) {
                        // Names in the watch list are trimmed and their spaces turned into
                        // underscores before a case-insensitive match, so "diamond block" matches
                        // DIAMOND_BLOCK.
                        if (!mat.equalsIgnoreCase(a[0].trim().replace(' ', '_'))) continue;
                        // The alarm price is parsed with money() on every check, so the same
                        // formats as sale figures work; an unparsable limit becomes 0.
                        if (price > money(a[1])) continue;
                        // hits counts each listing-alarm match, including listings already
                        // toasted.
                        hits++;
                        if (!SEEN.add(id)) continue;
                        String seller = o.has("seller") ? o.get("seller").getAsString() : "?";
                        // The toast is handed to the client thread, because this callback runs on
                        // the HTTP client's thread.
                        net.minecraft.client.Minecraft.getInstance().execute(() -> FriendsToasts.push(
                                null, seller, "", amount + "" + mat.toLowerCase(Locale.ROOT).replace('_', ' ')
                                + " for $" + compact(price) + " (" + seller + ")", 8000));
                    }
                }
                // Shown in the UI as the result of the last poll; set to a failure text instead
                // when the request or parsing fails.
                alarmStatus = ls.size() + " listings checked, " + hits + " match";
                LOG.info("[Noway] price alarm: {}", alarmStatus);
            } catch (Exception e) {
                alarmStatus = "AH list not reachable"; LOG.info("[Noway] price alarm failed ({})", e.toString());
            }
        });
    }

    static String alarmStatus = "";
    // poll the AH on the next tick and toast already seen listings again
    static void devPoll() { lastPoll = 0; SEEN.clear(); }

    // ---- HUD: 24h rows + per-minute bars of the last 12 min ----
    static final class SellHud implements Modules.Hud {
        static final int W = 156;
        @Override
        public int[] size(Minecraft mc, Font font, Modules.Module m) {
            // Base height is 63 px, plus 26 with the bar chart and 12 while a test runs; draw()
            // must use the same steps.
            return new int[]{W, 63 + (m.flag("bars") ? 26 : 0) + (testStart > 0 ? 12 : 0)};
        }
        @Override
        public void draw(GuiGraphicsExtractor gfx, Minecraft mc, Font font, Modules.Module m) {
            int[] s = size(mc, font, m);
            if (m.o.bg > 0) Modules.hudBox(gfx, 0, 0, s[0], s[1], m);
            int c = Modules.argb(255, Modules.rgb(m));
            // Same colour as the accent, at alpha 0x99, for secondary figures.
            int dim = (c & 0x00FFFFFF) | 0x99000000;
            long now = System.currentTimeMillis();
            gfx.text(font, "", 5, 4, dim, m.o.shadow);
            // per hour: accent colour, right aligned
            String ph = "$" + compact(perHour()) + "";
            gfx.text(font, ph, W - 5 - font.width(ph), 4, c, m.o.shadow);
            int y = 16;
            if (m.flag("bars")) {
                // max starts at 1, so an empty chart avoids dividing by zero and draws no bars.
                double[] b = new double[12]; double max = 1;
                for (double[] e : EVENTS) {
                    // k is how many whole minutes ago the sale happened; bucket 11 is the current
                    // minute, so bars run from oldest on the left to newest on the right.
                    int k = (int) ((now - (long) e[0]) / 60_000L);
                    if (k < 12) b[11 - k] += e[1];
                }
                for (double v : b) max = Math.max(max, v);
                // (156 − 10) / 12 gives 12 px per slot; each bar is 10 px wide with a 2 px gap.
                int bw = (W - 10) / 12;
                for (int i = 0; i < 12; i++) {
                    // Bars scale to the busiest minute, which is 20 px tall; a faint 1 px baseline
                    // is drawn under every slot.
                    int h = (int) Math.round(b[i] / max * 20);
                    gfx.fill(5 + i * bw, y + 20, 5 + i * bw + bw - 2, y + 21, 0x33FFFFFF);
                    // The current minute uses the full accent colour, and older minutes use alpha
                    // 0xAA.
                    if (h > 0) gfx.fill(5 + i * bw, y + 20 - h, 5 + i * bw + bw - 2, y + 20,
                            i == 11 ? c : (0xAA000000 | (c & 0x00FFFFFF)));
                }
                y += 26;
            }
            gfx.text(font, "" + compact(sesMoney), 5, y, c, m.o.shadow);
            String it = compact(sesItems) + "";
            gfx.text(font, it, W - 5 - font.width(it), y, dim, m.o.shadow); y += 11;
            gfx.text(font, "" + compact(sum(now - 86_400_000L)), 5, y, c, m.o.shadow); // 24h
            // Only gaps under 2 minutes between sales count, as summed in sale().
            String rt = time(sesActiveMs); // active selling time this session
            gfx.text(font, rt, W - 5 - font.width(rt), y, dim, m.o.shadow); y += 11;
            gfx.text(font, "" + compact(ahSes), 5, y, c, m.o.shadow); // AH
            String ah = "" + compact(ahAll);
            gfx.text(font, ah, W - 5 - font.width(ah), y, dim, m.o.shadow); y += 11;
            if (m.flag("alltime"))
                gfx.text(font, "" + compact(allMoney), 5, y, dim, m.o.shadow);
            if (testStart > 0) { // live minute test progress
                y += 12;
                float left = testLeft();
                gfx.fill(5, y + 3, 151, y + 5, 0x33FFFFFF);
                // The 146 px track fills with elapsed time, 1 − testLeft(); at 30 s it is half
                // full.
                gfx.fill(5, y + 3, 5 + Math.round(146 * (1 - left)), y + 5, c);
                String tt = "" + compact(testMoney);
                // Drawn 6 px above the bar, to the right of it, so it shares the row with the
                // progress track.
                gfx.text(font, tt, W - 5 - font.width(tt), y - 6, c, m.o.shadow);
            }
        }
    }
}
