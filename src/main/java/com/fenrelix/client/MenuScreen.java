package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/** Main mod menu: module grid with a live preview, a settings page and a shields page. */
public class MenuScreen extends Screen {

    private static final int CW = 96;          // shield card width
    private static final int GAP = 8;          // gap between shield / installed cards
    private static final int PAD = 12;
    // settings
    private static final int TRACK_MAX = 200;  // slider track width
    private static final int BIG_MIN = 130;
    private static final int SEARCH_H = 18;
    private static final int TITLE_H = 16;
    private static final int MW = 88;
    private static final int MGAP = 6;         // module card gap
    private static final int LOOK_TH = 48;
    private static final int LOOK_EXTRA = 28;
    private static final int SET_H = 326;      // settings content height
    private static final int CHIP_H = 20;      // filter chip row height
    private static final int SH = 112;         // shield card height
    private static final int IH = 64;          // installed mod card height
    private static final long TIP_DELAY = 400L; // ms before tooltips show

    // 9x9 gear glyph, X = filled pixel
    private static final String[] GEAR = {
        "...XXX...", ".X.XXX.X.", "..XXXXX..", "XXXX.XXXX", "XXX...XXX",
        "XXXX.XXXX", "..XXXXX..", ".X.XXX.X.", "...XXX..."};
    // nav row ids; devNav also accepts "movehud" for "hud"
    private static final String[] NAV_ID = {"modules", "friends", "screenshots",
        "profile", "profiles", "shields", "hud", "settings"};
    private static final String[] NAV = {
        "Modules", "Friends", "Screenshots",
        "Profile", "Module Sets", "Shields", "Move HUD", "Settings"};
    // page index per nav row, -1 opens a separate screen
    private static final int[] NAV_PAGE = {0, -1, -1, -1, -1, 2, -1, 1};
    private static final int SIDE_TOP = 24;
    // tooltips for the simple / all segments
    private static final String[] SEG_TIP = {
        "Good modules to switch on: everything starts off, you pick",
        "Every module, sorted by category"
    };
    // last page, survives menu reopen
    private static int tab = 0;
    private EditBox search;
    private String query = "";
    // category filter
    private String cat = "All";
    // scroll offset of the current page
    private int scroll = 0;
    private final GlassKit.ScrollGrab grab = new GlassKit.ScrollGrab();
    private LayoutView layout;           // HUD layout editor
    private final Screen parent;        // screen to return to (null at title)
    private List<Modules.Module> modsCache; // mods() output, avoids per-frame alloc
    private String modsKey;
    private long modsAt;
    private int[] counts;                // module counts per segment (simple, all)
    private long countsAt;
    private static final int PV_W = 120;   // right preview sidebar width
    private static final int PV_GAP = 8;   // gap between tiles and sidebar
    private static final int FOOT_H = 14;  // "move hud" row at the bottom
    private static final int TILE_H = 20;  // module tile height
    private static final int TB = 18;      // square top bar buttons
    private static final int KPI_H = 34;   // stats row

    // scrollbar thumb height
    private int barH() { return Math.max(12, viewH() * viewH() / Math.max(1, contentH())); }

    public MenuScreen() { this(null); }

    /** Opened over an existing screen, which is restored on close */
    public MenuScreen(Screen parent) {
        super(Component.literal("No Way"));
        this.parent = parent;
    }

    @Override public void onClose() {
        // Returns to the opening screen rather than closing to the game.
        if (parent != null) minecraft.setScreen(parent);
        else super.onClose(); // no parent: close normally
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // outside a world draw the space backdrop; in a world only blur when the pack asks for it
        if (minecraft.level == null) SpaceBackground.draw(g, width, height, mx, my);
        else if (CorzPack.blurBehind()) super.extractBackground(g, mx, my, dt);
    }

    @Override
    protected void init() {
        if (tab < 0 || tab > 2) tab = 0;
        // init runs again on every resize and builds a new EditBox, so the typed query is first
        // copied out of the old box. On the first call search is null and the field keeps its
        // value.
        query = search == null ? query : search.getValue();
        // borderless field: its outline is drawn at render
        search = new EditBox(font, searchX() + 16, searchY() + 5,
                searchW() - 22, 12, Component.literal("search"));
        search.setBordered(false);
        search.setTextShadow(false);
        search.setValue(query);
        search.setResponder(v -> { query = v; scroll = 0; if (!v.isEmpty()) tab = 0; });
        addRenderableWidget(search);
        // Must be paired with removed(), which switches it off again when the menu is replaced or
        // closed.
        Modules.layoutMode = true; // element widgets visible while menu is open
        // The layout view is rebuilt at the new window size, and only its selected element carries
        // over.
        if (layout == null) layout = new LayoutView(width, height);
        else { String sel = layout.selected; layout = new LayoutView(width, height); layout.selected = sel; }
    }

    @Override
    public void removed() { Modules.layoutMode = false; }

    private void setPage(int p) { tab = p; scroll = 0; if (search != null) search.setFocused(false); }

    /** Show the page that holds a feature */
    void devPage(String id) { switch (id) {
        case "shields": setPage(2); break;
        case "settings": setPage(1); break;
        default: setPage(0); } }

    /** Open a nav row by id */
    boolean devNav(String id) {
        // "movehud" is accepted as another name for the "hud" row.
        if (id.equals("movehud")) id = "hud";
        for (int i = 0; i < NAV_ID.length; i++)
            if (NAV_ID[i].equals(id)) { openNav(i); return true; }
        return false;
    }

    /** Open a module category page by name */
    boolean devCat(String name) {
        for (String c : Modules.CATEGORIES) {
            // The match ignores case, but cat stores the canonical spelling, since the grid filter
            // compares it case-sensitively.
            if (c.equalsIgnoreCase(name)) { setPage(0); clearSearch(); if (!c.equals(cat)) CorzPack.categorySwitch(); cat = c; return true; }
        }
        return false;
    }

    /** Open the section a nav or top-bar icon points at */
    private void openNav(int i) {
        switch (NAV_ID[i]) {
            case "friends": minecraft.setScreen(new FriendsScreen(this)); return;
            case "screenshots": minecraft.setScreen(new ScreenshotsScreen(this)); return;
            case "profile": minecraft.setScreen(new AccountScreen(this)); return;
            case "profiles": minecraft.setScreen(new ProfilesScreen(this)); return;
            case "hud": minecraft.setScreen(new LayoutScreen(this, layout.selected)); return;
            case "games": minecraft.setScreen(new GamesScreen(this)); return;
            default: setPage(NAV_PAGE[i]);
        }
    }

    private List<Modules.Module> mods() {
        // rebuilt when the filter changes, otherwise at most every 250 ms
        String key = query + "\0" + cat + "\0" + simpleView();
        long now = System.nanoTime();
        // 250_000_000 ns is 250 ms, so at 60 fps the list is rebuilt about every 15 frames instead
        // of every frame.
        if (modsCache == null || !key.equals(modsKey) || now - modsAt > 250_000_000L) {
            modsCache = filterMods(); modsKey = key; modsAt = now;
        }
        return modsCache;
    }

