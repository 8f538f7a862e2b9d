/*
 * Keeps the client's view of a friend party in static fields: party id, leader, members, pending
 * invitees and incoming invites. It also draws a roster of the other members on the HUD. Party
 * snapshots from fetchQuiet, from action responses and from realtime events all pass through
 * applyParty, which rebuilds the lists and bumps FriendsApi.version. Actions run one at a time on
 * a single daemon thread and hand their results back to the client thread through
 * Minecraft.execute; when FriendsApi.fake is set they edit local state directly instead. Chat
 * starting with "@party " or "@p " is intercepted and sent as party chat.
 */
package com.fenrelix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Friend parties: client state, the in-game roster HUD and realtime party
 * events. Chat in a party is typed as "@party msg" / "@p msg".
 */
public final class PartyApi {
    private PartyApi() {}

    /**
     * One roster entry; uuid is passed through FriendsApi.norm when parsed, and online and leader
     * are false whenever the server omits them.
     */
    public record Member(String uuid, String name, boolean online, boolean leader) {}

    /**
     * An incoming invite; id is what accept and decline send back, and size is 1 when the server
     * omits it.
     */
    public record Invite(String id, String from, String fromName, int size) {}

    static volatile boolean supported = false;
    /**
     * An empty id means not in a party; in() checks nothing else.
     */
    static String id = "";
    static String leader = "";
    /**
     * Holds every member including the local player, whom the HUD skips; INVITED holds players
     * invited but not yet joined.
     */
    static final List<Member> MEMBERS = new ArrayList<>();
    static final List<Member> INVITED = new ArrayList<>();
    /**
     * Invites addressed to the local player; a re-sent invite with the same id is moved to the
     * end.
     */
    static final List<Invite> INVITES = new ArrayList<>();

    public static final int MAX = 8;
    static boolean in() { return !id.isEmpty(); }
    /**
     * leader is normalised with FriendsApi.norm in applyParty, so this match depends on me() using
     * that same form.
     */
    static boolean amLeader() { return in() && leader.equals(FriendsApi.me()); }

    static boolean isMember(String uuid) {
        for (Member m : MEMBERS) if (m.uuid.equals(uuid)) return true;
        return false;
    }

    static boolean isInvited(String uuid) {
        for (Member m : INVITED) if (m.uuid.equals(uuid)) return true;
        return false;
    }

    /**
     * One daemon worker runs every action in submission order, so requests never overlap and the
     * thread does not keep the game from exiting.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "noway-party");
        t.setDaemon(true);
        return t;
    });

    static void init() {
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("noway", "party_hud"),
                PartyApi::hud);
        // Returning false cancels the outgoing message. The text is trimmed first: "@P hello"
        // becomes "hello", but "@p   " trims to "@p", matches neither prefix and is sent as
        // ordinary chat.
        ClientSendMessageEvents.ALLOW_CHAT.register(msg -> {
            String t = msg == null ? "" : msg.trim();
            String low = t.toLowerCase(java.util.Locale.ROOT);
            String text = low.startsWith("@party ") ? t.substring(7)
                    : low.startsWith("@p ") ? t.substring(3) : null;
            // Until the party endpoint is known to exist, prefixed messages are left alone.
            if (text == null || !supported) return true;
            if (!in()) { sys("you are not in a party"); return false; }
            chat(text.trim());
            return false;   // swallowed, sent as party chat instead
        });
    }

    // ---- quiet fetch ----

    static void fetchQuiet() {
        // Blocks on the HTTP call in the calling thread, then hands the response to the client
        // thread for apply. Only a 404 changes state on failure, marking parties unsupported and
        // wiping all local party data; any other error leaves state unchanged.
        if (FriendsApi.fake) return;
        try {
            JsonObject r = FriendsApi.dailyCall("GET", "/friends/party", null);
            supported = true;
            Minecraft.getInstance().execute(() -> apply(r));
        } catch (FriendsApi.HttpError e) {
            if (e.code == 404) {   // no party endpoint on the server
                supported = false;
                Minecraft.getInstance().execute(PartyApi::clearAll);
            }
        } catch (Exception ignored) {}
    }

    // ---- actions ----

    private static void post(String path, JsonObject b, String failText) {
        // On success the returned party, if present, replaces local state. On an HttpError the
        // server's reason is shown unless it is empty or starts with "error ": a reason of "party
        // is full" is shown as it is, while "error 500" shows failText. fetchQuiet then reloads
        // state on the same worker.
        if (FriendsApi.fake) { fakeAction(path, b); return; }
        EXEC.execute(() -> {
            try {
                JsonObject r = FriendsApi.dailyCall("POST", path,
                        b == null ? new JsonObject() : b);
                Minecraft.getInstance().execute(() -> {
                    if (r.has("party")) applyParty(r.get("party"));
                });
            } catch (FriendsApi.HttpError e) {
                String why = e.reason();
                Minecraft.getInstance().execute(() -> FriendsApi.note(
                        (why.isEmpty() || why.startsWith("error ")) ? failText : why));
                fetchQuiet();   // resync party state after a failed action
            } catch (Exception e) {
                Minecraft.getInstance().execute(() -> FriendsApi.note(failText));
            }
        });
    }

    /** Friends without a uuid can't join parties. */
    static void invite(FriendsApi.Friend f) {
        // Friends without a uuid are refused before any request is made.
        if (f == null || f.uuid.isEmpty()) {
            FriendsApi.note("only No Way friends can join a party");
            return;
        }
        JsonObject b = new JsonObject();
        b.addProperty("to", f.uuid);
        post("/friends/party/invite", b, "could not invite");
        // Shown as soon as the request is queued; a failure adds its own note later.
        FriendsApi.note("party invite sent to " + f.name);
    }

