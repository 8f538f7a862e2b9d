/*
 * Builds and draws a custom main menu. init lays out a column of main buttons sized to the window
 * height, a bottom icon rail and a top row of icon buttons, all kept as Btn records in one list.
 * Each frame draws the logo, buttons, footer, keybind hints and tooltips. Fade-in is timed from
 * the opened timestamp, and each button has a hover value eased in the anim map. Clicks are
 * hit-tested against the same list. While an onboarding tour is running it takes all mouse and key
 * input, and the first init of a session runs a one-time server list check.
 */
package com.fenrelix.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

public class NowayTitleScreen extends Screen {
    /**
     * BW is the width of the main button column. SMALL is the default row height and the size of
     * the bottom icon buttons.
     */
    private static final int BW = 210, SMALL = 22;
    /**
     * Rewritten by every init to fit the window height, so listH and the layout that follows read
     * the current values.
     */
    private int BH = SMALL, GAP = 6;

    /**
     * One string per pixel row. In icon each 'X' becomes a 1x1 fill and any other character stays
     * blank, so GLOBE and PERSON are 9x9 glyphs.
     */
    private static final String[] GLOBE = {
            "..XXXXX..", ".X..X..X.", "X..X.X..X", "XXXXXXXXX", "X..X.X..X",
            "XXXXXXXXX", "X..X.X..X", ".X..X..X.", "..XXXXX.."};
    private static final String[] PERSON = {
            "...XXX...", "...XXX...", "XXXXXXXXX", "...XXX...", "...XXX...",
            "...XXX...", "..XX.XX..", "..X...X..", ".XX...XX."};
    private static final String[] BELL = {
            "....XX....", "...XXXX...", "..XXXXXX..", "..XXXXXX..", "..XXXXXX..",
            ".XXXXXXXX.", ".XXXXXXXX.", "XXXXXXXXXX", "..........", "....XX...."};
    /**
     * One clickable region. x, y, w and h serve both drawing and hit tests. order sets the fade-in
     * delay, and id keys the anim map, the tooltip map and the drawing switch.
     */
    private record Btn(String id, String label, int x, int y, int w, int h,
                       float radius, int order, Runnable action) {}
    /**
     * A hover tooltip is shown only for ids listed here.
     */
    private static final Map<String, String> TIP = Map.of(
            "lang", "Language",
            "access", "Accessibility",
            "screenshots", "Screenshots",
            "friends", "Friends & Chat",
            "shop", "Emote Shop",
            "bell", "Notifications");
    /**
     * tipKey is the id hovered in the previous frame and tipAt the millisecond time that hover
     * began; any change of id restarts the 400 ms wait.
     */
    private String tipKey;
    private long tipAt;
    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Eased hover value per button id, held in a one-element array so it can be updated in place.
     * The map is not cleared on re-init.
     */
    private final Map<String, float[]> anim = new HashMap<>();
    private long opened = System.nanoTime();
    private long lastFrame = System.nanoTime();

    /**
     * Static, so the first instance plays the full entrance and later instances start further
     * along the timeline.
     */
    private static boolean firstOpen = true;

    private Onboarding.Tour tour;
    private int footerX = 8;
    /**
     * Static: after the first init, an automatically started tour uses the short 0.2 s delay
     * instead of 1.1 s.
     */
    private static boolean firstShown;

    public NowayTitleScreen() {
        super(Component.literal("No Way"));
        // Moving opened 0.4 s back makes every in(delay) call see 0.4 s more elapsed time, so
        // reopening skips part of the entrance.
        if (!firstOpen) opened -= (long) 0.4e9;
        firstOpen = false;
        BrandLogo.turn();
    }

    @Override public boolean shouldCloseOnEsc() { return false; }

