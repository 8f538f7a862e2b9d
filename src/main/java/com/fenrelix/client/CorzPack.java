package com.fenrelix.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Menu themes, UI sounds, module toasts and the first-person swing animation.
 */
public final class CorzPack {
    /**
     * Never instantiated; every member is static.
     */
    private CorzPack() {}

    private static final boolean DEV = net.fabricmc.loader.api.FabricLoader.getInstance().isDevelopmentEnvironment();
    private static final Logger LOG = LoggerFactory.getLogger("Noway");

    /**
     * The four modules are added to Modules.ALL before Modules.cat assigns their categories.
     */
    static void register() {
        HoloMap.register();
        // combined menu module: preset + glass sliders + see-through + blur
        Modules.ALL.add(new Modules.Module("menuthemes", "Menu Themes",
                "Looks for the module menu: Silver, Graphite, Frost, Obsidian, Pearl, all monochrome. "
                + "Real Glass sliders: refraction, rainbow edge, frost, light that follows the mouse; "
                + "see-through and frosted blur", false)
                .choice("Preset", 5, PRESETS).num("Refraction", 0, 0, 100, " %")
                .num("Rainbow edge", 0, 0, 100, " %").num("Frost", 0, 0, 100, " %")
                .num("Light follows", 0, 0, 100, " %")
                .flag("seethrough", false, "See-through GUI").flag("blur", true, "Frosted blur").isNew());

        // UI sound pack, off by default.
        Modules.ALL.add(new Modules.Module("uisounds", "UI Sounds",
                "Quiet sounds in the menu: a soft tick on hover, a click when a module switches, a chime on a new category", false)
                .choice("Pack", 0, "Default", "Soft", "Off").num("Volume", 40, 0, 100, " %").flag("hover", true, "Tick on hover").isNew());

        // One glass pill on a toggle, fading in and out.
        Modules.ALL.add(new Modules.Module("modtoasts", "Module Toasts",
                "A small glass toast \"Module X on/off\" when you switch a module with its key", false)
                .choice("Place", 0, "Top", "Bottom").isNew());

        // Only how your own first-person swing looks.
        Modules.ALL.add(new Modules.Module("swinganim", "Swing Animation",
                "Your own first-person swing: classic, smooth (any speed) or slow. Only how it looks for you", false)
                .choice("Style", 1, "Classic", "Smooth", "Slow").num("Speed", 80, 40, 200, " %").isNew());

        // Each id here must match one added above.
        Modules.cat("menuthemes", "Visuals");
        Modules.cat("uisounds", "Sound");
        Modules.cat("modtoasts", "Visuals");
        Modules.cat("swinganim", "Visuals");
    }

    /**
     * Draws the module toast as the last HUD element, over everything else on the HUD.
     */
    static void init() {
        HudElementRegistry.addLast(net.minecraft.resources.Identifier.fromNamespaceAndPath("noway", "module_toasts"),
                (g, dt) -> drawToast(g));
    }

    // --- Menu themes (combined module)

    /** Preset names, indexed by the "Preset" choice. */
    static final String[] PRESETS = {"Silver", "Graphite", "Frost", "Obsidian", "Pearl", "Accounts"};
    /** "Accounts" is the default account-picker look, not a combined effect. */
    static final int ACCOUNTS = 5;

    /** Preset values: base tint ARGB + edge params (refraction, rainbow, frost, light). */
    private static final int[][] PRESET_VALS = {
            {0x00000000, 35, 10, 15, 40},   // Silver: clean, light rainbow sheen
            {0x552A2C31, 25, 6, 5, 30},     // Graphite: dark grey
            {0x30E9EDF2, 45, 12, 45, 50},   // Frost: icy wash, strong frost
            {0x80050506, 20, 5, 0, 25},     // Obsidian: near black glass
            {0x3CF3F1EC, 40, 10, 30, 45},   // Pearl: warm white
            {0,0,0,0,0},                      // Accounts: neutral
    };

    private static Modules.Module themes() { return Modules.byId("menuthemes"); }

    public static boolean themesOn() { return themes().active(); }

    /**
     * -1 until the first syncPreset call, which only records the saved preset.
     */
    private static int lastPreset = -1;

