package com.fenrelix.client;

import io.netty.buffer.ByteBuf;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-mandated module locks. Either the server sends its own lock message over the
 * noway:lock channel, or the host we joined appears in a downloaded lock list.
 *
 * Both cases land in Modules as blocked overrides: the module is disabled and its toggle
 * stops responding.
 *
 * Config (noway-serverlocks.json): {"servers": {"<host>": ["freecam"]}, "local": {...}}.
 * The "servers" section is replaced with the downloaded list on every refresh; the
 * "local" section (same shape) is kept and its entries win over "servers". Refresh is
 * capped at once per 6 hours and failures keep the cached copy.
 */
public final class ServerLocks {
    private static final Logger LOG = LoggerFactory.getLogger("Noway");
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-serverlocks.json");
    private static final String URL = "https://locks.example/noway/serverlocks.json";
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    /** host -> (module id -> reason) from the last successful load or refresh. Volatile:
     *  the refresh runs on its own thread, one reference swap conveys the new list. */
    private static volatile java.util.Map<String, java.util.Map<String, String>> list = java.util.Map.of();
    /** What each source currently forces; both are cleared on disconnect. */
    private static java.util.Map<String, String> fromServer = java.util.Map.of();
    private static java.util.Map<String, String> fromList = java.util.Map.of();
    /** The host we are currently on, lowercase without port; null off servers. */
    private static String host;
    /** Time of the last toast, for throttling. */
    private static long lastToast;

    private ServerLocks() {}

