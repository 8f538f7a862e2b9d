// Stand-in for the No Way friends backend: its accounts, friends, chats, daily shots, parties and mod sync, in memory.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The backend's state and its answers. Users sign in with {@code POST /friends/login {name, uuid}}
 * and get a token; every other call but the public mod look-ups ({@code /api/mod/who},
 * {@code /api/mod/emotes}, {@code /api/cape/list|get}) carries it as Bearer. Ids are 32 lower-case
 * hex chars. Events for a user are queued with a sequence number and handed out by the long poll
 * {@code GET /friends/poll?after=N}. Chats are ephemeral: a message is deleted once its receiver
 * reports it seen. One lock guards everything.
 */
public final class Store {
    private static final Pattern ID = Pattern.compile("[0-9a-f]{32}");
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final Set<String> REASONS = Set.of("spam", "harassment", "cheating", "other");
    private static final long ONLINE_MS = 40_000, POLL_MS = 25_000, EMOTE_MS = 90_000;
    private static final int PAGE = 30, PARTY_MAX = 8, EVENTS_KEPT = 500;
    private static final SecureRandom RND = new SecureRandom();

    /** An answer: status, content type and body. */
    public record Res(int status, String type, byte[] body) {
        static Res json(JsonObject o) { return new Res(200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8)); }
        static Res ok() { return json(new JsonObject()); }
        static Res bytes(byte[] b, String type) { return new Res(200, type, b); }
        static Res error(int status, String why) {
            JsonObject o = new JsonObject();
            o.addProperty("error", why);
            return new Res(status, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class User {
        final String id;
        String name;
        long lastActive;
        int polls;
        String server = "";
        final Set<String> friends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final Map<String, Integer> unread = new HashMap<>();
        final List<JsonObject> events = new ArrayList<>();
        long seq;
        // what friends were last told
        boolean toldOnline;
        String toldServer = "";
        // mod sync
        boolean hello, out;
        String style;
        String emote;
        long emoteAge, emoteAt;
        int emoteFlags;
        byte[] cape;
        long capeStamp;
        String party;

        User(String id, String name) { this.id = id; this.name = name; }
    }

    private record Msg(String id, String from, String to, long at, String text, String img, int w, int h, int coins) {}
    private record Shot(String id, String owner, String day, int w, int h, long at, byte[] jpeg) {}
    private record Report(String from, String about, String reason, String text, long at) {}
    private record Invite(String id, String party, String from, String to) {}

    private static final class Party {
        final String id;
        String leader;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, String> invited = new LinkedHashMap<>(); // invitee -> invite id
        Party(String id, String leader) { this.id = id; this.leader = leader; }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Open requests as "from>to". */
    private final Set<String> requests = new LinkedHashSet<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Shot> shots = new HashMap<>(); // by owner
    private final List<Report> reports = new ArrayList<>();
    private final Map<String, Party> parties = new HashMap<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private long ids, lastAt;

    // ---- entry ----

    synchronized Res handle(String method, String path, Map<String, String> q, String token, String body) {
        JsonObject b = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        // public look-ups
        switch (path) {
            case "/friends/login": return login(b);
            case "/api/mod/who": return who(q);
            case "/api/mod/emotes": return emotes(q);
            case "/api/cape/list": return capeList(q);
            case "/api/cape/get": return capeGet(q);
            default: break;
        }
        User u = user(token);
        if (u == null) return Res.error(401, "sign in first");
        u.lastActive = System.currentTimeMillis();
        Res r = switch (method + " " + path) {
            case "GET /friends/list" -> list(u);
            case "GET /friends/poll" -> poll(u, Long.parseLong(q.getOrDefault("after", "0")));
            case "POST /friends/presence" -> { u.server = str(b, "server"); yield Res.ok(); }
            case "POST /friends/add" -> add(u, str(b, "name"));
            case "POST /friends/accept" -> accept(u, str(b, "uuid"));
            case "POST /friends/decline" -> dropRequest(str(b, "uuid"), u.id, "no such request");
            case "POST /friends/cancel" -> dropRequest(u.id, str(b, "uuid"), "no such request");
            case "POST /friends/remove" -> remove(u, str(b, "uuid"));
            case "POST /friends/block" -> block(u, str(b, "name"));
            case "POST /friends/unblock" -> unblock(u, str(b, "name"));
            case "POST /friends/report" -> report(u, b);
            case "POST /friends/send" -> send(u, b);
            case "GET /friends/history" -> history(u, q);
            case "POST /friends/read" -> { u.unread.remove(str(b, "with")); yield Res.ok(); }
            case "POST /friends/seen" -> seen(u, str(b, "with"), b.get("at").getAsLong());
            case "GET /friends/img" -> img(u, q.getOrDefault("id", ""));
            case "GET /friends/daily" -> daily(u);
            case "POST /friends/daily" -> dailyPost(u, b);
            case "POST /friends/daily/delete" -> { shots.remove(u.id); yield Res.ok(); }
            case "GET /friends/daily/img" -> dailyImg(u, q.getOrDefault("id", ""));
            case "GET /friends/party" -> partyGet(u);
            case "POST /friends/party/invite" -> partyInvite(u, str(b, "to"));
            case "POST /friends/party/accept" -> partyAccept(u, str(b, "id"));
            case "POST /friends/party/decline" -> partyDecline(u, str(b, "id"));
            case "POST /friends/party/leave" -> { leaveParty(u, "left"); yield json("party", null); }
            case "POST /friends/party/kick" -> partyKick(u, str(b, "uuid"));
            case "POST /friends/party/chat" -> partyChat(u, str(b, "text"));
            case "POST /api/mod/hello" -> hello(u, b);
            case "POST /api/mod/emote" -> emote(u, b);
            case "POST /api/cape/set" -> capeSet(u, b);
            default -> Res.error(404, "no such endpoint");
        };
        presenceCheck();
        return r;
    }

    /** The user a token belongs to, for the relay. */
    synchronized String userOf(String token) {
        User u = user(token);
        return u == null ? null : u.id;
    }

    synchronized boolean areFriends(String a, String b) {
        User u = users.get(a);
        return u != null && u.friends.contains(b);
    }

    // ---- accounts and presence ----

    private Res login(JsonObject b) {
        String id = norm(str(b, "uuid")), name = str(b, "name");
        if (!ID.matcher(id).matches() || !NAME.matcher(name).matches()) return Res.error(400, "bad account");
        User u = users.computeIfAbsent(id, k -> new User(k, name));
        u.name = name;
        u.lastActive = System.currentTimeMillis();
        String t = hex(32);
        tokens.put(t, id);
        JsonObject o = new JsonObject();
        o.addProperty("token", t);
        o.addProperty("uuid", id);
        o.addProperty("name", name);
        return Res.json(o);
    }

    private User user(String token) {
        String id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    private boolean online(User u) {
        return u.polls > 0 || System.currentTimeMillis() - u.lastActive < ONLINE_MS;
    }

    /** Tells friends when someone came, went or moved to another server. */
    synchronized void presenceCheck() {
        for (User u : users.values()) {
            boolean on = online(u);
            String srv = on ? u.server : "";
            if (on == u.toldOnline && srv.equals(u.toldServer)) continue;
            u.toldOnline = on;
            u.toldServer = srv;
            for (String f : u.friends) emit(users.get(f), "presence", view(u));
        }
    }

    /** How a friend sees a user. */
    private JsonObject view(User u) {
        JsonObject o = new JsonObject();
        boolean on = online(u);
        o.addProperty("uuid", u.id);
        o.addProperty("name", u.name);
        o.addProperty("status", on ? "online" : "offline");
        o.addProperty("server", on ? u.server : "");
        o.addProperty("lastSeen", u.lastActive);
        return o;
    }

    private void emit(User to, String type, JsonObject o) {
        if (to == null) return;
        JsonObject e = o.deepCopy();
        e.addProperty("type", type);
        e.addProperty("seq", ++to.seq);
        to.events.add(e);
        if (to.events.size() > EVENTS_KEPT) to.events.remove(0);
        notifyAll();
    }

    /** Events after the given number; waits up to 25 s for one. */
    private Res poll(User u, long after) {
        if (after > u.seq) after = 0; // numbers from before a restart
        long end = System.currentTimeMillis() + POLL_MS;
        u.polls++;
        try {
            while (u.seq <= after) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                try { wait(left); } catch (InterruptedException e) { break; }
            }
        } finally {
            u.polls--;
            u.lastActive = System.currentTimeMillis();
        }
        JsonArray a = new JsonArray();
        for (JsonObject e : u.events) if (e.get("seq").getAsLong() > after) a.add(e);
        JsonObject o = new JsonObject();
        o.add("events", a);
        o.addProperty("next", Math.max(after, u.seq));
        return Res.json(o);
    }

    // ---- friends ----

    private Res list(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("seq", u.seq);
        JsonArray fr = new JsonArray();
        for (String f : u.friends) {
            JsonObject v = view(users.get(f));
            v.addProperty("unread", u.unread.getOrDefault(f, 0));
            fr.add(v);
        }
        o.add("friends", fr);
        JsonArray in = new JsonArray(), out = new JsonArray(), bl = new JsonArray();
        for (String r : requests) {
            String[] p = r.split(">");
            if (p[1].equals(u.id)) in.add(ref(users.get(p[0])));
            if (p[0].equals(u.id)) out.add(ref(users.get(p[1])));
        }
        for (String x : u.blocked) bl.add(ref(users.get(x)));
        o.add("in", in);
        o.add("out", out);
        o.add("blocked", bl);
        return Res.json(o);
    }

    private Res add(User u, String name) {
        User t = byName(name);
        if (t == null || t.blocked.contains(u.id)) return Res.error(404, "no No Way player with that name");
        JsonObject o = new JsonObject();
        o.addProperty("name", t.name);
        if (t == u) return Res.error(409, "that is you");
        if (u.blocked.contains(t.id)) return Res.error(409, "you blocked that player");
        if (u.friends.contains(t.id)) { o.addProperty("res", "already"); return Res.json(o); }
        if (requests.contains(u.id + ">" + t.id)) { o.addProperty("res", "pending"); return Res.json(o); }
        if (requests.remove(t.id + ">" + u.id)) {
            befriend(u, t);
            emit(t, "accepted", ref(u));
            o.addProperty("res", "friends");
            return Res.json(o);
        }
        requests.add(u.id + ">" + t.id);
        emit(t, "request", ref(u));
        o.addProperty("res", "sent");
        return Res.json(o);
    }

    private Res accept(User u, String from) {
        User t = users.get(norm(from));
        if (t == null || !requests.remove(t.id + ">" + u.id)) return Res.error(404, "no such request");
        befriend(u, t);
        emit(t, "accepted", ref(u));
        return Res.ok();
    }

    private void befriend(User a, User b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
    }

    private Res dropRequest(String from, String to, String why) {
        from = norm(from);
        to = norm(to);
        if (!requests.remove(from + ">" + to)) return Res.error(404, why);
        emit(users.get(from), "friends", new JsonObject());
        emit(users.get(to), "friends", new JsonObject());
        return Res.ok();
    }

    private Res remove(User u, String id) {
        User t = users.get(norm(id));
        if (t == null || !u.friends.contains(t.id)) return Res.error(404, "not your friend");
        unfriend(u, t);
        return Res.ok();
    }

    private void unfriend(User a, User b) {
        a.friends.remove(b.id);
        b.friends.remove(a.id);
        a.unread.remove(b.id);
        b.unread.remove(a.id);
        msgs.removeIf(m -> (m.from.equals(a.id) && m.to.equals(b.id)) || (m.from.equals(b.id) && m.to.equals(a.id)));
        emit(b, "friends", new JsonObject());
    }

    private Res block(User u, String name) {
        User t = byName(name);
        if (t == null || t == u) return Res.error(404, "no No Way player with that name");
        u.blocked.add(t.id);
        if (u.friends.contains(t.id)) unfriend(u, t);
        requests.remove(u.id + ">" + t.id);
        requests.remove(t.id + ">" + u.id);
        emit(t, "friends", new JsonObject());
        return Res.ok();
    }

    private Res unblock(User u, String name) {
        User t = byName(name);
        if (t == null || !u.blocked.remove(t.id)) return Res.error(404, "not blocked");
        return Res.ok();
    }

    private Res report(User u, JsonObject b) {
        User t = byName(str(b, "name"));
        if (t == null) return Res.error(404, "no No Way player with that name");
        String reason = str(b, "reason");
        if (!REASONS.contains(reason)) return Res.error(400, "pick a reason");
        String text = str(b, "text");
        reports.add(new Report(u.id, t.id, reason, text.length() > 300 ? text.substring(0, 300) : text,
                System.currentTimeMillis()));
        return Res.ok();
    }

    // ---- chat ----

    private Res send(User u, JsonObject b) {
        User t = users.get(norm(str(b, "to")));
        if (t == null || !u.friends.contains(t.id)) return Res.error(403, "not your friend");
        String text = str(b, "text"), img = null;
        int w = 0, h = 0, coins = 0;
        if (b.has("img")) {
            byte[] jpeg = Base64.getDecoder().decode(str(b, "img"));
            if (jpeg.length == 0 || jpeg.length > 400_000) return Res.error(400, "photo too big");
            img = "i" + (++ids) + hex(8);
            images.put(img, jpeg);
            w = b.get("w").getAsInt();
            h = b.get("h").getAsInt();
            text = "";
        } else if (b.has("coins")) {
            coins = b.get("coins").getAsInt();
            if (coins <= 0) return Res.error(400, "bad amount");
            text = "";
        } else if (text.isBlank() || text.length() > 256) {
            return Res.error(400, "empty or too long");
        }
        // Times are unique, so "seen up to at" never catches a later message.
        long at = Math.max(System.currentTimeMillis(), lastAt + 1);
        lastAt = at;
        Msg m = new Msg("m" + (++ids), u.id, t.id, at, text, img, w, h, coins);
        msgs.add(m);
        t.unread.merge(u.id, 1, Integer::sum);
        emit(t, "msg", json(m));
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("at", at);
        if (img != null) o.addProperty("img", img);
        return Res.json(o);
    }

    private Res history(User u, Map<String, String> q) {
        String with = norm(q.getOrDefault("with", ""));
        if (!u.friends.contains(with)) return Res.error(403, "not your friend");
        long before = Long.parseLong(q.getOrDefault("before", String.valueOf(Long.MAX_VALUE)));
        List<Msg> l = new ArrayList<>();
        for (Msg m : msgs)
            if (m.at < before && ((m.from.equals(u.id) && m.to.equals(with)) || (m.from.equals(with) && m.to.equals(u.id))))
                l.add(m);
        l.sort((a, b) -> Long.compare(a.at, b.at));
        boolean more = l.size() > PAGE;
        JsonArray a = new JsonArray();
        for (Msg m : l.subList(Math.max(0, l.size() - PAGE), l.size())) a.add(json(m));
        JsonObject o = new JsonObject();
        o.add("msgs", a);
        o.addProperty("more", more);
        return Res.json(o);
    }

    /** The receiver saw the sender's messages up to at: they are deleted, the sender is told. */
    private Res seen(User u, String with, long at) {
        String from = norm(with);
        for (Iterator<Msg> it = msgs.iterator(); it.hasNext(); ) {
            Msg m = it.next();
            if (m.from.equals(from) && m.to.equals(u.id) && m.at <= at) {
                if (m.img != null) images.remove(m.img);
                it.remove();
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("by", u.id);
        o.addProperty("at", at);
        emit(users.get(from), "seen", o);
        return Res.ok();
    }

    private Res img(User u, String id) {
        for (Msg m : msgs)
            if (id.equals(m.img) && (m.from.equals(u.id) || m.to.equals(u.id)) && images.containsKey(id))
                return Res.bytes(images.get(id), "image/jpeg");
        return Res.error(404, "no such photo");
    }

    private static JsonObject json(Msg m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("from", m.from);
        o.addProperty("to", m.to);
        o.addProperty("at", m.at);
        if (m.img != null) {
            o.addProperty("img", m.img);
            o.addProperty("w", m.w);
            o.addProperty("h", m.h);
        } else if (m.coins > 0) {
            o.addProperty("coins", m.coins);
        } else {
            o.addProperty("text", m.text);
        }
        return o;
    }

    // ---- daily shot ----

    private static String today() { return LocalDate.now(ZoneOffset.UTC).toString(); }

    private Res daily(User u) {
        JsonArray a = new JsonArray();
        for (String f : u.friends) {
            Shot s = shots.get(f);
            if (s == null || !s.day.equals(today())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("uuid", f);
            o.addProperty("name", users.get(f).name);
            o.addProperty("id", s.id);
            o.addProperty("w", s.w);
            o.addProperty("h", s.h);
            o.addProperty("at", s.at);
            a.add(o);
        }
        Shot mine = shots.get(u.id);
        JsonObject o = new JsonObject();
        o.add("shots", a);
        o.addProperty("posted", mine != null && mine.day.equals(today()));
        return Res.json(o);
    }

    private Res dailyPost(User u, JsonObject b) {
        Shot mine = shots.get(u.id);
        if (mine != null && mine.day.equals(today())) return Res.error(409, "already_today");
        byte[] jpeg = Base64.getDecoder().decode(str(b, "data"));
        if (jpeg.length == 0 || jpeg.length > 400_000) return Res.error(400, "bad image");
        shots.put(u.id, new Shot("d" + (++ids) + hex(8), u.id, today(), b.get("w").getAsInt(), b.get("h").getAsInt(),
                System.currentTimeMillis(), jpeg));
        return Res.ok();
    }

    private Res dailyImg(User u, String id) {
        for (Shot s : shots.values())
            if (s.id.equals(id) && (s.owner.equals(u.id) || u.friends.contains(s.owner)))
                return Res.bytes(s.jpeg, "image/jpeg");
        return Res.error(404, "no such shot");
    }

    // ---- parties ----

    private JsonObject partyJson(Party p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("leader", p.leader);
        JsonArray m = new JsonArray(), in = new JsonArray();
        for (String id : p.members) m.add(member(users.get(id), id.equals(p.leader)));
        for (String id : p.invited.keySet()) in.add(member(users.get(id), false));
        o.add("members", m);
        o.add("invited", in);
        return o;
    }

    private JsonObject member(User u, boolean leader) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", u.id);
        o.addProperty("name", u.name);
        o.addProperty("online", online(u));
        o.addProperty("leader", leader);
        return o;
    }

    private Res json(String k, Party p) {
        JsonObject o = new JsonObject();
        o.add(k, p == null ? null : partyJson(p));
        return Res.json(o);
    }

    /** Every member hears the new state of the party. */
    private void tell(Party p) {
        JsonObject o = new JsonObject();
        o.add("party", partyJson(p));
        for (String id : p.members) emit(users.get(id), "party", o);
    }

    private JsonObject inviteJson(Invite i) {
        Party p = parties.get(i.party);
        JsonObject o = new JsonObject();
        o.addProperty("id", i.id);
        o.addProperty("from", i.from);
        o.addProperty("fromName", users.get(i.from).name);
        o.addProperty("size", p == null ? 1 : p.members.size());
        return o;
    }

    private Res partyGet(User u) {
        JsonObject o = new JsonObject();
        Party p = u.party == null ? null : parties.get(u.party);
        o.add("party", p == null ? null : partyJson(p));
        JsonArray a = new JsonArray();
        for (Invite i : invites.values()) if (i.to.equals(u.id)) a.add(inviteJson(i));
        o.add("invites", a);
        return Res.json(o);
    }

    private Res partyInvite(User u, String to) {
        User t = users.get(norm(to));
        if (t == null || !u.friends.contains(t.id)) return Res.error(403, "only friends can join a party");
        Party p = u.party == null ? null : parties.get(u.party);
        if (p == null) {
            p = new Party("p" + (++ids), u.id);
            p.members.add(u.id);
            parties.put(p.id, p);
            u.party = p.id;
        }
        if (p.members.contains(t.id)) return Res.error(409, "already in the party");
        if (p.invited.containsKey(t.id)) return Res.error(409, "already invited");
        if (p.members.size() + p.invited.size() >= PARTY_MAX) return Res.error(409, "the party is full");
        Invite i = new Invite("v" + (++ids) + hex(6), p.id, u.id, t.id);
        invites.put(i.id, i);
        p.invited.put(t.id, i.id);
        emit(t, "party_invite", inviteJson(i));
        tell(p);
        return json("party", p);
    }

    private Res partyAccept(User u, String id) {
        Invite i = invites.get(id);
        if (i == null || !i.to.equals(u.id)) return Res.error(404, "this invite is gone");
        invites.remove(id);
        Party p = parties.get(i.party);
        if (p == null) return Res.error(410, "the party ended");
        p.invited.remove(u.id);
        if (p.members.size() >= PARTY_MAX) { tell(p); return Res.error(409, "the party is full"); }
        if (u.party != null && !u.party.equals(p.id)) leaveParty(u, "left");
        p.members.add(u.id);
        u.party = p.id;
        tell(p);
        return json("party", p);
    }

    private Res partyDecline(User u, String id) {
        Invite i = invites.get(id);
        if (i == null || !i.to.equals(u.id)) return Res.error(404, "this invite is gone");
        invites.remove(id);
        Party p = parties.get(i.party);
        if (p != null) { p.invited.remove(u.id); tell(p); }
        emit(users.get(i.from), "party_declined", ref(u));
        return Res.ok();
    }

    /** Leaves the party; the next member leads, and a party left with one member and no invites ends. */
    private void leaveParty(User u, String why) {
        Party p = u.party == null ? null : parties.get(u.party);
        u.party = null;
        if (p == null) return;
        p.members.remove(u.id);
        JsonObject gone = new JsonObject();
        gone.add("party", null);
        gone.addProperty("why", why);
        emit(u, "party", gone);
        if (p.leader.equals(u.id) && !p.members.isEmpty()) p.leader = p.members.iterator().next();
        if (p.members.size() < 2 && p.invited.isEmpty()) {
            parties.remove(p.id);
            JsonObject end = new JsonObject();
            end.add("party", null);
            end.addProperty("why", "disbanded");
            for (String m : p.members) { users.get(m).party = null; emit(users.get(m), "party", end); }
            invites.values().removeIf(i -> i.party.equals(p.id));
            return;
        }
        tell(p);
    }

    private Res partyKick(User u, String id) {
        Party p = u.party == null ? null : parties.get(u.party);
        if (p == null || !p.leader.equals(u.id)) return Res.error(403, "only the leader can kick");
        String who = norm(id);
        if (p.members.contains(who) && !who.equals(u.id)) {
            leaveParty(users.get(who), "kicked");
        } else if (p.invited.containsKey(who)) {
            invites.remove(p.invited.remove(who));
            tell(p);
        } else {
            return Res.error(404, "not in the party");
        }
        p = parties.get(p.id);
        return json("party", p);
    }

    private Res partyChat(User u, String text) {
        Party p = u.party == null ? null : parties.get(u.party);
        if (p == null) return Res.error(409, "you are not in a party");
        if (text.isBlank() || text.length() > 256) return Res.error(400, "empty or too long");
        JsonObject o = new JsonObject();
        o.addProperty("from", u.id);
        o.addProperty("fromName", u.name);
        o.addProperty("text", text);
        for (String m : p.members) emit(users.get(m), "party_chat", o);
        return Res.ok();
    }

    // ---- mod sync: who uses the mod, styles, emotes, capes ----

    private Res hello(User u, JsonObject b) {
        u.hello = true;
        u.out = b.has("out") && b.get("out").getAsBoolean();
        u.style = b.has("style") && b.get("style").isJsonObject() ? b.get("style").toString() : null;
        return Res.ok();
    }

    private Res who(Map<String, String> q) {
        JsonArray n = new JsonArray(), o = new JsonArray();
        JsonObject s = new JsonObject();
        for (String id : ids(q)) {
            User u = users.get(id);
            if (u == null || !u.hello) continue;
            n.add(id);
            if (u.out) o.add(id);
            if (u.style != null) s.add(id, JsonParser.parseString(u.style));
        }
        JsonObject r = new JsonObject();
        r.add("n", n);
        r.add("o", o);
        r.add("s", s);
        return Res.json(r);
    }

    private Res emote(User u, JsonObject b) {
        u.emote = b.has("id") && !b.get("id").isJsonNull() ? b.get("id").getAsString() : null;
        u.emoteAge = b.has("a") ? b.get("a").getAsLong() : 0;
        u.emoteFlags = b.has("f") ? b.get("f").getAsInt() : 0;
        u.emoteAt = System.currentTimeMillis();
        return Res.ok();
    }

    /** Emotes still held (re-sent within 90 s), with their age now, and toggle masks. */
    private Res emotes(Map<String, String> q) {
        long now = System.currentTimeMillis();
        JsonObject e = new JsonObject(), f = new JsonObject();
        for (String id : ids(q)) {
            User u = users.get(id);
            if (u == null || now - u.emoteAt > EMOTE_MS) continue;
            if (u.emote != null) {
                JsonObject v = new JsonObject();
                v.addProperty("id", u.emote);
                v.addProperty("a", u.emoteAge + (now - u.emoteAt));
                e.add(id, v);
            }
            if (u.emoteFlags != 0) f.addProperty(id, u.emoteFlags);
        }
        JsonObject r = new JsonObject();
        r.add("e", e);
        r.add("f", f);
        return Res.json(r);
    }

    private Res capeSet(User u, JsonObject b) {
        if (!b.has("png") || b.get("png").isJsonNull()) {
            u.cape = null;
            u.capeStamp = 0;
        } else {
            byte[] png = Base64.getDecoder().decode(b.get("png").getAsString());
            if (png.length > 700_000) return Res.error(400, "cape too big");
            u.cape = png;
            u.capeStamp = System.currentTimeMillis();
        }
        return Res.ok();
    }

    private Res capeList(Map<String, String> q) {
        JsonObject r = new JsonObject();
        for (String id : ids(q)) {
            User u = users.get(id);
            if (u != null && u.cape != null) r.addProperty(id, u.capeStamp);
        }
        return Res.json(r);
    }

    private Res capeGet(Map<String, String> q) {
        User u = users.get(norm(q.getOrDefault("u", "")));
        if (u == null || u.cape == null) return Res.error(404, "no cape");
        return Res.bytes(u.cape, "image/png");
    }

    // ---- helpers ----

    private User byName(String name) {
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    private static JsonObject ref(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", u.id);
        o.addProperty("name", u.name);
        return o;
    }

    private static Set<String> ids(Map<String, String> q) {
        Set<String> s = new HashSet<>();
        for (String id : q.getOrDefault("u", "").split(",")) if (ID.matcher(id).matches()) s.add(id);
        return s;
    }

    private static String norm(String id) {
        return id == null ? "" : id.replace("-", "").toLowerCase(Locale.ROOT);
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String hex(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(Character.forDigit(RND.nextInt(16), 16));
        return b.toString();
    }
}