    @Override
    protected void init() {
        // Reset on every init, so the flag is set only when the Host button's action runs.
        WorldShare.hostOnLoad = false;
        // init runs again on resize, so the list is cleared first to avoid duplicate buttons.
        buttons.clear();
        listXyntrix();

        boolean tight = height < 300;
        BH = tight ? 20 : SMALL;
        GAP = tight ? 4 : 6;

        // First y the list may use: 16 + 12 px below the logo, which leaves room for the subtitle
        // drawn under it.
        int top = logoY() + logoH() + 16 + 12;
        int rows = 6;
        boolean merge = false;
        // Six rows by default. If they would enter the bottom 40 px, Mods, Options and Quit merge
        // into one row (five rows); if that is still too tall, buttons shrink to 18 px with 3 px
        // gaps. Example: BH 22, GAP 6 gives listH(6) = 132 + 30 = 162.
        if (top + listH(rows) > height - 40) { merge = true; rows--; }
        if (top + listH(rows) > height - 40) { BH = 18; GAP = 3; }

        int listH = listH(rows);
        // With BW 210 and GAP 6, half is 102. The right button of a pair sits at x + BW - half, so
        // the pair ends flush with the column.
        int x = (width - BW) / 2, half = (BW - GAP) / 2;
        // Roughly centred and shifted down by SMALL, clamped to end 40 px above the bottom.
        // Math.max keeps it below top even when both limits conflict.
        int y = Math.max(top, Math.min((height - listH) / 2 + SMALL, height - listH - 40));
        // o counts rows, not buttons. Paired buttons share one order and fade in together, because
        // o++ appears only on the last button of a row.
        int o = 0;
        buttons.add(new Btn("join", "Join", x, y, BW, BH, 7, o++,
                () -> join("play.example")));
        // The y += BH + GAP inside the argument list advances to the next row as the button is
        // built; the second button of a pair reuses y unchanged.
        buttons.add(new Btn("multi", "Multiplayer", x, y += BH + GAP, BW, BH, 7, o++,
                () -> minecraft.setScreen(new JoinMultiplayerScreen(this))));
        buttons.add(new Btn("single", "Singleplayer", x, y += BH + GAP, half, BH, 7, o,
                () -> minecraft.setScreen(new SelectWorldScreen(this))));
        buttons.add(new Btn("host", "Host", x + BW - half, y, half, BH, 7, o++, () -> {
            WorldShare.hostOnLoad = true;
            minecraft.setScreen(new SelectWorldScreen(this));
        }));
        // The long label is used only if its width plus 11 px for the icon and 12 px of padding
        // fits in a half-width button.
        String cl = Modules.smallCapsWidth(font, "No Way Client") + 11 + 12 <= half
                ? "No Way Client" : "Client";
        buttons.add(new Btn("client", cl, x, y += BH + GAP, half, BH, 7, o,
                () -> minecraft.setScreen(new MenuScreen(this))));
        buttons.add(new Btn("profile", "Profile", x + BW - half, y, half, BH, 7, o++,
                () -> minecraft.setScreen(new AccountScreen(this))));
        Runnable opts = () -> minecraft.setScreen(new OptionsScreen(this, minecraft.options, false));
        if (merge) {
            // Mods and Quit take a third each and Options takes the remainder, so the row still
            // spans BW. With BW 210 and GAP 6, that is 66 + 6 + 66 + 6 + 66.
            int third = (BW - 2 * GAP) / 3;
            String q = Modules.smallCapsWidth(font, "Quit Game") + 8 <= third ? "Quit Game" : "Quit";
            buttons.add(new Btn("mods", "Mods", x, y += BH + GAP, third, BH, 7, o,
                    this::openMods));
            buttons.add(new Btn("options", "Options", x + third + GAP, y, BW - 2 * third - 2 * GAP, BH, 7, o, opts));
            buttons.add(new Btn("quit", q, x + BW - third, y, third, BH, 7, o++,
                    minecraft::stop));
        } else {
            buttons.add(new Btn("mods", "Mods", x, y += BH + GAP, half, BH, 7, o,
                    this::openMods));
            buttons.add(new Btn("options", "Options", x + BW - half, y, half, BH, 7, o++, opts));
            buttons.add(new Btn("quit", "Quit Game", x, y += BH + GAP, BW, BH, 7, o++,
                    minecraft::stop));
        }

        // Icon rail: language, accessibility, tour - left-aligned at the bottom edge.
        int by = height - SMALL - 8, tw = Modules.smallCapsWidth(font, "Tour") + 16;
        // Icons at x 8 and 36 (22 px wide plus a 6 px gap), then Tour at 64. by places the rail 8
        // px above the bottom edge.
        buttons.add(new Btn("lang", "", 8, by, SMALL, SMALL, 11, o,
                () -> minecraft.setScreen(new LanguageSelectScreen(this, minecraft.options,
                        minecraft.getLanguageManager()))));
        buttons.add(new Btn("access", "", 36, by, SMALL, SMALL, 11, o,
                () -> minecraft.setScreen(new AccessibilityOptionsScreen(this, minecraft.options))));
        buttons.add(new Btn("tour", "Tour", 64, by, tw, SMALL, 11, o,
                () -> startTour(0, 0f)));
        // The footer text starts 8 px after the Tour button. hints() and the footer drawing both
        // read this value.
        footerX = 64 + tw + 8;

        // top chrome: bell at the corner, boxed shop, then screenshots, then friends beside it.
        int s = 20;
        // Laid out right to left with 6 px gaps: bell at the corner, then the shop box (22 px icon
        // area, label, 7 px padding), then screenshots, then friends.
        buttons.add(new Btn("bell", "", width - 8 - s, 8, s, s, 7, o,
                () -> minecraft.setScreen(new BellScreen(this))));
        int shopW = 22 + Modules.smallCapsWidth(font, "Shop") + 7, shopX = width - 8 - s - 6 - shopW;
        buttons.add(new Btn("shop", "", shopX, 8, shopW, s, 7, o,
                () -> minecraft.setScreen(new DailyShopScreen(this))));
        buttons.add(new Btn("screenshots", "", shopX - 6 - s, 8, s, s, 7, o,
                () -> minecraft.setScreen(new ScreenshotsScreen(this))));
        buttons.add(new Btn("friends", "", shopX - 12 - 2 * s, 8, s, s, 7, o,
                () -> minecraft.setScreen(new FriendsScreen(this))));

        // Skipped when a tour already exists, so a resize keeps it. A pending step from Onboarding
        // resumes quickly; otherwise an unfinished tour starts at step 0, with the long delay only
        // on the first init.
        if (tour == null) {
            int p = Onboarding.takePending();
            if (p >= 0) tour = new Onboarding.Tour(p, 0.2f);
            else if (!Onboarding.tourDone())
                tour = new Onboarding.Tour(0, firstShown ? 0.2f : 1.1f);
            firstShown = true;
        }
    }