    private List<Modules.Module> filterMods() {
        String q = query.trim().toLowerCase();
        if (simpleView()) return Onboarding.simpleModules();
        List<Modules.Module> out = new ArrayList<>();
        if (!q.isEmpty()) {
            // search spans all modules (incl. sub-settings via m.parent)
            for (var m : Modules.ALL)
                if (!m.id.equals("theme") && matches(m, q)) out.add(m);
            return out;
        }
        for (var m : Modules.ALL) {
            if (m.id.equals("theme")) continue;
            if (!cat.equals("All") && !Modules.category(m).equals(cat)) continue;
            if (m.parent != null) continue; // sub-settings open from their parent, not the grid
            out.add(m);
        }
        return out;
    }

    // modules whose name/id/desc hold the query, or any of their setting labels
    private static boolean matches(Modules.Module m, String q) {
        // q is already lowercased and trimmed by filterMods, so only the module side is lowercased
        // here.
        if (m.name.toLowerCase().contains(q) || m.id.toLowerCase().contains(q)
                || m.desc.toLowerCase().contains(q)) return true;
        List<String> labels = new ArrayList<>(m.labels.values());
        labels.addAll(m.o.nums.keySet()); labels.addAll(m.o.choices.keySet());
        labels.addAll(m.o.colors.keySet());
        if (m.valName != null) labels.add(m.valName);
        for (String l : labels) if (l.toLowerCase().contains(q)) return true;
        return false;
    }

    // switch to the modules page with the given search
    void devSearch(String q) { tab = 0; query = q; scroll = 0; if (search != null) search.setValue(q); }

    // "new" badge until opened once
    static boolean fresh(Modules.Module m) { return m.isNew && !m.seenNew; }

    // segment counts (cached, same cadence as mods())
    private int[] counts() {
        long now = System.nanoTime();
        if (counts == null || now - countsAt > 250_000_000L) {
            int all = 0;
            // The same top-level set as the grid's "All" view: no "theme" and no sub-settings. The
            // cache is cleared by setting counts to null after a toggle or open.
            for (var m : Modules.ALL) if (!m.id.equals("theme") && m.parent == null) all++;
            counts = new int[] {Onboarding.simpleModules().size(), all};
            countsAt = now;
        }
        return counts;
    }

    // clear filters and scroll to the first fresh module
    void devNew() {
        // setPage must run before cardY is read. It zeroes scroll, and cardY subtracts the current
        // scroll, so cardY(i) - viewTop() is then the card's absolute offset. The fresh card lands
        // 4px below the viewport top, clamped at 0.
        setPage(0);
        clearSearch(); cat = "All";
        List<Modules.Module> shown = mods();
        for (int i = 0; i < shown.size(); i++) {
            if (fresh(shown.get(i))) { scroll = Math.max(0, cardY(i) - viewTop() - 4); break; }
        }
    }

    private void clearSearch() { query = ""; if (search != null) { search.setValue(""); search.setFocused(false); } }

    // opens a group's screen, or the module's settings screen
    private void openTile(Modules.Module m) {
        if (m.group) { minecraft.setScreen(new GroupScreen(m, this, null)); return; }
        if (m.parent != null) { // a sub-setting opens inside its parent
            minecraft.setScreen(new GroupScreen(m.parent, this, m)); return;
        }
        // Only plain modules clear the badge here. Groups and sub-settings hand off to GroupScreen
        // first.
        m.seenNew = true; // opening clears its "new" badge
        // Forces counts() to recount on its next call.
        counts = null;
        Modules.save();
        m.openSettings(this);
    }

    // tight frame for small windows
    private int pad() { return height < 300 ? 8 : PAD; }

    // side nav width: fits the longest label, capped to a third of the window
    private int sideW() {
        int lw = 0; for (String n : NAV) lw = Math.max(lw, Modules.smallCapsWidth(font, n));
        // Label width plus 52 for icon and padding, capped at 128 and at a third of the usable
        // width, with a 64 floor. For example, at width 160 the cap is 48, so the floor of 64
        // wins.
        return Math.max(64, Math.min(Math.min(128, lw + 52), (width - 16) / 3));
    }
    // the panel is clamped to the window and centred
    private int panelW() { return Math.min(width - 16, 374); }
    private int panelX() { return (width - panelW()) / 2; }
    private int panelH() { return Math.min(height - 16, 230); }
    private int panelY() { return (height - panelH()) / 2; }
    private int contentX() { return panelX() + pad(); }
    // the modules page leaves room for the preview sidebar
    private int contentW() { return panelW() - 2 * pad() - (tab == 0 ? PV_W + PV_GAP : 0); }

    // x of the scroll track: between grid and preview on the modules page
    private int barX() { return tab == 0 ? contentX() + contentW() + 4 - 2 : panelX() + panelW() - 5; }

    private boolean simpleView() { return false; }

    // two columns on the modules page
    private int cardCols() { return tab == 0 ? 2 : Math.max(1, Math.min(3, (contentW() + 6) / 82)); }

    /**
     * Columns share the width minus the gaps between them. For example, 222 over 2 columns gives
     * (222 - 6) / 2 = 108.
     */
    private int cardW() { int cc = cardCols(); return (contentW() - (cc - 1) * MGAP) / cc; }

    private int cardH() { return simpleView() ? 24 : TILE_H; }

    /**
     * For example, contentW 350 gives (350 + 8) / 104 = 3 columns, with at least 1.
     */
    private int shieldCols() { return Math.max(1, (contentW() + GAP) / (CW + GAP)); }

    // scrollable content height of the current page
    private int contentH() {
        if (tab == 0) { // wrapped cards (+ the chip row when shown)
            int n = mods().size();
            // Rows are the ceiling of n / cols. Each row is cardH + MGAP, and the last gap is
            // dropped. For example, 5 tiles in 2 columns give 3 * (20 + 6) - 6 = 72. An empty list
            // is 0, not -MGAP.
            return chipsOff() + (n == 0 ? 0 : ((n + cardCols() - 1) / cardCols() * (cardH() + MGAP) - MGAP));
        }
        // Fixed settings block, then installed cards two per row on a 72px pitch (IH 64 + 8 gap).
        // For example, 3 mods give 326 + 2 * 72 = 470.
        if (tab == 1) return SET_H + (InstalledMods.list().size() + 1) / 2 * 72;
        // The +1 is the standard shield, which takes slot 0 ahead of ShieldPacks.ALL. For example,
        // 4 designs in 3 columns give (5 + 2) / 3 = 2 rows, so 2 * 120 - 8 = 232. SH + 8 matches
        // the SH + GAP pitch used by sy.
        return (ShieldPacks.ALL.size() + 1 + shieldCols() - 1) / shieldCols() * (SH + GAP) - GAP;
    }

    // top chrome above the scroll view: search row, plus the page title
    // on settings/shields only
    private int topOff() { return 26 + (tab == 0 ? 0 : TITLE_H); }

    // when the menu class was loaded, for the playtime KPI
    private static final long OPENED = System.currentTimeMillis();

    // tooltip from this frame's hover (shown after a delay)
    private String tip;
    private String tipId;
    private String tipKey;   // identifies the hovered element
    private String hoverKey; private long hoverAt;

