/*
 * Registers the client's toggle modules in Modules.ALL, counting them, and builds a list of slots
 * that init fills and tick runs each client tick. Modules made with opt or optOf get a slot that
 * forces one game option while the module is active. Before forcing, the slot records the option's
 * previous value in a JSON object that is saved to the config directory, so it survives restarts.
 * When the module goes inactive, the slot writes that value back and forgets it. A separate slot
 * drives hide-HUD, cinematic camera, auto walk and auto mine directly, and restoreAll asks every
 * slot to put its options back.
 */
package com.fenrelix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

/** Toggle mods for the Options screen: flip a setting on/off, and turning a mod
 *  off restores the setting to whatever it was before. */
public final class OptionMods {

    private OptionMods() {}

    /**
     * tick is called from tick() on every client tick once options exist; restore is called only
     * from restoreAll.
     */
    private interface Slot { void tick(Minecraft mc); void restore(Minecraft mc); }

    private static final List<Slot> SLOTS = new ArrayList<>();
    /**
     * Counts the modules added in this class, both through module() and by the direct adds in
     * init; count() returns it.
     */
    private static int n;

    // on by default
    private static final Set<String> ON = Set.of("soundmixer", "inspiration", "elytraswitch",
            "autorefill", "grasshit", "fastGlass", "noLightning", "noMenuBlur");

    /**
     * The module starts enabled only when its id is listed in ON, so opt ids such as fastGlass and
     * noLightning also start forced.
     */
    private static Modules.Module module(String id, String name, String desc) {
        Modules.Module m = new Modules.Module(id, name, desc, ON.contains(id));
        Modules.ALL.add(m);
        n++;
        return m;
    }

    // remembered original setting per option id, kept until restored
    private static final JsonObject BASE = new JsonObject();
    /**
     * Set before the read is attempted, so a missing or broken file is read at most once per run.
     */
    private static boolean baseLoaded;
    /**
     * Maps each option module id to the original value as text, for example a Boolean stored as
     * "true".
     */
    private static final Path BASE_FILE =
            FabricLoader.getInstance().getConfigDir()
                    .resolve("noway-options-base.json");

    /**
     * Merges every saved entry into BASE; a missing file leaves BASE empty, and read or parse
     * errors are ignored.
     */
    private static void loadBase() {
        if (baseLoaded) return;
        baseLoaded = true;
        try {
            if (Files.exists(BASE_FILE)) for (var e :
                    JsonParser.parseString(Files.readString(BASE_FILE))
                            .getAsJsonObject().entrySet()) BASE.add(e.getKey(), e.getValue());
        } catch (Exception ignored) {}
    }

