/*
 * Fetches a market price JSON over HTTP in the background, turns it into per-item Entry records,
 * and publishes them into a shared map that other code reads through get and list. load is
 * asynchronous. The response body goes to parse, which builds a fresh map from the shopDaily,
 * auctionDaily and orders sections and swaps it into ALL under its lock. parse then seeds missing
 * SellPack prices and records a snapshot. snapshot keeps a rolling, file-backed history of sell
 * prices so change1h can compare the current price with one stored at least 50 minutes earlier,
 * while loadIfOld limits refetching to once per 30 minutes.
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
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** live prices from the market JSON (daily sell/buy per item, auction averages, buy orders). */
final class SellMarket {
    private SellMarket() {}

    private static final Logger LOG = LoggerFactory.getLogger("noway");
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * Snapshot history file in the loader's config directory; it is read when the in-memory
     * history is empty and rewritten whenever a new snapshot is recorded.
     */
    private static final Path SNAP =
            FabricLoader.getInstance().getConfigDir().resolve("noway-market-snap.json");

    /**
     * One item's market record; days and sb are parallel lists in the JSON array's order, so the
     * last element is treated as the latest day, and ah and the order fields stay null or zero
     * when the source has no data for the item.
     */
    static final class Entry {
        final String key; // material name uppercase, or spawner:ENTITY
        final boolean spawner;
        final List<String> days = new ArrayList<>();
        final List<double[]> sb = new ArrayList<>(); // {sell, buy} per day
        double[] ah; // {avg, count}
        double order; // best buy-order price per piece
        int orderLeft; // units wanted

        Entry(String k) {
            key = k;
            spawner = k.startsWith("spawner:");
        }

        String mat() {
            // Strips the 8-character "spawner:" prefix, so "spawner:ZOMBIE" gives "ZOMBIE".
            return spawner ? key.substring(8) : key;
        }

        double sell() {
            return sb.isEmpty() ? 0 : sb.get(sb.size() - 1)[0];
        }

        double buy() {
            return sb.isEmpty() ? 0 : sb.get(sb.size() - 1)[1];
        }

        double avg(int n) {
            double s = 0;
            int c = 0;
            // Averages the sell price over at most the last n days; with 3 days and n = 7 the loop
            // starts at index 0 and averages all 3, and with no rows or n <= 0 it returns 0.
            for (int i = Math.max(0, sb.size() - n); i < sb.size(); i++) {
                s += sb.get(i)[0];
                c++;
            }
            return c == 0 ? 0 : s / c;
        }

        /** % change of the sell price over the last n days; null if not enough history. */
        Double change(int n) {
            if (sb.size() < 2) return null;
            // The base is the sell price n entries before the last, clamped to the first entry:
            // with 5 entries and n = 7 it uses index 0. A non-positive base gives null instead of
            // dividing by zero; a = 100 and b = 110 give 10.0.
            double a = sb.get(Math.max(0, sb.size() - 1 - n))[0];
            double b = sell();
            return a <= 0 ? null : (b - a) / a * 100.0;
        }

        boolean current() {
            // True when the latest day, parsed as an ISO date, is after today minus 4 days, which
            // covers the last three days; a malformed date string throws DateTimeParseException.
            return !days.isEmpty() && LocalDate.parse(days.get(days.size() - 1)).isAfter(LocalDate.now().minusDays(4));
        }
    }

    /**
     * Insertion-ordered map keyed by Entry.key; parse replaces its whole contents, and every
     * access here synchronizes on the map itself.
     */
    static final Map<String, Entry> ALL = new LinkedHashMap<>();
    static long loadedAt;
    static String status = "not loaded";
    /**
     * The casts in snapshot and change1h rely on each element being {Long millis, Map<String,
     * Double>}, kept oldest first.
     */
    static final List<Object[]> SNAPS = new ArrayList<>(); // {millis, Map<key,sell>}

    static void loadIfOld() {
        if (System.currentTimeMillis() - loadedAt > 30 * 60_000L) load();
    }