    private int searchY() { return panelY() + pad(); }

    // stats row: active modules, fps, ping and playtime
    private void drawKpis(GuiGraphicsExtractor g, int mx, int my) {
        Minecraft mc = Minecraft.getInstance();
        int act = 0; for (var m : Modules.ALL) if (m.enabled) act++;
        String ping = "--";
        if (mc.getConnection() != null && mc.player != null) {
            // Ping stays "--" outside a connection or when the player has no entry in the tab
            // list.
            PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
            if (info != null) ping = String.valueOf(info.getLatency());
        }
        long min = (System.currentTimeMillis() - OPENED) / 60_000;
        String[] val = {String.valueOf(act), String.valueOf(mc.getFps()), ping,
                min >= 60 ? min / 60 + "h" + String.format("%02d", min % 60) : min + "m"};
        String[] lab = {"active", "fps", "ping ms", "playtime"};
        int n = val.length, gap = 6;
        int tw = (contentW() - gap * (n - 1)) / n;
        int y = panelY() + pad();
        for (int i = 0; i < n; i++) {
            int x = contentX() + i * (tw + gap);
            boolean hov = in(mx, my, x, y, tw, KPI_H);
            GlassKit.card(g, x, y, tw, KPI_H, hov, false);
            g.fill(x + 6, y + 1, x + tw - 6, y + 2, 0x40FFFFFF); // glass sheen
            var s = g.pose(); s.pushMatrix(); s.translate(x + 8, y + 6);
            s.scale(2f, 2f);
            g.text(font, val[i], 0, 0, 0xFFF4F5F7, true); s.popMatrix();
            g.text(font, Modules.toSmallCaps(lab[i]), x + 8, y + KPI_H - 11,
                    0xFFA9ADB4, false); // under each stat
        }
    }

    // scroll viewport of the page content
    private int viewTop() { return panelY() + pad() + topOff(); }
    /**
     * The modules page also leaves 20px for the footer row. For example, panelH 230 and pad 12
     * give 230 - 24 - 26 - 20 = 160. The view is never under 20px.
     */
    private int viewH() { return Math.max(20, panelH() - 2 * pad() - topOff() - (tab == 0 ? 20 : 0)); }
    private int maxScroll() { return Math.max(0, contentH() - viewH()); }

    private int cardX(int i) { return contentX() + (i % cardCols()) * (cardW() + MGAP); }
    private int cardY(int i) { return viewTop() + chipsOff() + (i / cardCols()) * (cardH() + MGAP) - scroll; }

    /**
     * Rows are 36px apart. Every row after the look row is pushed down a further 28px, because the
     * look thumbnails are 48px tall. Row 2 therefore sits at 100, not 72.
     */
    private int rowY(int i) { return viewTop() + i * 36 + (i > 1 ? LOOK_EXTRA : 0) - scroll; }
    // label column grows with the content width, clamped
    private int labelCol() { return Math.min(150, Math.max(96, contentW() / 3)); }

    private int trackX() { return contentX() + labelCol(); }

    /**
     * 76px is left for the value text right of the track. The track stays between 60 and
     * TRACK_MAX.
     */
    private int trackW() { return Math.max(60, Math.min(TRACK_MAX, contentW() - labelCol() - 76)); }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges belong to the next element, so neighbouring hit
        // boxes never overlap.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // page content only reacts inside the scroll viewport;
    // the search box is fixed chrome above it
    private boolean inView(double mx, double my) {
        // Uses the full panel width, so hits on content are limited only vertically by the scroll
        // viewport.
        return in(mx, my, panelX(), viewTop(), panelW(), viewH());
    }

    private void setTip(String key, String text, String id) { tipKey = key; tip = text; tipId = id; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int smx, int smy, float dt) {
        // Hover state is rebuilt from scratch each frame by the draw methods. Anything not hovered
        // this frame loses its tooltip and preview.
        tip = null; tipId = null; tipKey = null; pvHover = null;
        CorzPack.dim(g, width, height);
        int x = panelX(), y = panelY(), w = panelW(), h = panelH();
        int mx = smx, my = smy;
        // flat solid window
        flat(g, x, y, w, h, BG, LINE);

        drawTopBar(g, mx, my);

        // keep page and scroll in range
        if (tab < 0 || tab > 2) tab = 0;
        // Re-clamped every frame because the content can shrink between frames (filter change, mod
        // list change). A scroll left past the new end would otherwise show empty space.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));

        // search box follows the layout every frame
        search.active = true; search.visible = true;
        // The EditBox sits 16px in to clear the search icon, and 22px narrower overall. It is
        // repositioned every frame so it follows the panel after a resize.
        search.setX(searchX() + 16); search.setY(searchY() + 5);
        search.setWidth(searchW() - 22);
        // outline + search icon around the borderless field
        boolean sh = in(mx, my, searchX(), searchY(), searchW(), TB);
        flat(g, searchX(), searchY(), searchW(), TB, 0,
                sh || search.isFocused() ? -2130706433 : LINE);
        MenuIcons.draw(g, "search", searchX() + 4, searchY() + 3, 9, WHITE);
        // placeholder, hidden once text exists
        if (search.getValue().isEmpty()) hint(g, "search", searchX() + 17, searchY() + 5);
        search.extractRenderState(g, mx, my, dt);

        // page title under the search row (not on the modules page)
        if (tab != 0) drawTitle(g);

        // page content, clipped to the scroll viewport
        g.enableScissor(x, viewTop(), x + w, viewTop() + viewH());
        if (tab == 0) { drawMods(g, mx, my); }
        else if (tab == 2) { drawShields(g, mx, my); }
        else { drawSettings(g, mx, my); drawInstalled(g, mx, my); }
        g.disableScissor();

        // scroll bar, only when the page overflows
        if (maxScroll() > 0) {
            int bh = Math.max(12, viewH() * viewH() / contentH());
            // Thumb top moves linearly from viewTop at scroll 0 to viewTop + viewH - bh at
            // maxScroll. maxScroll() > 0 here, so the division is safe.
            int by = viewTop() + (viewH() - bh) * scroll / maxScroll();
            g.fill(barX() + 1, viewTop(), barX() + 2, viewTop() + viewH(), 0xFF2A2A2A);
            g.fill(barX(), by, barX() + 3, by + bh, WHITE);
        }

        // Drawn after the scissor is removed, since the preview and footer sit outside the scroll
        // viewport.
        if (tab == 0) { drawPreview(g, mx, my); drawFoot(g, mx, my); } // right of the grid, never over it

        // hover sound on a new target, tooltip after a delay
        long now = Util.getMillis();
        // The sound plays once when the hovered key changes. The delay timer restarts on the same
        // change, so moving between elements never shows a stale tooltip early.
        if (tipKey == null) hoverKey = null;
        else if (!tipKey.equals(hoverKey)) { hoverKey = tipKey; hoverAt = now; CorzPack.hoverTick(); }
        // Only draws once the same element has been hovered for TIP_DELAY (400 ms).
        if (tip != null && now - hoverAt >= TIP_DELAY)
            ModulePreview.tip(g, font, tip, tipId, smx, smy, width, height, 190);
    }