    /**
     * Example: 5 rows at BH 22 and GAP 6 gives 110 + 24 = 134.
     */
    private int listH(int rows) { return rows * BH + (rows - 1) * GAP; }
    void startTour(int step, float delay) { tour = new Onboarding.Tour(step, delay); }

    /**
     * Linear search by id. Returns null when the id is absent, for example before init has run.
     */
    private Btn btn(String id) {
        for (Btn b : buttons) if (b.id.equals(id)) return b;
        return null;
    }
    // Fires a button's action by id, ending any running tour.
    boolean devPress(String id) {
        // An unknown id returns false and changes nothing. Unlike mouseClicked, no click sound
        // plays, and unlike Escape, Onboarding.finishTour is not called.
        Btn b = btn(id);
        if (b == null) return false;
        tour = null;
        b.action.run();
        return true;
    }
    /**
     * Steps 1 to 3 highlight a button. Any other step, or a missing button, falls back to the
     * first keybind hint's keycap at height Onboarding.CAP_H. Returns null when no hint layout
     * fits.
     */
    private Onboarding.Tour.Spot spot(int step) {
        Btn b = switch (step) {
            case 1 -> btn("friends");
            case 2 -> btn("screenshots");
            case 3 -> btn("profile");
            default -> null;
        };
        if (b != null) return new Onboarding.Tour.Spot(b.x, b.y, b.w, b.h);
        Hints h = hints();
        return h == null ? null : new Onboarding.Tour.Spot(h.x()[0], h.y(), h.w()[0], Onboarding.CAP_H);
    }

