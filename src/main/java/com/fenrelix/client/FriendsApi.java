package com.fenrelix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.PlayerSkin;

import org.lwjgl.glfw.GLFW;

/**
 * The friends client: No Way friends, their requests, presence and chats through the friends
 * backend, plus "server friends" (players without No Way, reached with /msg on the current
 * server). One long poll carries the realtime events; every list lives here and is only changed
 * on the client thread, so screens read it while drawing without locks. Failures are quiet: the
 * state drops to offline and the poll retries.
 */
public final class FriendsApi {
    private FriendsApi() {}

    /** Player names as the game allows them: 3 to 16 letters, digits or underscores. */
    static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    /** Report reasons as the backend names them; same order as the report dialog's labels. */
    static final String[] REASONS = {"spam", "harassment", "cheating", "other"};
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{32}");

    // ---- state (client thread) ----

    static final List<Friend> FRIENDS = new ArrayList<>();
    /** Server friends: names kept in the config file, reached with /msg. */
    static final List<Friend> LOCAL = new ArrayList<>();
    static final List<Req> IN = new ArrayList<>();
    static final List<Req> OUT = new ArrayList<>();
    static final List<Req> BLOCKED = new ArrayList<>();
    /** Conversations by friend key. */
    static final Map<String, Chat> CHATS = new HashMap<>();

    /** Bumped on every change, so screens know when to rebuild. */
    public static int version;
    /** Connection to the backend: 0 offline, 1 connecting, 2 online. */
    static volatile int net;
    /** Whether friends see the server we play on. */
    static boolean showServer = true;
    /** Demo content is shown (dev); coin gifts are off then. */
    static boolean demo;
    /** No network at all: actions change the local state only (dev). */
    static volatile boolean fake;
    /** A short line for the user, shown for a few seconds by the screens. */
    static String notice = "";
    static long noticeAt;
    /** Key of the chat open on screen, or null. */
    static String viewing;

    // ---- nested types ----

    /** A No Way friend, or a server friend (local, no uuid). */
    static final class Friend {
        /** uuid for No Way friends, "local:" plus the lower-case name for server friends. */
        final String key;
        String name;
        /** 32 hex chars, "" for server friends. */
        final String uuid;
        /** Server address shown to friends, "" when hidden or in no server. */
        String server = "";
        /** "online", "away" or "offline". */
        String status = "offline";
        final boolean local;
        int unread;
        long lastSeen;
        /** The status line cut for one width, kept by the friends list. */
        int lineW = -1;
        String lineCache;

        Friend(String key, String name, String uuid, boolean local) {
            this.key = key; this.name = name; this.uuid = uuid; this.local = local;
        }

        boolean on() { return !status.equals("offline"); }

        String badge() { return local ? "server" : "no way"; }

        /** Second line under the name. */
        String line() {
            if (local) return on() ? "on your server" : "not on your server";
            if (on()) return status.equals("away") ? "away" : server.isEmpty() ? "online" : "on " + server;
            return lastSeen > 0 ? "last seen " + ago(System.currentTimeMillis() - lastSeen) : "offline";
        }

        String unreadText() { return unread > 99 ? "99+" : Integer.toString(unread); }
    }

    /** A friend request, in either direction, or a blocked player. */
    record Req(String uuid, String name) {}

    /** One chat message: text, photo, world invite or coin gift. */
    static final class Msg {
        /** Backend id, null while sending or for messages that never reach the backend. */
        String id;
        final long at;
        final boolean mine;
        /** Seen in an ephemeral chat: it goes when the chat is left. */
        boolean gone;
        /** 0 sending, 1 sent, 2 not sent, 3 sent as /msg, 4 coin gift notice. */
        int state;
        String imgId;
        int imgW, imgH;
        final String text;
        // Layout, made by the friends screen for one width.
        List<FormattedCharSequence> lines = List.of();
        int bubbleW, height, linesFor = -1;

        Msg(boolean mine, String text, long at, String imgId, int state) {
            this.mine = mine; this.text = text == null ? "" : text; this.at = at; this.imgId = imgId; this.state = state;
        }

        private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
        private static final DateTimeFormatter DMHM = DateTimeFormatter.ofPattern("dd.MM. HH:mm");