    // corner buttons: friends, shop, settings
    private static final String[] TB_ICON = {"friends", "bag", "settings"};
    private static final String[] TB_TIP = {"Friends", "Shop", "Settings"};

    private int logoW() { return Math.round(72.560974F); } // wordmark width
    /**
     * Buttons are 18px wide on a 22px pitch, anchored so the last one ends 4px inside the right
     * padding.
     */
    private int tbX(int i) { return panelX() + panelW() - pad() - (TB_ICON.length - i) * 22 + 4; }
    // search sits between the wordmark and the top buttons
    private int searchX() { return contentX() + logoW() + 8; }
    /**
     * The search box fills the space between the wordmark and the first top-bar button, leaving
     * 6px before the button.
     */
    private int searchW() { return tbX(0) - 6 - searchX(); }

    // wordmark (left) links back to the modules page. Buttons: friends,
    // shop, settings
    private void drawTopBar(GuiGraphicsExtractor g, int mx, int my) {
        int x = contentX();
        int ty = searchY() + 5;
        // The wordmark only highlights off the modules page, where clicking it changes something.
        boolean lh = in(mx, my, x, searchY(), logoW(), TB) && tab != 0;
        BrandLogo.MODMENU.draw(g, x, searchY() + 2, logoW(), lh ? 1f : 0.92f, false);
        for (int i = 0; i < TB_ICON.length; i++) {
            int bx = tbX(i), by = searchY();
            boolean hov = in(mx, my, bx, by, TB, TB);
            boolean on = i == 2 && tab == 1; // settings is lit while its page is open
            flat(g, bx, by, TB, TB, 0, hov || on ? -2130706433 : LINE);
            MenuIcons.draw(g, TB_ICON[i], bx + 3, by + 3, hov || on ? Modules.WHITE : -858203168);
            if (hov) setTip("tb" + i, TB_TIP[i], null);
        }
    }

    private boolean clickTopBar(double mx, double my) {
        if (in(mx, my, contentX(), searchY(), logoW(), TB)) { setPage(0); return true; } // wordmark home
        for (int i = 0; i < TB_ICON.length; i++) {
            if (in(mx, my, tbX(i), searchY(), TB, TB)) {
                if (search != null) search.setFocused(false);
                switch (i) {
                    case 0: openNav(1); return true;              // friends
                    case 1: minecraft.setScreen(new EmoteShopScreen(this)); return true; // shop
                    // Settings toggles between the settings page and the modules page.
                    default: setPage(tab == 1 ? 0 : 1); return true; // settings toggles
                }
            }
        }
        return false;
    }

    // page title under the search row
    private void drawTitle(GuiGraphicsExtractor g) {
        int x = contentX(), y = panelY() + pad() + TB + 8;
        int right = contentX() + contentW();
        // only Settings/Shields reach here
        String t = tab == 2 ? "Shields" : "Settings";
        Modules.smallCaps(g, font, t, x, y, Modules.WHITE, false);
        if (tab == 2) { // coins + reload note on the right edge
            String c = ShieldPacks.coins() + " COINS";
            int cx = right - font.width(c);
            g.text(font, c, cx, y, 0xFFFFD36B);
            if (ShieldPacks.busy) {
                int bx = x + Modules.smallCapsWidth(font, t) + 10;
                // The note is cut to the space left before the coins text, never to a negative
                // width.
                g.text(font, font.plainSubstrByWidth("Reloading resources...", Math.max(0, cx - 8 - bx)),
                        bx, y, Modules.DIM);
            }
        }
    }

    // filter chips row above the module grid
    private boolean chipsShown() { return false; }

    private int chipsOff() { return chipsShown() ? CHIP_H + MGAP : 0; }

    private void drawMods(GuiGraphicsExtractor g, int mx, int my) {
        List<Modules.Module> shown = mods();
        int cw = cardW(), ch = cardH();
        simpleView();
        boolean inv = inView(mx, my);
        if (shown.isEmpty()) {
            String t = query.isBlank() ? "Nothing here" : "No module found";
            g.text(font, t, contentX() + (contentW() - font.width(t)) / 2,
                    viewTop() + 16, Modules.DIM, false);
            return;
        }
        for (int i = 0; i < shown.size(); i++) {
            Modules.Module m = shown.get(i);
            int cx = cardX(i), cy = cardY(i);
            // only visible rows, scissor clips partial ones
            if (cy + ch < viewTop() || cy > viewTop() + viewH()) continue;
            boolean hover = inv && in(mx, my, cx, cy, cw, ch);
            drawTile(g, m, cx, cy, cw, ch, hover);
            if (hover) { pvHover = m; setTip("m:" + m.id, null, null); }
        }
    }

    // 9x9 gear glyph from GEAR
    private void drawGear(GuiGraphicsExtractor g, int gx, int gy, int color) {
        for (int r = 0; r < 9; r++) for (int c = 0; c < 9; c++)
            if (GEAR[r].charAt(c) == 'X') g.fill(gx + c, gy + r, gx + c + 1, gy + r + 1, color);
    }

    // Installed mod cards: a two-column grid painted below the settings
    // rows so they share one scroll view
    private int iw() { return (contentW() - GAP) / 2; }
    private int ix(int i) { return contentX() + (i % 2) * (iw() + GAP); }
    /**
     * A 72px row pitch with 64px cards leaves an 8px gap. The grid starts below the SET_H settings
     * block.
     */
    private int iy(int i) { return viewTop() + SET_H + (i / 2) * 72 - scroll; }

    // mod metadata is immutable, so its wrapped lines and measured widths are cached
    // instead of being re-split every frame
    private record CardText(Component name, String ver, int verW,
            boolean hasCfg, List<FormattedCharSequence> desc, Component creator) {}
    private static List<CardText> cardText = List.of();
    private static int cardTextW = -1, cardTextN = -1;

    private List<CardText> cardText(List<InstalledMods.Info> mods, int w) {
        // The cache is static, so every menu instance shares it. It is rebuilt only when the card
        // width or the number of mods changes; any other change to the list reuses the old lines.
        if (w == cardTextW && mods.size() == cardTextN) return cardText;
        var bold = ChatFormatting.BOLD;
        ArrayList<CardText> out = new ArrayList<>(mods.size());
        for (var m : mods) {
            var name = Component.literal(font.plainSubstrByWidth(m.name(), w - 70)).withStyle(bold);
            String ver = font.plainSubstrByWidth(m.version(), 56);
            var lines = font.split(FormattedText.of(m.desc().isEmpty() ? "No description." : m.desc()), w - 16);
            // an over-long creator gets a "..." tail sized to fit instead of wrapping
            String cr = "CREATOR: " + m.creator();
            int maxW = w - 18;
            if (font.width(Component.literal(cr).withStyle(bold)) > maxW) {
                // Binary search for the longest prefix whose trimmed text plus "..." still fits
                // maxW. lo starts at 10, so at least one character after "CREATOR: " is always
                // kept, even if nothing fits. Rounding mid up ((lo + hi + 1) / 2) is what lets lo
                // = mid make progress when hi == lo + 1.
                int lo = 10, hi = cr.length();
                while (lo < hi) { int mid = (lo + hi + 1) / 2;
                    if (font.width(Component.literal(cr.substring(0, mid).stripTrailing() + "...")
                            .withStyle(bold)) <= maxW) lo = mid; else hi = mid - 1; }
                cr = cr.substring(0, lo).stripTrailing() + "...";
            }
            out.add(new CardText(name, ver, font.width(ver),
                    InstalledMods.config(m.id()) != null, lines.subList(0, Math.min(2, lines.size())),
                    Component.literal(cr).withStyle(bold)));
        }
        cardTextW = w; cardTextN = mods.size(); return cardText = out;
    }