    static void accept(Invite i) {
        JsonObject b = new JsonObject();
        b.addProperty("id", i.id);
        INVITES.remove(i);                 // optimistic; a failure drops it too
        // Bumped here because removing from INVITES directly bypasses apply.
        FriendsApi.version++;
        post("/friends/party/accept", b, "this invite is gone");
    }

    static void decline(Invite i) {
        JsonObject b = new JsonObject();
        b.addProperty("id", i.id);
        INVITES.remove(i);
        FriendsApi.version++;
        post("/friends/party/decline", b, "could not decline");
    }

    static void leave() {
        clearParty();                      // clear locally before the request
        post("/friends/party/leave", null, "could not leave");
    }

    static void kick(Member m) {
        JsonObject b = new JsonObject();
        b.addProperty("uuid", m.uuid);
        post("/friends/party/kick", b, "could not kick");
    }

    static void chat(String text) {
        // An empty message is dropped with no request and no note.
        if (text.isEmpty()) return;
        JsonObject b = new JsonObject();
        b.addProperty("text", text);
        post("/friends/party/chat", b, "party chat failed");
    }

    // ---- state handling ----

    private static void apply(JsonObject r) {
        // A missing "party" key keeps the current party, whereas a null or non-object value clears
        // it in applyParty.
        if (r.has("party")) applyParty(r.get("party"));
        // Invites are replaced by the snapshot every time, so a missing "invites" key empties the
        // list.
        INVITES.clear();
        if (r.has("invites") && r.get("invites").isJsonArray()) {
            for (JsonElement e : r.getAsJsonArray("invites")) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                INVITES.add(new Invite(s(o, "id"), FriendsApi.norm(s(o, "from")),
                        s(o, "fromName"), o.has("size") ? o.get("size").getAsInt() : 1));
            }
        }
        FriendsApi.version++;
    }

    private static void applyParty(JsonElement p) {
        // A null or non-object party means the player is in no party.
        if (p == null || p.isJsonNull() || !p.isJsonObject()) {
            clearParty();
            return;
        }
        JsonObject o = p.getAsJsonObject();
        id = s(o, "id");
        leader = FriendsApi.norm(s(o, "leader"));
        // Both lists are emptied before refilling so entries absent from the new snapshot
        // disappear.
        MEMBERS.clear();
        INVITED.clear();
        list(o, "members", MEMBERS);
        list(o, "invited", INVITED);
        FriendsApi.version++;
    }

    private static void list(JsonObject o, String k, List<Member> into) {
        // A missing or non-array key adds nothing, leaving the list empty because the caller
        // cleared it.
        if (!o.has(k) || !o.get(k).isJsonArray()) return;
        JsonArray a = o.getAsJsonArray(k);
        for (JsonElement e : a) {
            if (!e.isJsonObject()) continue;
            JsonObject m = e.getAsJsonObject();
            into.add(new Member(FriendsApi.norm(s(m, "uuid")), s(m, "name"),
                    m.has("online") && m.get("online").getAsBoolean(),
                    m.has("leader") && m.get("leader").getAsBoolean()));
        }
    }

    private static void clearParty() {
        id = "";
        leader = "";
        MEMBERS.clear();
        INVITED.clear();
        FriendsApi.version++;
    }

    private static void clearAll() {
        // Also drops incoming invites; used on a 404 and by the partyclear command.
        clearParty();
        INVITES.clear();
    }

    // ---- realtime events ----

    static void event(String type, JsonObject o) {
        supported = true;   // any party event means parties are supported
        switch (type) {
            case "party" -> {
                // Captured before applying so that the change from in a party to out of one can be
                // noticed. why picks the wording, and any value other than "kicked" or "disbanded"
                // reads as leaving.
                boolean was = in();
                applyParty(o.get("party"));
                String why = s(o, "why");
                if (was && !in()) {
                    FriendsApi.note(why.equals("kicked") ? "you were removed from the party"
                            : why.equals("disbanded") ? "the party ended"
                            : "you left the party");
                }
            }
            case "party_invite" -> {
                Invite i = new Invite(s(o, "id"), FriendsApi.norm(s(o, "from")),
                        s(o, "fromName"), o.has("size") ? o.get("size").getAsInt() : 1);
                // Deduplicates by invite id so a repeated event does not list the same invite
                // twice.
                INVITES.removeIf(x -> x.id().equals(i.id()));
                INVITES.add(i);
                FriendsToasts.push(FriendsApi.uuid(i.from()), i.fromName(),
                        i.fromName(), "party invite, press U", 12000L);
                FriendsApi.version++;
            }
            case "party_declined" -> {
                String n = s(o, "name");
                FriendsToasts.push(FriendsApi.uuid(FriendsApi.norm(s(o, "uuid"))),
                        n, n, "said no to the party");
            }
            case "party_chat" -> {
                String n = s(o, "fromName");
                String t = s(o, "text");
                Minecraft.getInstance().gui.getChat().addClientSystemMessage(
                        Component.literal("\u00a77" + Modules.toSmallCaps("party")
                                + " \u00a7f" + n + "\u00a77: \u00a7f" + t.replace('§', '?')));
            }
            default -> {}
        }
    }

    private static void sys(String t) {
        Minecraft.getInstance().gui.getChat().addClientSystemMessage(
                Component.literal("\u00a77" + Modules.toSmallCaps("party") + " \u00a7f" + t));
    }

    private static String s(JsonObject o, String k) {
        // Missing keys and JSON nulls both read as the empty string.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    // ---- slim in-game roster: other members, and whether WE can see them ----

    private static void hud(GuiGraphicsExtractor g, DeltaTracker t) {
        // Nothing is drawn while a screen is open, the GUI is hidden or no world is loaded.
        if (MEMBERS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.options.hideGui || mc.level == null) return;
        Font font = PlainFont.get();
        String me = FriendsApi.me();
        int rows = 0, w = 0;
        for (Member m : MEMBERS) {
            // The local player is left out of the roster, so a party holding only the local player
            // draws nothing.
            if (m.uuid().equals(me)) continue;
            rows++;
            w = Math.max(w, font.width(m.name()));
        }
        if (rows == 0) return;
        // 30 pixels on top of the widest name leave room for the face at x+6, the name at x+17 and
        // the status dot at x+w-8.
        w += 30;
        // A 13-pixel header, 11 per row and 3 of bottom padding: three other members give 13+33+3
        // = 49.
        int h = 13 + rows * 11 + 3;
        // The panel is centred on the upper third of the screen but never placed above y = 6.
        int x = 6, y = Math.max(6, g.guiHeight() / 3 - h / 2);
        Glass.tint(g, x, y, w, h, 6f, SpaceBackground.argb(170, 0x0A0B0F));
        Glass.draw(g, x, y, w, h, 6f, 0f, -1f, 1f, 0.8f);
        g.text(font, Modules.toSmallCaps("party"), x + 6, y + 4, 0x88F5F5F7, false);
        int ry = y + 14;
        for (Member m : MEMBERS) {
            if (m.uuid().equals(me)) continue;
            try {
                // A failed skin lookup only skips the face; the name and dot still draw.
                var skin = FriendsApi.skin(FriendsApi.uuid(m.uuid()), m.name());
                PlayerFaceExtractor.extractRenderState(g, skin, x + 6, ry, 8, -1);
            } catch (Exception ignored) {}
            // A member counts as here when the current server's player list has their name,
            // ignoring case.
            var here = mc.getConnection() != null
                    ? mc.getConnection().getPlayerInfoIgnoreCase(m.name()) : null;
            g.text(font, m.name(), x + 17, ry,
                    here != null ? 0xFFF5F5F7 : (m.online() ? 0xFFC8CAD0 : 0x66F5F5F7), false);
            Glass.tint(g, x + w - 8, ry + 2, 4f, 4f, 2f,
                    here != null ? 0xFFF5F5F7 : (m.online() ? 0xFF9A9CA4 : 0x44F5F5F7));
            ry += 11;
        }
    }

    // ---- dev fakes: partyfake [member], partyinvite, partychat, partyclear ----

    private static void fakeAction(String path, JsonObject b) {
        // When FriendsApi.me() is empty, a fixed uuid string serves as the local player's id.
        String me = FriendsApi.me().isEmpty() ? "00000000000000000000000000000001" : FriendsApi.me();
        switch (path) {
            case "/friends/party/invite" -> {
                String to = b.get("to").getAsString();
                // Inviting while not in a party first creates one with the local player as leader
                // and sole member.
                if (!in()) {
                    id = "fake";
                    leader = me;
                    MEMBERS.add(new Member(me, Minecraft.getInstance().getUser().getName(), true, true));
                }
                FriendsApi.Friend f = FriendsApi.byUuid(to);
                INVITED.add(new Member(to, f == null ? "?" : f.name, true, false));
            }
            case "/friends/party/accept" -> devParty(false);
            case "/friends/party/leave" -> clearParty();
            case "/friends/party/kick" -> {
                String u = b.get("uuid").getAsString();
                MEMBERS.removeIf(m -> m.uuid().equals(u));
                INVITED.removeIf(m -> m.uuid().equals(u));
            }
            case "/friends/party/chat" -> event("party_chat", json(
                    "fromName", Minecraft.getInstance().getUser().getName(),
                    "text", b.get("text").getAsString()));
            default -> {}
        }
        // Every path, including unknown ones, marks parties supported and bumps the version.
        supported = true;
        FriendsApi.version++;
    }

    private static JsonObject json(String... kv) {
        JsonObject o = new JsonObject();
        // Reads arguments as key/value pairs; an odd last argument is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Replaces all party state with four sample members and one pending invitee; meLeader chooses
     * whether the local player or the first sample member leads, and leader is set to match.
     */
    private static void devParty(boolean meLeader) {
        String me = FriendsApi.me().isEmpty() ? "00000000000000000000000000000001" : FriendsApi.me();
        supported = true;
        id = "fake";
        MEMBERS.clear();
        INVITED.clear();
        INVITES.clear();
        MEMBERS.add(new Member(me, Minecraft.getInstance().getUser().getName(), true, meLeader));
        MEMBERS.add(new Member("069a79f444e94726a5befca90e38aaf5", "Notch", true, !meLeader));
        MEMBERS.add(new Member("853c80ef3c3749fdaa49938b674adae6", "jeb_", true, false));
        MEMBERS.add(new Member("e6b5c088068044df9e1b9bf11792291b", "Grumm", false, false));
        INVITED.add(new Member("61699b2ed3274a019f1e0ea8c3f06bc6", "Dinnerbone", true, false));
        leader = meLeader ? me : "069a79f444e94726a5befca90e38aaf5";
        FriendsApi.version++;
    }

    static boolean dev(Minecraft mc, String c) {
        // The split limit of 3 keeps chat text whole: "partychat Alex hello there" gives
        // {"partychat", "Alex", "hello there"}.
        String[] a = c.trim().split("\\s+", 3);
        switch (a[0]) {
            case "partyfake" -> {
                // "partyfake" alone makes the local player leader; "partyfake member" makes them a
                // plain member.
                devParty(!(a.length >= 2 && a[1].equals("member")));
                return true;
            }
            case "partyinvite" -> {
                String n = a.length > 1 ? a[1] : "Notch";
                supported = true;
                event("party_invite", json("id", "fake-" + n,
                        "from", "069a79f444e94726a5befca90e38aaf5", "fromName", n));
                return true;
            }
            case "partychat" -> {
                event("party_chat", json("fromName", a.length > 1 ? a[1] : "Notch",
                        "text", a.length > 2 ? a[2] : "hi"));
                return true;
            }
            case "partyclear" -> {
                clearAll();
                return true;
            }
            default -> {
                // Unknown commands return false, so the caller can try other handlers.
                return false;
            }
        }
    }
}