        /** Send time: HH:mm today, with the date before that. */
        String time() {
            ZonedDateTime t = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault());
            return (t.toLocalDate().equals(LocalDate.now()) ? HM : DMHM).format(t);
        }
    }

    /** One conversation; the layout fields are the friends screen's cache. */
    static final class Chat {
        final List<Msg> msgs = new ArrayList<>();
        int layoutFor = -1, layoutCount = -1, total;
        /** Older history is left on the backend. */
        boolean more = true;
        boolean loading, everLoaded;
    }

    /** A backend answer other than 2xx: the status and the backend's error text. */
    static final class HttpError extends Exception {
        final int code;
        private final String reason;

        HttpError(int code, String reason) {
            super("HTTP " + code + (reason.isEmpty() ? "" : ": " + reason));
            this.code = code;
            this.reason = reason;
        }

        /** The backend's error text, or "error <code>" when it gave none. */
        String reason() { return reason.isEmpty() ? "error " + code : reason; }
    }

    // ---- plumbing ----

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build();
    /** Actions run one after another on this daemon thread, so they reach the backend in order. */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "noway-friends");
        t.setDaemon(true);
        return t;
    });
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("noway-friends.json");
    private static final Path COINS = FabricLoader.getInstance().getConfigDir().resolve("noway-coins.json");
    private static final Path COINS_RESULT = FabricLoader.getInstance().getConfigDir().resolve("noway-coins-result.json");

    private static KeyMapping key;
    private static boolean started;
    private static int ticks;
    /** Last server sent as presence, so it only goes out on a change. */
    private static String sentServer;
    private static final Set<String> FETCHING = ConcurrentHashMap.newKeySet();
    private static int localImg;

    /** Same base URL as NowayNet; trailing slashes stripped. */
    static String base() {
        return System.getProperty("noway.friendsApi", "https://friends.example/noway-api").replaceAll("/+$", "");
    }

    // ---- lifecycle ----

    static void init() {
        load();
        FriendsToasts.init();
        PartyApi.init();
        key = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.noway.friends", GLFW.GLFW_KEY_U,
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath("noway", "main"))));
    }

    static void tick(Minecraft mc) {
        // The connection starts with the first tick, so nothing goes out while the game loads.
        if (!started) {
            started = true;
            Thread t = new Thread(FriendsApi::loop, "noway-friends-poll");
            t.setDaemon(true);
            t.start();
        }
        if (key != null) while (key.consumeClick()) {
            if (mc.screen == null) FriendsScreen.open(null);
        }
        FriendsImport.tick();
        // Once a second: server friends present or not, and our own server for presence.
        if (++ticks % 20 != 0) return;
        boolean changed = false;
        for (Friend f : LOCAL) {
            String st = mc.getConnection() != null && mc.getConnection().getPlayerInfoIgnoreCase(f.name) != null
                    ? "online" : "offline";
            if (!st.equals(f.status)) { f.status = st; f.lineCache = null; changed = true; }
        }
        if (changed) version++;
        String srv = serverNow(mc);
        if (net == 2 && !fake && !srv.equals(sentServer)) {
            sentServer = srv;
            EXEC.execute(() -> quiet("POST", "/friends/presence", obj("server", srv)));
        }
        // Parties resync once a minute besides their events.
        if (net == 2 && ticks % 1200 == 0) EXEC.execute(PartyApi::fetchQuiet);
    }

    /** The server friends may see: the address, "singleplayer", or "" when hidden. */
    private static String serverNow(Minecraft mc) {
        if (!showServer || mc.level == null) return "";
        if (mc.getSingleplayerServer() != null) return "singleplayer";
        ServerData sd = mc.getCurrentServer();
        return sd == null ? "" : sd.ip;
    }

    /** Reload the lists from the backend. */
    static void refresh() {
        if (fake) return;
        EXEC.execute(() -> {
            try {
                JsonObject l = call("GET", "/friends/list", null, 10);
                client(() -> apply(l));
            } catch (Exception ignored) {}
        });
    }

    /**
     * The connection: sign in, load the lists, then long-poll the events. Any failure drops to
     * offline and tries again after a growing pause (2 s up to a minute).
     */
    private static void loop() {
        long pause = 2000;
        while (true) {
            if (fake) { sleep(1000); continue; }
            try {
                setNet(1);
                JsonObject l = call("GET", "/friends/list", null, 10);
                long after = l.has("seq") ? l.get("seq").getAsLong() : 0;
                client(() -> apply(l));
                sentServer = null; // presence goes out again on the next second
                setNet(2);
                pause = 2000;
                PartyApi.fetchQuiet();
                while (!fake) {
                    JsonObject p = call("GET", "/friends/poll?after=" + after, null, 40);
                    after = p.get("next").getAsLong();
                    for (JsonElement e : p.getAsJsonArray("events")) {
                        JsonObject o = e.getAsJsonObject();
                        client(() -> event(s(o, "type"), o));
                    }
                }
            } catch (Exception e) {
                setNet(0);
                sleep(pause);
                pause = Math.min(60_000, pause * 2);
            }
        }
    }

    private static void setNet(int n) {
        if (net == n) return;
        net = n;
        client(() -> version++);
    }

    // ---- realtime events ----

    private static void event(String type, JsonObject o) {
        switch (type) {
            case "msg" -> incoming(o);
            case "seen" -> {
                // Our messages up to "at" were seen by them: they go when the chat is left.
                Chat c = CHATS.get(norm(s(o, "by")));
                long at = o.get("at").getAsLong();
                if (c != null) for (Msg m : c.msgs) if (m.mine && m.id != null && m.at <= at) m.gone = true;
                version++;
            }
            case "presence" -> {
                Friend f = byUuid(s(o, "uuid"));
                if (f == null) return;
                f.status = s(o, "status");
                f.server = s(o, "server");
                if (o.has("lastSeen")) f.lastSeen = o.get("lastSeen").getAsLong();
                f.lineCache = null;
                version++;
            }
            case "request" -> {
                FriendsToasts.push(uuid(s(o, "uuid")), s(o, "name"), s(o, "name"), "wants to be friends, press U");
                refresh();
            }
            case "accepted" -> {
                FriendsToasts.push(uuid(s(o, "uuid")), s(o, "name"), s(o, "name"), "accepted your request");
                refresh();
            }
            case "friends" -> refresh();
            case "party", "party_invite", "party_declined", "party_chat" -> PartyApi.event(type, o);
            default -> {}
        }
    }

    /** A message from the backend, live or from history. */
    private static Msg msgOf(JsonObject o, String peerName) {
        boolean mine = norm(s(o, "from")).equals(me());
        long at = o.get("at").getAsLong();
        Msg m;
        if (o.has("coins") && !o.get("coins").isJsonNull()) {
            int n = o.get("coins").getAsInt();
            m = new Msg(mine, mine ? "you sent " + peerName + " " + n + " coins"
                    : peerName + " sent you " + n + " coins", at, null, 4);
        } else if (o.has("img") && !o.get("img").isJsonNull()) {
            m = new Msg(mine, "", at, o.get("img").getAsString(), 1);
            m.imgW = o.has("w") ? o.get("w").getAsInt() : 0;
            m.imgH = o.has("h") ? o.get("h").getAsInt() : 0;
        } else {
            m = new Msg(mine, s(o, "text"), at, null, 1);
        }
        m.id = s(o, "id");
        return m;
    }

    private static void incoming(JsonObject o) {
        Friend f = byUuid(s(o, "from"));
        if (f == null) return; // not (or no longer) a friend
        Chat c = chat(f.key);
        Msg m = msgOf(o, f.name);
        for (Msg x : c.msgs) if (m.id.equals(x.id)) return; // already there from history
        c.msgs.add(m);
        f.unread++;
        String code = WorldShare.codeOf(m.text);
        if (code != null) {
            // An invite arms the join key for a few minutes.
            WorldShare.received(f.name, code);
            FriendsToasts.push(uuid(f.uuid), f.name, f.name, "invites you  -  press J", 9000L);
        } else {
            FriendsToasts.push(uuid(f.uuid), f.name, f.name,
                    m.imgId != null ? "sent a photo" : m.text);
        }
        version++;
    }

    // ---- lists ----

    private static void apply(JsonObject l) {
        Set<String> keep = new HashSet<>();
        if (l.has("friends")) for (JsonElement e : l.getAsJsonArray("friends")) {
            JsonObject o = e.getAsJsonObject();
            String u = norm(s(o, "uuid"));
            keep.add(u);
            Friend f = byUuid(u);
            // Friends are updated in place: screens hold on to the object of the open chat.
            if (f == null) { f = new Friend(u, s(o, "name"), u, false); FRIENDS.add(f); }
            f.name = s(o, "name");
            f.status = o.has("status") ? s(o, "status") : "offline";
            f.server = s(o, "server");
            f.lastSeen = o.has("lastSeen") ? o.get("lastSeen").getAsLong() : 0;
            if (o.has("unread") && !f.key.equals(viewing)) f.unread = o.get("unread").getAsInt();
            f.lineCache = null;
        }
        FRIENDS.removeIf(f -> !keep.contains(f.key));
        reqs(l, "in", IN);
        reqs(l, "out", OUT);
        reqs(l, "blocked", BLOCKED);
        version++;
    }

    private static void reqs(JsonObject l, String k, List<Req> into) {
        into.clear();
        if (l.has(k)) for (JsonElement e : l.getAsJsonArray(k)) {
            JsonObject o = e.getAsJsonObject();
            into.add(new Req(norm(s(o, "uuid")), s(o, "name")));
        }
    }

    // ---- look-ups ----

    static Friend byName(String name) {
        Friend f = byNameNoway(name);
        if (f != null) return f;
        for (Friend x : LOCAL) if (x.name.equalsIgnoreCase(name)) return x;
        return null;
    }

    static Friend byNameNoway(String name) {
        for (Friend f : FRIENDS) if (f.name.equalsIgnoreCase(name)) return f;
        return null;
    }

    static Friend byUuid(String uuid) {
        String u = norm(uuid);
        for (Friend f : FRIENDS) if (f.uuid.equals(u)) return f;
        return null;
    }

    /** A 32-hex id (dashes allowed) as a UUID; null when it is none. */
    static UUID uuid(String hex) {
        String h = norm(hex);
        if (!HEX.matcher(h).matches()) return null;
        return UUID.fromString(h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16)
                + "-" + h.substring(16, 20) + "-" + h.substring(20));
    }

    /** Ids the way the backend keys them: no dashes, lower case. */
    static String norm(String id) {
        return id == null ? "" : id.replace("-", "").toLowerCase(Locale.ROOT);
    }

    /** Our own id, normalised. */
    static String me() {
        UUID id = Minecraft.getInstance().getUser().getProfileId();
        return id == null ? "" : norm(id.toString());
    }

    /** A duration as "just now", "5 min ago", "3h ago" or "2d ago". */
    static String ago(long ms) {
        long m = ms / 60_000;
        if (m < 1) return "just now";
        if (m < 60) return m + " min ago";
        if (m < 24 * 60) return m / 60 + "h ago";
        return m / (24 * 60) + "d ago";
    }

    static int onlineCount() {
        int n = 0;
        for (Friend f : FRIENDS) if (f.on()) n++;
        for (Friend f : LOCAL) if (f.on() && byNameNoway(f.name) == null) n++;
        return n;
    }

    static int unreadTotal() {
        int n = 0;
        for (Friend f : FRIENDS) n += f.unread;
        for (Friend f : LOCAL) n += f.unread;
        return n;
    }

    /** Server friends need to be on our server; No Way friends need the connection. */
    static boolean canSend(Friend f) {
        if (f == null) return false;
        if (f.local) return f.on() && Minecraft.getInstance().getConnection() != null;
        return fake || net == 2;
    }

    /** No Way chats vanish once seen; server friends' /msg lines stay. */
    static boolean ephemeral(Friend f) {
        return f != null && !f.local;
    }

    static PlayerSkin skin(Friend f) {
        return skin(uuid(f.uuid), f.name);
    }

    /** The player's skin: from the current server's list when there, else fetched by id. */
    static PlayerSkin skin(UUID id, String name) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null && name != null) {
            PlayerInfo pi = mc.getConnection().getPlayerInfoIgnoreCase(name);
            if (pi != null) return pi.getSkin();
        }
        if (id != null) return AccountBar.skin(id, name);
        return DefaultPlayerSkin.get(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    static Chat chat(String key) {
        return CHATS.computeIfAbsent(key, k -> new Chat());
    }

    /** The photo's texture, or null while it loads (the download starts on the first call). */
    static ClipImage.Tex image(Msg m) {
        if (m.imgId == null) return null;
        ClipImage.Tex t = ClipImage.cached(m.imgId);
        // Own photos were uploaded from their bytes; dev ids have nothing to fetch.
        if (t != null || fake || m.imgId.startsWith("local-") || m.imgId.startsWith("dev-")) return t;
        String id = m.imgId;
        if (FETCHING.add(id)) EXEC.execute(() -> {
            try {
                byte[] b = dailyBytes("/friends/img?id=" + enc(id));
                client(() -> ClipImage.texture(id, b));
            } catch (Exception e) {
                FETCHING.remove(id); // tried again when drawn next
            }
        });
        return null;
    }

    // ---- actions ----

    static void note(String s) {
        notice = s == null ? "" : s;
        noticeAt = System.currentTimeMillis();
    }

    /** Adds a friend by name: a request to a No Way player, else a server friend. */
    static void add(String name) {
        String n = name.trim();
        if (!NAME.matcher(n).matches()) { note("not a player name"); return; }
        if (n.equalsIgnoreCase(Minecraft.getInstance().getUser().getName())) { note("that is you"); return; }
        if (fake) { OUT.add(new Req("", n)); version++; note("request sent to " + n); return; }
        importAdd(n, (res, real, code, reason) -> {
            String who = real == null || real.isEmpty() ? n : real;
            if (code == 0) note(switch (res) {
                case "already" -> who + " is already your friend";
                case "pending" -> "request to " + who + " already open";
                case "friends" -> "you and " + who + " are friends now";
                default -> "request sent to " + who;
            });
            else if (code == 404) addLocal(n);
            else note(reason.isEmpty() ? "could not add " + n : reason);
        });
    }

    /** A player without No Way: kept by name, chat goes out as /msg. */
    private static void addLocal(String name) {
        if (byName(name) != null) return;
        Friend f = new Friend("local:" + name.toLowerCase(Locale.ROOT), name, "", true);
        LOCAL.add(f);
        save();
        version++;
        note(name + " is not on No Way, added as server friend");
    }

    /**
     * One friend request by name, for the import: res is "sent", "already", "pending" or
     * "friends" with code 0, else code is the backend status (404 unknown name, 409 refused,
     * 429 too many) and reason its text. Answers on the client thread.
     */
    static void importAdd(String name, ImportCallback cb) {
        if (fake) { client(() -> cb.done("sent", name, 0, "")); return; }
        EXEC.execute(() -> {
            String res = "", real = name, reason = "";
            int code = 0;
            try {
                JsonObject r = call("POST", "/friends/add", obj("name", name), 10);
                res = s(r, "res");
                if (r.has("name")) real = s(r, "name");
            } catch (HttpError e) {
                code = e.code;
                reason = e.reason;
            } catch (Exception e) {
                code = -1;
                reason = "no connection";
            }
            String fres = res, freal = real, freason = reason;
            int fcode = code;
            client(() -> cb.done(fres, freal, fcode, freason));
            if (fcode == 0) refresh();
        });
    }

    /** The answer to {@link #importAdd}. */
    interface ImportCallback {
        void done(String res, String real, int code, String reason);
    }

    static void remove(Friend f) {
        if (f.local) {
            LOCAL.remove(f);
            CHATS.remove(f.key);
            save();
            version++;
            return;
        }
        FRIENDS.remove(f); // optimistic; the refresh after the call puts it back on failure
        CHATS.remove(f.key);
        version++;
        action("/friends/remove", obj("uuid", f.uuid), "could not remove " + f.name);
    }

    static void accept(Req r) {
        IN.remove(r);
        if (fake) {
            Friend f = new Friend(r.uuid(), r.name(), r.uuid(), false);
            f.status = "online";
            FRIENDS.add(f);
            version++;
            return;
        }
        version++;
        action("/friends/accept", obj("uuid", r.uuid()), "this request is gone");
    }

    static void decline(Req r) {
        IN.remove(r);
        version++;
        action("/friends/decline", obj("uuid", r.uuid()), "could not decline");
    }

    static void cancel(Req r) {
        OUT.remove(r);
        version++;
        action("/friends/cancel", obj("uuid", r.uuid()), "could not cancel");
    }

    /** Blocks by name: no more requests or messages from them. cb may be null. */
    static void block(String name, BiConsumer<Boolean, String> cb) {
        Friend f = byNameNoway(name);
        if (f != null) { FRIENDS.remove(f); CHATS.remove(f.key); }
        IN.removeIf(r -> r.name().equalsIgnoreCase(name));
        OUT.removeIf(r -> r.name().equalsIgnoreCase(name));
        version++;
        post(obj("name", name), "/friends/block", (ok, msg) -> {
            note(ok ? "blocked " + name : msg);
            if (cb != null) cb.accept(ok, msg);
        }, "could not block " + name);
    }

    static void unblock(String name) {
        BLOCKED.removeIf(r -> r.name().equalsIgnoreCase(name));
        version++;
        post(obj("name", name), "/friends/unblock", (ok, msg) -> note(ok ? "unblocked " + name : msg),
                "could not unblock " + name);
    }

    static void report(String name, String reason, String text, BiConsumer<Boolean, String> cb) {
        JsonObject b = obj("name", name);
        b.addProperty("reason", reason);
        b.addProperty("text", text == null ? "" : text);
        post(b, "/friends/report", (ok, msg) -> cb.accept(ok, ok ? "report sent, thank you" : msg),
                "could not send the report");
    }

    /** A text message: /msg for server friends, the backend for No Way friends. */
    static void send(Friend f, String text) {
        if (f == null || text.isEmpty()) return;
        Chat c = chat(f.key);
        Minecraft mc = Minecraft.getInstance();
        if (f.local) {
            boolean can = canSend(f);
            if (can) mc.getConnection().sendCommand("msg " + f.name + " " + text);
            c.msgs.add(new Msg(true, text, System.currentTimeMillis(), null, can ? 3 : 2));
            version++;
            return;
        }
        Msg m = new Msg(true, text, System.currentTimeMillis(), null, fake ? 1 : 0);
        c.msgs.add(m);
        version++;
        if (fake) return;
        JsonObject b = obj("to", f.uuid);
        b.addProperty("text", text);
        deliver(m, b, null);
    }

    /** Sends a photo to a No Way friend; cb gets (ok, error text) on the client thread. */
    static void sendImage(Friend f, ClipImage.Pic pic, BiConsumer<Boolean, String> cb) {
        if (f == null || f.local) { cb.accept(false, "photos go to No Way friends only"); return; }
        String id = "local-" + (++localImg) + "-" + System.currentTimeMillis();
        ClipImage.texture(id, pic.jpeg()); // shown from its own bytes, no download
        Msg m = new Msg(true, "", System.currentTimeMillis(), id, fake ? 1 : 0);
        m.imgW = pic.w();
        m.imgH = pic.h();
        chat(f.key).msgs.add(m);
        version++;
        if (fake) { cb.accept(true, ""); return; }
        JsonObject b = obj("to", f.uuid);
        b.addProperty("img", Base64.getEncoder().encodeToString(pic.jpeg()));
        b.addProperty("w", pic.w());
        b.addProperty("h", pic.h());
        deliver(m, b, cb);
    }

    /** Posts one message; the state turns to sent (1) or not sent (2). */
    private static void deliver(Msg m, JsonObject b, BiConsumer<Boolean, String> cb) {
        EXEC.execute(() -> {
            try {
                JsonObject r = call("POST", "/friends/send", b, 30);
                client(() -> {
                    m.id = s(r, "id");
                    m.state = 1;
                    version++;
                    if (cb != null) cb.accept(true, "");
                });
            } catch (Exception e) {
                String why = e instanceof HttpError h ? h.reason() : "no connection";
                client(() -> {
                    m.state = 2;
                    version++;
                    if (cb != null) cb.accept(false, "not sent: " + why);
                });
            }
        });
    }

    /**
     * A coin gift. The launcher moves the coins (noway-coins.json, answered in
     * noway-coins-result.json); only once it says ok does the notice go to the friend.
     */
    static void sendCoins(Friend f, int amount, BiConsumer<Boolean, String> cb) {
        if (f == null || f.local || f.uuid.isEmpty() || demo) { cb.accept(false, "not possible here"); return; }
        String name = f.name, to = f.uuid;
        // Its own thread: waiting on the launcher must not hold up messages queued behind it.
        Thread.startVirtualThread(() -> {
            String id = "gift-" + to + "-" + System.currentTimeMillis();
            JsonObject r;
            try {
                r = launcherCoins(id, to, amount);
            } catch (Exception e) {
                client(() -> cb.accept(false, "could not write the request"));
                return;
            }
            if (r == null) { client(() -> cb.accept(false, "no answer from the launcher")); return; }
            if (!r.has("ok") || !r.get("ok").getAsBoolean()) {
                String why = r.has("error") ? r.get("error").getAsString() : "not sent";
                client(() -> cb.accept(false, why));
                return;
            }
            JsonObject b = obj("to", to);
            b.addProperty("coins", amount);
            try {
                JsonObject m = call("POST", "/friends/send", b, 10);
                client(() -> {
                    Msg n = new Msg(true, "you sent " + name + " " + amount + " coins",
                            m.has("at") ? m.get("at").getAsLong() : System.currentTimeMillis(), null, 4);
                    n.id = s(m, "id");
                    chat(to).msgs.add(n);
                    version++;
                    cb.accept(true, "");
                });
            } catch (Exception e) {
                // The coins left already; only the notice in the chat is missing.
                client(() -> { cb.accept(true, ""); note("coins sent, the chat note to " + name + " failed"); });
            }
        });
    }

    /** Writes the gift request and waits up to 10 s for its answer; null on no answer. */
    private static JsonObject launcherCoins(String id, String to, int amount) throws Exception {
        Files.deleteIfExists(COINS_RESULT);
        JsonObject o = obj("id", id);
        o.addProperty("amount", amount);
        o.addProperty("to", to);
        Path tmp = COINS.resolveSibling("noway-coins.json.tmp");
        Files.writeString(tmp, o.toString());
        Files.move(tmp, COINS, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        long t0 = System.currentTimeMillis();
        while (System.currentTimeMillis() - t0 < 10_000) {
            Thread.sleep(250);
            try {
                JsonObject r = JsonParser.parseString(Files.readString(COINS_RESULT)).getAsJsonObject();
                if (id.equals(s(r, "id"))) return r;
            } catch (Exception ignored) {}
        }
        Files.deleteIfExists(COINS);
        return null;
    }

    /** The chat is on screen: no unread, and its history once. */
    static void read(Friend f) {
        if (f == null) return;
        viewing = f.key;
        int had = f.unread;
        f.unread = 0;
        if (had != 0) version++;
        if (f.local || fake) return;
        Chat c = chat(f.key);
        if (!c.everLoaded && !c.loading) loadHistory(f);
        if (had != 0) EXEC.execute(() -> quiet("POST", "/friends/read", obj("with", f.uuid)));
    }

    /** Their messages up to at were seen: marked gone here, deleted on the backend. */
    static void seen(Friend f, long at) {
        if (f == null) return;
        Chat c = CHATS.get(f.key);
        if (c == null) return;
        for (Msg m : c.msgs) if (!m.mine && m.id != null && m.at <= at) m.gone = true;
        version++;
        if (fake || f.local) return;
        JsonObject b = obj("with", f.uuid);
        b.addProperty("at", at);
        EXEC.execute(() -> quiet("POST", "/friends/seen", b));
    }

    /** Older messages, before the oldest one held. */
    static void loadHistory(Friend f) {
        Chat c = chat(f.key);
        if (c.loading || f.local || fake) return;
        c.loading = true;
        version++;
        long before = Long.MAX_VALUE;
        for (Msg m : c.msgs) if (m.id != null) before = Math.min(before, m.at);
        String q = "/friends/history?with=" + f.uuid + (before == Long.MAX_VALUE ? "" : "&before=" + before);
        EXEC.execute(() -> {
            try {
                JsonObject r = call("GET", q, null, 15);
                client(() -> {
                    Set<String> have = new HashSet<>();
                    for (Msg m : c.msgs) if (m.id != null) have.add(m.id);
                    for (JsonElement e : r.getAsJsonArray("msgs")) {
                        Msg m = msgOf(e.getAsJsonObject(), f.name);
                        if (have.add(m.id)) c.msgs.add(m);
                    }
                    c.msgs.sort((a, b) -> Long.compare(a.at, b.at));
                    c.more = r.has("more") && r.get("more").getAsBoolean();
                    c.loading = false;
                    c.everLoaded = true;
                    version++;
                });
            } catch (Exception e) {
                client(() -> { c.loading = false; c.more = false; version++; });
            }
        });
    }

    /** Seen messages of an ephemeral chat go once it is left. */
    static void dropGone(String key) {
        Chat c = CHATS.get(key);
        if (c == null) return;
        boolean any = false;
        for (Msg m : c.msgs) if (m.gone) {
            any = true;
            if (m.imgId != null) ClipImage.release(m.imgId);
        }
        if (!any) return;
        c.msgs.removeIf(m -> m.gone);
        version++;
    }

    static void setShowServer(boolean on) {
        showServer = on;
        save();
        sentServer = null; // presence goes out again with or without the server
        version++;
    }

    // ---- backend calls used by others ----

    private static String token;

    /**
     * The session token for the backend, signing in with the game account when there is none.
     * NowayNet, WorldShare and PartyApi send it as Bearer.
     */
    static synchronized String serverToken() throws Exception {
        if (token != null) return token;
        var u = Minecraft.getInstance().getUser();
        JsonObject b = obj("name", u.getName());
        b.addProperty("uuid", norm(String.valueOf(u.getProfileId())));
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(base() + "/friends/login"))
                .timeout(Duration.ofSeconds(10))
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(b.toString())).build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) throw error(r.statusCode(), r.body());
        token = s(JsonParser.parseString(r.body()).getAsJsonObject(), "token");
        return token;
    }

    /** Forget a token the backend refused (401), unless a newer one already replaced it. */
    static synchronized void dropServerToken(String tok) {
        if (tok != null && tok.equals(token)) token = null;
    }

    /** One JSON call with the token, for DailyShot and PartyApi. */
    static JsonObject dailyCall(String method, String path, JsonObject body) throws Exception {
        return call(method, path, body, 15);
    }

    /** The raw bytes behind a path, e.g. an image. */
    static byte[] dailyBytes(String path) throws Exception {
        for (int i = 0; ; i++) {
            String tok = serverToken();
            HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(base() + path))
                    .timeout(Duration.ofSeconds(20)).header("authorization", "Bearer " + tok).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (r.statusCode() == 401 && i == 0) { dropServerToken(tok); continue; }
            if (r.statusCode() / 100 != 2) throw error(r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
            return r.body();
        }
    }

    /** A call with the token; a 401 drops it and the call is tried once more with a new one. */
    private static JsonObject call(String method, String path, JsonObject body, int timeoutS) throws Exception {
        for (int i = 0; ; i++) {
            String tok = serverToken();
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + path))
                    .timeout(Duration.ofSeconds(timeoutS))
                    .header("authorization", "Bearer " + tok);
            if (body != null) b.header("content-type", "application/json");
            b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body.toString()));
            HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() == 401 && i == 0) { dropServerToken(tok); continue; }
            if (r.statusCode() / 100 != 2) throw error(r.statusCode(), r.body());
            String t = r.body();
            return t == null || t.isBlank() ? new JsonObject() : JsonParser.parseString(t).getAsJsonObject();
        }
    }

    /** The backend's {"error": "..."} text, when it sent one. */
    private static HttpError error(int code, String body) {
        String why = "";
        try { why = s(JsonParser.parseString(body).getAsJsonObject(), "error"); } catch (Exception ignored) {}
        return new HttpError(code, why);
    }

    /** Fire and forget. */
    private static void quiet(String method, String path, JsonObject body) {
        try { call(method, path, body, 10); } catch (Exception ignored) {}
    }

    /** An action whose failure is a notice and a resync. */
    private static void action(String path, JsonObject body, String failText) {
        if (fake) return;
        post(body, path, (ok, msg) -> { if (!ok) note(msg); }, failText);
    }

    /**
     * Posts body to path; cb gets (true, "") or (false, the backend's reason or failText) on the
     * client thread. The lists are reloaded afterwards either way.
     */
    private static void post(JsonObject body, String path, BiConsumer<Boolean, String> cb, String failText) {
        if (fake) { cb.accept(true, ""); return; }
        EXEC.execute(() -> {
            try {
                call("POST", path, body, 10);
                client(() -> cb.accept(true, ""));
            } catch (HttpError e) {
                String why = e.reason().startsWith("error ") ? failText : e.reason();
                client(() -> cb.accept(false, why));
            } catch (Exception e) {
                client(() -> cb.accept(false, failText));
            }
            refresh();
        });
    }

    // ---- config ----

    /** Server friends and the show-server choice, from noway-friends.json. */
    private static void load() {
        try {
            JsonObject o = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
            if (o.has("showServer")) showServer = o.get("showServer").getAsBoolean();
            if (o.has("local")) for (JsonElement e : o.getAsJsonArray("local")) {
                String n = e.getAsString();
                if (NAME.matcher(n).matches() && byName(n) == null)
                    LOCAL.add(new Friend("local:" + n.toLowerCase(Locale.ROOT), n, "", true));
            }
        } catch (Exception ignored) {}
    }

    private static void save() {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("showServer", showServer);
            JsonArray a = new JsonArray();
            for (Friend f : LOCAL) a.add(f.name);
            o.add("local", a);
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, o.toString());
        } catch (Exception ignored) {}
    }

    // ---- dev: friendsdemo, friendsreal, friendsmsg <name> <text> ----

    static boolean dev(Minecraft mc, String c) {
        String[] a = c.trim().split("\\s+", 3);
        switch (a[0]) {
            case "friendsdemo" -> {
                fake = demo = true;
                FRIENDS.clear(); IN.clear(); OUT.clear(); BLOCKED.clear(); CHATS.clear();
                String[][] d = {{"069a79f444e94726a5befca90e38aaf5", "Notch", "online", "play.example"},
                        {"853c80ef3c3749fdaa49938b674adae6", "jeb_", "away", ""},
                        {"e6b5c088068044df9e1b9bf11792291b", "Grumm", "offline", ""}};
                for (String[] x : d) {
                    Friend f = new Friend(x[0], x[1], x[0], false);
                    f.status = x[2]; f.server = x[3];
                    f.lastSeen = x[2].equals("offline") ? System.currentTimeMillis() - 3_600_000 : 0;
                    FRIENDS.add(f);
                }
                IN.add(new Req("61699b2ed3274a019f1e0ea8c3f06bc6", "Dinnerbone"));
                version++;
                return true;
            }
            case "friendsreal" -> {
                fake = demo = false;
                CHATS.clear();
                refresh();
                return true;
            }
            case "friendsmsg" -> {
                Friend f = a.length > 1 ? byName(a[1]) : null;
                if (f == null) return true;
                Msg m = new Msg(false, a.length > 2 ? a[2] : "hi", System.currentTimeMillis(), null, 1);
                m.id = "dev-" + System.nanoTime();
                chat(f.key).msgs.add(m);
                f.unread++;
                version++;
                return true;
            }
            default -> { return false; }
        }
    }

    // ---- small helpers ----

    /** Runs on the client thread, where every list here is changed. */
    private static void client(Runnable r) {
        Minecraft.getInstance().execute(r);
    }

    private static JsonObject obj(String k, String v) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        return o;
    }

    private static String s(JsonObject o, String k) {
        // A missing key or JSON null reads as "".
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