    private void drawInstalled(GuiGraphicsExtractor g, int mx, int my) {
        var mods = InstalledMods.list();
        // heading only while it is near the viewport
        if (viewTop() + SET_H - 16 - scroll > viewTop() - 10)
            g.text(font, "INSTALLED MODS  (" + mods.size() + ")",
                    contentX(), viewTop() + SET_H - 16 - scroll, Modules.DIM);
        int w = iw();
        var texts = cardText(mods, w);
        for (int i = 0; i < mods.size(); i++) {
            int x = ix(i), y = iy(i);
            // cull off-screen cards
            if (y + IH < viewTop() || y > viewTop() + viewH()) continue;
            var t = texts.get(i);
            boolean hover = inView(mx, my) && in(mx, my, x, y, w, IH);
            frame(g, x, y, w, IH, hover && t.hasCfg() ? -2130706433 : LINE);
            g.text(font, t.name(), x + 8, y + 7, Modules.WHITE, false);
            // version in faint grey, left of the cog's slot
            g.text(font, t.ver(), x + w - 8 - t.verW() - (t.hasCfg() ? 14 : 0),
                    y + 7, 0x66F5F5F7);
            // the cog sits on the name/version row, no box, just the icon
            if (t.hasCfg()) MenuIcons.draw(g, "settings", x + w - 19, y + 5,
                    hover && onInstalledGear(i, mx, my) ? -1 : -1711933961);
            // description (cached wrap) + creator pinned above the box bottom
            for (int l = 0; l < t.desc().size(); l++)
                g.text(font, t.desc().get(l), x + 8, y + 21 + l * 10, -1711933961, false);
            g.fill(x + 8, y + IH - 17, x + w - 8, y + IH - 16, LINE); // baseline rule
            g.text(font, t.creator(), x + 8, y + IH - 12, Modules.WHITE, false);
        }
    }

    /** Shields page: cosmetic shield designs */
    private int sx(int i) { return contentX() + (i % shieldCols()) * (CW + GAP); }
    private int sy(int i) { return viewTop() + (i / shieldCols()) * (SH + GAP) - scroll; }

    private void drawShields(GuiGraphicsExtractor g, int mx, int my) {
        String cur = ShieldPacks.current();
        // Index 0 is the standard shield (d == null), and design k sits at index k + 1. The loop
        // therefore runs to size() inclusive.
        for (int i = 0; i <= ShieldPacks.ALL.size(); i++) {           // 0 = standard shield
            var d = i == 0 ? null : ShieldPacks.ALL.get(i - 1);
            int x = sx(i), y = sy(i);
            if (y + SH < viewTop() || y > viewTop() + viewH()) continue;   // cull offscreen
            boolean on = d == null ? cur == null : d.id().equals(cur);
            boolean hover = inView(mx, my) && in(mx, my, x, y, CW, SH);
            GlassKit.card(g, x, y, CW, SH, hover, on);
            if (d != null) {                                          // design preview (40x66 gui sprite)
                var tex = Identifier.fromNamespaceAndPath(
                        "noway", "textures/gui/shield_" + d.id() + ".png");
                g.blit(RenderPipelines.GUI_TEXTURED, tex, x + 28, y + 8, 0, 0, 40, 66, 84, 138, 84, 138);
            } else {
                g.text(font, "Normal", x + (CW - font.width("Normal")) / 2, y + 36, Modules.DIM);
            }
            String name = d == null ? "Standard" : d.name();
            g.text(font, Component.literal(name).withStyle(ChatFormatting.BOLD), x + 8, y + SH - 30, Modules.WHITE, false);
            boolean owned = d == null || ShieldPacks.has(d);          // standard is always owned
            // Unowned shows the price, plus "BUY" only when affordable. Owned and active shows
            // "LOADING..." while resources reload. Other owned designs show "FREE" for price 0,
            // else "CLICK". Standard is never unowned, so d is non-null in the price branch.
            String state = !owned ? (d.price() + " COINS") + (ShieldPacks.coins() >= d.price() ? "  - BUY" : "")
                    : on ? (ShieldPacks.busy ? "LOADING..." : "ACTIVE")
                    : d != null && d.price() == 0 ? "FREE" : "CLICK";
            g.text(font, state, x + 8, y + SH - 14,
                    !owned ? (ShieldPacks.coins() >= d.price() ? 0xFFFFD36B : 0xFFFF8A8A)
                    : on ? Modules.WHITE : 0x66F5F5F7);
        }
    }

    // buy an unowned design when affordable, otherwise select it
    private boolean clickShields(double mx, double my) {
        for (int i = 0; i <= ShieldPacks.ALL.size(); i++) {
            if (!in(mx, my, sx(i), sy(i), CW, SH)) continue;
            var d = i == 0 ? null : ShieldPacks.ALL.get(i - 1);
            // An unowned design that cannot be afforded still consumes the click but does nothing.
            // Selecting the standard shield passes a null id.
            if (d != null && !ShieldPacks.has(d)) { if (ShieldPacks.coins() >= d.price()) ShieldPacks.buy(d); }
            else { ShieldPacks.select(d == null ? null : d.id()); }
            return true;
        }
        return false;
    }

    private boolean onInstalledGear(int i, double mx, double my) {
        return in(mx, my, ix(i) + iw() - 20, iy(i) + 2, 18, 18); // over the cog
    }

    private boolean clickInstalled(double mx, double my, int button) {
        var mods = InstalledMods.list();
        for (int i = 0; i < mods.size(); i++) {
            if (!in(mx, my, ix(i), iy(i), iw(), IH)) continue;
            Function<Screen, Screen> f = InstalledMods.config(mods.get(i).id());
            // Left or right click opens the config. A factory returning null leaves the menu open.
            if (f != null && button <= 1) { // mods without a config screen just eat the click
                var s = f.apply(this);
                if (s != null) minecraft.setScreen(s);
            }
            return true;
        }
        return false;
    }

    /** Settings rows: nametag toggle, menu look, five theme colours, reset */
    private void drawSettings(GuiGraphicsExtractor g, int mx, int my) {
        int x = contentX(), tx = trackX(); trackW();

        int lw = labelCol() - 6;
        int y1 = rowY(0);
        txt(g, "Nametag F5", x, y1 + 6, -1);
        boolean nt = Modules.ownNametag();
        lineBtn(g, tx, y1, 60, 20, in(mx, my, tx, y1, 60, 20), nt, nt ? "ON" : "OFF");
        int y2 = rowY(1); // global menu look
        txt(g, "Look", x, y2 + 6, -1);
        txt(g, "menus + loading", x, y2 + 18, 0xFFAAAAAA);
        lookTile(g, 0, mx, my);
        for (int i = 0; i < THEME_ROWS.length; i++) colorRow(g, 2 + i, THEME_ROWS[i], themeColor(i), mx, my);
        int y8 = rowY(7); // reset button, at least 90 wide
        boolean hovR = in(mx, my, tx, y8, 90, 20);
        lineBtn(g, tx, y8, Math.max(90, tw("RESET THEME") + 12), 20, hovR, false, "RESET THEME");
    }

