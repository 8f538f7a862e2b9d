package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Persistent first-run state: whether the tour has run and whether simple
 * mode is on.
 *
 * Simple mode (the default for new installs) shows a small curated module set
 * so the menu is not overwhelming. It is a switch, never a gate. Also holds the
 * guided tour shown on the title screen.
 */
public final class Onboarding {
    private Onboarding() {
    }

    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-onboarding.json");
    private static final Path MODULES_FILE = FabricLoader.getInstance().getConfigDir().resolve("noway.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The starter set shown in simple mode. */
    static final String[] SIMPLE_IDS = {
        "zoom", "fps", "coords", "crosshair", "waypoints", "cosmetics",
        "titlescreen", "pausemenu", "reconnect", "duraalert", "sprint", "armor"
    };

    private static boolean loaded;
    private static boolean tourDone;
    private static boolean simple;

    /** Step a shortcut asked to open on the title screen. -1 = none. */
    static int pending = -1;

    static final int CAP_H = 12;
    static final int SWITCH_W = 20;
    static final int SWITCH_H = 10;

    // ---- persistence -------------------------------------------------------

    private static void ensure() {
        // Set before reading so a failed load never retries; the state is read at most once per
        // session and later changes live only in memory plus save().
        if (loaded) return;
        loaded = true;
        try {
            if (Files.exists(FILE)) {
                JsonObject j = GSON.fromJson(Files.readString(FILE), JsonObject.class);
                // A missing "tour" key counts as not done.
                tourDone = j != null && j.has("tour") && j.get("tour").getAsBoolean();
                // A missing "simple" key, or an empty file (which Gson parses to null), means
                // simple mode on.
                simple = j == null || !j.has("simple") || j.get("simple").getAsBoolean();
                // The read path never writes, so a valid file is left exactly as found.
                return;
            }
        } catch (Exception ignored) {
            // A broken file is a reason to show the tour again, never to crash.
        }
        // Reached when the file is missing or unreadable. Saving here means the next launch takes
        // the read path instead of running this again.
        tourDone = false;
        // Upgraders keep the full module list; only new installs start in simple mode.
        simple = !existingUser();
        save();
    }

    /** True when the module settings file predates this game session: an upgrader, not a new install. */
    private static boolean existingUser() {
        try {
            if (!Files.exists(MODULES_FILE)) return false;
            long created = Files.readAttributes(MODULES_FILE, BasicFileAttributes.class)
                    .creationTime().toMillis();
            long started = ManagementFactory.getRuntimeMXBean().getStartTime();
            // A settings file made before this JVM started was written by an earlier session. One
            // created during this run counts as new.
            return created < started;
        } catch (Throwable ignored) {
            // Any failure, such as no creation-time support, counts as a new install.
            return false; // unknown: default to simple mode
        }
    }

    private static void save() {
        try {
            JsonObject j = new JsonObject();
            j.addProperty("tour", tourDone);
            j.addProperty("simple", simple);
            // A failed write is ignored; the in-memory state holds for this session and the next
            // launch repeats the first-run path.
            Files.writeString(FILE, GSON.toJson(j));
        } catch (Exception ignored) {
        }
    }

    // ---- simple mode -------------------------------------------------------

    static boolean simple() {
        ensure();
        return simple;
    }

    static void setSimple(boolean on) {
        ensure();
        simple = on;
        save();
    }

    static boolean tourDone() {
        ensure();
        return tourDone;
    }

    /** The tour will not auto-open again once it has run once. */
    static void finishTour() {
        ensure();
        tourDone = true;
        save();
    }

    /** Simple-mode modules, in SIMPLE_IDS order, looked up in the live registry. */
    static List<Modules.Module> simpleModules() {
        List<Modules.Module> out = new ArrayList<>();
        for (String id : SIMPLE_IDS) {
            // Ids missing from the registry are skipped, so the list can be shorter than
            // SIMPLE_IDS. The break keeps only the first match per id.
            for (Modules.Module m : Modules.ALL) {
                if (m.id.equals(id)) {
                    out.add(m);
                    break;
                }
            }
        }
        return out;
    }

    // ---- hotcaps -----------------------------------------------------------

    /**
     * The user's real key, resolved live so a rebound menu key updates every
     * hint. "-" when unbound. Falls back to the given default when the mapping
     * is missing.
     */
    static String key(String mapping, String fallback) {
        try {
            for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
                if (!k.getName().equals(mapping)) continue;
                if (k.isUnbound()) return "-";
                String s = k.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
                // "RIGHT SHIFT" becomes "R-SHIFT" and "LEFT CONTROL" becomes "L-CONTROL"; the
                // substring lengths are the prefix lengths including the space.
                if (s.startsWith("RIGHT ")) s = "R-" + s.substring(6);
                else if (s.startsWith("LEFT ")) s = "L-" + s.substring(5);
                // Caps labels at 9 characters so a hotcap stays narrow; "L-CONTROL" is exactly 9.
                return s.length() > 9 ? s.substring(0, 9) : s;
            }
            return fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /** Width of a hotcap. */
    static int capW(Font f, String label) {
        // 4px of padding on each side of the label.
        return f.width(label) + 8;
    }

    /** Draws a hotcap at the default height and returns its width. */
    static int cap(GuiGraphicsExtractor g, Font f, String label, int x, int y, float alpha) {
        return cap(g, f, label, x, y, CAP_H, alpha);
    }

    /** Draws a hotcap at height {@code ch} and returns its width. Glass, one light rim. */
    static int cap(GuiGraphicsExtractor g, Font f, String label, int x, int y, int ch, float alpha) {
        // Caps taller than the default 12 get 4px more width. Tour.leadW adds the same 4 for
        // CAP_BIG, so the two must change together.
        int w = capW(f, label) + (ch > CAP_H ? 4 : 0);
        Glass.tint(g, x, y, w, ch, 3, SpaceBackground.argb(Math.round(alpha * 200f), GlassKit.dark()));
        Glass.draw(g, x, y, w, ch, 3, 0f, -1f, alpha, 1.3f);
        // Centres text assuming an 8px glyph height, nudged down 1; at ch=16 the text sits at y+5.
        g.text(f, label, x + (w - f.width(label)) / 2, y + (ch - 8) / 2 + 1,
                SpaceBackground.argb(Math.round(alpha * 245f), 0x00F4F5F8), false);
        return w;
    }

    /** Draws the module switch at the onboarding size. */
    static void toggle(GuiGraphicsExtractor g, int x, int y, boolean on, float hover, float alpha) {
        ModuleCard.toggle(g, x, y, SWITCH_W, SWITCH_H, on, hover, alpha);
    }

    // ---- dev console -------------------------------------------------------

    /** @return true when the command was handled. */
    public static boolean dev(Minecraft mc, String c) {
        // The trim stops leading spaces from making an empty first token. An empty command still
        // yields one empty token and falls to default.
        String[] a = c.trim().split("\\s+");
        switch (a[0]) {
            case "tour" -> {
                showTour(mc, 0);
                return true;
            }
            case "tourstep" -> {
                // Clamps the step to 0..STEPS_MAX, the last index of the five tour steps.
                showTour(mc, a.length > 1 ? Math.max(0, Math.min(STEPS_MAX, Integer.parseInt(a[1]))) : 0);
                return true;
            }
            case "simple" -> {
                if (a.length < 2) return false;
                // Any value other than "on" turns simple mode off.
                setSimple(a[1].equals("on"));
                return true;
            }
            case "onboardreset" -> {
                ensure();
                tourDone = false;
                // Resets to new-install defaults whether or not this is an upgrader.
                simple = true;
                save();
                // If the menu is already up, restart the tour on it.
                if (mc.screen instanceof NowayTitleScreen t) t.startTour(0, 0.3f);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Opens the title screen on a tour step (or retargets the menu already open). */
    static void showTour(Minecraft mc, int step) {
        if (mc.screen instanceof NowayTitleScreen t) {
            t.startTour(step, 0f);
            return;
        }
        // The step waits in pending until takePending reads it.
        pending = step;
        mc.setScreen(new NowayTitleScreen());
    }

    /** Consume a pending shortcut request. */
    static int takePending() {
        int p = pending;
        // Clearing it makes each shortcut request act only once.
        pending = -1;
        return p;
    }

    // ---- the tour ----------------------------------------------------------

    private static final int STEPS_MAX = 4;

    /**
     * A five-step guided tour: a rounded card tied to the thing it explains by
     * a leader line, with the rest of the screen dimmed around it. Target rects
     * are queried from the menu every frame, so the tour follows the live
     * panel. A null target centers the card and draws no leader.
     */
    static final class Tour {
        /** Five steps, in order: menu, friends, screenshots, profile, recommended. */
        static final int STEPS = 5;

        int step;
        private long stepAt;
        private final long startAt;

        /** Where the card landed last frame; click hit-testing reads it back. */
        private int cardX, cardY, cardW, cardH;

        /** A resolved target: top-left plus size. Points are derived, never stored. */
        record Spot(int x, int y, int w, int h) {
            int cx() {
                return x + w / 2;
            }

            int cy() {
                return y + h / 2;
            }
        }

        /** Live target rects, supplied by the menu screen each frame. */
        interface Targets {
            /** Rect for the step, or null to center the card untargeted. */
            Spot spot(int step);
        }

        Tour(int step, float delay) {
            this.step = step;
            // The delay pushes startAt into the future. Clicks before it are ignored, and the
            // first step eases in from then, not from construction.
            this.startAt = System.nanoTime() + Math.round(delay * 1e9);
            this.stepAt = startAt;
        }

        private static final String[] TITLE = {
            "opens everything", "your friends", "takes a screenshot",
            "your profile", "recommended only"
        };

        /** Card geometry: 10px pads, a 16px button band, a 36px head. */
        private static final int PADX = 10, BTN_H = 16, CAP_BIG = 16, HEAD_H = 36;

        private static String sub(int s) {
            return switch (s) {
                case 0 -> "modules, friends, screenshots, profile";
                case 1 -> "add them, see who is online";
                case 2 -> "see them all here";
                case 3 -> "skin, cape and account";
                // Step 4 and anything above. The count comes from the live registry, so it can be
                // below the length of SIMPLE_IDS.
                default -> "start with " + simpleModules().size() + " modules, see all any time";
            };
        }

        /** The hint keycap for a step, or null when the step carries a toggle instead. */
        private String capFor(int s) {
            return switch (s) {
                case 0 -> key("key.noway.menu", "R-SHIFT");
                case 1 -> key("key.noway.friends", "U");
                case 2 -> key("key.screenshot", "F2");
                default -> null;
            };
        }

        private boolean toggleStep() {
            return step == 4;
        }

        private float alpha() {
            return SpaceBackground.smooth(0f, 0.30f, (System.nanoTime() - startAt) / 1e9f);
        }

        /** 0..1 eased progress since the current step opened. */
        private float stepIn() {
            return SpaceBackground.smooth(0f, 0.28f, (System.nanoTime() - stepAt) / 1e9f);
        }

        private int skipW(Font f) {
            return Modules.smallCapsWidth(f, "skip") + 14;
        }

        private String nextLabel() {
            return step == STEPS - 1 ? "done" : "next";
        }

        private int nextW(Font f) {
            return Modules.smallCapsWidth(f, nextLabel()) + 18;
        }

        /** Width of the per-step lead before the title: a hint keycap, or the toggle's 20px plus gap. */
        private int leadW(Font f) {
            String c = capFor(step);
            // The cap width plus the 4px that cap() adds above height 12, plus the 8px gap
            // render() leaves after it. This must match the hx advances in render().
            return c != null ? Onboarding.capW(f, c) + 4 + 8 : (toggleStep() ? SWITCH_W + 6 : 0);
        }

        private int headW(Font f) {
            return leadW(f) + Modules.smallCapsWidth(f, TITLE[step]);
        }

        void render(GuiGraphicsExtractor g, Font f, int w, int h, int mx, int my, Targets targets) {
            float a = alpha();
            // Draws nothing while faded out, including during the start delay.
            if (a <= 0.01f) return;
            float k = stepIn();

            g.nextStratum();

            // The spotlight: everything dims except the target and a 4px margin.
            // Four strips, no canvas.
            Spot s = targets.spot(step);
            // Top, bottom, left and right strips around the hole. The clamps stop off-screen
            // targets from producing negative rects.
            int dim = SpaceBackground.argb(Math.round(a * 140f), 0);
            if (s == null) {
                g.fill(0, 0, w, h, dim);
            } else {
                int p = 4;
                int x0 = s.x - p, y0 = s.y - p, x1 = s.x + s.w + p, y1 = s.y + s.h + p;
                g.fill(0, 0, w, Math.max(0, y0), dim);
                g.fill(0, Math.min(h, y1), w, h, dim);
                g.fill(0, Math.max(0, y0), Math.max(0, x0), Math.min(h, y1), dim);
                g.fill(Math.min(w, x1), Math.max(0, y0), w, Math.min(h, y1), dim);
            }

            // The card: measured to its widest line so the centred block fits.
            String sb = sub(step);
            int subW = Modules.smallCapsWidth(f, sb);
            // At least 150px wide, otherwise the widest line plus 10px each side.
            cardW = Math.max(150, Math.max(headW(f), subW) + PADX * 2);
            cardH = 69;

            // Place: above the target when it sits in the lower half, else below.
            // Clamp the card on screen.
            boolean side = false, above = true;
            if (s == null) {
                cardX = (w - cardW) / 2;
                cardY = (h - cardH) / 2;
            } else {
                // Lower half means the card goes above; exactly at the middle goes below.
                above = s.cy() > h / 2;
                cardX = clamp(s.cx() - cardW / 2, 6, w - 6 - cardW);
                cardY = above ? s.y - 22 - cardH : s.y + s.h + 22;
                cardY = clamp(cardY, 6, h - 6 - cardH);
                // No room above or below: dock beside the target.
                if (cardY < s.y + s.h + 6 && cardY + cardH > s.y - 6) {
                    side = true;
                    // A target in the left half gets the card on its right, and vice versa, 22px
                    // away.
                    cardX = s.cx() < w / 2 ? s.x + s.w + 22 : s.x - 22 - cardW;
                    cardX = clamp(cardX, 6, w - 6 - cardW);
                    cardY = clamp(s.cy() - cardH / 2, 6, h - 6 - cardH);
                }
            }
            // The card starts 5px toward the target and settles away from it. cardX and cardY keep
            // the settled position; lift only moves the drawing.
            int lift = Math.round((1f - k) * (above ? 5 : -5));
            int cy = cardY + lift;

            // Bracket corners rest further out and settle inward as step progress rises.
            if (s != null) {
                // Brackets sit 12px out at k=0 and 4px out at k=1.
                int grow = 4 + Math.round((1f - k) * 8f);
                brackets(g, s.x - grow, s.y - grow, s.x + s.w + grow, s.y + s.h + grow,
                        Math.max(3, Math.min(7, Math.min(s.w, s.h) / 3)), a * k);
                // A stateless leader: dot fades in, the line travels dot-to-card.
                leader(g, s, side, above, cardX, cy, k, a);
            }

            // The card, then its content at an eased alpha lagging each step by a hair.
            Glass.tint(g, cardX, cy, cardW, cardH, 8, SpaceBackground.argb(
                    Math.round(a * (Theme.chrome() ? 238 : 215)), GlassKit.dark()));
            Glass.draw(g, cardX, cy, cardW, cardH, 8, 0f, -1f, a, 1.1f);

            float ta = a * k;
            int hx = cardX + (cardW - headW(f)) / 2, hy = cy + 8;
            String c = capFor(step);
            if (c != null) {
                hx += cap(g, f, c, hx, hy, CAP_BIG, ta) + 8;
            } else if (toggleStep()) {
                // The hover zone is the card's top 40px, the same rect click() uses for the
                // toggle.
                toggle(g, hx, hy + 3, simple(), in(mx, my, cardX, cardY, cardW, 40) ? 1f : 0f, ta);
                hx += SWITCH_W + 6;
            }
            Modules.smallCaps(g, f, TITLE[step], hx, hy + 5,
                    SpaceBackground.argb(Math.round(ta * 245f), 0x00F4F5F8), false);
            Modules.smallCaps(g, f, sb, cardX + (cardW - subW) / 2, hy + CAP_BIG + 4,
                    SpaceBackground.argb(Math.round(ta * 150f), 0x00E4E6EC), false);

            // Step dots, skip, next.
            int by = cy + cardH - 8 - BTN_H;
            for (int i = 0; i < STEPS; i++) {
                // Dots sit on a 7px pitch; the current one is 4px wide instead of 3.
                int dx = cardX + PADX + i * 7;
                int dc = SpaceBackground.argb(Math.round(a * (i == step ? 240f : 70f)), 0x00F4F5F8);
                g.fill(dx, by + 6, dx + (i == step ? 4 : 3), by + 9, dc);
            }
            int nw = nextW(f), sw = skipW(f);
            // "next" is right-aligned inside the padding, with "skip" 6px to its left.
            int nx = cardX + cardW - PADX - nw, sx = nx - 6 - sw;
            // The last step offers no skip, only "done".
            if (step < STEPS - 1) {
                GlassKit.button(g, sx, by, sw, BTN_H, in(mx, my, sx, by, sw, BTN_H));
                Modules.smallCaps(g, f, "skip", sx + 7, by + 4,
                        SpaceBackground.argb(Math.round(a * 170f), 0x00E4E6EC), false);
            }
            GlassKit.button(g, nx, by, nw, BTN_H, in(mx, my, nx, by, nw, BTN_H), true);
            Modules.smallCaps(g, f, nextLabel(), nx + 9, by + 4,
                    SpaceBackground.argb(Math.round(a * 255f), 0x00F4F5F8), false);
        }

        /** The binding leader: a dot at the anchor, an elbow to the card. */
        private void leader(GuiGraphicsExtractor g, Spot s, boolean side, boolean above,
                            int cx0, int cy0, float k, float a) {
            float la = a * 0.6f;
            if (side) {
                // The card is on the right when its left edge is past the target's centre.
                boolean right = cx0 > s.cx();
                float ax = right ? s.x + s.w + 6 : s.x - 6;
                float ex = right ? cx0 : cx0 + cardW, y = s.cy();
                dot(g, Math.round(ax), Math.round(y), la);
                Holo.segment(g, ax, y, ax + (ex - ax) * k, y, la);
                return;
            }
            float ax = s.cx(), ay = above ? s.y - 6 : s.y + s.h + 6;
            dot(g, Math.round(ax), Math.round(ay), la);
            // Anchor column inside the card's span: one leg, no visible elbow.
            if (ax >= cx0 + 10 && ax <= cx0 + cardW - 10) {
                float ey = above ? cy0 + cardH : cy0;
                Holo.segment(g, ax, ay, ax, ay + (ey - ay) * k, la);
                return;
            }
            // Otherwise an elbow at the card's middle height: down to it, then across.
            float ey = cy0 + cardH / 2f, ex = ax < cx0 ? cx0 : cx0 + cardW;
            // The first half of k draws the vertical leg and the second half the horizontal one.
            // At k=0.75, k1=1 and k2=0.5.
            float k1 = Math.min(1f, k * 2f), k2 = Math.max(0f, k * 2f - 1f);
            Holo.segment(g, ax, ay, ax, ay + (ey - ay) * k1, la);
            if (k2 > 0f) Holo.segment(g, ax, ey, ax + (ex - ax) * k2, ey, la);
        }

        private static void dot(GuiGraphicsExtractor g, int x, int y, float a) {
            g.fill(x - 1, y - 1, x + 2, y + 2, SpaceBackground.argb(Math.round(a * 255f), 0x00F4F5F8));
        }

        /** Four L-shaped corners: no full outline, no fill. */
        private static void brackets(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
                                     int L, float a) {
            int c = SpaceBackground.argb(Math.round(a * 225f), 0x00F4F5F8);
            int[] xs = {x0, x1}, ys = {y0, y1};
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    int px = xs[i], py = ys[j], sx = i == 0 ? 1 : -1, sy = j == 0 ? 1 : -1;
                    // The +1 includes the end pixel, so each arm is L+1 pixels long and both arms
                    // share the corner pixel.
                    g.fill(Math.min(px, px + sx * L), py, Math.max(px, px + sx * L) + 1, py + 1, c);
                    g.fill(px, Math.min(py, py + sy * L), px + 1, Math.max(py, py + sy * L) + 1, c);
                }
            }
        }

        private static int clamp(int v, int lo, int hi) {
            // When the screen is narrower than the card (hi < lo), the card pins to the low
            // margin.
            return hi < lo ? lo : Math.max(lo, Math.min(hi, v));
        }

        private static boolean in(double mx, double my, int x, int y, int w, int h) {
            // Half-open: the right and bottom edges are outside.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }

        private void go(int s) {
            step = s;
            stepAt = System.nanoTime();
        }

        /** Returns true when the tour finished. */
        boolean click(Font f, double mx, double my) {
            if (System.nanoTime() < startAt) return false; // ignore clicks before the tour starts
            int by = cardY + cardH - 8 - BTN_H;
            int nw = nextW(f), sw = skipW(f);
            int nx = cardX + cardW - PADX - nw, sx = nx - 6 - sw;
            // Hitboxes reach 6px above and below the buttons.
            if (in(mx, my, nx, by - 6, nw, BTN_H + 12)) return next();
            if (step < STEPS - 1 && in(mx, my, sx, by - 6, sw, BTN_H + 12)) {
                Onboarding.finishTour();
                return true;
            }
            if (toggleStep() && in(mx, my, cardX, cardY, cardW, 40)) {
                // Flips the mode but returns false, so the tour stays on this step.
                Onboarding.setSimple(!simple());
            }
            return false;
        }

        /** True when the tour just ended. */
        boolean next() {
            // "next" on the last step finishes the tour.
            if (step >= STEPS - 1) {
                Onboarding.finishTour();
                return true;
            }
            go(step + 1);
            return false;
        }

        void back() {
            if (step > 0) go(step - 1);
        }
    }
}