    /**
     * x holds each hint's left edge and w its width. labels says whether text follows the keycap,
     * and footer is the footer string paired with this layout; it may be null.
     */
    private record Hints(int[] x, int[] w, int y, boolean labels, String footer) {}
    /**
     * These three arrays are parallel by index: key mapping name, default key text and label.
     */
    private static final String[] HINT_MAP = {"key.noway.menu", "key.noway.friends", "key.noway.emotes"};
    private static final String[] HINT_DEF = {"R-SHIFT", "U", "X"};
    private static final String[] HINT_LABEL = {"everything", "friends", "emotes"};
    private static final String COPYRIGHT = "Copyright Mojang AB. Do not distribute!";
    private static final String XYNTRIX = "play.example";
    /**
     * Static guard, so the server list check runs at most once per session even though init runs
     * on every open.
     */
    private static boolean listed;

    private static final int SHOP_TY = 1;
    private static final float SC_MID = 5.0f;

    /**
     * The mod count covers every mod Fabric Loader reports as loaded.
     */
    private String footerLong() {
        return "Minecraft " + mcVersion() + "  -  "
                + FabricLoader.getInstance().getAllMods().size() + " mods";
    }
    private String footerShort() {
        return "Minecraft " + mcVersion();
    }

    // Picks a layout for the keybind hints: labelled keycaps beside the footer, then above
    // the footer row, then bare keycaps the same way. Null when nothing fits without
    // touching the copyright.
    private Hints hints() {
        String[] keys = new String[3];
        for (int i = 0; i < 3; i++) keys[i] = Onboarding.key(HINT_MAP[i], HINT_DEF[i]);
        // Labelled hints are spaced 14 px apart, and each is its keycap + 4 + its label width.
        // Bare keycaps use 6 px gaps, which is the 12 in capsW.
        int sep = 14, full[] = new int[3], caps[] = new int[3];
        for (int i = 0; i < 3; i++) {
            caps[i] = Onboarding.capW(font, keys[i]);
            full[i] = caps[i] + 4 + Modules.smallCapsWidth(font, HINT_LABEL[i]);
        }
        int fullW = full[0] + full[1] + full[2] + 2 * sep;
        int capsW = caps[0] + caps[1] + caps[2] + 12;
        int rx = width - 8 - font.width(COPYRIGHT) - 12, by = height - SMALL - 8;
        int bottomY = by + 5, aboveY = by - 8 - 12;
        Btn quit = btn("quit");
        // The above-row options are allowed only if the Quit button ends at least 8 px above that
        // row, or if there is no Quit button.
        boolean aboveFree = quit == null || quit.y + quit.h + 8 <= aboveY;
        String lf = footerLong(), sf = footerShort();
        int lEnd = footerX + font.width(lf) + 12, sEnd = footerX + font.width(sf) + 12;
        String fit = lEnd <= rx + 12 ? lf : sEnd <= rx + 12 ? sf : null;
        int[] x;
        // Labelled hints between the footer and the copyright, with the long or short footer.
        if ((x = place(full, sep, fullW, lEnd, rx)) != null)
            return new Hints(x, full, bottomY, true, lf);
        if ((x = place(full, sep, fullW, sEnd, rx)) != null)
            return new Hints(x, full, bottomY, true, sf);
        // Labelled hints above the footer row.
        if (aboveFree && (x = place(full, sep, fullW, 8, width - 8)) != null)
            return new Hints(x, full, aboveY, true, fit);
        // Keycaps only, beside the footer or above it.
        if ((x = place(caps, 6, capsW, sEnd, rx)) != null)
            return new Hints(x, caps, bottomY, false, sf);
        if (aboveFree && (x = place(caps, 6, capsW, 8, width - 8)) != null)
            return new Hints(x, caps, aboveY, false, fit);
        return null;
    }
    /**
     * Returns left edges for a run of widths separated by sep, inside [lo, hi]. The run is centred
     * on screen when possible, otherwise clamped to hi and then to lo. Example: width 400, total
     * 200, lo 150, hi 380 gives centre 100, min(180, 100) = 100, then max(150, 100) = 150.
     */
    private int[] place(int[] w, int sep, int total, int lo, int hi) {
        if (hi - lo < total) return null;
        int x = Math.max(lo, Math.min(hi - total, (width - total) / 2));
        int[] out = new int[w.length];
        for (int i = 0; i < w.length; i++) { out[i] = x; x += w[i] + sep; }
        return out;
    }
    private void drawHints(GuiGraphicsExtractor g, Hints h, float a) {
        // Nothing is drawn until the fade passes 0.02.
        if (h == null || a <= 0.02f) return;
        int lc = SpaceBackground.argb(Math.round(150 * a), 0xE4E6EC);
        int dc = SpaceBackground.argb(Math.round(70 * a), 0xE4E6EC);
        // Must match the separator hints() used for this layout, so the dots land mid-gap.
        int sep = h.labels() ? 14 : 6;
        for (int i = 0; i < 3; i++) {
            // cap draws the keycap and returns its width, which places the label 4 px after it.
            int cw = Onboarding.cap(g, font, Onboarding.key(HINT_MAP[i], HINT_DEF[i]),
                    h.x()[i], h.y(), a * 0.9f);
            if (h.labels())
                Modules.smallCaps(g, font, HINT_LABEL[i], h.x()[i] + cw + 4, h.y() + 3, lc, false);
            // Small dot in the gap between labelled hints.
            int mid = h.x()[i] + h.w()[i] + sep / 2;
            if (i < 2 && h.labels()) g.fill(mid - 1, h.y() + 5, mid + 1, h.y() + 7, dc);
        }
    }
    /**
     * Capped at 220 px, at 40 px less than the window width, and by a limit derived from the
     * window height.
     */
    private int logoW() { return Math.min(Math.min(width - 40, 220), Math.round(height * 0.15f * 5.1829267f)); }
    private int logoH() { return Math.round(BrandLogo.heightFor(logoW())); }
    /**
     * Short windows put the logo at 6% of the height, others at 11%, with a minimum of 8 px.
     */
    private int logoY() { return Math.max(8, Math.round(height * (height < 300 ? 0.06f : 0.11f))); }