    // menu-look thumbnails: liquid glass, dark chrome, obsidian
    private int lookW() { return Math.max(52, Math.min(84, (contentW() - labelCol() - 12) / 3)); }
    private int lookX(int i) { return trackX() + i * (lookW() + 6); }

    private void lookTile(GuiGraphicsExtractor g, int i, int mx, int my) {
        int x = lookX(i), y = rowY(1), w = lookW(), h = LOOK_TH;
        // The classic theme lights the first (liquid glass) thumbnail too.
        boolean on = Theme.style == i || (i == 0 && Theme.classic());
        boolean hov = in(mx, my, x, y, w, h);
        frame(g, x, y, w, h, on ? GREEN : hov ? LINE_H : LINE);
        if (on) g.fill(x + 1, y + 1, x + 4, y + h - 1, GREEN);
        int px = x + 4, py = y + 4, pw = w - 8, ph = h - 18;
        if (i == 0) {
            // liquid glass mock: tinted card, header line and two toggle bars
            Glass.tint(g, px, py, pw, ph, 4f, 0xFF15171D);
            Glass.tint(g, px + 6, py + 4, pw - 12, ph - 8, 3f, SpaceBackground.argb(60, 16053752));
            Glass.line(g, px + 8, py + 4, pw - 16, 0.9f);
            Glass.tint(g, px + 10, py + ph - 11, 18, 5, 2.5f, SpaceBackground.argb(190, 16053752));
            Glass.tint(g, px + 31, py + ph - 11, 14, 5, 2.5f, SpaceBackground.argb(80, 16053752));
        } else if (i == 1) {
            ChromeBackground.thumb(g, px, py, pw, ph);
        } else {
            ChromeBackground.thumbObsidian(g, px, py, pw, ph);
        }
        // Unchosen thumbnails are darkened, less so while hovered.
        if (!on) g.fill(px, py, px + pw, py + ph, hov ? 0x40000000 : 0x80000000); // dim unchosen
        // short names when the full one does not fit
        String name = i == 0 ? "LIQUID GLASS" : i == 1 ? "DARK CHROME" : "OBSIDIAN";
        if (Modules.smallCapsWidth(font, name) > w - 6) name = i == 0 ? "GLASS" : i == 1 ? "CHROME" : "ONYX";
        if (tw(name) > w - 6) name = i == 0 ? "GLASS" : i == 1 ? "CHROME" : "ONYX";
        txt(g, name, x + (w - tw(name)) / 2, y + h - 12, on ? GREEN : GREY);
    }

    private static final String[] THEME_ROWS = {"Accent colour", "ON colour", "OFF colour", "HUD text colour", "Menu text colour"};
    // preview sidebar shows the hovered tile, else the last clicked one
    private Modules.Module sel; private Modules.Module pvHover;
    // colours as ARGB (0xAARRGGBB)
    static final int BG = 0xE60A0A0A;      // window panel, slightly translucent
    static final int LINE = 0x40FFFFFF;    // tile frame
    static final int LINE_H = 0x80FFFFFF;  // hovered frame
    static final int GREEN = 0xFF3DDC6E;   // enabled
    static final int GREY = 0xFFAAAAAA;
    static final int WHITE = 0xFFFFFFFF;
    static final int ON = 0xFF1FA34A;
    static final int ON_H = 0xFF2BBF5A;
    static final int OFF = 0xFFC8323A;
    static final int OFF_H = 0xFFDE444C;

    // theme colours edited on the settings page
    private static int themeColor(int i) { return switch (i) {
        case 0 -> Theme.accent; case 1 -> Theme.on; case 2 -> Theme.off;
        case 3 -> Theme.hud;    default -> Theme.menu; }; }

    private static void setThemeColor(int i, int v) {
        switch (i) {
            case 0 -> Theme.accent = v; case 1 -> Theme.on = v;
            case 2 -> Theme.off = v;    case 3 -> Theme.hud = v;
            default -> Theme.menu = v;
        }
        Theme.save();
    }