    /**
     * Rewrites the whole file from BASE; a failed write is ignored, so the in-memory record still
     * works for this run.
     */
    private static void saveBase() {
        try { Files.writeString(BASE_FILE, BASE.toString()); }
        catch (Exception ignored) {}
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(String s, T like) {
        try {
            if (like instanceof Boolean) return (T) Boolean.valueOf(s);
            if (like instanceof Double) return (T) Double.valueOf(s);
            if (like instanceof Integer) return (T) Integer.valueOf(s);
            if (like instanceof Enum<?> e) return (T) Enum.valueOf(e.getDeclaringClass(), s);
        } catch (Exception ignored) { }
        return null;
    }

    /** Register a mod that forces one option while it's on; when turned off the original
     *  value comes back. Survives restarts: the original is remembered on disk. */
    private static <T> Modules.Module opt(String id, String name, String desc,
                                          Function<Options, OptionInstance<T>> f,
                                          T on, T def) {
        // A constant forced value, so the value function ignores its module.
        return optOf(id, name, desc, f, m -> on, def);
    }

    /** Like {@link #opt} but the forced value can depend on the module's settings
     *  (its value slider, flags, …) — read live on every tick. */
    private static <T> Modules.Module optOf(String id, String name, String desc,
                                            Function<Options, OptionInstance<T>> f,
                                            Function<Modules.Module, T> onOf, T def) {
        // The slot below captures id, the option accessor, onOf and def. onOf is evaluated on
        // every tick, so No Hurt Tilt follows its slider live: a Strength of 40 becomes 40 / 100.0
        // = 0.4.
        Modules.Module m = module(id, name, desc);
        SLOTS.add(new Slot() {
            boolean checked;
            public void tick(Minecraft mc) {
                // BASE must hold the entries saved in earlier sessions before any has() check
                // below, or a forced value could be taken for the original.
                loadBase();
                OptionInstance<T> o = f.apply(mc.options);
                T on = onOf.apply(m);
                // Runs once per activation, on the first active tick with no record. If the option
                // already equals the forced value, def is stored instead. For example, No Clouds
                // turned on with clouds already OFF records FANCY, so turning it off gives FANCY.
                if (m.active() && !BASE.has(id)) {            // remember the ORIGINAL first
                    T cur = o.get();
                    BASE.addProperty(id, String.valueOf(Objects.equals(cur, on) ? def : cur));
                    saveBase();
                }
                if (m.active()) {
                    // Writes only when the value differs, so an option that already matches is not
                    // set again on every tick.
                    if (!Objects.equals(o.get(), on)) o.set(on);
                } else if (BASE.has(id)) {
                    // on is used as the type template because it always has T's runtime type. A
                    // record that cannot be parsed falls back to def.
                    T old = parse(BASE.get(id).getAsString(), on);
                    o.set(old == null ? def : old);
                    // Removing the record lets the next activation capture the then-current value
                    // afresh.
                    BASE.remove(id); saveBase();
                }
            }
            // Puts the original value back but keeps the record. A module that is still active
            // will therefore force its value again on the next tick.
            public void restore(Minecraft mc) {
                if (m.active() && BASE.has(id)) {
                    T old = parse(BASE.get(id).getAsString(), def);
                    // If parsing fails, the option is left untouched.
                    if (old != null) f.apply(mc.options).set(old);
                }
            }
        });
        return m;
    }

    public static void init() {
        // Modules built by other classes; each is added and counted here.
        for (Modules.Module x : new Modules.Module[] {
                Alerts.durability(), Alerts.potion(), Alerts.coords(), AutoTool.module(),
                ToolRescue.module(), Waypoints.module(), ChestSearch.module(),
                SortItem.module(), ItemGlow.module(), WhereIs.module(), HitColor.module(),
                ClanHighlight.module(), Highlights.module(), ChatExtras.ignoreModule(),
                Perspective.module(), FreeCam.module(), Messages.module() }) { Modules.ALL.add(x); n++; }
        // Gives the waypoints module's gear button an action that opens its screen on top of the
        // current one. This only works because a module with that id was added just above.
        Modules.byId("waypoints").custom = () -> { Minecraft mc = Minecraft.getInstance(); mc.setScreen(new WaypointScreen(mc.screen)); };

        // Fast Villager is mod-only: stamps the trade UI with INSTA TRADE buttons.
        Modules.ALL.add(new Modules.Module("fastvillager", "Fast Villager", "INSTA TRADE button above the villager trades: pick a trade, press it, and it trades again and again until your items are gone", true).val("Trades per second", 5, 1, 10, "/s")); n++;

        Modules.Module sm = module("soundmixer", "Sound Mixer", "Every sound of the game with its own volume or muted, and your own mp3/ogg/wav for any sound (gear = the mixer)");
        sm.custom = () -> { Minecraft mc = Minecraft.getInstance(); mc.setScreen(new SoundMixerScreen(mc.screen)); };
        module("inspiration", "Inspiration",
                "Like a building? Press key 1 in one corner and key 2 in the opposite corner: everything between, from the lowest to the highest block, is saved as a schematic (noway/inspiration/1.schem)");
        // The default outline colour is legacy RGB with full alpha forced in through 0xFF000000.
        module("outlinecolor", "Block Outline",
                "The outline of the block you look at: any colour, thickness and opacity, rainbow, and a see-through fill (gear = settings)")
            .val("Thickness", 100, 25, 400, " %").num("Opacity", 100, 10, 100, " %")
            .colorVal("Colour", 0xFF000000 | OutlineColor.legacy()).flag("rainbow", false, "Rainbow")
            .flag("fill", false, "Fill the block").num("Fill opacity", 25, 5, 100, " %")
            .colorVal("Fill colour", 0xFFFFFFFF);
        module("elytraswitch", "Elytra Switch", "Press space 5 times quickly: the elytra from your inventory goes on your chest (again: the chestplate comes back)");
        // Added directly, so Hover.module() decides its own default.
        Modules.ALL.add(Hover.module()); n++;
        module("autorefill", "Auto Refill", "When the blocks in a hotbar slot run out, the same blocks from your inventory move into that slot");
        module("grasshit", "Hit Through Grass", "Tall grass and ferns no longer block your hits: a mob or player behind the grass gets hit");
        module("clearchat", "Clear Chat", "No grey box behind the chat text");
        module("clearnametag", "Clear Nametag", "No grey box behind the names above players");
        // The arguments after the accessor are the forced value, then the fallback original used
        // when the current value already equals the forced one.
        opt("toggleCrouch", "Toggle Sneak", "Press the sneak key once to sneak, press again to stop", Options::toggleCrouch, true, false);
        opt("autoJumpOpt", "Auto Jump", "Jump up single blocks by yourself", Options::autoJump, true, true);
        opt("rawMouse", "Raw Mouse Input", "The mouse without Windows acceleration", Options::rawMouseInput, true, true);
        opt("discreteScroll", "Discrete Scrolling", "One step per notch of the mouse wheel", Options::discreteMouseScroll, true, false);
        opt("boldOutline", "Bold Block Outline", "A thick, high-contrast outline of the block you look at", Options::highContrastBlockOutline, true, false);
        // --- clarity & a bit of FPS ---
        opt("noBobbing", "No View Bobbing", "The view does not wobble when you walk", Options::bobView, false, true);
        opt("noShadows", "No Entity Shadows", "No round shadows under mobs (more FPS)", Options::entityShadows, false, true);
        opt("noVignette", "No Vignette", "No dark corners of the screen", Options::vignette, false, true);
        opt("flatLight", "Flat Lighting", "No smooth lighting: more FPS, harder look", Options::ambientOcclusion, false, true);
        opt("fastLeaves", "Fast Leaves", "Leaves without holes (more FPS)", Options::cutoutLeaves, false, true);
        opt("fastGlass", "Fast Transparency", "Simple transparency (more FPS)", Options::improvedTransparency, false, true);
        // These scales run from 0.0 to 1.0; forcing 0.0 turns the effect off, and 1.0 is the
        // fallback.
        opt("noNausea", "No Nausea Wobble", "The screen stays still with nausea or in a portal", Options::screenEffectScale, 0.0, 1.0);
        opt("noFovEffects", "No FOV Effects", "The view does not widen when you sprint or fly", Options::fovEffectScale, 0.0, 1.0);
        // How much the camera tilts when hurt, from 0 % (still) to 100 % (full tilt)
        optOf("noHurtTilt", "No Hurt Tilt", "The camera does not tilt when you take damage (Strength: how much tilt is left)", Options::damageTiltStrength,
                mm -> Math.max(0, Math.min(100, mm.o.val)) / 100.0, 1.0)
                .val("Strength", 0, 0, 100, "%");
        opt("noGlint", "No Enchant Glint", "Enchanted items do not shimmer", Options::glintStrength, 0.0, 0.75);
        opt("noLightning", "No Lightning Flash", "The sky does not flash in thunderstorms", Options::hideLightningFlash, true, false);
        // An enum option; its original is saved by name text and read back through Enum.valueOf.
        opt("noClouds", "No Clouds", "Hide the clouds", Options::cloudStatus, CloudStatus.OFF, CloudStatus.FANCY);
        opt("lightWeather", "Light Weather", "Rain and snow only close to you (more FPS)", Options::weatherRadius, 3, 10);
        opt("instantChunks", "Instant Chunks", "New chunks pop in without fading", Options::chunkSectionFadeInTime, 0.0, 0.75);
        opt("unlimitedFps", "Unlimited FPS", "No FPS limit", Options::framerateLimit, 260, 120);
        opt("noMenuBlur", "No Menu Blur", "The background of menus stays sharp", Options::menuBackgroundBlurriness, 0, 5);
        opt("subtitlesOpt", "Subtitles", "Show what you hear as text", Options::showSubtitles, true, false);
        opt("reducedF3", "Reduced F3 Info", "Hides coordinates and more in the F3 screen", Options::reducedDebugInfo, true, false);
        // These four modules get no opt slot; the combined slot below handles them.
        Modules.Module hide = module("hidehud", "Hide HUD", "Hides the whole interface (like F1) - give it a key");
        Modules.Module cine = module("cinematic", "Cinematic Camera", "Smooth, slow camera for videos");
        Modules.Module walk = module("autowalk", "Auto Walk", "You walk forward until you switch it off");
        Modules.Module mine = module("automine", "Auto Mine", "Holds the attack button for you: keeps mining or hitting until you switch it off");
        // The fields hold the last state this slot applied, so each option or key is changed only
        // when its module's state changes.
        SLOTS.add(new Slot() {
            boolean hid, cin, mining, walking, healed;
            public void tick(Minecraft mc) {
                // Runs once per session. It clears toggle attack and toggle use and sets the
                // crosshair attack indicator, whatever the modules are set to. hid starts equal to
                // hide.active(), so hideGui is not written on this tick.
                if (!healed) { healed = true;            // first tick: never keep toggled attack/use from a previous session
                    hid = hide.active(); if (mc.options.toggleAttack().get()) mc.options.toggleAttack().set(false);
                    if (mc.options.toggleUse().get()) mc.options.toggleUse().set(false);
                    // attack indicator at the crosshair
                    mc.options.attackIndicator().set(AttackIndicatorStatus.CROSSHAIR); }
                // auto mine: hold the attack key down while active in game, release it afterwards
                if (mine.active() && mc.player != null && mc.screen == null) {
                    // The attack key is held on every tick while auto mine is active, a player
                    // exists and no screen is open. The mining flag makes sure the key is released
                    // exactly once, for example when a screen opens.
                    mining = true; mc.options.keyAttack.setDown(true);
                } else if (mining) { mining = false; mc.options.keyAttack.setDown(false); }
                // hideGui is written only when the module's state changes, so a manual F1 toggle
                // is kept in between.
                if (hide.active() != hid) { hid = hide.active(); mc.options.hideGui = hid; }
                if (cine.active() != cin) { cin = cine.active(); mc.options.smoothCamera = cin; }
                // Same hold-and-release-once pattern as auto mine, applied to the forward key.
                if (walk.active() && mc.player != null && mc.screen == null) {
                    walking = true; mc.options.keyUp.setDown(true);
                } else if (walking) { walking = false; mc.options.keyUp.setDown(false); }
            }
            // Clears only the states this slot switched on. hid and cin are left unchanged, so the
            // next tick does not reapply them while the modules stay on.
            public void restore(Minecraft mc) { if (hid) mc.options.hideGui = false; if (cin) mc.options.smoothCamera = false; }
        });
    }

    /**
     * The other features tick even before options exist; only the slots need mc.options.
     */
    public static void tick(Minecraft mc) {
        AutoRefill.tick(mc); Hover.tick(mc); ElytraSwitch.tick(mc);
        FastVillager.tick(mc); SortItem.tick(mc);
        Alerts.tick(mc); AutoTool.tick(mc); ToolRescue.tick(mc); Waypoints.tick(mc); HitColor.tick(mc);
        if (mc.options == null) return;
        for (Slot s : SLOTS) s.tick(mc);
    }

    /** Give every forced option back what it was. */
    public static void restoreAll(Minecraft mc) {
        // Nothing to restore before options exist.
        if (mc.options == null) return;
        for (Slot s : SLOTS) s.restore(mc);
    }

    public static int count() { return n; }
}
