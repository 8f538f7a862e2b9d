/*
 * Provides four client-side features that are registered as modules and then queried by hooks
 * elsewhere: a particle trail drawn each tick behind flying arrows and tridents, an outline colour
 * for valuable dropped items, flags that trim overlays and the totem pop, and a chat filter built
 * from a word or regex list plus flood detection. The two editable lists load once from JSON files
 * in the Fabric config directory when the class initialises. The save methods write them back and
 * drop the derived caches, so the next lookup rebuilds from the edited list. Until register runs
 * the module fields are null, and the tick, highlight, tweak and filter entry points return their
 * neutral value. Dev commands edit the lists, show trails for every arrow, and spawn test entities
 * on the integrated server.
 */
package com.fenrelix.client;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Pack features: arrow trail, item highlighter, pack tweaks and chat filter. Client-local. */
public final class PackNC {
    private PackNC(){}

    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();
    /**
     * JSON array of strings that backs VALUABLE; CF_FILE below backs WORDS the same way.
     */
    private static final java.nio.file.Path HL_FILE =
            net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("noway-itemhighlight.json");
    private static final java.nio.file.Path CF_FILE =
            net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("noway-chatfilter.json");

    /**
     * Falls back to def when the file is missing, when it parses to null (for example an empty
     * file), or on any read or parse error, so a broken config silently yields defaults. The
     * result is copied into the static lists with addAll, so an immutable default list is never
     * edited.
     */
    private static java.util.List<String> load(java.nio.file.Path f, java.util.List<String> def) {
        try {
            if (!java.nio.file.Files.exists(f)) return def;
            java.util.List<String> l = GSON.fromJson(java.nio.file.Files.readString(f),
                    new com.google.gson.reflect.TypeToken<java.util.List<String>>(){}.getType());
            return l == null ? def : l;
        } catch (Exception e) { return def; }
    }

    /**
     * Edited in place by NameListScreen and the dev commands; each edit must be followed by the
     * matching save method, or the cached matches keep old results.
     */
    public static final java.util.List<String> VALUABLE = new java.util.ArrayList<>();
    public static final java.util.List<String> WORDS = new java.util.ArrayList<>();
    static {
        VALUABLE.addAll(load(HL_FILE, java.util.List.of("diamond", "netherite", "elytra", "totem_of_undying", "nether_star", "enchanted_golden_apple", "beacon", "shulker_box")));
        WORDS.addAll(load(CF_FILE, java.util.List.of()));
    }
    /**
     * Write errors are ignored, but the cache is cleared either way, so in-memory edits take
     * effect even when the file could not be written.
     */
    static void saveHl() { try { java.nio.file.Files.writeString(HL_FILE, GSON.toJson(VALUABLE)); } catch (Exception ignored) {} hlCache.clear(); }
    /**
     * Setting patterns to null makes the next patterns() call recompile from WORDS.
     */
    static void saveCf() { try { java.nio.file.Files.writeString(CF_FILE, GSON.toJson(WORDS)); } catch (Exception ignored) {} patterns = null; }

    private static void add(Modules.Module m, String category) { Modules.ALL.add(m.isNew()); Modules.cat(m.id, category); }

    // ── arrow trail ──
    static Modules.Module trail, highlight, tweaks, filter;
    /**
     * Each module is stored in its static field as it is built, so the other methods can read its
     * settings. The gear buttons open list editors over the same VALUABLE and WORDS lists, with
     * the save methods as callbacks.
     */
    static void register() {
        add(trail = new Modules.Module("arrowtrail", "Arrow Trail", "A particle trail behind your own arrows (and tridents), only you see it", false)
                .choice("Style", 0, "SPARK", "SMOKE", "FLAME", "DUST", "NOTE")
                .num("Density", 3, 1, 6, "")
                .flag("tridents", true, "Tridents too")
                .colorVal("Dust color", 0xFFE6E8EE)
                .icon(Items.ARROW), "Combat");
        // — item highlighter: valuable ground loot glowing —
        add(highlight = new Modules.Module("itemhighlight", "Item Highlighter", "Valuable items on the ground glow in their own colour: diamonds, netherite, elytra, totems, enchanted gear (gear = list)", false)
                .colorVal("Color", 0xFFFFD447).flag("enchanted", true, "Enchanted items").flag("walls", false, "Through walls").num("Range", 48, 8, 128, " blocks")
                .extra("ITEM LIST", p -> new NameListScreen(p, "VALUABLE ITEMS", "Item ids or parts of them (\"netherite\" = all netherite items).", VALUABLE, PackNC::saveHl, "item id, e.g. diamond", 48, "No items yet."))
                .icon(Items.DIAMOND), "Visuals");
        // — pack tweaks: small optical quality-of-life fixes —
        add(tweaks = new Modules.Module("packtweaks", "Pack Tweaks", "Small visual tweaks: smaller totem pop, clear water view, no pumpkin and powder snow overlay", false)
                .flag("totem", true, "Smaller totem pop").num("Totem size", 50, 20, 100, " %")
                .flag("water", true, "Clear water overlay")
                .flag("pumpkin", true, "Hide pumpkin overlay")
                .flag("snow", false, "Hide powder snow overlay")
                .icon(Items.TOTEM_OF_UNDYING), "Visuals");
        // — chat filter —
        add(filter = new Modules.Module("chatfilter", "Chat Filter", "Hide chat messages with your words (re: = regex), optional flood block for spam (gear = word list)", false)
                .flag("flood", false, "Block floods (same line 3x in 10 s)").flag("own", false, "Filter own messages too")
                .extra("WORD LIST", p -> new NameListScreen(p, "CHAT FILTER", "Messages with these words are hidden. re:... = regular expression.", WORDS, PackNC::saveCf, "word or re:regex", 120, "No words yet."))
                .icon(Items.PAPER), "Chat");
    }

