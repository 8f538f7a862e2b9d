/*
 * Runs all network traffic on one daemon thread so the game thread never waits on HTTP. start
 * schedules three repeating jobs: hello announces the local player with its style and cape, who
 * asks which tab-list players use the mod or have Out-Plus on, and emotes sends our emote and
 * fetches other players' emotes. Results go into two concurrent sets of dashless 32-hex UUID
 * strings, which uses and hasOut read, and also feed OutStyle, CapeStore and Emotes. Each job
 * catches its own exceptions, so a failed request only skips that round. A 401 hands the bearer
 * token back to FriendsApi.dropServerToken.
 */
package com.fenrelix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * Ties the mod to the friends backend: detects mod users and Out-Plus users in the tab list,
 * syncs display styles, capes and emotes. Failures are silent — the mod never crashes on net.
 */
public final class NowayNet {
    /**
     * Trailing slashes are stripped so that paths appended later never produce a double slash;
     * e.g. a property ending in "/api//" becomes "/api".
     */
    private static final String BASE = System.getProperty("noway.friendsApi", "https://friends.example/noway-api")
            .replaceAll("/+$", "");
    /**
     * The connect timeout is 6 s; each request also sets its own overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build();
    /**
     * With a single thread, hello, who, emotes and sendEmote never overlap, so the plain static
     * fields they update are only touched here. The daemon flag keeps this thread from holding the
     * game process open on exit.
     */
    private static final ScheduledExecutorService POOL = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "noway-net");
        t.setDaemon(true);
        return t;
    });

    /**
     * Dashless lowercase UUIDs reported by the backend. These are concurrent sets because uses and
     * hasOut may be called from other threads while this thread updates them.
     */
    private static final Set<String> NOWAY = ConcurrentHashMap.newKeySet();
    private static final Set<String> OUT = ConcurrentHashMap.newKeySet();
    private static final Pattern ID = Pattern.compile("\"([0-9a-f]{32})\"");

    /**
     * Makes a second call to start a no-op, so the jobs are scheduled only once.
     */
    private static boolean started;
    /**
     * Last cape stamp the server accepted: 0 means an upload without a cape, and the initial -1
     * makes the first sync always post.
     */
    private static long uploadedStamp = -1;
    /**
     * OutStyle stamp sent with the last completed hello; a mismatch forces an immediate hello.
     */
    private static long uploadedStyle = -1;
    /**
     * Wall-clock ms of the last completed hello; 0 forces the next tick to send.
     */
    private static long lastHello;

    public static void start() {
        if (started) return;
        started = true;
        // hello runs every 10 s but throttles itself to once every 4 min, who runs every 20 s and
        // emotes every 1 s. The start delays of 5, 6 and 7 s stagger the jobs. Fixed delay counts
        // from the end of each run, so slow requests stretch the period.
        POOL.scheduleWithFixedDelay(NowayNet::hello, 5, 10, TimeUnit.SECONDS);
        POOL.scheduleWithFixedDelay(NowayNet::who, 6, 20, TimeUnit.SECONDS);
        POOL.scheduleWithFixedDelay(NowayNet::emotes, 7, 1, TimeUnit.SECONDS);
    }

    /**
     * Set when our emote changes or a send fails, and cleared just before a send attempt.
     */
    private static volatile boolean emoteDirty;
    /**
     * Wall-clock ms of the last push that got a 200.
     */
    private static long emoteSent;
    private static String emoteSentId; // what the server currently shows for us, for expiry

    /** Marks the own emote as changed and sends it right away once networking has started. */
    public static void emoteChanged() {
        // The flag is set before queuing, so the queued sendEmote passes its dirty check. Before
        // start, the flag simply waits for the first emotes tick.
        emoteDirty = true;
        if (started) POOL.execute(NowayNet::sendEmote);
    }

    /** Push the current emote to the backend; also re-pushes at most once a minute while holding one. */
    private static void sendEmote() {
        try {
            Minecraft mc = Minecraft.getInstance();
            Emotes.Def def = Emotes.current;
            // Toggle emotes travel only as bits in the mask "f", so their id is sent as null.
            String id = def == null || Emotes.isToggle(def.id) ? null : def.id; // toggles are mask-only
            // With no world loaded, the server state is forgotten. emoteDirty is left as it is, so
            // a pending change goes out once a level exists.
            if (mc.level == null) {
                emoteSentId = null;
                return;
            }
            int mask = Emotes.toggleMask();
            boolean any = id != null || mask != 0;
            // Without a pending change, a push happens only as a once-a-minute refresh while
            // something is on. E.g. an emote held and last sent 30 s ago is skipped; one sent 61 s
            // ago is resent.
            if (!emoteDirty && (!any || System.currentTimeMillis() - emoteSent < 60_000)) return;
            // Re-asserting nothing while nothing is on: skip (the post-clear push already happened).
            if (!emoteDirty && !any && emoteSentId == null) return;
            // Cleared before the request, so a change that arrives during the send sets it again
            // and causes another push.
            emoteDirty = false;
            String tok;
            try {
                tok = FriendsApi.serverToken();
            } catch (Exception ignored) {
                return;
            }
            // E.g. id "wave", age 1200 ms and mask 1 give {"id":"wave","a":1200,"f":1}.
            String body = "{\"id\":" + (id == null ? "null" : "\"" + id + "\"") + ",\"a\":" + Emotes.ownAgeMs()
                    + ",\"f\":" + mask + "}";
            HttpResponse<Void> r = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "/api/mod/emote"))
                    .timeout(Duration.ofSeconds(6))
                    .header("content-type", "application/json")
                    .header("authorization", "Bearer " + tok)
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding());
            // The token goes back to FriendsApi and the flag stays set, so the next one-second
            // tick retries.
            if (r.statusCode() == 401) {
                FriendsApi.dropServerToken(tok);
                emoteDirty = true;
                return;
            }
            if (r.statusCode() != 200) {
                emoteDirty = true;
                return;
            }
            emoteSent = System.currentTimeMillis();
            // Records what the server now shows: the emote id, "" when only toggles are on, and
            // null when nothing is on.
            emoteSentId = any ? (id == null ? "" : id) : null;
        } catch (Exception ignored) {
            emoteDirty = true;
        }
    }

    /** Poll whose emotes we currently see; a full set rebuild clears anyone no longer of use. */
    private static void emotes() {
        try {
            // Running sendEmote first on each tick makes it the retry path and the one-minute
            // refresh.
            sendEmote(); // also the auto-expiry heartbeat for our own
            Minecraft mc = Minecraft.getInstance();
            // Without a world, connection or player, all remote emotes are dropped locally.
            if (mc.level == null || mc.getConnection() == null || mc.player == null) {
                Emotes.retainRemote(Set.of());
                return;
            }
            StringBuilder u = new StringBuilder();
            for (var e : mc.getConnection().getOnlinePlayers()) {
                UUID id = e.getProfile().id();
                // Only other players already in NOWAY are asked about, so remote emotes depend on
                // who having run.
                if (id.equals(mc.player.getUUID()) || !uses(id)) continue;
                if (u.length() > 0) u.append(',');
                u.append(id.toString().replace("-", ""));
            }
            // With nobody to ask, remote emotes and toggles are cleared without a request.
            if (u.length() == 0) {
                Emotes.retainRemote(Set.of());
                Emotes.setRemoteToggles(Map.of());
                return;
            }
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "/api/mod/emotes?u=" + u))
                    .timeout(Duration.ofSeconds(4)).GET().build(), HttpResponse.BodyHandlers.ofString());
            // On any non-200 reply the previous remote state is kept.
            if (r.statusCode() != 200) return;
            JsonObject e = JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("e");
            java.util.HashSet<UUID> seen = new java.util.HashSet<>();
            // Keys under "e" are dashless UUIDs mapped to {id, a}. Malformed keys are skipped; a
            // missing field throws, which ends the whole tick.
            if (e != null) for (var en : e.entrySet()) {
                if (en.getKey().length() != 32 || !en.getValue().isJsonObject()) continue;
                JsonObject v = en.getValue().getAsJsonObject();
                UUID id = uuidOf(en.getKey());
                seen.add(id);
                Emotes.setRemote(id, v.get("id").getAsString(), v.get("a").getAsLong());
            }
            // Players with no entry in this reply lose their remote emote.
            Emotes.retainRemote(seen);
            // Toggle masks for everyone shown
            JsonElement masks = JsonParser.parseString(r.body()).getAsJsonObject().get("f");
            java.util.Map<UUID, Integer> fs = new java.util.HashMap<>();
            if (masks != null && masks.isJsonObject()) for (var en : masks.getAsJsonObject().entrySet()) {
                // Only the low two bits of each mask are kept; e.g. 7 becomes 3.
                if (en.getKey().length() == 32 && en.getValue().isJsonPrimitive())
                    fs.put(uuidOf(en.getKey()), en.getValue().getAsInt() & 0x3);
            }
            Emotes.setRemoteToggles(fs);
        } catch (Exception ignored) {
        }
    }

    private static final java.util.concurrent.ConcurrentHashMap<UUID, String> KEY = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Caches each UUID's dashless form so that uses and hasOut avoid rebuilding the string. Once
     * there are more than 4096 entries the whole cache is cleared, which bounds its size.
     */
    private static String key(UUID id) {
        String k = KEY.get(id);
        if (k == null) { if (KEY.size() > 4096) KEY.clear(); k = id.toString().replace("-", ""); KEY.put(id, k); }
        return k;
    }

    /**
     * True only when the latest who reply, or hello for the local player, listed this player.
     */
    public static boolean uses(UUID id) {
        return id != null && NOWAY.contains(key(id));
    }

    public static boolean hasOut(UUID id) {
        return id != null && OUT.contains(key(id));
    }

    private static void hello() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                // Leaving a world resets the timer, so the next join announces right away.
                lastHello = 0;
                return;
            }
            long style = OutStyle.ownStamp();
            if (style != uploadedStyle) lastHello = 0; // style changed: push it now, not in 4 min
            // Ticks run every 10 s, but a send happens only once 4 min (240 000 ms) have passed
            // since the last one.
            if (System.currentTimeMillis() - lastHello < 240_000) return;
            String tok;
            try {
                tok = FriendsApi.serverToken();
            } catch (Exception ignore) {
                // Backdates the timer by 3 min, so 240 000 − 180 000 = 60 000 ms remain before the
                // next attempt.
                lastHello = System.currentTimeMillis() - 180_000; // retry in ~1 min
                return;
            }
            String st = OutStyle.ownJson();
            // E.g. {"out":true,"style":{...}}; ownJson is inserted as it is, so it must already be
            // JSON.
            String body = "{\"out\":" + Modules.plusActive() + ",\"style\":" + (st == null ? "null" : st) + "}";
            HttpResponse<Void> r = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "/api/mod/hello"))
                    .timeout(Duration.ofSeconds(8))
                    .header("content-type", "application/json")
                    .header("authorization", "Bearer " + tok)
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding());
            // The token is dropped and lastHello stays unchanged, so the next 10 s tick tries
            // again.
            if (r.statusCode() == 401) {
                FriendsApi.dropServerToken(tok);
                return;
            }
            lastHello = System.currentTimeMillis();
            uploadedStyle = style;
            // The cape sync reuses the token that was just accepted.
            syncOwnCape(tok);
            if (mc.player != null) {
                // The local player is added at once, so local features work without waiting for
                // who. who's retainAll may remove the entry again if the server leaves it out.
                NOWAY.add(mc.player.getUUID().toString().replace("-", ""));
                if (Modules.plusActive()) OUT.add(mc.player.getUUID().toString().replace("-", ""));
            }
        } catch (Exception ignored) {
        }
    }

    private static void who() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.getConnection() == null) return;
            Collection<PlayerInfo> list = mc.getConnection().getOnlinePlayers();
            if (list.isEmpty()) return;
            StringBuilder u = new StringBuilder();
            int n = 0;
            for (PlayerInfo pi : list) {
                // At most 300 players are queried, which bounds the URL length.
                if (n++ >= 300) break;
                if (u.length() > 0) u.append(',');
                u.append(pi.getProfile().id().toString().replace("-", ""));
            }
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "/api/mod/who?u=" + u))
                    .timeout(Duration.ofSeconds(8)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) return;
            JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
            Set<String> nw = new HashSet<>();
            Set<String> out = new HashSet<>();
            // "n" lists mod users and "o" lists Out-Plus users; entries that are not 32 characters
            // long are ignored.
            if (o.has("n")) for (JsonElement el : o.getAsJsonArray("n")) {
                String h = el.getAsString();
                if (h.length() == 32) nw.add(h);
            }
            if (o.has("o")) for (JsonElement el : o.getAsJsonArray("o")) {
                String h = el.getAsString();
                if (h.length() == 32) out.add(h);
            }
            // retainAll followed by addAll updates each set in place. A player listed in both the
            // old and the new reply stays visible to readers throughout.
            NOWAY.retainAll(nw);
            NOWAY.addAll(nw);
            OUT.retainAll(out);
            OUT.addAll(out);
            // their custom display styles, straight off the same endpoint (no extra request)
            UUID self = mc.player == null ? null : mc.player.getUUID();
            Set<String> styled = new HashSet<>();
            // "s" maps UUID hashes to style objects; each object's JSON text is passed to
            // OutStyle.
            if (o.has("s") && o.get("s").isJsonObject()) for (var entry : o.getAsJsonObject("s").entrySet()) {
                String h = entry.getKey();
                if (h.length() != 32 || !entry.getValue().isJsonObject()) continue;
                UUID id = uuidOf(h);
                if (id.equals(self)) continue; // own style is local-authoritative
                styled.add(h);
                OutStyle.setOther(id, entry.getValue().toString());
            }
            // Drops styles for players missing from this reply.
            OutStyle.retainOthers(styled);
            // Runs after NOWAY is refreshed, because fetchCapes only asks about players in it.
            fetchCapes(mc);
        } catch (Exception ignored) {
        }
    }

    private static void syncOwnCape(String tok) {
        try {
            long stamp = CapeStore.ownStamp();
            byte[] png = CapeStore.ownBytes();
            // now is 0 without a cape and the store's stamp otherwise. When it equals
            // uploadedStamp, the server is already in sync.
            long now = png == null ? 0 : stamp;
            if (now == uploadedStamp) return;
            // A cape over 700 000 bytes is not sent; since uploadedStamp is unchanged, it is
            // checked and skipped again on every hello.
            if (png != null && png.length > 700_000) return;
            // The bytes are sent Base64-encoded, or as null to clear the server-side cape.
            String body = "{\"png\":" + (png == null ? "null" : "\"" + Base64.getEncoder().encodeToString(png) + "\"") + "}";
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "/api/cape/set"))
                    .timeout(Duration.ofSeconds(30))
                    .header("content-type", "application/json")
                    .header("authorization", "Bearer " + tok)
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            // Only a 200 records the stamp, so any other reply causes a resend on the next hello.
            if (r.statusCode() == 200) uploadedStamp = now;
            else if (r.statusCode() == 401) FriendsApi.dropServerToken(tok);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads "hash":stamp pairs directly from the cape list body with a regex instead of parsing
     * JSON.
     */
    private static final Pattern STAMP = Pattern.compile("\"([0-9a-f]{32})\":([0-9]+)");

    private static void fetchCapes(Minecraft mc) throws Exception {
        if (mc.getConnection() == null || mc.player == null) return;
        StringBuilder u = new StringBuilder();
        for (PlayerInfo pi : mc.getConnection().getOnlinePlayers()) {
            UUID id = pi.getProfile().id();
            // Like emotes, this only asks about other players already in NOWAY.
            if (id.equals(mc.player.getUUID()) || !uses(id)) continue;
            if (u.length() > 0) u.append(',');
            u.append(id.toString().replace("-", ""));
        }
        if (u.length() == 0) return;
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "/api/cape/list?u=" + u))
                .timeout(Duration.ofSeconds(8)).GET().build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) return;
        Set<String> have = new HashSet<>();
        Matcher m = STAMP.matcher(r.body());
        while (m.find()) {
            String h = m.group(1);
            long stamp = Long.parseLong(m.group(2));
            have.add(h);
            UUID id = uuidOf(h);
            // A cape is downloaded only when the server's stamp differs from the cached one.
            if (CapeStore.otherStamp(id) == stamp) continue;
            HttpResponse<byte[]> png = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "/api/cape/get?u=" + h))
                    .timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            // A body of 60 bytes or fewer is not treated as a cape, and the old cached one is
            // kept.
            if (png.statusCode() != 200 || png.body().length <= 60) continue;
            CapeStore.setOther(id, png.body(), stamp);
        }
        // anyone missing from the map has no cape anymore — drop the cached one so it stops rendering
        for (String h : u.toString().split(",")) if (!have.contains(h)) {
            UUID id = uuidOf(h);
            if (CapeStore.hasOther(id)) CapeStore.setOther(id, null, -1);
        }
    }

    /**
     * Inserts dashes in the 8-4-4-4-12 pattern. Any string that does not produce a valid UUID
     * makes UUID.fromString throw, which aborts the caller's tick.
     */
    private static UUID uuidOf(String h) {
        return UUID.fromString(h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16)
                + "-" + h.substring(16, 20) + "-" + h.substring(20));
    }
}
