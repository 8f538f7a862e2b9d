package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Named module sets, switchable by hand and applied automatically on bound servers.

    A profile holds the module entries of <tt>noway.json</tt> and may be bound to one or more server
    addresses; joining a bound server loads its set and leaving restores the set from before the join.
    Profiles are stored in <tt>noway-profiles.json</tt>. */
public final class Profiles {

    /**
     * Identity is the name, matched without regard to case. The fields here are written to the
     * profiles file as they stand.
     */
    public static final class Profile {
        public String name;
        /** Bound server addresses, lowercase, port dropped. */
        public final List<String> servers = new ArrayList<>();
        /** The module entries this profile loads, as read from <tt>noway.json</tt>. */
        public JsonObject mods = new JsonObject();
        /** Time of the last save, in milliseconds. */
        public long saved;
    }

    /**
     * Kept in file order, with new profiles appended. forHost scans in this order and returns the
     * first match, and the screen lists rows in it.
     */
    public static final List<Profile> ALL = new ArrayList<>();
    /** Name of the profile active now, or {@code null} when none is. */
    public static String current;
    /** The set that was active before a profile was loaded automatically, so leaving can restore it.
        {@code null} whenever there is nothing to restore. */
    private static JsonObject before;
    /**
     * Name of the profile loaded on join. It is only logged on leave, and it is persisted only
     * together with before.
     */
    private static String autoName;
    /**
     * The file is read once per session. Later load() calls return at once, even if the first read
     * failed.
     */
    private static boolean loaded;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-profiles.json");
    private static final Path MODS = FabricLoader.getInstance().getConfigDir().resolve("noway.json");
    private static final Logger LOG = LoggerFactory.getLogger("Noway");

    private Profiles() {}