    /**
     * Runs once per client tick and returns early when the module is off, there is no world or
     * player, or the game is paused.
     */
    static void tick(Minecraft mc) {
        if (trail == null || mc.level == null || mc.player == null || !trail.active() || mc.isPaused()) return;
        // Clamps to 1..6 even if the stored value falls outside that range.
        int dens = Math.max(1, Math.min(6, trail.num("Density")));
        // Indices follow the Style choice order; index 0 (SPARK) and any unknown index fall to the
        // END_ROD default.
        ParticleOptions opts = switch (trail.choice("Style")) {
            case 1 -> ParticleTypes.SMOKE; case 2 -> ParticleTypes.SMALL_FLAME;
            // Dust takes RGB only, so the alpha byte is masked off: the default 0xFFE6E8EE becomes
            // 0xE6E8EE.
            case 3 -> new DustParticleOptions(trail.colorVal("Dust color") & 0xFFFFFF, 0.9f);
            case 4 -> ParticleTypes.NOTE; default -> ParticleTypes.END_ROD;
        };
        // Caps the total particles spawned per tick across all projectiles at 120.
        int budget = 120;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof Projectile pr)) continue;
            boolean arrow = e.getType() == EntityType.ARROW || e.getType() == EntityType.SPECTRAL_ARROW;
            boolean trident = e.getType() == EntityType.TRIDENT && trail.flag("tridents");
            if (!arrow && !trident) continue;
            // Unless devAll is set, only projectiles owned by the local player get a trail.
            if (!devAll && pr.getOwner() != mc.player) continue;
            // xo, yo and zo hold the previous tick's position, so this is the movement over the
            // last tick.
            double dx = e.getX() - e.xo, dy = e.getY() - e.yo, dz = e.getZ() - e.zo;
            // A squared distance under 0.01 means less than 0.1 blocks moved, which is treated as
            // stuck or resting.
            if (dx * dx + dy * dy + dz * dz < 0.01) continue; // stuck
            // Particles are spaced evenly from the old position toward the new one, at fractions
            // i/n from 0 up to but not including 1. With density 3, n is 6 per arrow, so the
            // budget covers 20 arrows before the loop stops.
            int n = Math.min(budget, dens * 2);
            for (int i = 0; i < n; i++) { double f = i / (double) n;
                mc.level.addParticle(opts, e.xo + dx * f, e.yo + dy * f, e.zo + dz * f, 0, 0, 0); }
            budget -= n;
            if (budget <= 0) break;
        }
    }

    /**
     * Memoises the list match per Item and is cleared by saveHl. The enchanted check runs before
     * the cache, so its result is never stored.
     */
    private static final Map<Object, Boolean> hlCache = new java.util.HashMap<>();
    static boolean valuable(ItemStack s) {
        if (s.isEmpty()) return false;
        if (highlight.flag("enchanted") && s.isEnchanted()) return true;
        // An item matches when any entry, trimmed, lowercased and stripped of "minecraft:", is a
        // substring of its registry path. For example, "netherite" matches netherite_sword. Blank
        // entries are skipped so they do not match every item.
        return hlCache.computeIfAbsent(s.getItem(), it -> {
            var id = BuiltInRegistries.ITEM.getKey(s.getItem());
            String path = id == null ? "" : id.getPath();
            for (String v : VALUABLE) {
                String w = v.trim().toLowerCase(Locale.ROOT).replace("minecraft:", "");
                if (!w.isEmpty() && path.contains(w)) return true;
            }
            return false;
        });
    }

    /** Outline colour for valuable floor loot, 0 = no highlight. */
    public static int highlight(Minecraft mc, ItemEntity e, java.util.function.Predicate<ItemEntity> canSee) {
        if (highlight == null || !highlight.active() || mc.player == null) return 0;
        int r = highlight.num("Range");
        // Compares squared distances, so a range of 48 allows up to 2304.
        if (e.distanceToSqr(mc.player) > (double) r * r) return 0;
        if (!valuable(e.getItem())) return 0;
        // canSee is consulted only when Through walls is off, and only after the cheaper checks
        // have passed.
        if (!highlight.flag("walls") && !canSee.test(e)) return 0;
        int c = highlight.colorVal("Color") & 0xFFFFFF;
        // Forces full alpha. A pure black colour is mapped to 0x010101 so it cannot be confused
        // with the 0 "no highlight" result.
        return 0xFF000000 | (c == 0 ? 0x010101 : c);
    }

    // ── pack tweaks ──
    private static boolean tw(String k) { return tweaks != null && tweaks.active() && tweaks.flag(k); }
    /** Scale applied to the totem-pop overlay. */
    public static float totemScale() { return tw("totem") ? Math.max(20, Math.min(100, tweaks.num("Totem size"))) / 100f : 1f; }
    public static boolean clearWater() { return tw("water"); }
    public static boolean hideOverlay(net.minecraft.resources.Identifier tex) {
        // A null texture is never hidden. Each overlay is matched by a substring of its path and
        // gated by its own flag.
        if (tex == null) return false;
        String p = tex.getPath();
        return (p.contains("pumpkinblur") && tw("pumpkin")) || (p.contains("powder_snow") && tw("snow"));
    }

    // ── chat filter ──
    private static java.util.List<Object> patterns;
    /**
     * Flood history of [timestamp millis as Long, trimmed line] pairs, oldest first, capped at 200
     * entries.
     */
    private static final java.util.ArrayDeque<Object[]> recent = new java.util.ArrayDeque<>();
    /**
     * Only ever incremented; nclog prints it.
     */
    public static int hidden; // diagnostics

    /**
     * Compiles WORDS lazily into a mixed list of Patterns (re: entries, case-insensitive including
     * Unicode) and folded plain strings. Invalid regexes are dropped silently, and the result is
     * cached until saveCf.
     */
    private static java.util.List<Object> patterns() {
        if (patterns != null) return patterns;
        java.util.List<Object> l = new java.util.ArrayList<>();
        for (String w : WORDS) {
            String s = w.trim();
            if (s.isEmpty()) continue;
            if (s.startsWith("re:")) { try { l.add(java.util.regex.Pattern.compile(s.substring(3), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE)); } catch (Exception ignored) {} }
            else l.add(ChatExtras.fold(s));
        }
        patterns = l; return l;
    }

    /** True = message is hidden. {@code c} = the full chat line. */
    public static boolean filtered(Component c) {
        if (filter == null || !filter.active()) return false;
        String plain = c.getString();
        // When "own" is off, a message whose current sender equals the player's name, ignoring
        // case, skips both the word and flood checks, so it is never added to the flood history.
        if (!filter.flag("own")) { // own messages: current sender is the own player name
            Minecraft mc = Minecraft.getInstance();
            String s = Features.currentSender();
            if (s != null && mc.player != null && s.equalsIgnoreCase(mc.player.getName().getString())) return false;
        }
        java.util.List<Object> ps = patterns();
        if (!ps.isEmpty()) {
            String folded = ChatExtras.fold(plain);
            for (Object p : ps) {
                // Regexes are tried on both the raw and the folded text. Plain words are checked
                // only against the folded text, since they were folded when compiled.
                boolean hit = p instanceof java.util.regex.Pattern rx ? rx.matcher(plain).find() || rx.matcher(folded).find() : folded.contains((String) p);
                if (hit) { hidden++; return true; }
            }
        }
        if (filter.flag("flood")) {
            // Entries are appended with the current time, so the deque is time-ordered and expired
            // ones sit at the front.
            long now = System.currentTimeMillis();
            while (!recent.isEmpty() && now - (Long) recent.peekFirst()[0] > 10_000) recent.pollFirst();
            String key = plain.trim(); int same = 0;
            // Counts earlier identical lines in the window before the current one is added. Lines
            // already hidden by a word returned above and are not recorded.
            for (Object[] r : recent) if (key.equals(r[1])) same++;
            recent.addLast(new Object[]{now, key});
            // Bounds memory by dropping the oldest entry even if it is still inside the 10 s
            // window.
            if (recent.size() > 200) recent.pollFirst();
            // Two earlier copies hide the third identical line within 10 s, and every later one
            // while two copies remain. Hidden lines are still recorded, so steady spam keeps the
            // window filled.
            if (same >= 2) { hidden++; return true; } // same line already 3x = drop the spam
        }
        return false;
    }

    // ── dev commands ──
    static boolean devAll;
    /**
     * Dispatches on the first whitespace-separated token. It returns true when the command is
     * consumed and false for unknown words, so the caller can handle them otherwise.
     */
    static boolean dev(Minecraft mc, String c) {
        String[] a = c.trim().split("\\s+");
        switch (a[0]) {
            // No argument, or any argument except "off", turns on trails for every arrow, not just
            // the player's own.
            case "nctrailall" -> { devAll = a.length < 2 || !a[1].equals("off"); return true; }
            // Everything after the command word and one separator becomes a single entry with its
            // inner spaces kept: "ncword spam bot" adds "spam bot". The word "clear" empties the
            // list instead.
            case "ncword" -> { if (a.length > 1) { String w = c.trim().substring(7).trim(); if (w.equals("clear")) WORDS.clear(); else WORDS.add(w); saveCf(); } return true; }
            case "ncwords" -> { mc.setScreen(new NameListScreen(mc.screen, "CHAT FILTER", "Messages with these words are hidden. re:... = regular expression.", WORDS, PackNC::saveCf, "word or re:regex", 120, "No words yet.")); return true; }
            case "ncitems" -> { mc.setScreen(new NameListScreen(mc.screen, "VALUABLE ITEMS", "Item ids or parts of them (\"netherite\" = all netherite items).", VALUABLE, PackNC::saveHl, "item id, e.g. diamond", 48, "No items yet.")); return true; }
            // Reads all four module fields, so it needs register to have run.
            case "nclog" -> { org.slf4j.LoggerFactory.getLogger("Noway").info("[Noway] dev packnc: trail={} highlight={} tweaks={} filter={} words={} hidden={} valuable={}",
                    trail.active(), highlight.active(), tweaks.active(), filter.active(), WORDS, hidden, VALUABLE); return true; }
            case "ncarrow" -> { // dev: shoot an arrow with the trail (singleplayer)
                // Works only in singleplayer; elsewhere the command is still consumed but does
                // nothing.
                IntegratedServer srv = mc.getSingleplayerServer();
                if (srv == null || mc.player == null) return true;
                int n = a.length > 1 ? parse(a[1], 1) : 1;
                java.util.UUID me = mc.player.getUUID();
                // Queued onto the server thread, where the server-side player is looked up again
                // by UUID.
                srv.execute(() -> { net.minecraft.server.level.ServerPlayer sp = srv.getPlayerList().getPlayer(me); if (sp == null) return;
                    for (int i = 0; i < n; i++) {
                        net.minecraft.world.entity.projectile.arrow.Arrow arr = new net.minecraft.world.entity.projectile.arrow.Arrow(sp.level(), sp, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
                        // Fans the arrows out: the pitch offsets are -4, -7, -10 and so on, and
                        // the yaw is spread 6° apart around the look direction. With n=3 the yaw
                        // offsets are -9, -3 and +3. The speed is 1.6 with no inaccuracy.
                        arr.shootFromRotation(sp, sp.getXRot() - 4 - i * 3, sp.getYRot() + (i - n / 2f) * 6, 0, 1.6f, 0);
                        sp.level().addFreshEntity(arr); } });
                return true; }
            case "ncdrop" -> { // dev: drop item stacks in front of you for the highlighter (singleplayer only)
                IntegratedServer srv = mc.getSingleplayerServer();
                if (srv == null || mc.player == null || a.length < 2) return true;
                // The name is resolved in the default minecraft namespace, so "diamond" is given
                // rather than "minecraft:diamond".
                var it = BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.withDefaultNamespace(a[1]));
                int n = a.length > 2 ? parse(a[2], 1) : 1;
                java.util.UUID me = mc.player.getUUID();
                srv.execute(() -> { net.minecraft.server.level.ServerPlayer sp = srv.getPlayerList().getPlayer(me); if (sp == null) return;
                    net.minecraft.world.phys.Vec3 look = sp.getLookAngle();
                    for (int i = 0; i < n; i++) {
                        // Places items 3 blocks ahead horizontally, in a row spaced 0.8 apart
                        // along world X whatever the facing. With n=2 the offsets are -0.8 and 0.
                        ItemEntity ie = new ItemEntity(sp.level(), sp.getX() + look.x * 3 + (i - n / 2.0) * 0.8, sp.getY() + 0.5, sp.getZ() + look.z * 3, new ItemStack(it));
                        // Zero velocity keeps the dropped stacks from scattering.
                        ie.setDeltaMovement(0, 0, 0); sp.level().addFreshEntity(ie); } });
                return true; }
            default -> { return false; }
        }
    }
    /**
     * Any parse failure returns the fallback d.
     */
    private static int parse(String s, int d) { try { return Integer.parseInt(s); } catch (Exception e) { return d; } }
}