    /** A changed preset sets the knobs to its mood values. */
    private static void syncPreset() {
        // Only an actual preset change overwrites the four sliders and saves. The first call just
        // records the preset, so values loaded at startup keep any hand tuning. The base tint
        // (index 0) is never copied; overPanel reads it from PRESET_VALS each frame.
        Modules.Module m = themes();
        int p = m.choice("Preset");
        if (lastPreset == -1) { lastPreset = p; return; }
        if (p == lastPreset) return;
        lastPreset = p;
        // Clamped so an out-of-range saved choice still picks a real row.
        int[] v = PRESET_VALS[Math.max(0, Math.min(PRESET_VALS.length - 1, p))];
        m.o.nums.put("Refraction", v[1]);
        m.o.nums.put("Rainbow edge", v[2]);
        m.o.nums.put("Frost", v[3]);
        m.o.nums.put("Light follows", v[4]);
        Modules.save();
    }

    /** Whether menus draw the frosted backdrop blur. */
    public static boolean blurBehind() { return !themesOn() || accountsLook() || themes().flag("blur"); }

    /** The account picker look is the selected "Accounts" preset. */
    public static boolean accountsLook() { return !themesOn() || themes().choice("Preset") == ACCOUNTS; }

    /** Backdrop for the module menu. */
    public static void dim(GuiGraphicsExtractor g, int w, int h) {
        // With themes off, accountsLook is true, so the plain 0x99 black backdrop is used.
        if (accountsLook()) {
            // account picker backdrop, not the panel look
            g.fill(0, 0, w, h, 0x99000000);
        } else if (themes().flag("seethrough")) {
            // faint neutral haze instead of a dark backdrop: the world stays
            // visible through the frosted panels
            g.fill(0, 0, w, h, 0x1E000000);
        } else {
            GlassKit.dim(g, w, h);
        }
    }