    // one theme row: label + swatch + hex + pick button, opens the colour picker
    private void colorRow(GuiGraphicsExtractor g, int row, String label, int rgb, int mx, int my) {
        int x = contentX(), tx = trackX(); int y = rowY(row);
        txt(g, label, x, y + 6, -1);
        boolean hov = in(mx, my, tx, y, 110, 20);
        frame(g, tx, y, 22, 20, hov ? LINE_H : LINE);
        // The alpha is forced to opaque so the swatch is visible whatever alpha the stored colour
        // carries.
        g.fill(tx + 3, y + 3, tx + 19, y + 17, 0xFF000000 | rgb);
        txt(g, String.format("#%06X", rgb), tx + 30, y + 6, GREY);
        lineBtn(g, tx + 80, y, 30, 20, hov, false, "PICK");
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y(); int b = e.button();
        // scroll bar grab
        if (b == 0 && maxScroll() > 0) { int bh = barH();
            if (grab.click(mx, my, barX(), viewTop(), viewH(),
                    (viewH() - bh) * scroll / maxScroll(), bh)) {
                scroll = grab.scrollAt(my, viewTop(), viewH(), bh, maxScroll());
                return true;
            }
        }
        if (b == 0 && clickTopBar(mx, my)) return true; // wordmark + top buttons
        // preview sidebar + foot row
        if (tab == 0 && clickPreviewFoot(mx, my, b)) return true;
        // modules grid
        if (tab == 0 && inView(mx, my)) {
            List<Modules.Module> shown = mods();
            int cw = cardW(), ch = cardH();
            for (int i = 0; i < shown.size(); i++) {
                int cx = cardX(i), cy = cardY(i);
                if (in(mx, my, cx, cy, cw, ch)) {
                    Modules.Module m = shown.get(i);
                    sel = m;
                    // groups open on left/right click; modules toggle on left
                    // click and open their settings on right click
                    if (m.group) { if (b <= 1) openTile(m); return true; }
                    if (b == 1) { openTile(m); return true; }
                    if (b == 0) { toggle(m); return true; }
                }
            }
        } else if (tab == 2 && inView(mx, my)) {
            if (b == 0 && clickShields(mx, my)) return true;
        } else if (tab == 1 && inView(mx, my)) {
            if (clickInstalled(mx, my, b)) return true;
            if (b == 0 && in(mx, my, trackX(), rowY(0), 60, 20)) {
                // nametag toggle, unless the server forces it
                var nt = Modules.byId("nametag");
                if (Modules.forced(nt.id) != null) { ServerLocks.tellLocked(nt); return true; }
                nt.enabled = !nt.enabled; Modules.save(); return true;
            }
            if (b == 0 && in(mx, my, lookX(0), rowY(1), lookW(), LOOK_TH)) { Theme.setStyle(Theme.GLASS); return true; }
            for (int i = 0; i < THEME_ROWS.length; i++) { // theme PICK buttons
                // A copy of i, because the colour picker callback runs later and needs a fixed
                // row.
                final int row = i; // effectively-final for the lambda
                if (b == 0 && in(mx, my, trackX(), rowY(2 + i), 110, 20)) {
                    minecraft.setScreen(new ColorPickerScreen(this, THEME_ROWS[i].toUpperCase(),
                            themeColor(i), v -> setThemeColor(row, v))); return true; }
            }
            if (b == 0 && in(mx, my, trackX(), rowY(7), 90, 20)) { // reset theme
                Theme.reset(); return true; }
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (grab.dragging()) { scroll = grab.scrollAt(e.y(), viewTop(), viewH(), barH(), maxScroll()); return true; }
        if (layout != null && layout.dragging) return layout.mouseDragged(e.x(), e.y());
        return super.mouseDragged(e, dx, dy);
    }

    @Override // persist the layout drag
    public boolean mouseReleased(MouseButtonEvent e) {
        // A scrollbar drag ends before the layout editor sees the release, so one release never
        // ends both.
        if (grab.release()) return true;
        if (layout != null && layout.mouseReleased()) { Modules.save(); CompassConfig.save(); return true; }
        return super.mouseReleased(e);
    }

    @Override
    public boolean keyPressed(KeyEvent e) { // layout editor keys, saved when handled
        if (tab == 0 && layout != null && layout.key(e.key(), e.modifiers())) {
            Modules.save(); CompassConfig.save(); return true; }
        return super.keyPressed(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // the layout editor takes the wheel over its elements
        if (tab == 0 && layout != null && layout.contains(mx, my) && layout.scroll(sy)) {
            Modules.save(); CompassConfig.save(); return true; }
        if (maxScroll() > 0) {
            // Only the wheel direction counts: each notch moves 24px, clamped to 0..maxScroll.
            // Pages that fit take no wheel input here.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(sy) * 24));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /** Toggle a module, or tell why not (locked / server forced) */
    private void toggle(Modules.Module m) {
        if (m.locked() || Modules.forced(m.id) != null) { ServerLocks.tellLocked(m); return; }
        m.enabled = !m.enabled;
        m.seenNew = true; counts = null;
        Modules.save();
        CorzPack.toggleClick(m.enabled); // click sound
    }

    /** A tile reads as on when enabled or forced by the server */
    private static boolean tileOn(Modules.Module m) { return Modules.forced(m.id) != null || m.enabled; }

    // bar tile: caps label centred, 3px green left stripe when on,
    // group arrow / lock / ban mark on the right
    private void drawTile(GuiGraphicsExtractor g, Modules.Module m, int x, int y, int w, int h, boolean hover) {
        // Groups never draw as on, even when enabled or forced.
        boolean on = tileOn(m) && !m.group; // groups never show as on
        boolean ban = "speardash".equals(m.id);
        boolean picked = m == sel;
        int col = on ? GREEN : (m.group ? WHITE : GREY);
        int line = on ? GREEN : (hover || picked) ? LINE_H : LINE;
        frame(g, x, y, w, h, line);
        if (on) g.fill(x + 1, y + 1, x + 4, y + h - 1, GREEN); // enabled left stripe
        // the right-side mark and the label share the width, so a long
        // title is trimmed instead of overlapping it
        int right = x + w - 7, ty = y + (h - 8) / 2;
        if (ban) { txt(g, "ban", right - tw("ban"), ty, col); right -= tw("ban") + 4; }
        else if (m.locked() || Modules.forced(m.id) != null) {
            GroupScreen.drawLock(g, right - 7, ty, col); // matches tile colour
            right -= 11;
        } else if (m.group) {
            g.text(font, "\u203a", right - 4, ty, col, false); // group arrow
            right -= 8;
        }
        String n = m.name.toUpperCase(Locale.ROOT);
        // label gets the centre spare width, so trim it more as the sides widen
        int margin = Math.max(9, (x + w - right) + 3);
        int max = w - 2 * margin;
        while (n.length() > 1 && tw(n) > max) n = n.substring(0, n.length() - 1);
        txt(g, n, x + (w - tw(n)) / 2 + (on ? 1 : 0), ty, col); // 1px right when on
    }

    // preview module: hovered tile, else the last clicked one, else the first shown
    private Modules.Module pvMod() {
        if (pvHover != null) return pvHover;
        if (sel != null) return sel;
        List<Modules.Module> l = mods();
        return l.isEmpty() ? null : l.get(0);
    }

    private int pvX() { return contentX() + contentW() + PV_GAP; }
    private int pvY() { return viewTop(); }
    // footer hugs the panel bottom, the preview runs down to footer - gap
    private int footY() { return panelY() + panelH() - pad() - FOOT_H; }
    private int pvH() { return footY() - 6 - pvY(); }

    // toggle button + settings row sit at the bottom of the preview box
    private int pvBtnY() { return pvY() + pvH() - 22; }
    private int pvGearY() { return pvBtnY() - 18; }

    // one panel: 16:9 looping preview image / fallback atop, module name,
    // wrapped notes, then settings (not for groups) + toggle buttons at the bottom
    private void drawPreview(GuiGraphicsExtractor g, int mx, int my) {
        int x = pvX(), y = pvY(), w = PV_W, h = pvH();
        flat(g, x, y, w, h, 0x00000000, LINE);
        Modules.Module m = pvMod();
        if (m == null) return;
        // image = 16:9 of panel width
        int iw = w - 12, ih = iw * 9 / 16, ix = x + 6, iy = y + 6;
        var frames = ModulePreview.frames(m.id);
        if (frames.length > 0) {
            // looping clip, one frame every 400 ms, 320x180 source stretched to the box
            int i = (int) ((System.currentTimeMillis() / 400) % frames.length);
            g.blit(RenderPipelines.GUI_TEXTURED, frames[i], ix, iy, 0f, 0f,
                    iw, ih, 320, 180, 320, 180);
        } else {
            // no clip: icon or name on a dark box
            g.fill(ix, iy, ix + iw, iy + ih, 0xFF1A1A1A);
            if (m.icon != null) GroupScreen.icon(g, m.icon, ix + iw / 2 - 8, iy + ih / 2 - 8);
            else {
                String pn = m.name;
                while (pn.length() > 1 && tw(pn) > iw - 12) pn = pn.substring(0, pn.length() - 1);
                txt(g, pn, ix + (iw - tw(pn)) / 2, iy + ih / 2 - 4, GREY);
            }
        }
        int ty = iy + ih + 6; // name
        frame(g, ix, iy, iw, ih, LINE);
        String tn = m.name;
        while (tn.length() > 1 && tw(tn) > w - 12) tn = tn.substring(0, tn.length() - 1);
        txt(g, tn, x + (w - tw(tn)) / 2, ty, WHITE);
        ty += 12;
        // status note, clipped so it never slides under the settings/toggle rows
        String warn = Modules.forced(m.id) != null ? Modules.forced(m.id) : Modules.blocked(m.id);
        // Notes and description stop 2px above the settings row, so long text is cut off rather
        // than drawn under the buttons.
        int limit = pvGearY() - 2;
        if (warn != null) for (var l : font.split(Component.literal(warn), w - 12)) {
            if (ty + 9 > limit) break;
            g.text(font, l, x + (w - font.width(l)) / 2, ty, 0xFFFF8080, false); ty += 10;
        }
        if (m.desc != null) for (var l : font.split(Component.literal(m.desc), w - 12)) {
            if (ty + 9 > limit) break;   // wrapped description
            g.text(font, l, x + (w - font.width(l)) / 2, ty, 0xFFB5B5B5, false); ty += 10;
        }
        // settings row (skipped for groups)
        int bx = x + 6, bw = w - 12;
        if (!m.group) {
            int gy = pvGearY();
            boolean hv = in(mx, my, bx, gy, bw, 14);
            flat(g, bx, gy, bw, 14, 0, hv ? LINE_H : LINE);
            int gw = 14 + tw("settings"), gx = bx + (bw - gw) / 2;
            MenuIcons.draw(g, "settings", gx, gy + 1, WHITE);
            txt(g, "settings", gx + 11 + 3, gy + 3, WHITE);
        }
        // primary toggle: green when on, grey when off, white "open" for groups
        int by = pvBtnY();
        boolean hb = in(mx, my, bx, by, bw, 18);
        boolean on = tileOn(m) && !m.group;
        String lab = m.group ? "open" : (on ? "on" : "off");
        int c = on ? GREEN : (m.group ? WHITE : GREY);
        frame(g, bx, by, bw, 18, on ? GREEN : (hb ? LINE_H : LINE));
        if (m.locked() || Modules.forced(m.id) != null) GroupScreen.drawLock(g, bx + 6, by + 5, c);
        txt(g, lab, bx + (bw - tw(lab)) / 2, by + 5, c);
    }

    /** 1px border, no fill */
    static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, int c) {
        g.fill(x, y, x + w, y + 1, c); g.fill(x, y + h - 1, x + w, y + h, c);
        g.fill(x, y + 1, x + 1, y + h - 1, c); g.fill(x + w - 1, y + 1, x + w, y + h - 1, c);
    }

    // fill + 1px stroke with open corners
    static void flat(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int line) {
        // The fill is inset 1px and the stroke skips the four corner pixels, which gives the
        // softened corners. A line of 0 draws no stroke.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        if (line != 0) {
            g.fill(x + 1, y, x + w - 1, y + 1, line); g.fill(x + 1, y + h - 1, x + w - 1, y + h, line);
            g.fill(x, y + 1, x + 1, y + h - 1, line); g.fill(x + w - 1, y + 1, x + w, y + h - 1, line);
        }
    }

    private Component bold(String t) { return Component.literal(t.toUpperCase(Locale.ROOT)); }

    // border-only button: thin frame + caps label, green stripe and label when on,
    // lighter border on hover
    private void lineBtn(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hov, boolean on, String t) {
        frame(g, x, y, w, h, on ? GREEN : (hov ? LINE_H : LINE));
        if (on) g.fill(x + 1, y + 1, x + 4, y + h - 1, GREEN); // green left bar
        txt(g, t, x + (w - tw(t)) / 2 + (on ? 1 : 0), // 1px right when on
                y + (h - 8) / 2, on ? GREEN : (hov ? WHITE : GREY));
    }

    /** Width of {@link #txt} output (uppercased, +1px per character) */
    private int tw(String t) {
        t = t.toUpperCase(Locale.ROOT);
        // Matches txt: each character is followed by 1px, but the trailing gap is not counted. For
        // example, "ABC" is width("ABC") + 2.
        return font.width(t) + Math.max(0, t.length() - 1);
    }

    /** Uppercase text drawn one code point at a time with 1px tracking */
    private void txt(GuiGraphicsExtractor g, String t, int x, int y, int c) {
        t = t.toUpperCase(Locale.ROOT);
        // Stepping by code point keeps surrogate pairs together. Splitting them would draw two
        // broken halves.
        for (int i = 0; i < t.length();) {
            int cp = t.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            g.text(font, ch, x, y, c, false);
            x += font.width(ch) + 1;
            i += Character.charCount(cp);
        }
    }

    private final String MOVE = "   MOVE HUD ";

    /** Placeholder text with a soft outline and 2px tracking */
    private void hint(GuiGraphicsExtractor g, String t, int x, int y) {
        for (int i = 0; i < t.length(); i++) {
            String ch = String.valueOf(t.charAt(i));
            // Draws the character offset by one pixel left, right, up and down, in faint white,
            // before the core.
            for (int d = -1; d <= 1; d += 2) { // faint 1px ring
                g.text(font, ch, x + d, y, 0x30FFFFFF, false);
                g.text(font, ch, x, y + d, 0x30FFFFFF, false);
            }
            g.text(font, ch, x, y, 0xFFCFD2D8, false); // light grey core
            // 2px tracking, one pixel more than txt.
            x += font.width(ch) + 2;
        }
    }

    private void drawFoot(GuiGraphicsExtractor g, int mx, int my) {
        int x = contentX(), y = footY();
        // "move hud" as a hover-bordered row at the panel bottom
        int w = tw(MOVE) + 12; // MOVE's leading spaces leave room for the icon
        boolean fh = in(mx, my, x, y, w, FOOT_H);
        flat(g, x, y, w, FOOT_H, 0, fh ? LINE_H : LINE);
        int gw = 14 + tw("move hud"), gx = x + (w - gw) / 2;
        MenuIcons.draw(g, "hud", gx, y + 1, WHITE);
        txt(g, "move hud", gx + 11 + 3, y + 3, WHITE);
        // right: enabled / total top-level modules
        int on = 0, all = 0;
        // Counts only top-level modules, excluding "theme", the same set as the "all" segment.
        // Groups count toward the total but never as on.
        for (var m : Modules.ALL) if (!m.id.equals("theme") && m.parent == null) { all++; if (m.enabled && !m.group) on++; }
        Component c = bold(on + " on / " + all);
        g.text(font, c, panelX() + panelW() - pad() - font.width(c), y + 3, WHITE, false);
    }

    private boolean clickPreviewFoot(double mx, double my, int b) {
        if (b == 0 && in(mx, my, contentX(), footY(), tw(MOVE) + 12, FOOT_H)) {
            // Index 6 in NAV_ID is "hud", which opens the standalone layout screen.
            openNav(6); return true; // open layout as standalone screen
        }
        if (!in(mx, my, pvX(), pvY(), PV_W, pvH())) return false;
        Modules.Module m = pvMod();
        // No module to preview (empty list): the click is still consumed.
        if (m == null) return true;
        int bx = pvX() + 6, bw = PV_W - 12;
        if (in(mx, my, bx, pvBtnY(), bw, 18)) { sel = m; if (m.group) openTile(m); else toggle(m); return true; }
        if (!m.group && in(mx, my, bx, pvGearY(), bw, 14)) { openTile(m); return true; }
        // Any click inside the preview box counts as handled, so it never reaches the grid behind.
        return true; // panel swallows stray clicks
    }

    @Override public boolean isPauseScreen() { return false; }
}
