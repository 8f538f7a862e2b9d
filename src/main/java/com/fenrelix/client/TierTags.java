package com.fenrelix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * TierTags: appends a player's MCTiers tier to their name.
 *
 * Only real v4 UUIDs are looked up; profiles are fetched one at a time
 * by a background worker and cached for an hour.
 */
public final class TierTags {
    /**
     * Static-only holder.
     */
    private TierTags() {
    }

    /** The selectable gamemodes; index 0 picks the best tier over all modes. */
    static final String[] MODES = { "BEST", "vanilla", "sword", "axe", "uhc", "pot", "nethop", "smp", "mace" };

    /**
     * The endpoint can be replaced with the noway.tierApi system property. The UUID without dashes
     * is appended to it.
     */
    private static final String API = System.getProperty("noway.tierApi", "https://mctiers.com/api/profile/");
    private static final long TTL = 3_600_000L;
    private static final long GAP = 1500; // pause between requests

    private record Entry(JsonObject ranks, long at) {
    }

    private static final Map<UUID, Entry> CACHE = new ConcurrentHashMap<>();
    /**
     * QUEUED marks ids that are already waiting, so repeated tag() calls for the same player
     * enqueue it once.
     */
    private static final Map<UUID, Boolean> QUEUED = new ConcurrentHashMap<>();
    /**
     * Bounded to 200 pending ids. Offers beyond that are dropped.
     */
    private static final LinkedBlockingDeque<UUID> QUEUE = new LinkedBlockingDeque<>(200);
    private static volatile String fake; // dev fakecolor override
    private static volatile long pauseUntil;
    private static Thread worker;

    /** Whether the tiertag module is active. */
    static boolean on() {
        Modules.Module tt = Modules.find("tiertag");
        return tt != null && tt.active();
    }

    /** The name with its tier appended - returned unchanged when off,
     *  for non-v4 ids, or when no tier is known. */
    public static Component tag(Component name, UUID id) {
        if (name == null || id == null || !on()) return name;
        String t = tier(id);
        if (t == null) return name;
        MutableComponent tag = name.copy();
        tag.append(Component.literal(" " + t).withColor(0xFFB8BCC6));
        return tag;
    }

    /** Dev "fakecolor" override - preview without a network call. */
    static void devFake(String t) {
        fake = t;
    }

    /** The tier to show, or null. Unknown or stale players are queued
     *  for a fetch. */
    private static String tier(UUID id) {
        // The dev override wins for every id, including non-v4 ones, and skips the cache and the
        // queue.
        if (fake != null) return fake;
        if (id.version() != 4) return null;
        Entry e = CACHE.get(id);
        if (e == null || System.currentTimeMillis() - e.at > TTL) {
            // When the queue is full, the QUEUED mark is removed so a later call can try again.
            if (QUEUED.putIfAbsent(id, Boolean.TRUE) == null && !QUEUE.offerLast(id)) QUEUED.remove(id);
            start();
        }
        // A stale entry is still shown while its refetch is pending.
        return e == null ? null : pick(e.ranks);
    }

    /** The best overall tier (or the picked mode's), formatted HT/LT. */
    private static String pick(JsonObject ranks) {
        if (ranks == null) {
            return null;
        }
        Modules.Module t = Modules.find("tiertag");
        int mode = t == null ? 0 : t.choice("Mode"); // 0=BEST, else MODES[mode]
        String best = null;
        // Scores must stay below 99 to count, so tiers up to 49 are accepted.
        int bestScore = 99;
        for (String m : ranks.keySet()) {
            if (mode > 0 && !m.equalsIgnoreCase(MODES[mode])) continue;
            try {
                JsonObject r = ranks.getAsJsonObject(m);
                int tier = r.get("tier").getAsInt();
                int pos = r.has("pos") ? r.get("pos").getAsInt() : 1;
                // pos 0 is HT, and anything else is shown as LT. For example, HT2 scores 4, LT1
                // scores 3, and LT1 wins.
                int score = tier * 2 + pos; // lower tier wins; HT beats LT within a tier
                if (score < bestScore) {
                    bestScore = score;
                    best = (pos == 0 ? "HT" : "LT") + tier;
                }
            } catch (Exception ignored) {
            }
        }
        return best;
    }

    /**
     * Synchronized so concurrent first calls start only one worker. It is a daemon so it never
     * blocks JVM exit.
     */
    private static synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(TierTags::loop, "noway-tiertag");
        worker.setDaemon(true);
        worker.start();
    }

    private static void loop() {
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5)).build();
        while (true) {
            try {
                UUID id = QUEUE.takeFirst();
                long wait = pauseUntil - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                JsonObject ranks = null;
                try {
                    HttpRequest req = HttpRequest
                            .newBuilder(URI.create(API + id.toString().replace("-", "")))
                            .timeout(Duration.ofSeconds(8))
                            .header("User-Agent", "Noway-Client").GET().build();
                    HttpResponse<String> response = http.send(req,
                            HttpResponse.BodyHandlers.ofString());
                    // Rate limited: all requests pause for 60 s, and the id goes back to the
                    // front. continue skips both the cache write and the GAP sleep.
                    if (response.statusCode() == 429) {
                        pauseUntil = System.currentTimeMillis() + 60_000L;
                        QUEUE.offerFirst(id);
                        continue;
                    }
                    if (response.statusCode() == 200) {
                        JsonObject j = JsonParser.parseString(response.body()).getAsJsonObject();
                        if (j.has("rankings") && j.get("rankings").isJsonObject()) {
                            ranks = j.getAsJsonObject("rankings");
                        }
                    }
                    // Any other status: cache the miss, same 1 h retry.
                } catch (Exception ignored) {
                }
                // Failures and non-200 replies cache a null entry, which suppresses a refetch for
                // TTL.
                CACHE.put(id, new Entry(ranks, System.currentTimeMillis()));
                QUEUED.remove(id);
                if (CACHE.size() > 2000) {
                    // The whole cache is dropped once it passes 2000 entries, and every player is
                    // refetched on demand.
                    CACHE.clear(); // hard cap
                }
                Thread.sleep(GAP);
            } catch (InterruptedException ie) {
                // Interruption ends the worker. worker stays non-null, so start() does not create
                // another.
                return;
            } catch (Throwable ignored) {
            }
        }
    }
}