    /**
     * Also skipped once the marker file exists in the config directory. Loads the saved server
     * list and normalises each address. A matching entry counts as present, and an older address
     * is rewritten in place. Otherwise a new entry is added and moved to the front. Any exception
     * is swallowed before the marker is written, so the check runs again next session.
     */
    private void listXyntrix() {
        if (listed) return;
        listed = true;
        Path mark = FabricLoader.getInstance().getConfigDir()
                .resolve("noway-retrix-listed.txt");
        if (Files.exists(mark)) return;
        try {
            ServerList list = new ServerList(minecraft);
            list.load();
            boolean has = false;
            for (int i = 0; i < list.size(); i++) {
                ServerData sd = list.get(i);
                // Example: " Host:25565" becomes "host". Only a trailing default port is removed.
                String ip = sd.ip.trim().toLowerCase(Locale.ROOT).replaceFirst(":25565$", "");
                if (ip.endsWith("play.example")) has = true;
                else if (ip.endsWith("legacy.example")) { // migrate the old address in place
                    sd.ip = XYNTRIX;
                    if (sd.name.toLowerCase(Locale.ROOT).contains("xyntrix")) sd.name = "retrix";
                    has = true;
                }
            }
            if (has) {
                list.save();
            } else {
                list.add(new ServerData("retrix", XYNTRIX, ServerData.Type.OTHER), false);
                // Adjacent swaps from the end down to index 1 carry the new last entry to index 0
                // and keep the others in order.
                for (int i = list.size() - 1; i > 0; i--) list.swap(i, i - 1); // top of the list
                list.save();
            }
            // Later sessions skip the check even if the entry is removed; deleting the marker
            // re-enables it.
            Files.writeString(mark, "play.example added to the server list once; "
                    + "delete this file to add it again");
        } catch (Exception ignored) {}
    }

