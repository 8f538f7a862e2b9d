package com.fenrelix.client;

import com.fenrelix.client.mixin.ScreenInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Re-skins the vanilla pause screen.
 *
 * <p>Adds a bar of our own pills along the top (menu, multiplayer, mods, hosting and options on the
 * left; shop, chat and account on the right), re-skins the vanilla buttons as glass and lays them
 * out as a centred column with the logo above it. When the window is too short, the buttons get
 * smaller, spill into more columns, and the logo moves into the gap between the pill bars or docks
 * in the bottom-left corner.
 */
public final class PauseMenu {
    /**
     * BAR_H is the pill height, EDGE the margin from the window edges and PAD the gap between
     * neighbouring pills and buttons.
     */
    private static final int COL = 220, BAR_H = 20, EDGE = 6, PAD = 4;
    /** The logo gets no smaller than this; below it, it docks in the corner. */
    private static final float LOGO_MIN = 56f;
    /** Label colours: SILVER for active text, SOFT for inactive. */
    private static final int SILVER = 0xF4F5F8, SOFT = 0xE4E6EC;

    private PauseMenu() {}

    public static void hook() {
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (!applies(screen)) return;
            // A fresh Menu and fresh listeners come with every AFTER_INIT, so all layout state
            // belongs to this one screen instance.
            Menu m = new Menu(mc, (PauseScreen) screen);
            m.addOwn();
            m.layout();
            ScreenEvents.afterBackground(screen).register((s, g, mx, my, dt) -> m.drawUnder(g));
            // Widgets and the Now Playing toast can come and go while the screen is open; tick()
            // re-lays out when either changes.
            ScreenEvents.afterTick(screen).register(s -> m.tick());
        });
    }

    /**
     * True only for the in-world pause screen with the module on. Exact-class test on purpose, so
     * subclasses and every other screen are left alone.
     */
    public static boolean applies(Screen s) {
        // Exact-class test, so subclasses of PauseScreen are not matched.
        return s != null && s.getClass() == PauseScreen.class
                && ((PauseScreen) s).showsPauseMenu()
                && Modules.pauseMenu();
    }

    /** Opens the pause menu; false when no world is loaded. */
    public static boolean open() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;   // no world, nothing to pause
        // false asks for the full pause menu, which applies() requires through showsPauseMenu().
        mc.pauseGame(false);
        return true;
    }

    /** Per-screen state: our pills, the skinned widgets and the logo geometry. */
    private static final class Menu {
        final Minecraft mc;
        final PauseScreen ps;
        final List<Pill> left = new ArrayList<>(), right = new ArrayList<>();
        Pill camera, client, account;
        /**
         * Keyed by identity, so skinning the same widget again on each layout() keeps a single
         * entry.
         */
        final Set<AbstractWidget> skinned =
                Collections.newSetFromMap(new IdentityHashMap<>());
        /** Widget count and toast state the layout last ran for; tick() re-lays out only on change. */
        int sig = -1;

        /**
         * Kept across layouts so the quit button is still recognised by identity after its first
         * match.
         */
        AbstractWidget quit;
        float logoX, logoY, logoW;   // current draw position (set by the last layout())

        Menu(Minecraft mc, PauseScreen ps) { this.mc = mc; this.ps = ps; }

        /** Build ONLY our pill widgets, and hand them to vanilla. */
        void addOwn() {
            left.add(new Pill(Pill.BAR, "pause", "Menu", () -> mc.setScreen(new MenuScreen())));
            left.add(new Pill(Pill.BAR, "multiplayer", "Multiplayer",
                    () -> mc.setScreen(new SafeJoin(ps))));
            if (FabricLoader.getInstance().isModLoaded("modmenu"))
                left.add(new Pill(Pill.BAR, "mods", "Mods", this::openMods));
            if (WorldShare.canHost())
                left.add(new Pill(Pill.BAR, "host",
                        WorldShare.hosting() ? "Hosting" : "Host World", () -> {
                    if (!WorldShare.hosting()) WorldShare.host();
                    FriendsScreen.open(ps);
                }));
            left.add(new Pill(Pill.BAR, "settings", "Options",
                    () -> mc.setScreen(new OptionsScreen(ps, mc.options, true))));
            Pill shop = new Pill(Pill.SQUARE, "hanger", "Shop",
                    () -> mc.setScreen(new DailyShopScreen(ps)));
            Pill chat = new Pill(Pill.SQUARE, "chat", "Chat",
                    () -> FriendsScreen.open(ps));
            chat.badge = true;   // unread friend messages show on the button
            account = new Pill(Pill.ACCOUNT, "", mc.getUser().getName(),
                    () -> mc.setScreen(new AccountScreen(ps)));
            right.add(shop);   right.add(chat);
            right.add(account);
            // Camera and client are in neither bar list, so the bar width and bar layout ignore
            // them; layout() places them beside and inside the column.
            camera = new Pill(Pill.SQUARE, "screenshots", "Screenshots",
                    () -> mc.setScreen(new ScreenshotsScreen(ps)));
            client = new Pill(Pill.GRID, "", "No Way Client", () -> mc.setScreen(new MenuScreen()));
            // Square pills show only an icon; a tooltip names them.
            shop.setTooltip(Tooltip.create(
                    Component.literal("Emote Shop")));
            chat.setTooltip(Tooltip.create(
                    Component.literal("Friends & Chat")));
            camera.setTooltip(Tooltip.create(
                    Component.literal("Screenshots")));
            // Pills go through the screen's own widget list so they get rendering, input and focus
            // like vanilla buttons.
            ScreenInvoker inv = (ScreenInvoker) ps;
            for (Pill p : left) inv.noway$addWidget(p);
            for (Pill p : right) inv.noway$addWidget(p);
            inv.noway$addWidget(camera);
            inv.noway$addWidget(client);
        }

        /** Mod Menu's ModsScreen, looked up by name so Mod Menu stays optional. */
        void openMods() {
            try {
                Class<?> c = Class.forName("com.terraformersmc.modmenu.gui.ModsScreen");
                // Catching Throwable also covers a missing class, a changed constructor or a
                // linkage error.
                mc.setScreen((Screen) c.getConstructor(Screen.class).newInstance(ps));
            } catch (Throwable ignored) {
                mc.setScreen(new MenuScreen());   // no ModsScreen? land on ours, never a crash
            }
        }

        /** Is the Now Playing toast actually drawn? Needs music AND the vanilla toast bool. */
        boolean toastShown() {
            try {
                // Any failure while asking the music manager counts as no toast.
                return ps.rendersNowPlayingToast()
                        && mc.getMusicManager().getCurrentMusicTranslationKey() != null;
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        /** Re-lay-out whenever the widget count changes or the Now Playing toast starts or stops. */
        void tick() {
            // Count times two plus the toast bit, so every pair gets its own value: 9 widgets give
            // 18 without the toast and 19 with it.
            int s = Screens.getWidgets(ps).size() * 2 + (toastShown() ? 1 : 0);
            if (s != sig) layout();
        }

        void layout() {
            List<AbstractWidget> ws = Screens.getWidgets(ps);
            boolean toast = toastShown();
            // Recorded before laying out, so the next tick() compares against what this pass saw.
            sig = ws.size() * 2 + (toast ? 1 : 0);
            Font font = PlainFont.get();
            int W = ps.width, H = ps.height;

            AbstractWidget resume = null, adv = null, stats = null,
                    opts = null, lan = null;
            List<AbstractWidget> others = new ArrayList<>(), icons = new ArrayList<>();
            // Our grid pill goes in first, so it heads the extra rows.
            others.add(client);   // our grid pill joins the column with the wide extra buttons

            String q1 = CommonComponents.disconnectButtonLabel(true).getString();
            String q2 = CommonComponents.disconnectButtonLabel(false).getString();
            String title = ps.getTitle().getString();

            for (AbstractWidget w : ws) {
                // Checked first because our pills have literal labels and would otherwise reach
                // the default branch and be sorted as extras.
                if (w instanceof Pill) continue;   // ours - placed below, not sorted
                if (w.getClass().getName().startsWith("com.terraformersmc.modmenu")) {
                    w.visible = false;             // Mod Menu's own button; our Mods pill replaces it
                    w.active = false;
                    continue;
                }
                if (w instanceof StringWidget) {   // hide the screen title text
                    if (w.getMessage().getString().equals(title)) w.visible = false;
                    continue;
                }
                String t = w.getMessage().getString();
                // The quit/disconnect button, found by its label.
                if (w == quit || t.equals(q1) || t.equals(q2)) { quit = w; continue; }
                switch (key(w)) {
                    case "menu.returnToGame" -> resume = w;
                    case "gui.advancements"  -> adv = w;
                    case "gui.stats"         -> stats = w;
                    case "menu.options"      -> opts = w;
                    // If both appear, the later one in the widget list takes the slot and the
                    // earlier one is not repositioned.
                    case "menu.shareToLan", "menu.playerReporting" -> lan = w;
                    default -> {
                        // Non-buttons and hidden buttons keep vanilla's position and art.
                        if (!(w instanceof AbstractButton)) break;
                        if (!w.visible) break;
                        // Narrow buttons are icons beside the column; wide ones join the column.
                        (w.getWidth() >= 40 ? others : icons).add(w);
                    }
                }
            }

            // Skin the kept vanilla controls by alpha alone: they stay the same widgets, we only
            // paint their glass and label underneath.
            for (AbstractWidget w : new AbstractWidget[]{resume, adv, stats, opts, lan, quit})
                if (w != null) skin(w);
            // Only plain vanilla Buttons are skinned; our grid pill is not a Button and draws its
            // own glass.
            for (AbstractWidget w : others)
                if (vanillaButton(w)) skin(w);

            // ---- pill bar ----
            // Left pills drop to icons when both bars don't fit; the account pill when the right
            // bar takes more than half the width.
            int pillY = toast ? 36 : EDGE;   // the left pills move below the Now Playing toast
            for (Pill p : left)  p.iconOnly = false;
            account.iconOnly = false;
            // Both bars plus 12 px on each side must fit: 250 + 120 + 24 = 394 collapses the left
            // bar in a 380 px window. Once the left bar moves under the toast the two bars no
            // longer share a row, so it keeps its labels.
            if (barWidth(font, left) + barWidth(font, right) + 12 + 12 > W
                    && pillY == EDGE)
                for (Pill p : left) p.iconOnly = true;
            // The account pill goes icon-only when the right bar plus both margins takes more than
            // half the width.
            if (barWidth(font, right) + 2 * EDGE > W / 2) account.iconOnly = true;
            for (Pill p : left)            // icon-only mode drops the label, so keep it reachable
                p.setTooltip(p.iconOnly ? Tooltip.create(
                        Component.literal(p.label)) : null);
            account.setTooltip(account.iconOnly ? Tooltip.create(
                    Component.literal(account.label)) : null);
            int x = EDGE;
            // prefWidth() is read only after iconOnly is settled, because it depends on it.
            for (Pill p : left) { p.setRectangle(p.prefWidth(font), BAR_H, x, pillY); x += p.getWidth() + PAD; }
            // barL includes the trailing PAD; with the left bar moved down there is no strip
            // between the bars, so W closes it.
            int barL = pillY == EDGE ? x : W;
            x = W - EDGE;
            // Laid out right to left, so the last entry (account) sits against the right edge.
            for (int i = right.size() - 1; i >= 0; i--) {
                Pill p = right.get(i);
                int pw = p.prefWidth(font);
                x -= pw; p.setRectangle(pw, BAR_H, x, EDGE); x -= PAD;
            }
            // barR ends one PAD left of the leftmost right pill; barR - barL is the free strip the
            // small logo may use.
            int barR = x;
            int top = Math.max(pillY, EDGE) + BAR_H + 8;

            // ---- the column ----
            // Resume alone, then [Advancements | Stats], [Options | LAN], then the extras `per` to a
            // row, then Quit. If it doesn't fit the height, buttons shrink and the extras spread over
            // more columns (up to 6).
            boolean tall = H >= 300;
            // Only rows, the quit gap and the logo have to fit into this height.
            int budget = H - EDGE - top;   // height left below the pill bar
            int per = 2;
            List<List<AbstractWidget>> rows; int n, rh, gap;
            // This always ends: each pass either fits or raises per, and per stops at 6.
            for (;;) {
                rows = new ArrayList<>();
                if (resume != null) rows.add(List.of(resume));
                pair(rows, adv, stats);
                pair(rows, opts, lan);
                // subList views of others; others is rebuilt on every layout(), so the views never
                // outlive it.
                for (int i = 0; i < others.size(); i += per)
                    rows.add(others.subList(i, Math.min(i + per, others.size())));
                // n counts the quit button as a row.
                n = rows.size() + (quit != null ? 1 : 0);
                rh = tall ? 22 : 20;
                gap = tall ? 5 : 3;
                // One step down in size before spreading the extras over more columns.
                if (blockH(n, rh, gap) > budget) { rh = 18; gap = 2; }
                if (blockH(n, rh, gap) <= budget || per >= 6) break;
                per++;
            }
            // At least 220 or 100 per extra column, never wider than the window less room for the
            // camera square and icons on both sides, and never under 120; per 2, rh 20 and W 300
            // give min(220, 300 - 64) = 220.
            int colW = Math.max(120,
                    Math.min(Math.max(COL, per * 100), W - 2 * (rh + 12)));
            // The logo above the column must fit the height left too.
            logoW = Math.min(120, colW * .55f);
            int lgap = 10;
            if (blockH(n, rh, gap) + BrandLogo.heightFor(logoW) + lgap > budget) {
                // Shrink the logo to whatever the buttons leave, floored at LOGO_MIN.
                lgap = 4;
                // Spare height times the factor caps the width; LOGO_MIN wins even if it
                // overshoots, and `above` then decides whether the logo still fits on top.
                logoW = Math.max(LOGO_MIN, Math.min(logoW,
                        (budget - blockH(n, rh, gap) - lgap) * 5.1829267f));
            }
            float lh = BrandLogo.heightFor(logoW);
            boolean above = blockH(n, rh, gap) + lh + lgap <= budget;

            int content = blockH(n, rh, gap);   // stack height: rows + gaps + quit
            // Math.round(lh) matches the amount y is advanced by, so content and placement agree.
            if (above) content += Math.round(lh) + lgap;

            // A quarter of the spare height goes above the block: budget 300 and content 200 start
            // it at top + 25.
            int y = top + Math.max(0, (budget - content) / 4);
            int cx = (W - colW) / 2;
            if (above) {
                logoX = (W - logoW) / 2f;
                logoY = y;
                y += Math.round(lh) + lgap;
            }
            int firstY = y;

            // Each row splits colW evenly; the last button in a row takes the remainder.
            for (List<AbstractWidget> row : rows) {
                // colW 220 with two buttons gives cw = (220 - 4) / 2 = 108 each; with three, cw =
                // 70 and the last gets 220 - 2 * 74 = 72.
                int k = row.size(), cw = (colW - (k - 1) * PAD) / k;
                for (int j = 0; j < k; j++)
                    row.get(j).setRectangle(j == k - 1 ? colW - j * (cw + PAD) : cw, rh,
                            cx + j * (cw + PAD), y);
                y += rh + gap;
            }
            // y already includes one gap after the last row, so quit sits two gaps down, matching
            // blockH().
            if (quit != null) quit.setRectangle(colW, rh, cx, y + gap);

            // Camera sits square, left of the column's first row.
            camera.setRectangle(rh, rh, cx - rh - PAD, firstY);
            // Icon buttons fill columns right of the column, top to bottom, wrapping to a new
            // column at the height of the rows.
            int perCol = Math.max(1, (y - firstY) / (rh + gap));
            int ix = cx + colW + PAD;
            for (int i = 0; i < icons.size(); i++) {
                AbstractWidget w = icons.get(i);
                // Each icon is centred in an rh by rh cell; columns step by rh + PAD.
                w.setPosition(ix + (i / perCol) * (rh + PAD) + (rh - w.getWidth()) / 2,
                        firstY + (i % perCol) * (rh + gap) + (rh - w.getHeight()) / 2);
            }

            // ---- logo ----
            if (!above) {
                float bw = 72.560974f;                       // small logo for the strip between the bars
                if (barR - barL >= bw + 2 * PAD) {           // room between the left and right pills
                    logoW = bw;
                    // Centred on the window, but clamped to stay PAD inside the strip between the
                    // bars.
                    logoX = Math.max(barL + PAD, Math.min((W - bw) / 2f, barR - PAD - bw));
                    logoY = 9f;
                } else {                                     // no room: dock in the corner below
                    logoW = LOGO_MIN;
                    logoX = EDGE;
                    // Bottom-left corner at the smallest logo size.
                    logoY = H - EDGE - BrandLogo.heightFor(logoW);
                }
            }
        }

        /** Hide the widget's own art by alpha; drawUnder() paints glass and label in its place. */
        void skin(AbstractWidget w) { w.setAlpha(0f); skinned.add(w); }

        /** Paint the logo and the skinned buttons; runs after the background is drawn. */
        void drawUnder(GuiGraphicsExtractor g) {
            // logoW stays 0 until the first layout(), so nothing is drawn before then.
            if (logoW > 0) BrandLogo.MENU.draw(g, logoX, logoY, logoW, 1f, true);
            for (AbstractWidget w : skinned) {
                if (!w.visible) continue;
                boolean on = w.active;
                // Inactive buttons never show hover.
                boolean hov = on && w.isHoveredOrFocused();
                drawGlass(g, w.getX(), w.getY(), w.getWidth(), w.getHeight(), 7, hov, on);
                centredLabel(g, PlainFont.get(), w.getMessage().getString(),
                        w.getX(), w.getY(), w.getWidth(), w.getHeight(), on, hov);
            }
        }
    }

    /** Pair two present buttons into one row; a lone button keeps its full width. */
    private static void pair(List<List<AbstractWidget>> rows, AbstractWidget a, AbstractWidget b) {
        if (a != null && b != null) rows.add(List.of(a, b));
        else if (a != null) rows.add(List.of(a));
        else if (b != null) rows.add(List.of(b));
    }

    /** Height of {@code rows} rows with gaps between them, plus the extra gap above quit. */
    private static int blockH(int rows, int rh, int gap) {
        // 5 rows of 20 with gap 3: 100 + 12 + 3 = 115; zero or fewer rows take no height.
        return rows <= 0 ? 0 : rows * rh + (rows - 1) * gap + gap;
    }

    /** Current px width of a pill bar, including the gap after each pill (honours iconOnly). */
    private static int barWidth(Font f, List<Pill> ps) {
        int w = 0;
        // Every pill adds its PAD, the last one too, so the total includes a trailing gap.
        for (Pill p : ps) w += p.prefWidth(f) + PAD;
        return w;
    }

    private static String key(AbstractWidget w) {
        // Labels that are not translatable give "", which falls to the default branch.
        return w.getMessage().getContents() instanceof TranslatableContents tc ? tc.getKey() : "";
    }

    /** True for plain Minecraft {@link Button}s worth re-skinning, not {@link SpriteIconButton}s. */
    private static boolean vanillaButton(AbstractWidget w) {
        // The package test leaves Button subclasses from mods with their own look.
        return w instanceof Button && !(w instanceof SpriteIconButton)
                && w.getClass().getName().startsWith("net.minecraft.");
    }

    /** Glass with hover lift, shared by the skinned buttons and our pills. */
    static void drawGlass(GuiGraphicsExtractor g, int x, int y, int w, int h, float r,
                          boolean hover, boolean on) {
        float hv = GlassKit.hover(x, y, hover);
        Glass.tint(g, x, y, w, h, r, SpaceBackground.argb(
                Theme.chrome() ? (on ? 150 : 110) : (on ? 80 : 50), GlassKit.dark()));
        Glass.draw(g, x, y, w, h, r, hv, -1f, on ? 1f : .55f, 1f);
    }

    /** SILVER (brighter on hover) for active labels, faint SOFT for inactive ones. */
    static int labelColor(boolean on, boolean hov) {
        return on ? SpaceBackground.argb(hov ? 255 : 225, SILVER)
                  : SpaceBackground.argb(110, SOFT);
    }

    static void centredLabel(GuiGraphicsExtractor g, Font f, String s, int x, int y, int w, int h,
                             boolean on, boolean hov) {
        // 10 px less than the width leaves 5 px on each side; small caps are applied before
        // fitting because they change the width.
        String sc = fit(f, Modules.toSmallCaps(s), w - 10);   // small caps first, then fitted
        g.text(f, sc, x + (w - f.width(sc)) / 2, y + (h - 8) / 2, labelColor(on, hov), false);
    }

    static String fit(Font f, String s, int max) {
        if (f.width(s) <= max) return s;
        // The cut leaves room for the ellipsis; when max is narrower than it, the result is just
        // "…".
        return f.plainSubstrByWidth(s, Math.max(0, max - f.width("…"))) + "…";
    }

    /** Our own bubble button: glass pill + one of the menu's icons + small-caps text. */
    private static final class Pill extends AbstractButton {
        static final int BAR = 0, SQUARE = 1, ACCOUNT = 2, GRID = 3;
        final int kind;
        final String icon, label;
        final Runnable action;
        boolean iconOnly;
        boolean badge;     // draw the unread-chat count bubble top-right (Chat pill)

        Pill(int kind, String icon, String label, Runnable action) {
            // Starts as a BAR_H square; layout() sets the real rectangle.
            super(0, 0, BAR_H, BAR_H, Component.literal(label));
            this.kind = kind; this.icon = icon; this.label = label; this.action = action;
        }

        int prefWidth(Font f) {
            return switch (kind) {
                case SQUARE  -> BAR_H;
                // GRID keeps whatever width layout() last gave it, which is a column row width.
                case GRID    -> getWidth();
                // Icon cell, 2 px, text and 8 px of end padding: 40 px of text gives 70.
                case BAR     -> iconOnly ? BAR_H : BAR_H + 2 + Modules.smallCapsWidth(f, label) + 8;
                case ACCOUNT -> iconOnly ? BAR_H : BAR_H + 1 + Modules.smallCapsWidth(f, label) + 8;
                default -> getWidth();
            };
        }

        @Override public void onPress(InputWithModifiers input) { action.run(); }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
            Font f = PlainFont.get();
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            boolean hov = active && isHoveredOrFocused();
            int col = labelColor(active, hov);
            // Bar and account pills get fully round ends; squares are capped at 6 and the grid
            // pill matches the skinned buttons' 7.
            drawGlass(g, x, y, w, h, kind == GRID ? 7f : kind == SQUARE ? Math.min(6f, h / 2f) : h / 2f,
                    hov, active);
            switch (kind) {
                case SQUARE -> {
                    MenuIcons.draw(g, icon, x + (w - 11) / 2, y + (h - 11) / 2, col);
                    if (badge) {
                        int un = FriendsApi.unreadTotal();
                        if (un > 0) {
                            // Capped at "99+" so the bubble stays small.
                            String n = un > 99 ? "99+" : String.valueOf(un);
                            // At least 9 px wide, and it overhangs the top-right corner by 3 px.
                            int bw = Math.max(9, f.width(n) + 5), bx = x + w - bw + 3, by = y - 3;
                            Glass.tint(g, bx, by, bw, 9, 4.5f,
                                    SpaceBackground.argb(235, SILVER));
                            g.text(f, n, bx + (bw - f.width(n)) / 2 + 1, by + 1,
                                    SpaceBackground.argb(255, 0x111216), false);
                        }
                    }
                }
                case BAR -> {
                    int ix = iconOnly ? x + (w - 11) / 2 : x + 6;
                    MenuIcons.draw(g, icon, ix, y + (h - 11) / 2, col);
                    if (!iconOnly)
                        Modules.smallCaps(g, f, label, ix + 11 + 5, y + (h - 8) / 2, col, false);
                }
                case ACCOUNT -> {
                    Minecraft mc = Minecraft.getInstance();
                    User u = mc.getUser();
                    int hs = 12, hx = iconOnly ? x + (w - hs) / 2 : x + 4;
                    // A failing head lookup leaves the pill without a face instead of breaking the
                    // frame.
                    try {
                        PlayerFaceExtractor.extractRenderState(g,
                                AccountBar.skin(u.getProfileId(), u.getName()), hx, y + (h - hs) / 2, hs);
                    } catch (Exception ignored) {}
                    if (!iconOnly)
                        Modules.smallCaps(g, f, label, hx + hs + 5, y + (h - 8) / 2, col, false);
                }
                case GRID -> centredLabel(g, f, label, x, y, w, h, active, hov);
            }
        }

        @Override protected void updateWidgetNarration(NarrationElementOutput out) {
            defaultButtonNarrationText(out);
        }
    }

    /**
     * Multiplayer opened from in-game: joining a server first leaves the current world, then
     * connects through {@link ConnectScreen}, after vanilla's draft-report prompt.
     */
    private static final class SafeJoin extends JoinMultiplayerScreen {
        SafeJoin(Screen parent) { super(parent); }

        @Override public void join(ServerData sd) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) { super.join(sd); return; }   // no world: vanilla path
            Runnable go = () -> {
                // Read before disconnecting, because disconnecting ends the local server.
                boolean local = mc.isLocalServer();
                if (mc.level != null) mc.level.disconnect(ClientLevel.DEFAULT_QUIT_MESSAGE);
                // A local world goes through the saving screen.
                if (local) mc.disconnectWithSavingScreen();
                else mc.disconnectWithProgressScreen();
                // The old world and this pause screen are gone, so a failed connect returns to a
                // fresh server list over the title screen.
                ConnectScreen.startConnecting(new JoinMultiplayerScreen(new TitleScreen()), mc,
                        ServerAddress.parseString(sd.ip), sd, false, null);
            };
            mc.getReportingContext().draftReportHandled(mc, this, go, true);
        }
    }
}