    /** Wire the lock channel, join/leave tracking and the lock list refresh. */
    public static void init() {
        load();
        PayloadTypeRegistry.clientboundPlay().register(LockPayload.TYPE, LockPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(LockPayload.TYPE,
                (payload, context) -> context.client().execute(() -> fromServer(payload.json())));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> join(mc));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
            // Leaving a server drops both sources and clears every block.
            host = null;
            fromServer = java.util.Map.of();
            fromList = java.util.Map.of();
            Modules.setBlocked(null);
        });
        // The download runs off the init thread. As a daemon thread it does not keep the game from
        // exiting.
        Thread t = new Thread(ServerLocks::refresh, "noway-locks");
        t.setDaemon(true);
        t.start();
    }

    /** The host we are on right now, lowercase without port, null outside servers. */
    public static String host() { return host; }

    /** Snapshot of the loaded lock list for the panel: host -> (module id -> reason). */
    public static java.util.Map<String, java.util.Map<String, String>> rules() { return list; }

    private static void join(Minecraft mc) {
        ServerData sd = mc.getCurrentServer();
        if (mc.isLocalServer() || sd == null || sd.isLan()) {
            host = null; // singleplayer and LAN are never lockable
            apply();
            return;
        }
        host = cleanHost(sd.ip);
        // Walk up the domain tree: a rule on "hypixel.net" covers "mc.hypixel.net",
        // but a rule on the subdomain never rolls up (that is how blocks get scoped).
        java.util.Map<String, String> found = new java.util.LinkedHashMap<>();
        // The exact host is looked up first and putIfAbsent keeps its entries, so the most
        // specific rule for a module wins.
        for (String h = host; h != null; h = parentDomain(h)) {
            java.util.Map<String, String> m = list.get(h);
            if (m != null) for (var e : m.entrySet()) found.putIfAbsent(e.getKey(), e.getValue());
        }
        fromList = found;
        apply();
        if (!found.isEmpty()) toast("Modules disabled", "Disabled on " + host + ": " + names(found.keySet()));
    }

    /** "Play.Server.Example:25566" -> "play.server.example". Bracketed ipv6 keeps only
     *  the address; bare ipv6 (two or more colons) is left whole, no port strip. */
    static String cleanHost(String ip) {
        String h = ip.trim().toLowerCase();
        if (h.startsWith("[")) {
            int e = h.indexOf(']');
            return e > 0 ? h.substring(1, e) : h;
        }
        int c = h.lastIndexOf(':');
        // Strips a port only when there is exactly one colon. Bare ipv6 such as "a::1" has more
        // colons and stays whole.
        if (c > 0 && h.indexOf(':') == c) h = h.substring(0, c);
        return h.endsWith(".") ? h.substring(0, h.length() - 1) : h;
    }

    /** Parent domain for rollup, null when only a TLD would remain:
     *  mc.hypixel.net -> hypixel.net -> null. Never crosses into a bare TLD. */
    static String parentDomain(String h) {
        int d = h.indexOf('.');
        // "a.b.c" gives "b.c", while "b.c" and hosts without a dot give null.
        return (d >= 0 && h.indexOf('.', d + 1) >= 0) ? h.substring(d + 1) : null;
    }

    /** A lock packet arrived: replace the server's own orders wholesale (an empty
     *  message is the server un-forcing everything). */
    private static void fromServer(String json) {
        // The lock packet can arrive before JOIN has set host, so host is filled from the current
        // server here.
        if (host == null && !Minecraft.getInstance().isLocalServer())
            host = Minecraft.getInstance().getCurrentServer() != null
                    ? cleanHost(Minecraft.getInstance().getCurrentServer().ip) : null;
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
        try {
            com.google.gson.JsonObject o = GSON.fromJson(json, com.google.gson.JsonObject.class);
            // A body of JSON null parses to null and leaves m empty, which clears the server's
            // locks.
            if (o != null)
                for (var e : o.entrySet())
                    m.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "");
        } catch (Exception e) {
            LOG.warn("[Noway] server lock message unreadable: {}", e.toString());
            // On an unreadable message the previous server orders stay in force.
            return;
        }
        fromServer = m;
        apply();
        if (!m.isEmpty()) toast("Modules disabled", "The server turned off: " + names(m.keySet()));
    }

    /** Merge both sources into the Modules overrides, the server's own reason wins
     *  over the list's, children follow their parents. Off servers with no server
     *  orders the override is cleared. */
    private static void apply() {
        if (host == null && fromServer.isEmpty()) {
            Modules.setBlocked(null);
            return;
        }
        java.util.Map<String, String> all = new java.util.LinkedHashMap<>();
        String where = host == null ? "this server" : host;
        // The list goes first and the server second, so put lets the server's reason overwrite the
        // list's.
        for (var src : java.util.List.of(fromList, fromServer))
            for (var e : src.entrySet()) {
                Modules.Module m;
                // Ids that Modules does not know are skipped silently.
                try { m = Modules.byId(e.getKey()); } catch (IllegalArgumentException x) { continue; }
                all.put(m.id, e.getValue() != null && !e.getValue().isBlank() ? e.getValue()
                        : m.name + " is disabled on " + where);
                // Children inherit the parent's reason unless they already have an entry. A later
                // explicit entry for a child still overwrites it.
                for (Modules.Module c : m.children) all.putIfAbsent(c.id, all.get(m.id));
            }
        Modules.setBlocked(all);
    }

    private static String names(java.util.Collection<String> ids) {
        StringBuilder b = new StringBuilder();
        for (String id : ids) {
            String n;
            try { n = Modules.byId(id).name; } catch (IllegalArgumentException x) { continue; }
            if (b.length() > 0) b.append(", ");
            b.append(n);
        }
        return b.toString();
    }

    /** A locked toggle was clicked: tell why in a toast. */
    public static void tellLocked(Modules.Module m) {
        String f = Modules.forced(m.id);
        if (f != null) { toast("Module locked", m.name + ": " + f); return; }
        String r = Modules.blocked(m.id);
        if (r != null) toast("Module locked", r);
    }

    private static void toast(String title, String text) {
        long now = System.currentTimeMillis();
        // Toasts within 3 s of the previous one are dropped, not queued.
        if (now - lastToast < 3000) return;
        lastToast = now;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> net.minecraft.client.gui.components.toasts.SystemToast.addOrUpdate(
                mc.getToastManager(), net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.literal(title), Component.literal(text)));
    }

    /** Load the cached list, never crashes on a broken file. */
    private static void load() {
        try {
            if (!java.nio.file.Files.exists(FILE)) return;
            com.google.gson.JsonObject j = GSON.fromJson(java.nio.file.Files.readString(FILE), com.google.gson.JsonObject.class);
            // The list is replaced only when the file parsed. Otherwise the empty default or
            // earlier value stays.
            list = parse(j);
        } catch (Exception e) {
            LOG.warn("[Noway] server locks cache unreadable: {}", e.toString());
        }
    }

    /** "servers" (downloaded) then "local" (hand entries win, same mechanism). */
    private static java.util.Map<String, java.util.Map<String, String>> parse(com.google.gson.JsonObject j) {
        java.util.Map<String, java.util.Map<String, String>> out = new java.util.LinkedHashMap<>();
        if (j == null) return out;
        // "local" is read after "servers", so for the same host and module id the local reason
        // replaces the downloaded one.
        for (String part : new String[] { "servers", "local" }) {
            if (!j.has(part) || !j.get(part).isJsonObject()) continue;
            for (var e : j.getAsJsonObject(part).entrySet()) {
                // Keys pass through cleanHost so they compare equal to the joined host, port and
                // case included.
                java.util.Map<String, String> ids = out.computeIfAbsent(cleanHost(e.getKey()),
                        k -> new java.util.LinkedHashMap<>());
                com.google.gson.JsonElement v = e.getValue();
                if (v.isJsonArray()) // bare array: ids without reasons (the fallback note applies)
                    for (var id : v.getAsJsonArray()) ids.put(id.getAsString(), "");
                else if (v.isJsonObject()) // {"module": "reason"} shape with the exact wording
                    for (var r : v.getAsJsonObject().entrySet())
                        ids.put(r.getKey(), r.getValue().isJsonPrimitive() ? r.getValue().getAsString() : "");
            }
        }
        return out;
    }

    /** Refresh the list at most every 6h; a failure keeps the cache. Runs on its own thread. */
    private static void refresh() {
        try {
            com.google.gson.JsonObject cache;
            if (java.nio.file.Files.exists(FILE))
                cache = GSON.fromJson(java.nio.file.Files.readString(FILE), com.google.gson.JsonObject.class);
            else cache = new com.google.gson.JsonObject();
            if (cache == null) cache = new com.google.gson.JsonObject();
            long fetched = cache.has("fetched") ? cache.get("fetched").getAsLong() : 0;
            // 6 h is 21,600,000 ms. A missing "fetched" counts as 0, which forces a download.
            if (System.currentTimeMillis() - fetched < 6 * 3600_000L) return;
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build();
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(URL))
                    .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
            // The time is stamped before the status check, so a non-200 answer also waits the full
            // 6 h before another try.
            cache.addProperty("fetched", System.currentTimeMillis());
            if (r.statusCode() != 200) {
                LOG.info("[Noway] server lock list: HTTP {}, keeping the cache", r.statusCode());
            } else {
                com.google.gson.JsonObject online = GSON.fromJson(r.body(), com.google.gson.JsonObject.class);
                // An answer without "servers" empties the downloaded section.
                cache.add("servers", online != null && online.has("servers") ? online.get("servers") : new com.google.gson.JsonObject());
                // "local" is left untouched by the refresh, hand entries always survive
            }
            if (!cache.has("local")) cache.add("local", new com.google.gson.JsonObject());
            java.nio.file.Files.writeString(FILE,
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(cache));
            // Only later joins see the new list. The host already joined keeps its fromList until
            // the next join.
            list = parse(cache);
        } catch (Exception e) {
            // No network or unreadable answer: keep the cache.
            LOG.info("[Noway] server lock list not reachable ({}), using the cache", e.toString());
        }
    }

    /** DEV SEAM: pretend we just joined host and force the list entry for it. */
    static void devJoin(String h) {
        host = cleanHost(h);
        // Unlike join(), this uses only the exact host, with no parent-domain walk.
        fromList = list.getOrDefault(host, java.util.Map.of());
        apply();
    }

    /** The lock channel payload (S2C): the server's complete lock message as JSON;
     *  receiving it replaces whatever was forced by the server before. */
    public record LockPayload(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<LockPayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("noway", "lock"));
        public static final StreamCodec<ByteBuf, LockPayload> CODEC =
                ByteBufCodecs.STRING_UTF8.map(LockPayload::new, LockPayload::json);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