    /** Loads the profiles and registers the server join/leave hooks that switch sets automatically. */
    public static void init() {
        load();
        // Both hooks queue their work with mc.execute, so switching sets runs on the client thread
        // rather than inside the connection callback.
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> mc.execute(() -> onJoin(mc)));
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> mc.execute(Profiles::onLeave));
    }

    /** Every entry of <tt>noway.json</tt> whose key does not start with {@code _}, read after saving the
        live modules. */
    static JsonObject snapshot() {
        // Saving first means the read below sees the live module state rather than the last file
        // written.
        Modules.save(); // writes noway.json first
        JsonObject out = new JsonObject();
        try {
            JsonObject root = JsonParser.parseString(Files.readString(MODS)).getAsJsonObject();
            // Keys starting with _ are never captured or applied, so they always stay as the live
            // file has them.
            for (Map.Entry<String, JsonElement> en : root.entrySet())
                if (!en.getKey().startsWith("_")) out.add(en.getKey(), en.getValue());
        } catch (Exception ex) { LOG.warn("[Noway] profiles: snapshot failed: {}", ex.toString()); }
        // On a read or parse failure this holds whatever was copied so far, possibly nothing.
        // applySet refuses an empty set.
        return out;
    }

    /** Writes {@code mods} into {@code noway.json} under every listed name and reloads the modules from
        it. Returns {@code false} when nothing was applied. */
    static boolean applySet(JsonObject mods) {
        // An empty or missing set leaves noway.json and the modules untouched, so a failed
        // snapshot cannot blank the user's modules.
        if (mods == null || mods.size() == 0) return false;
        try {
            // Saving first puts unsaved live changes into the file, so the merge and reload below
            // do not revert them.
            Modules.save();
            JsonObject root = JsonParser.parseString(Files.readString(MODS)).getAsJsonObject();
            // Entries are merged rather than replaced. A module absent from the set keeps its
            // current entry.
            for (Map.Entry<String, JsonElement> en : mods.entrySet())
                if (!en.getKey().startsWith("_")) root.add(en.getKey(), en.getValue());
            Files.writeString(MODS, GSON.toJson(root));
            Modules.load();
            // Written back after loading so the file matches what the modules now hold.
            Modules.save();
            return true;
        } catch (Exception ex) { LOG.warn("[Noway] profiles: apply failed: {}", ex.toString()); return false; }
    }

    public static Profile find(String name) {
        load();
        // Matching ignores case, so "profile 1" finds "Profile 1". The first match in list order
        // wins.
        for (Profile p : ALL) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Saves the live set under {@code name}: a fresh profile, or the existing one of that name, replacing
        its set and keeping its server bindings. */
    public static Profile saveAs(String name) {
        load();
        name = clean(name);
        Profile p = find(name);
        // An existing profile matched by case keeps its stored spelling. Only a new profile takes
        // the cleaned name as given.
        if (p == null) { p = new Profile(); p.name = name; ALL.add(p); }
        p.mods = snapshot();
        p.saved = System.currentTimeMillis();
        current = p.name;
        write();
        return p;
    }

    /** The next unused {@code Profile N} name. */
    public static String nextName() {
        load();
        // The search starts past the count. With 3 profiles it tries "Profile 4", then climbs
        // while a name is taken.
        int i = ALL.size() + 1;
        while (find("Profile " + i) != null) i++;
        return "Profile " + i;
    }

    /** Loads a profile's set by hand. */
    public static boolean apply(String name) {
        Profile p = find(name);
        if (p == null || !applySet(p.mods)) return false;
        current = p.name;
        // Cleared with before, so the next leave restores nothing.
        autoName = null;
        before = null; // an explicit switch is not something to restore on leave
        write();
        LOG.info("[Noway] profile applied: {}", p.name);
        return true;
    }

    public static boolean rename(String from, String to) {
        Profile p = find(from);
        to = clean(to);
        if (p == null || to.isEmpty()) return false;
        Profile other = find(to);
        // Renaming to a case variant of the same profile is allowed, because find returns p
        // itself.
        if (other != null && other != p) return false;
        // current holds the exact name, so it must follow the rename.
        if (p.name.equals(current)) current = to;
        p.name = to;
        write();
        return true;
    }

    public static boolean delete(String name) {
        Profile p = find(name);
        if (p == null) return false;
        ALL.remove(p);
        if (p.name.equals(current)) current = null;
        write();
        return true;
    }

    /** Binding does not switch the set; it takes effect on the next join. The binding itself persists at once. */
    public static boolean bind(String name, String host) {
        Profile p = find(name);
        host = host(host);
        if (p == null || host.isEmpty()) return false;
        for (Profile o : ALL) o.servers.remove(host); // an address is bound to one profile at a time
        p.servers.add(host);
        write();
        return true;
    }

    public static boolean unbind(String name, String host) {
        Profile p = find(name);
        if (p == null) return false;
        // A null host drops every binding and reports whether there were any. A given host is
        // normalized as in bind, so "Example.com:25565" removes "example.com".
        boolean r = host == null ? !p.servers.isEmpty() : p.servers.remove(host(host));
        if (host == null) p.servers.clear();
        write();
        return r;
    }

    /** The first profile bound to {@code host} or to a parent domain of it, so {@code us.example.com}
        falls to a profile bound to {@code example.com}. */
    public static Profile forHost(String host) {
        load();
        host = host(host);
        if (host.isEmpty()) return null;
        for (Profile p : ALL)
            for (String s : p.servers)
                if (host.equals(s) || host.endsWith("." + s)) return p;
        return null;
    }

    /** The host to bind by, from the current multiplayer server; empty when not on one. */
    public static String currentHost(Minecraft mc) {
        ServerData sd = mc.getCurrentServer();
        // An integrated world yields empty, so no binding can apply to it.
        return sd == null || mc.isSingleplayer() ? "" : host(sd.ip);
    }

    static void onJoin(Minecraft mc) {
        String host = currentHost(mc);
        Profile p = forHost(host);
        if (p == null) return; // no binding for this server: leave whatever set the user has
        // Captured only on the first auto-load. Joining a second bound server keeps the set from
        // before the first, and that set is what leave restores.
        if (before == null) before = snapshot();
        if (applySet(p.mods)) {
            autoName = p.name;
            current = p.name;
            write(); // a file carrying "before" is a set pending restoration
            LOG.info("[Noway] profile {} auto-loaded for {}", p.name, host);
            // The message is skipped when there is no HUD to show it on.
            if (mc.gui != null) mc.gui.setOverlayMessage(Component.literal(
                    Modules.toSmallCaps("Profile " + p.name + " loaded")), false);
        }
    }

    static void onLeave() {
        // Nothing to restore when the join matched no profile or a profile was applied by hand
        // since.
        if (before == null) return;
        applySet(before);
        LOG.info("[Noway] profile {} left, previous set restored", autoName);
        before = null;
        autoName = null;
        // After leaving, no profile is marked in use.
        current = null;
        write();
    }

    /** Profile names: control characters out, 24 chars max. */
    static String clean(String s) {
        s = s == null ? "" : s.replaceAll("[\\p{Cntrl}]", "").trim();
        // Truncated after trimming, to the same 24 chars the rename box allows.
        return s.length() > 24 ? s.substring(0, 24) : s;
    }

    /** The host half of an address as typed: lowercase, port and trailing dot removed. */
    static String host(String s) {
        if (s == null) return "";
        s = s.trim().toLowerCase(Locale.ROOT);
        int c = s.lastIndexOf(':');
        // A leading colon, as in ":25565", is not taken as a port.
        if (c > 0 && s.indexOf(':') == c) s = s.substring(0, c); // one colon = a port; keep IPv6 intact
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    static void load() {
        if (loaded) return;
        // Set before reading, so an unreadable file is not retried on every call. Profiles parsed
        // before a failure stay in ALL.
        loaded = true;
        ALL.clear();
        try {
            if (!Files.exists(FILE)) return;
            JsonObject root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            if (root.has("current") && !root.get("current").isJsonNull()) current = root.get("current").getAsString();
            if (root.has("before") && root.get("before").isJsonObject()) {
                // Persisted so a session that ended while on a bound server still has the earlier
                // set restored by the next leave.
                before = root.getAsJsonObject("before"); // a restore still pending from the last session
                autoName = root.has("auto") ? root.get("auto").getAsString() : null;
            }
            for (JsonElement e : root.getAsJsonArray("profiles")) {
                try {
                    JsonObject j = e.getAsJsonObject();
                    Profile p = new Profile();
                    // Names are cleaned again on read, and blank ones are dropped.
                    p.name = clean(j.get("name").getAsString());
                    if (p.name.isEmpty()) continue;
                    // Stored addresses are normalized on read, so hand-edited entries still match.
                    if (j.has("servers")) for (JsonElement s : j.getAsJsonArray("servers")) p.servers.add(host(s.getAsString()));
                    if (j.has("modules")) p.mods = j.getAsJsonObject("modules");
                    if (j.has("saved")) p.saved = j.get("saved").getAsLong();
                    ALL.add(p);
                } catch (Exception ex) { LOG.warn("[Noway] profiles: entry skipped: {}", ex.toString()); keepCopy(); }
            }
        } catch (Exception ex) { LOG.warn("[Noway] noway-profiles.json unreadable: {}", ex.toString()); keepCopy(); }
    }

    /** Copies the profiles file aside before a later write can replace what could not be read. */
    private static void keepCopy() {
        try {
            if (Files.exists(FILE))
                Files.copy(FILE, FILE.resolveSibling("noway-profiles.json.bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) { LOG.warn("[Noway] noway-profiles.json not copied: {}", ex.toString()); }
    }

    static void write() {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("v", 1);
            if (current != null) root.addProperty("current", current);
            // auto is written only alongside before, mirroring how load reads it.
            if (before != null) { root.add("before", before); if (autoName != null) root.addProperty("auto", autoName); }
            JsonArray arr = new JsonArray();
            for (Profile p : ALL) {
                JsonObject j = new JsonObject();
                j.addProperty("name", p.name);
                JsonArray s = new JsonArray();
                p.servers.forEach(s::add);
                j.add("servers", s);
                j.addProperty("saved", p.saved);
                j.add("modules", p.mods);
                arr.add(j);
            }
            root.add("profiles", arr);
            // Writing a temp file and then moving it leaves the previous file in place if writing
            // fails.
            Path tmp = FILE.resolveSibling("noway-profiles.json.tmp");
            Files.writeString(tmp, GSON.toJson(root));
            Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) { LOG.warn("[Noway] noway-profiles.json not written: {}", ex.toString()); }
    }

    // ---- Developer commands: `prof ...` and `profscreen` ----

    static boolean dev(Minecraft mc, String c) {
        String[] a = c.trim().split("\\s+");
        if (a[0].equals("profscreen")) { mc.setScreen(new ProfilesScreen(mc.screen)); return true; }
        if (!a[0].equals("prof")) return false;
        String op = a.length > 1 ? a[1] : "list";
        // Underscores stand for spaces, because arguments are split on whitespace. "prof apply
        // my_set" targets "my set".
        String n = a.length > 2 ? a[2].replace('_', ' ') : "";
        boolean ok = true;
        switch (op) {
            case "save" -> ok = saveAs(n.isEmpty() ? nextName() : n) != null;
            case "apply" -> ok = apply(n);
            case "delete" -> ok = delete(n);
            case "rename" -> ok = a.length > 3 && rename(n, a[3].replace('_', ' '));
            // With no address given, it binds the server currently joined.
            case "bind" -> ok = a.length > 3 ? bind(n, a[3]) : bind(n, currentHost(mc));
            case "unbind" -> ok = unbind(n, a.length > 3 ? a[3] : null);
            case "join" -> { onJoinHost(a.length > 2 ? a[2] : ""); ok = true; }
            case "leave" -> { onLeave(); ok = true; }
            // An unknown op only logs the list below.
            default -> ok = true;
        }
        StringBuilder sb = new StringBuilder();
        // An asterisk marks the current profile.
        for (Profile p : ALL) sb.append(p.name).append(p.servers).append(p.name.equals(current) ? "*" : "").append("  ");
        LOG.info("[Noway] prof {} -> {} | {}", op, ok, sb);
        return true;
    }

    /** Exercises the join matching without a connection: simulates joining {@code host}. */
    private static void onJoinHost(String host) {
        Profile p = forHost(host);
        if (p == null) { LOG.info("[Noway] prof join {}: no profile bound", host); return; }
        if (before == null) before = snapshot();
        if (applySet(p.mods)) {
            autoName = p.name;
            current = p.name;
            write();
            LOG.info("[Noway] profile {} auto-loaded for {}", p.name, host);
        }
    }
}