    /**
     * Draws the theme layers over a panel in order: tint, frost, mouse light, rim, rainbow edge.
     * Does nothing with themes off.
     */
    public static void overPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, int mx, int my) {
        if (!themesOn()) return;
        syncPreset();
        Modules.Module m = themes();
        // Read after syncPreset, so a preset changed this frame already has its new knob values.
        int[] pv = PRESET_VALS[Math.max(0, Math.min(PRESET_VALS.length - 1, m.choice("Preset")))];
        // 0. preset base tint (Obsidian dark, Pearl warm)
        if ((pv[0] >>> 24) != 0) Glass.tint(g, x, y, w, h, 12, pv[0]);
        // 1. frost: neutral white wash, alpha scales with value
        int frost = m.num("Frost");
        // Frost 100 gives alpha 90 of 255.
        if (frost > 0) Glass.tint(g, x, y, w, h, 12, argb(Math.round(frost * 0.9f), 0xF2F4F8));
        // 2. light source: soft glow follows the mouse
        int light = m.num("Light follows");
        // The glow shows only while the mouse is inside the panel.
        if (light > 0 && mx >= x && my >= y && mx < x + w && my < y + h) {
            // Inset 2 px so the glow never spills past the panel edge.
            g.enableScissor(x + 2, y + 2, x + w - 2, y + h - 2);
            // Six stacked circles, radius 84 down to 14, drawn largest first. Each adds
            // round(light * 0.07) alpha (7 at 100), so the center is brightest.
            for (int i = 6; i >= 1; i--) {
                float r = i * 14f;
                Glass.tint(g, mx - r, my - r, r * 2, r * 2, r, argb(Math.round(light * 0.07f), 0xFFFFFF));
            }
            g.disableScissor();
        }
        // 3. refraction rim: a light rim along all four edges instead of a
        // drawn-on stroke
        int refr = m.num("Refraction");
        if (refr > 0) {
            // The rim starts 12 px in from each corner, the same radius the tints use, so it skips
            // the rounded corners.
            int R = 12;
            for (int i = 0; i < 4; i++) {
                // Fades inward. At refr 100, i = 0 gives alpha 88 and i = 3 gives 22. Left and
                // right edges get two thirds of that.
                int al = Math.round(refr * (4 - i) * 0.22f);
                g.fill(x + R, y + 1 + i, x + w - R, y + 2 + i, argb(al, 0xFFFFFF));          // top light
                g.fill(x + 1 + i, y + R, x + 2 + i, y + h - R, argb(al * 2 / 3, 0xFFFFFF));  // left
                g.fill(x + R, y + h - 2 - i, x + w - R, y + h - 1 - i, argb(al, 0x000000));  // shade below
                g.fill(x + w - 2 - i, y + R, x + w - 1 - i, y + h - R, argb(al * 2 / 3, 0x000000));
            }
            // Drawn one pixel above the panel's top edge.
            g.fill(x + R, y - 1, x + w - R, y, argb(Math.round(refr * 0.5f), 0xFFFFFF));     // outer glint
        }
        // 4. rainbow edge: hue wraps along the border only
        int rb = m.num("Rainbow edge");
        if (rb > 0) {
            // Integer division lets the segments tile the edge between the 12 px corners exactly,
            // with no gaps.
            int seg = 28; // segments per edge
            int al = Math.round(rb * 0.9f);
            for (int s = 0; s < seg; s++) {
                int c = java.awt.Color.HSBtoRGB(s / (float) seg, 0.55f, 1f) & 0xFFFFFF;
                int x0 = x + 12 + (w - 24) * s / seg, x1 = x + 12 + (w - 24) * (s + 1) / seg;
                g.fill(x0, y, x1, y + 1, argb(al, c));
                // The bottom edge runs the hue backwards. The left and right edges start half and
                // a third of a turn further on, so the colors don't line up at the corners.
                g.fill(x0, y + h - 1, x1, y + h, argb(al, java.awt.Color.HSBtoRGB(1f - s / (float) seg, 0.55f, 1f) & 0xFFFFFF));
                int y0 = y + 12 + (h - 24) * s / seg, y1 = y + 12 + (h - 24) * (s + 1) / seg;
                g.fill(x, y0, x + 1, y1, argb(al, java.awt.Color.HSBtoRGB((s + seg / 2f) / seg, 0.55f, 1f) & 0xFFFFFF));
                g.fill(x + w - 1, y0, x + w, y1, argb(al, java.awt.Color.HSBtoRGB((s + seg / 3f) / seg, 0.55f, 1f) & 0xFFFFFF));
            }
        }
    }

    // --- UI sound pack

    private static Modules.Module snd() { return Modules.byId("uisounds"); }

    private static long lastHover;

    public static void hoverTick() {
        if (!snd().active() || !snd().flag("hover")) return;
        long now = System.currentTimeMillis();
        // Hover ticks closer than 60 ms apart are dropped.
        if (now - lastHover < 60) return; // rate limit against cursor jitter
        lastHover = now;
        play("hover", SoundEvents.NOTE_BLOCK_HAT.value(), 2.0f, 0.10f);
    }

    public static void toggleClick(boolean on) {
        if (!snd().active()) return;
        play("toggle", SoundEvents.UI_BUTTON_CLICK.value(), on ? 1.25f : 0.9f, 0.22f);
    }

    public static void categorySwitch() {
        if (!snd().active()) return;
        play("category", SoundEvents.AMETHYST_BLOCK_CHIME, 1.6f, 0.25f);
    }

    /** Plays a UI sound shaped by the selected pack and the volume slider. */
    private static void play(String what, SoundEvent ev, float pitch, float vol) {
        Modules.Module m = snd();
        int pack = m.choice("Pack");
        // Pack index 2 is "Off".
        if (pack == 2) return; // Off
        // For example, a hover at base 0.10 with Volume 40 gives 0.04. Soft scales that to 0.022
        // and raises pitch 2.0 to 2.3, which is then capped at 2.0.
        float v = vol * m.num("Volume") / 100f;
        if (pack == 1) { v *= 0.55f; pitch = Math.min(2f, pitch * 1.15f); } // Soft
        // Volume 0 lands here and plays nothing.
        if (v <= 0.001f) return;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(ev, pitch, v));
        // Logged only in the development environment.
        if (DEV) LOG.info("[Noway] ui sound {} pack={} vol={}", what, m.choiceName("Pack"), String.format("%.3f", v));
    }

    // --- Module toasts

    private static String toastName; private static boolean toastOn; private static long toastAt;
    /**
     * Fade in over 150 ms, hold until 1600 ms, fade out by 1900 ms.
     */
    private static final long T_IN = 150, T_LIFE = 1600, T_OUT = 300;

    public static void moduleToggled(Modules.Module m) {
        // Toggling the toast module itself never shows a toast.
        if (!Modules.byId("modtoasts").active() || m.id.equals("modtoasts")) return;
        toastName = m.name; toastOn = m.enabled; toastAt = System.currentTimeMillis();
    }

    /** Test toast that stays for a minute. */
    static void devToast(String name, boolean on) {
        // The start time is set in the future, so age stays negative and the toast is held at full
        // alpha for that minute.
        toastName = name; toastOn = on; toastAt = System.currentTimeMillis() + 60000;
    }

    /** Tiny glass pill, fade in/out. */
    private static void drawToast(GuiGraphicsExtractor g) {
        if (toastName == null) return;
        long age = System.currentTimeMillis() - toastAt;
        // Past 1900 ms the toast is cleared and stops drawing.
        if (age > T_LIFE + T_OUT) { toastName = null; return; }
        // For example, age 1750 is halfway through the fade-out, giving alpha 0.5.
        float alpha = age < 0 ? 1f
                : age < T_IN ? age / (float) T_IN
                : age > T_LIFE ? 1f - (age - T_LIFE) / (float) T_OUT
                : 1f;
        var f = PlainFont.get();
        String state = Modules.toSmallCaps(toastOn ? "on" : "off");
        String name = Modules.toSmallCaps(toastName);
        // 34 px of padding covers the state dot, the gap before the name, the 6 px gap before the
        // state, and the margins.
        int w = f.width(name) + f.width(state) + 34;
        int h = 18, x = (g.guiWidth() - w) / 2;
        boolean bottom = Modules.byId("modtoasts").choice("Place") == 1;
        // "Bottom" sits 62 px above the screen edge.
        int y = bottom ? g.guiHeight() - 62 : 6;
        int al = Math.round(alpha * 255);
        // Small glass pill: frosted tint plus rim light plus state dot.
        Glass.tint(g, x, y, w, h, 9, argb(Math.round(alpha * 170), 0x0A0B0F));
        Glass.tint(g, x, y, w, h, 9, argb(Math.round(alpha * 40), 0xE6E7EA));
        g.fill(x + 9, y, x + w - 9, y + 1, argb(Math.round(alpha * 90), 0xFFFFFF));
        // The state dot and the state text are dimmed when the module is off.
        Glass.tint(g, x + 8, y + 6, 6, 6, 3, argb(toastOn ? al : al / 3, 0xE6E7EA));
        g.text(f, name, x + 19, y + 5, argb(al, 0xF5F5F7), false);
        g.text(f, state, x + 19 + f.width(name) + 6, y + 5, argb(toastOn ? al : al * 6 / 10, 0xC8CACF), false);
    }

    // --- Swing animation (own player, cosmetic)

    /** Returns the forced swing length in ticks, or -1 for vanilla. Smooth
     *  scales with the speed slider, Slow doubles the vanilla length,
     *  Classic keeps vanilla. */
    public static int swingTicks(int vanilla) {
        Modules.Module m = Modules.byId("swinganim");
        if (!m.active()) return -1;
        return switch (m.choice("Style")) {
            // For example, vanilla 6 at Speed 80 gives round(7.5) = 8 ticks. Speed is floored at
            // 40 and the result at 2 ticks.
            case 1 -> Math.max(2, Math.round(vanilla * 100f / Math.max(40, m.num("Speed")))); // smooth
            case 2 -> vanilla * 2;                                                            // slow
            default -> -1;                                                                    // classic
        };
    }

    private static int argb(int alpha, int rgb) {
        // Alpha is clamped to 0..255 so out-of-range slider math can't wrap into the color bits.
        return (Math.max(0, Math.min(255, alpha)) & 0xFF) << 24 | (rgb & 0xFFFFFF);
    }
}