    static void load() {
        // loadedAt is set before the request is sent, so a failed fetch also waits the full 30
        // minutes before loadIfOld tries again.
        loadedAt = System.currentTimeMillis();
        status = "loading…";
        // parse runs when the asynchronous response completes, not within this call; parse errors
        // are caught inside thenAccept, and request failures are handled by exceptionally.
        HTTP.sendAsync(HttpRequest.newBuilder(URI.create("https://retrix.net/assets/market.json"))
                        .timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(r -> {
                    try {
                        parse(r.body());
                    } catch (Exception e) {
                        status = "market not reachable";
                        LOG.info("[Noway] market failed ({})", e.toString());
                    }
                })
                .exceptionally(t -> {
                    status = "market not reachable";
                    return null;
                });
    }

    static void parse(String body) {
        JsonObject d = GSON.fromJson(body, JsonObject.class);
        Map<String, Entry> m = new LinkedHashMap<>();
        for (var e : d.getAsJsonObject("shopDaily").entrySet()) {
            // Normalizes keys, so "spawner:zombie" becomes "spawner:ZOMBIE" and "material:stone"
            // becomes "STONE"; each daily row is read as [date, sell, buy].
            String k = e.getKey().startsWith("spawner:") ? "spawner:" + e.getKey().substring(8).toUpperCase(Locale.ROOT)
                    : e.getKey().replace("material:", "").toUpperCase(Locale.ROOT);
            Entry en = new Entry(k);
            for (JsonElement x : e.getValue().getAsJsonArray()) {
                JsonArray a = x.getAsJsonArray();
                en.days.add(a.get(0).getAsString());
                en.sb.add(new double[]{a.get(1).getAsDouble(), a.get(2).getAsDouble()});
            }
            // Items with no daily rows are dropped, so each entry this section adds has at least
            // one price.
            if (!en.sb.isEmpty()) m.put(k, en);
        }
        if (d.has("auctionDaily")) for (var e : d.getAsJsonObject("auctionDaily").entrySet()) {
            // Auction data is only attached to keys that match an existing entry after
            // uppercasing; unmatched items are skipped.
            Entry en = m.get(e.getKey().toUpperCase(Locale.ROOT));
            if (en == null) continue;
            double s = 0;
            int c = 0;
            String from = LocalDate.now().minusDays(7).toString();
            for (JsonElement x : e.getValue().getAsJsonArray()) {
                JsonArray a = x.getAsJsonArray();
                // ISO date strings sort in date order, so rows on or after seven days ago are
                // kept. Rows are [date, price, count], and the average is count-weighted: (10, 2)
                // and (20, 1) give 40 / 3 ≈ 13.33 over 3 sales.
                if (a.get(0).getAsString().compareTo(from) >= 0) {
                    s += a.get(1).getAsDouble() * a.get(2).getAsInt();
                    c += a.get(2).getAsInt();
                }
            }
            if (c > 0) en.ah = new double[]{s / c, c};
        }
        if (d.has("orders")) for (JsonElement x : d.getAsJsonArray("orders")) {
            JsonObject o = x.getAsJsonObject();
            String id = o.getAsJsonObject("item").get("id").getAsString()
                    .replace("minecraft:", "").toUpperCase(Locale.ROOT);
            // Orders can create entries with no daily prices, whose sell() is 0; the highest
            // per-piece price wins, and the remaining units add up across orders.
            Entry en = m.computeIfAbsent(id, Entry::new);
            double pp = o.get("perPiece").getAsDouble();
            if (pp > en.order) en.order = pp;
            en.orderLeft += o.get("remaining").getAsInt();
        }
        // Because the map is built locally and swapped in under the lock, readers see either the
        // old set or the complete new one.
        synchronized (ALL) {
            ALL.clear();
            ALL.putAll(m);
        }
        // seed the latest sell price for non-spawner items that have no price yet
        for (Entry en : m.values()) if (!en.spawner && en.sell() > 0) SellPack.PRICE.putIfAbsent(en.key, en.sell());
        // Runs after ALL is replaced because snapshot reads prices through list().
        snapshot();
        status = m.size() + " items · daily data";
        LOG.info("[Noway] market: {} entries, {} with AH avg, {} with orders", m.size(),
                m.values().stream().filter(x -> x.ah != null).count(),
                m.values().stream().filter(x -> x.order > 0).count());
    }

    static Entry get(String key) {
        synchronized (ALL) {
            return ALL.get(key);
        }
    }

    static List<Entry> list() {
        synchronized (ALL) {
            // Returns a copy so callers can iterate without holding the lock; the Entry objects
            // inside are still shared.
            return new ArrayList<>(ALL.values());
        }
    }

    /** persists prices every ≥50min, keeping 3 days; 1-hour change = stored snapshot vs now. */
    static void snapshot() {
        try {
            // History is loaded from disk only while SNAPS is empty, which in practice means the
            // first snapshot of the process.
            if (SNAPS.isEmpty() && Files.exists(SNAP)) {
                for (JsonElement e : GSON.fromJson(Files.readString(SNAP), JsonArray.class)) {
                    JsonObject o = e.getAsJsonObject();
                    Map<String, Double> p = new HashMap<>();
                    for (var x : o.getAsJsonObject("p").entrySet())
                        p.put(x.getKey(), x.getValue().getAsDouble());
                    SNAPS.add(new Object[]{o.get("t").getAsLong(), p});
                }
            }
            long now = System.currentTimeMillis();
            // Skips recording when the newest point is under 50 minutes old, so frequent loads do
            // not add near-duplicate points.
            if (!SNAPS.isEmpty() && now - (long) SNAPS.get(SNAPS.size() - 1)[0] < 50 * 60_000L) return;
            Map<String, Double> p = new HashMap<>();
            for (Entry en : list()) if (en.sell() > 0) p.put(en.key, en.sell());
            SNAPS.add(new Object[]{now, p});
            // Drops points older than three days (86,400,000 ms per day) before the file is
            // rewritten; any read, parse or write error is swallowed.
            SNAPS.removeIf(s -> (long) s[0] < now - 3 * 86_400_000L);
            JsonArray out = new JsonArray();
            for (Object[] s : SNAPS) {
                JsonObject o = new JsonObject();
                o.addProperty("t", (long) s[0]);
                o.add("p", GSON.toJsonTree(s[1]));
                out.add(o);
            }
            Files.writeString(SNAP, GSON.toJson(out));
        } catch (Exception ignored) {
        }
    }

    /** 1-hour % change from the newest stored snapshot that is ≥50min old. */
    static Double change1h(Entry en) {
        long now = System.currentTimeMillis();
        // Walks from newest to oldest and uses the first snapshot at least 50 minutes old, so the
        // reference is the most recent point past that age. An old price of 200 and a current
        // price of 180 give -10.0, and null comes back if no snapshot is old enough or the item is
        // absent from it.
        for (int i = SNAPS.size() - 1; i >= 0; i--) {
            long t = (long) SNAPS.get(i)[0];
            if (now - t >= 50 * 60_000L) {
                Double old = (Double) ((Map<?, ?>) SNAPS.get(i)[1]).get(en.key);
                return old == null || old <= 0 ? null : (en.sell() - old) / old * 100.0;
            }
        }
        return null;
    }
}