    private void join(String ip) {
        // Connects directly, using a temporary ServerData whose name and address are both the
        // given string.
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(ip),
                new ServerData(ip, ip, ServerData.Type.OTHER), false, null);
    }

    private void openMods() {
        try {
            // Loaded by reflection, so there is no compile-time dependency. Any failure, including
            // a missing class, falls back to MenuScreen.
            Class<?> c = Class.forName("com.terraformersmc.modmenu.gui.ModsScreen");
            minecraft.setScreen((Screen) c.getConstructor(Screen.class).newInstance(this));
        } catch (Throwable ignored) {
            minecraft.setScreen(new MenuScreen());
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        SpaceBackground.draw(g, width, height, mx, my);
    }

    /**
     * Passes seconds since opened, minus delay, to SpaceBackground.smooth with bounds 0 and 0.55.
     * A larger delay starts an element's fade later.
     */
    private float in(float delay) {
        return SpaceBackground.smooth(0, 0.55f, (System.nanoTime() - opened) / 1e9f - delay);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        long now = System.nanoTime();
        // Capped at 0.1 s, so a stalled frame cannot make the hover easing jump.
        float fdt = Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;

        float la = in(0.05f);
        if (la > 0.02f) {
            int lw = logoW(), lh = logoH();
            int lx = (width - lw) / 2;
            // As la rises from 0 to 1, the logo moves from 6 px above its place to its resting
            // position.
            int ly = logoY() + Math.round((1f - la) * -6);
            BrandLogo.MENU.draw(g, lx, ly, lw, la, false);
            String sub = "client  -  " + mcVersion();
            int sw = Modules.smallCapsWidth(font, sub);
            if (la > 0.1f)
                Modules.smallCaps(g, font, sub, (width - sw) / 2, ly + lh + 6,
                        SpaceBackground.argb(Math.round(la * 170), 0xE4E6EC), false);
        }

        for (Btn b : buttons) drawButton(g, b, mx, my, fdt);

        float fa = in(0.5f);
        // Computed once per frame and shared by the footer and the hint drawing, so both use the
        // same layout.
        Hints hints = hints();
        if (fa > 0.1f) {
            int c = SpaceBackground.argb(Math.round(fa * 150), 0xE4E6EC);
            int fy = height - 8 - 10;
            int lx = footerX;
            int rx = width - 8 - font.width(COPYRIGHT);
            String left = hints != null ? hints.footer()
                    : lx + font.width(footerLong()) + 12 <= rx ? footerLong() : footerShort();
            if (left != null && lx + font.width(left) + 12 <= rx)
                g.text(font, left, lx, fy + 3, c, false);
            g.text(font, COPYRIGHT, rx, fy + 3, c, false);
        }

        float ha = in(0.6f);
        drawHints(g, hints, ha);

        // Tooltip for the icon buttons once the pointer has rested on one for 400 ms.
        String tk = null;
        int tipY = my;
        // No tooltips while a tour runs. If several buttons contain the pointer, the last one in
        // the list wins.
        if (tour == null) for (Btn b : buttons) if (TIP.containsKey(b.id) && mx >= b.x && mx < b.x + b.w
                && my >= b.y && my < b.y + b.h) {
            tk = b.id;
            if (b.y < height / 2) tipY = b.y + b.h - 6; // top buttons: anchor under, not over
        }
        long ms = now / 1_000_000;
        // The timer restarts whenever the hovered id changes, including a change to or from null.
        if (tk == null || !tk.equals(tipKey)) { tipKey = tk; tipAt = ms; }
        if (tk != null && ms - tipAt >= 400)
            ModulePreview.tip(g, font, TIP.get(tk), null, mx, tipY, width, height, 190);
        // Drawn last so the tour overlays everything; spot supplies the rectangle for each step.
        if (tour != null) tour.render(g, font, width, height, mx, my, this::spot);
    }

    private void drawButton(GuiGraphicsExtractor g, Btn b, int mx, int my, float dt) {
        // Row 0 starts fading at 0.18 s and each later row 0.07 s after the one before. All the
        // icon buttons share the final order.
        float a = in(0.18f + b.order * 0.07f);
        if (a <= 0.02f) return;
        float[] st = anim.computeIfAbsent(b.id, k -> new float[]{0f});
        boolean hov = mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h;
        // Exponential ease toward 1 while hovered and 0 otherwise, at rate 12 per second. At 60
        // fps, dt of about 0.0167 covers about 20% of the remaining distance each frame.
        st[0] += ((hov ? 1f : 0f) - st[0]) * Math.min(1f, dt * 12f);
        // The button rises from 10 px below during fade-in and lifts a further 1 px at full hover.
        float lift = (1f - a) * 10f - st[0] * 1f;
        float y = b.y + lift;

        boolean accent = b.id.equals("join");
        if (accent) Glass.primary(g, b.x, y, b.w, b.h, b.radius, st[0], a);
        else Glass.draw(g, b.x, y, b.w, b.h, b.radius, st[0], -1, a,
                b.id.equals("quit") ? 0.7f : 1f);

        // ty vertically centres 8 px text, plus 1 px.
        int ty = Math.round(y + (b.h - 8) / 2f) + 1;
        // Text alpha is 225 normally and 255 for Join or once hover passes halfway.
        int col = SpaceBackground.argb(Math.round(a * (accent || st[0] > 0.5f ? 255 : 225)), 0xF4F5F8);
        switch (b.id) {
            case "bell" -> MenuIcons.draw(g, "bell", b.x + (b.w - 11) / 2,
                    Math.round(y) + (b.h - 11) / 2, col);
            case "shop" -> { // hanger icon beside the label
                int gw = 15 + Modules.smallCapsWidth(font, "Shop");
                int gx = b.x + (b.w - gw) / 2;
                int iy = Math.round(y) + (b.h - 11) / 2;
                MenuIcons.draw(g, "hanger", gx, iy, col);
                Modules.smallCaps(g, font, "Shop", gx + 11 + 4, iy + 1, col, false);
                if (EmoteShopScreen.hasNew()) { // something new in the shop
                    int dx = b.x + b.w - 7, dy = Math.round(y) + 3;
                    int dc = SpaceBackground.argb(Math.round(a * 255), 0xF4F5F8);
                    g.fill(dx, dy + 1, dx + 4, dy + 3, dc); // small dot in the corner
                    g.fill(dx + 1, dy, dx + 3, dy + 4, dc);
                }
            }
            case "friends" -> { // people icon; unread or online count as a badge below it
                MenuIcons.draw(g, "friends", b.x + (b.w - 11) / 2,
                        Math.round(y) + (b.h - 11) / 2, col);
                int on = FriendsApi.onlineCount(), un = FriendsApi.unreadTotal();
                // The unread count takes priority over the online count; when both are zero the
                // string is empty and no badge is drawn.
                String n = un > 0 ? String.valueOf(un) : on > 0 ? String.valueOf(on) : "";
                if (!n.isEmpty()) {
                    int nw = font.width(n) + 6, px = b.x + (b.w - nw) / 2, py = Math.round(y) + b.h - 6;
                    g.fill(px, py, px + nw, py + 9,
                            SpaceBackground.argb(Math.round(a * (un > 0 ? 235 : 150)),
                                    un > 0 ? 0xF4F5F8 : 0x2A2C33));
                    g.text(font, n, px + 3, py + 1,
                            un > 0 ? SpaceBackground.argb(Math.round(a * 255), 0x111216) : col, false);
                }
            }
            case "screenshots" -> MenuIcons.draw(g, "screenshots",
                    b.x + (b.w - 11) / 2, Math.round(y) + (b.h - 11) / 2, col);
            case "lang" -> icon(g, GLOBE, b.x + (b.w - 9) / 2, Math.round(y) + (b.h - 9) / 2, col);
            case "access" -> icon(g, PERSON, b.x + (b.w - 9) / 2, Math.round(y) + (b.h - 9) / 2, col);
            case "join" -> joinLabel(g, b, y, ty, col, a, st[0]);
            case "client", "host" -> iconLabel(g, b, y, ty, col, a, 0);
            case "profile" -> iconLabel(g, b, y, ty, col, a, 0);
            default -> {
                int w = Modules.smallCapsWidth(font, b.label);
                Modules.smallCaps(g, font, b.label, b.x + (b.w - w) / 2, ty, col, false);
            }
        }
    }

    // Join label followed by the wordmark, centered together on the button; the wordmark
    // rises slightly on hover.
    private void joinLabel(GuiGraphicsExtractor g, Btn b, float y, int ty, int col, float a, float hov) {
        // The wordmark is 56% of the button height, at least 8 px, with width from its aspect
        // ratio. The label, a 6 px gap and the wordmark are centred together; a 22 px button gives
        // a 12 px wordmark.
        float mid = Math.round(y + b.h / 2f);
        float wh = Math.max(8, Math.round(b.h * 0.56f)), ww = wh * BrandLogo.RETRIX_WORD.aspect();
        int jw = Modules.smallCapsWidth(font, b.label);
        float total = jw + 6 + ww, x0 = b.x + (b.w - total) / 2f;
        // The scale is clamped to at least 1, and translating by 2 / gs GUI units moves the label
        // two device pixels.
        int gs = Math.max(1, Math.round(minecraft.getWindow().getGuiScale()));
        g.pose().pushMatrix();
        g.pose().translate(0f, 2f / gs); // exactly two device pixels, independent of GUI scale
        Modules.smallCaps(g, font, b.label, Math.round(x0), Math.round(mid - 5f), col, false);
        g.pose().popMatrix();
        BrandLogo.RETRIX_WORD.draw(g, x0 + jw + 6f, mid - wh / 2f + 1f - hov * 0.6f, ww, a, false);
    }

    // small-caps label with the glyph centered as a unit on the button
    private int iconLabel(GuiGraphicsExtractor g, Btn b, float y, int ty, int col, float a, int extra) {
        // The 11 px icon, 4 px gap, label and extra are centred as one unit; the label's start x
        // is returned.
        int w = Modules.smallCapsWidth(font, b.label), s = 11;
        int ix = b.x + (b.w - s - 4 - w - extra) / 2, iy = Math.round(y) + (b.h - s) / 2;
        if (b.id.equals("profile")) {
            User u = minecraft.getUser();
            // The face is drawn only after the fade passes halfway, as an 8 px square aligned to
            // the text row.
            if (a > 0.5f) PlayerFaceExtractor.extractRenderState(
                    g, AccountBar.skin(u.getProfileId(), u.getName()),
                    ix + 1, ty - 1, 8);
        } else {
            MenuIcons.draw(g, b.id.equals("client") ? "modules" : b.id, ix, iy, col);
        }
        Modules.smallCaps(g, font, b.label, ix + s + 4, ty, col, false);
        return ix + s + 4; // label start
    }

    private static void icon(GuiGraphicsExtractor g, String[] rows, int x, int y, int c) {
        for (int r = 0; r < rows.length; r++)
            for (int i = 0; i < rows[r].length(); i++)
                if (rows[r].charAt(i) == 'X') g.fill(x + i, y + r, x + i + 1, y + r + 1, c);
    }

    /** Minecraft version as reported by Fabric Loader, or empty when unknown. */
    private static String mcVersion() {
        // Returns an empty string when there is no "minecraft" mod container.
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("");
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Every click is consumed while a tour runs. A left click goes to tour.click, and a true
        // result drops the tour without calling Onboarding.finishTour.
        if (tour != null) {
            if (e.button() == 0 && tour.click(font, e.x(), e.y())) tour = null;
            return true;
        }
        // Left button only. The first button in list order containing the point plays the click
        // sound and runs its action.
        if (e.button() == 0) for (Btn b : buttons) if (e.x() >= b.x && e.x() < b.x + b.w
                && e.y() >= b.y && e.y() < b.y + b.h) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
            b.action.run();
            return true;
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Every key is consumed while a tour runs. Escape finishes the tour, Enter, keypad Enter,
        // Space and Right advance, and next() returning true ends it. Left steps back.
        if (tour != null) {
            int k = e.key();
            if (e.isEscape()) { Onboarding.finishTour(); tour = null; }
            else if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER || k == GLFW.GLFW_KEY_SPACE
                    || k == GLFW.GLFW_KEY_RIGHT) { if (tour.next()) tour = null; }
            else if (k == GLFW.GLFW_KEY_LEFT) tour.back();
            return true;
        }
        return super.keyPressed(e);
    }
}
