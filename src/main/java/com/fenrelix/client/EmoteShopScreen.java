/*
 * Shows a shop window with a category rail, a scrollable grid of emote and wardrobe cards, a
 * hologram preview of the local player and an info strip with the action button. Buying goes
 * through files: buy() writes a request file atomically, and every tenth tick tick() re-reads
 * coins, owned ids and the launcher heartbeat, then polls for a matching result file or gives up
 * after ten seconds. Every layout helper derives its value from width and height on each call, so
 * drawing and the input handlers always hit-test the same rectangles. Static fields keep the
 * category, the last selection and a one-shot preselect across screen instances. The wheel slot
 * picker lies over the grid and gets clicks, drags, scrolls and Escape before the rest of the
 * screen.
 */
package com.fenrelix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Client view for the launcher-side emote shop.
 *
 * <p>Purchases are requested from the launcher through files in the config
 * directory; the game reads the owned ids but never grants anything itself.
 *
 * <p>The preview renders the local player as a hologram inside the right
 * column: glass, scanlines, a frame and a projector base.
 */
public class EmoteShopScreen extends Screen {

    /**
     * Files shared with the launcher in the config directory: the request the shop writes, the
     * result it polls for, and the heartbeat whose "t" field launcherAlive() checks.
     */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path BUY = DIR.resolve("noway-buy.json");
    private static final Path RESULT = DIR.resolve("noway-buy-result.json");
    private static final Path ALIVE = DIR.resolve("noway-launcher.json");

    /**
     * Plain RGB values without alpha; where drawn they go through SpaceBackground.argb together
     * with an alpha.
     */
    private static final int TEXT = 0xF4F5F8;
    private static final int LABEL = 0xC9CBD2;
    /**
     * P is the inset used between the panel edge, the side rail, the grid and the right column;
     * ROW is the pitch of a category row, and CARD_MIN is the narrowest card that cols() allows.
     */
    private static final int P = 8;
    private static final int HEAD = 24;
    private static final int ROW = 13;
    private static final int SEARCH_H = 14;
    private static final int CARD_H = 30;
    private static final int GAP = 4;
    private static final int CARD_MIN = 88;
    /** Height of the info strip under the preview. */
    private static final int INFO_H = 64;
    private static final int MODEL_TOP = 16;

    /**
     * Category keys. ALL and OWNED filter by rule in inCat(); clicking DAILY or CAPES in the rail
     * opens another screen instead of filtering.
     */
    private static final String ALL = "all";
    private static final String OWNED = "owned";
    private static final String CAPES = "capes";
    private static final String DAILY = "daily";

    /**
     * GOLD marks prices and the buy button, GREEN marks owned items and success, RED marks
     * unaffordable prices and failures.
     */
    private static final int GOLD = 0xFFD447;
    private static final int GOLD_DARK = 0x9A6B12;
    private static final int GREEN = 0x5BE37D;
    private static final int RED = 0xFF5C5C;
    private final Screen parent;
    private EditBox search;
    private String query = "";
    /**
     * Static, so the chosen category survives closing and reopening the shop.
     */
    private static String cat = ALL;
    /** Remembered across opens, so the window comes back to what it was doing. */
    private static String lastSel;
    /** Set from outside; used once, then cleared. */
    private static String preselect;
    /**
     * The selected item; it drives the info strip and is previewed whenever no card is hovered.
     */
    private Emotes.Def sel;
    /**
     * Pixel offset into the card grid, clamped to [0, maxScroll] on every frame and every scroll.
     */
    private int scroll;
    /**
     * Extra body rotation of the preview model in degrees, added to 180 in holoModel and changed
     * by dragging inside the preview.
     */
    private float yaw = -24f;
    /**
     * True from a left press on the preview until any mouse release.
     */
    private boolean dragging;

    /**
     * Whatever text the picker reports is shown as a success status for that emote.
     */
    private final WheelSlotPicker picker = new WheelSlotPicker((d, text) -> status(d.id, true, text));
    /** The emote a card press started on. Dragging it away opens the wheel picker. */
    private Emotes.Def cardPress;
    /**
     * Set once a card press has moved more than five pixels on a wheelable emote; from then on
     * releasing drops the emote onto the picker.
     */
    private boolean cardDrag;
    private double pressX, pressY;

    /**
     * coins, owned and alive are cached copies refreshed by refresh(); coins may also be
     * overwritten by a purchase result.
     */
    private int coins;
    private Set<String> owned = Set.of();
    private boolean alive;
    private int ticks;
    /**
     * Id of the purchase awaiting an answer, or null. Only one request can be pending; pendingAt
     * is when it was written, in milliseconds.
     */
    private String pendingId;
    private long pendingAt;
    /**
     * Last status message and the id it belongs to; info() shows it only for that item, for 6 s on
     * success and 9 s on failure.
     */
    private String statusId, statusText;
    private boolean statusOk;
    private long statusAt;

    public EmoteShopScreen(Screen parent) {
        super(Component.literal("Emote Shop"));
        this.parent = parent;
    }

    /** Catalogue size at the last open, for the new-items badge. */
    private static final Path SEEN = FabricLoader.getInstance().getConfigDir().resolve("noway-shop-seen.txt");
    /**
     * -2 means the file has not been read yet; -1 means it was missing or unreadable, so any
     * catalogue size counts as new.
     */
    private static int seen = -2;

    /** True once the catalogue has grown since the shop was last opened. */
    public static boolean hasNew() {
        // Loads the stored size lazily on the first call; afterwards the cached value is used.
        if (seen == -2) {
            try {
                seen = Integer.parseInt(Files.readString(SEEN).trim());
            } catch (Exception e) {
                seen = -1; // never opened, so everything counts as new
            }
        }
        // Only animated emotes are counted, not wardrobe items. Example: the file holds 12 and
        // Emotes.all() has 14 entries, so this returns true until the shop opens.
        return Emotes.all().size() > seen;
    }

    /**
     * Called from init(), so opening the shop clears the badge. A failed write is ignored, which
     * leaves the badge to return in a later session.
     */
    private static void markSeen() {
        int n = Emotes.all().size();
        if (n == seen) {
            return;
        }
        seen = n;
        try {
            Files.writeString(SEEN, String.valueOf(n));
        } catch (Exception ignored) {
        }
    }

    /** Selects an item, also while the shop is already open. */
    public static void select(String id) {
        // Stored even when the shop is closed; init() consumes it through applySelect() once the
        // screen opens.
        preselect = id;
        if (Minecraft.getInstance().screen instanceof EmoteShopScreen s) {
            s.applySelect();
        }
    }

    /** Debug hook: open the wheel picker for the selected emote. */
    public static void devWheel() {
        // Acts only when the open shop's selection is an owned animated emote.
        if (Minecraft.getInstance().screen instanceof EmoteShopScreen s && s.wheelable(s.sel)) {
            s.picker.open(s.sel);
        }
    }

    /** Debug hook: press the action (buy/play) button of the selection. */
    public static void devPress() {
        if (Minecraft.getInstance().screen instanceof EmoteShopScreen s && s.sel != null) {
            s.action(s.sel);
        }
    }

    @Override
    protected void init() {
        // Records the catalogue size before anything is drawn, so hasNew() turns false while the
        // shop is open.
        markSeen();
        // The search box is created again on every init and refilled from query, so typed text is
        // kept.
        search = new EditBox(font, sideX(), bodyTop(), sideW(), SEARCH_H,
                Component.literal("search"));
        search.setHint(Component.literal("Search …"));
        search.setMaxLength(32);
        search.setValue(query);
        // Any change to the search text resets scrolling to the top, because the filtered list
        // changes.
        search.setResponder(v -> {
            query = v;
            scroll = 0;
        });
        addRenderableWidget(search);

        // Ownership and coins are loaded before a selection is chosen, so the owned filter and
        // labels are current from the first frame.
        refresh();
        // Selection falls back from the kept selection to the remembered id, then to the first
        // item; a pending preselect below overrides all of them.
        if (sel == null && lastSel != null) {
            sel = byId(lastSel);
        }
        if (sel == null && !items().isEmpty()) {
            sel = items().get(0);
        }
        applySelect();
        // Scrolls the grid so the chosen card is in view.
        reveal(sel);
    }

    /** Takes effect once the screen exists. */
    private void applySelect() {
        // Consumes preselect exactly once; an id unknown to both catalogues is dropped without
        // changing the selection.
        if (preselect == null) {
            return;
        }
        Emotes.Def d = byId(preselect);
        preselect = null;
        if (d == null) {
            return;
        }
        sel = d;
        lastSel = d.id;
        // When the current category or search hides the item, both are reset to all and empty so
        // its card appears in the grid.
        if (!shown().contains(d)) {
            cat = ALL;
            query = "";
            if (search != null) {
                search.setValue("");
            }
        }
        // reveal() relies on the layout, so it runs only once init() has built the search box.
        if (search != null) {
            reveal(d);
        }
    }

    /**
     * Runs every tenth tick and after each accepted purchase result.
     */
    private void refresh() {
        coins = Emotes.coins();
        owned = Emotes.ownedIds();
        alive = launcherAlive();
    }

    /** True when the launcher has written its heartbeat within the last eight seconds. */
    static boolean launcherAlive() {
        try {
            return System.currentTimeMillis()
                    - JsonParser.parseString(Files.readString(ALIVE)).getAsJsonObject().get("t").getAsLong() < 8000;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ownership is decided by id alone, against the last refreshed set.
     */
    private boolean has(Emotes.Def d) {
        return owned.contains(d.id);
    }

    /** Every item: the animated emotes, then capes and wings from the wardrobe. */
    private static List<Emotes.Def> items() {
        // Builds a fresh list on every call; its order, emotes first and then wardrobe items, is
        // the card order and the order in which categories first appear.
        List<Emotes.Def> out = new ArrayList<>(Emotes.all());
        out.addAll(Wardrobe.defs());
        return out;
    }

    /**
     * When an id exists in both catalogues, the emote wins.
     */
    private static Emotes.Def byId(String id) {
        Emotes.Def d = Emotes.byId(id);
        return d != null ? d : Wardrobe.byId(id);
    }

    /**
     * The LinkedHashSet keeps first-insertion order and drops duplicates: daily, all and owned
     * first, then item categories as they first occur. CAPES stays last only if no item already
     * used that category name.
     */
    private List<String> cats() {
        Set<String> c = new LinkedHashSet<>();
        c.add(DAILY);
        c.add(ALL);
        c.add(OWNED);
        for (Emotes.Def d : items()) {
            c.add(d.cat);
        }
        // Capes are their own door, not a row of the emote catalogue.
        c.add(CAPES);
        return new ArrayList<>(c);
    }

    /**
     * DAILY reports a fixed 22 instead of a count, and CAPES counts AnimatedCape.all() instead of
     * shop items.
     */
    private int count(String c) {
        if (c.equals(DAILY)) {
            return 22;
        }
        if (c.equals(CAPES)) {
            return AnimatedCape.all().size();
        }
        int n = 0;
        for (Emotes.Def d : items()) {
            if (inCat(d, c)) {
                n++;
            }
        }
        return n;
    }

    /**
     * ALL matches every item and OWNED matches owned ones; any other key must equal the item's
     * category exactly.
     */
    private boolean inCat(Emotes.Def d, String c) {
        return c.equals(ALL) || (c.equals(OWNED) ? has(d) : d.cat.equals(c));
    }

    /**
     * The query is trimmed and lower-cased; label and category are compared lower-cased, while the
     * id is compared as it is. An empty query lets every item of the category through.
     */
    private List<Emotes.Def> shown() {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Emotes.Def> out = new ArrayList<>();
        for (Emotes.Def d : items()) {
            if (!inCat(d, cat)) {
                continue;
            }
            if (!q.isEmpty()
                    && !d.label.toLowerCase(Locale.ROOT).contains(q)
                    && !d.id.contains(q)
                    && !d.cat.toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            out.add(d);
        }
        return out;
    }

    /**
     * Does nothing while another request is pending. The old result is deleted first so a stale
     * answer cannot be taken for this one.
     */
    private void buy(Emotes.Def d) {
        if (pendingId != null) {
            return;
        }
        try {
            Files.deleteIfExists(RESULT);
            JsonObject o = new JsonObject();
            o.addProperty("id", d.id);
            // Written to a temp file and then moved atomically, so the request file appears only
            // when fully written.
            Path tmp = BUY.resolveSibling("noway-buy.json.tmp");
            Files.writeString(tmp, o.toString());
            Files.move(tmp, BUY, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            status(d.id, false, "could not write the request");
            return;
        }
        pendingId = d.id;
        pendingAt = System.currentTimeMillis();
        // Hides an older status message while the request waits.
        statusId = null;
    }

    /**
     * Polled every tenth tick while a request is pending. Read or parse errors are ignored and the
     * result is tried again on the next poll.
     */
    private void checkResult() {
        if (pendingId == null) {
            return;
        }
        try {
            if (Files.exists(RESULT)) {
                JsonObject r = JsonParser.parseString(Files.readString(RESULT)).getAsJsonObject();
                // A result without "t" counts as written at pendingAt and is accepted.
                long t = r.has("t") ? r.get("t").getAsLong() : pendingAt;
                // Accepts only an answer for the pending id written no earlier than 1.5 s before
                // the request. Example: pendingAt 100000 accepts t 98600 and rejects t 98400.
                if (pendingId.equals(r.has("id") ? r.get("id").getAsString() : "")
                        && t >= pendingAt - 1500) {
                    // Anything but an explicit "ok": true counts as a failure.
                    boolean ok = r.has("ok") && r.get("ok").getAsBoolean();
                    String id = pendingId;
                    pendingId = null;
                    refresh();
                    // The coin balance in the result replaces the one refresh() just read.
                    if (r.has("coins")) {
                        coins = r.get("coins").getAsInt();
                    }
                    status(id, ok, ok ? "bought"
                            : r.has("error") ? r.get("error").getAsString() : "not bought");
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when there is no matching result yet. After 10 s the request file is deleted so
        // it is not acted on later, and the purchase is reported as failed.
        if (System.currentTimeMillis() - pendingAt > 10_000) {
            try {
                Files.deleteIfExists(BUY);
            } catch (Exception ignored) {
            }
            String id = pendingId;
            pendingId = null;
            status(id, false, "no answer from the launcher");
        }
    }

    private void status(String id, boolean ok, String text) {
        statusId = id;
        statusOk = ok;
        statusText = text;
        statusAt = System.currentTimeMillis();
    }

    @Override
    public void tick() {
        // Polling every tenth tick keeps file reads down to a few per second.
        if (++ticks % 10 == 0) {
            refresh();
            checkResult();
        }
    }

    /** The panel is centred and capped at 620x360. */
    private int pw() {
        return Math.min(width - 12, 620);
    }

    private int ph() {
        return Math.min(height - 12, 360);
    }

    private int px() {
        return (width - pw()) / 2;
    }

    private int py() {
        return (height - ph()) / 2;
    }

    private int bodyTop() {
        return py() + HEAD + 2;
    }

    private int bodyBottom() {
        return py() + ph() - P;
    }

    private int sideX() {
        return px() + P;
    }

    private int sideW() {
        // 18 % of the panel width, clamped to 64..96. Example: pw 620 gives 111, so 96.
        return Math.max(64, Math.min(96, pw() * 18 / 100));
    }

    /** The right column carries a model and an info strip, so it wants room the side rail does not. */
    private int prevW() {
        // Example with pw 620: want is 186 clamped to 170, room is 620-16-96-16-94 = 398, so 170.
        // With pw 300 the result is 96.
        int want = Math.max(96, Math.min(170, pw() * 30 / 100));
        // Never let the column starve the grid: keep room for at least one column of cards.
        int room = pw() - 2 * P - sideW() - 2 * P - (CARD_MIN + 6);
        // The floor of 72 wins over room on very narrow panels.
        return Math.max(72, Math.min(want, room));
    }

    private int prevX() {
        return px() + pw() - P - prevW();
    }

    private int gridX() {
        return sideX() + sideW() + P;
    }

    private int gridW() {
        // Example with pw 620 and px 0: prevX 442, gridX 112, so gridW is 322.
        return prevX() - P - gridX();
    }

    private int catY(int i) {
        // Category rows start 6 px below the search box.
        return bodyTop() + SEARCH_H + 6 + i * ROW;
    }

    private int cols() {
        // 6 px stays free for the scrollbar. Example: gridW 322 gives (316+4)/92 = 3 columns.
        return Math.max(1, (gridW() - 6 + GAP) / (CARD_MIN + GAP));
    }

    private int cardW() {
        // Cards stretch to share the remaining width. Example: gridW 322 with 3 columns gives
        // (316-8)/3 = 102.
        return (gridW() - 6 - (cols() - 1) * GAP) / cols();
    }

    private int cardX(int i) {
        return gridX() + (i % cols()) * (cardW() + GAP);
    }

    /** At scroll 0 the cards start right under the header. */
    private int cardY(int i) {
        // Rows are CARD_H + GAP apart, shifted up by scroll.
        return bodyTop() + (i / cols()) * (CARD_H + GAP) - scroll;
    }

    private int gridH() {
        return bodyBottom() - bodyTop();
    }

    /**
     * Total content height minus the trailing gap and the visible height. Example: 10 items in 3
     * columns is 4 rows, 136-4 = 132 px, which does not exceed a gridH of 326, so 0.
     */
    private int maxScroll(int n) {
        int rows = (n + cols() - 1) / cols();
        return Math.max(0, rows * (CARD_H + GAP) - GAP - gridH());
    }

    /** The info strip sits at the bottom of the right column. */
    private int infoY() {
        // Never above bodyTop, even when the body is shorter than INFO_H.
        return Math.max(bodyTop(), bodyBottom() - INFO_H);
    }

    private int prevH() {
        // The preview fills the column above the info strip minus a 6 px gap. Example: gridH 326
        // gives 326-64-6 = 256.
        return infoY() - 6 - bodyTop();
    }

    private int pillX() {
        // The strip starts P-2 right of prevX, and the button sits 6 px inside it.
        return prevX() + P - 2 + 6;
    }

    private int pillY() {
        // The button row is 32 px above the strip bottom, leaving a status line under it.
        return infoY() + INFO_H - 32;
    }

    private int pillW() {
        return prevW() - (P - 2) - 12;
    }

    private int closeX() {
        return px() + pw() - P - 14;
    }

    /** Play and the wheel button share one row while an emote can be wheeled. */
    private boolean wheelable(Emotes.Def d) {
        // Only owned items that are not wardrobe items and exist in Emotes, the animated
        // catalogue.
        return d != null && has(d) && !Wardrobe.is(d) && Emotes.byId(d.id) != null;
    }

    private String wheelLabel() {
        return picker.equipped(sel) ? "on wheel" : "add to wheel";
    }

    private int wheelW() {
        // Label width plus 14, at most half the pill; 0 when not wheelable, so playW() then takes
        // the full pill.
        return wheelable(sel)
                ? Math.min(Modules.smallCapsWidth(font, wheelLabel()) + 14, pillW() / 2) : 0;
    }

    private int playW() {
        int ww = wheelW();
        // The two buttons are separated by 4 px.
        return ww > 0 ? pillW() - ww - 4 : pillW();
    }

    private int wheelX() {
        return pillX() + playW() + 4;
    }

    /** The slot board folds out over the grid, next to the preview. */
    private void placePicker() {
        int top = bodyTop();
        // Capped at the picker's maximum height and the body height, and clamped between its
        // minimum and preferred widths.
        int h = Math.min(WheelSlotPicker.MAX_H, bodyBottom() - top);
        int w = Math.max(WheelSlotPicker.MIN_W, Math.min(WheelSlotPicker.W, gridW()));
        // Placed so it ends 6 px left of the preview column, but never left of the panel inset.
        picker.bounds(Math.max(px() + P, prevX() - 6 - w), top, w, h);
    }

    private boolean overPicker(double mx, double my) {
        // Positions the picker before testing, so hit tests use the current layout.
        placePicker();
        return picker.contains(mx, my);
    }

    /**
     * Does nothing when the item is not in the filtered list.
     */
    private void reveal(Emotes.Def d) {
        List<Emotes.Def> list = shown();
        int i = list.indexOf(d);
        if (i < 0) {
            return;
        }
        // Example: index 7 in 3 columns is row 2, so its top is 68. A card above the view scrolls
        // to its top; one below scrolls until its bottom edge touches the grid bottom.
        int top = (i / cols()) * (CARD_H + GAP);
        if (top < scroll) {
            scroll = top;
        } else if (top + CARD_H > scroll + gridH()) {
            scroll = top + CARD_H - gridH();
        }
        scroll = Math.max(0, Math.min(scroll, maxScroll(list.size())));
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open rectangle test: left and top edges are inside, right and bottom edges are not.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** The color of a category, shared with other screens. */
    static int catColor(String c) {
        // Matching is case-insensitive because the key is lower-cased first.
        String lc = c.toLowerCase(Locale.ROOT);
        // Liquid theme: category colors stand down except for "all" and "owned".
        if (Theme.liquid() && !lc.equals(ALL) && !lc.equals(OWNED)) {
            return LABEL;
        }
        return switch (lc) {
            case ALL -> TEXT;
            case OWNED -> GREEN;
            case DAILY -> TEXT;
            case "capes" -> 0x9AD8FF;
            case "wings" -> 0x8FB8FF;
            case "pets" -> 0xC97BFF;
            case "eyes" -> 0x7FFFD4;
            case "gruß" -> 0x5CB8FF;
            case "tanz" -> 0xFF5CC8;
            case "sport" -> 0xFF9640;
            case "lustig" -> 0xFFD447;
            case "pose" -> 0x40E0C0;
            case "gefühl" -> 0xA88BFF;
            // Unknown categories get a stable hue from the low 8 bits of the string's hash code at
            // saturation 0.6 and full brightness, with the alpha bits masked off.
            default -> Color.HSBtoRGB((c.hashCode() & 0xFF) / 255f, 0.6f, 1f) & 0xFFFFFF;
        };
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // The space background is drawn only when no world is loaded and the chrome theme is on.
        if (minecraft.level == null && Theme.chrome()) {
            SpaceBackground.draw(g, width, height, mx, my);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        GlassKit.dim(g, width, height);
        int x = px(), y = py(), w = pw(), h = ph();
        GlassKit.panel(g, x, y, w, h);

        List<Emotes.Def> list = shown();
        // Clamped on every frame, because the list can shrink between frames, e.g. when owned ids
        // change.
        scroll = Math.max(0, Math.min(scroll, maxScroll(list.size())));

        // Header.
        Modules.smallCaps(g, font, "emote shop", x + P + 2, y + 9,
                SpaceBackground.argb(255, TEXT), true);

        // Close button.
        boolean ch = in(mx, my, closeX(), y + 6, 14, 14);
        GlassKit.button(g, closeX(), y + 6, 14, 14, ch);
        cross(g, closeX() + 4, y + 10, ch ? 0xFFFFFFFF : 0xD0F4F5F8);

        String cs = fmt(coins);
        // Pill width: text, 7 px coin, 4 px gap and 12 px padding.
        int cw = font.width(cs) + 7 + 4 + 12;
        int cx = closeX() - 6 - cw;
        Glass.tint(g, cx, y + 6, cw, 14, 7, SpaceBackground.argb(110, GlassKit.dark()));
        Glass.draw(g, cx, y + 6, cw, 14, 7, 0f, -1f, 1f, 0.9f);
        coin(g, cx + 6, y + 9);
        g.text(font, cs, cx + 6 + 7 + 4, y + 9, SpaceBackground.argb(250, TEXT), false);

        GlassKit.line(g, x + P, y + HEAD - 1, w - 2 * P);

        // Search + category rail.
        search.setX(sideX());
        search.setY(bodyTop());
        search.setWidth(sideW());
        search.extractRenderState(g, mx, my, dt);

        List<String> cats = cats();
        for (int i = 0; i < cats.size(); i++) {
            String c = cats.get(i);
            int ry = catY(i);
            // Rows that would pass the body bottom are not drawn; mouseClicked uses the same
            // cutoff, so hidden rows cannot be clicked.
            if (ry + ROW > bodyBottom()) {
                break;
            }
            boolean on = c.equals(cat);
            boolean hv = in(mx, my, sideX(), ry, sideW(), ROW - 1);
            int cc = catColor(c);
            if (on) {
                Glass.tint(g, sideX(), ry, sideW(), ROW - 1, 5, SpaceBackground.argb(40, cc));
            }
            GlassKit.row(g, sideX(), ry, sideW(), ROW - 1, on, hv);
            Glass.tint(g, sideX() + 5, ry + 3, 5, 5, 2.5f,
                    SpaceBackground.argb(on || hv ? 255 : 200, cc));
            Modules.smallCaps(g, font, fit(c, sideW() - 34, true),
                    sideX() + 14, ry + 2,
                    SpaceBackground.argb(on || hv ? 255 : 200, on ? cc : LABEL), false);
            String n = String.valueOf(count(c));
            g.text(font, n, sideX() + sideW() - 5 - font.width(n), ry + 2,
                    SpaceBackground.argb(on ? 230 : 130, on ? cc : LABEL), false);
        }

        // Card grid.
        Emotes.Def hov = null;
        int gx = gridX(), gw = gridW(), top = bodyTop(), bot = bodyBottom();
        // Hover is suppressed while a card is dragged, while the picker swaps, or while the cursor
        // is over the picker.
        boolean inGrid = in(mx, my, gx, top, gw, bot - top) && !cardDrag && !picker.swapping() && !overPicker(mx, my);
        // The scissor clips cards cut by the grid edges; cards fully outside are skipped.
        g.enableScissor(gx, top, gx + gw, bot);
        for (int i = 0; i < list.size(); i++) {
            int cy = cardY(i);
            if (cy + CARD_H < top || cy > bot) {
                continue;
            }
            Emotes.Def d = list.get(i);
            int cxx = cardX(i), cww = cardW();
            boolean hv = inGrid && in(mx, my, cxx, cy, cww, CARD_H);
            if (hv) {
                hov = d;
            }
            card(g, d, cxx, cy, cww, hv, d == sel);
        }
        g.disableScissor();
        if (list.isEmpty()) {
            String t = "nothing found";
            Modules.smallCaps(g, font, t, gx + (gw - Modules.smallCapsWidth(font, t)) / 2,
                    top + 20, SpaceBackground.argb(150, LABEL), false);
        }

        int ms = maxScroll(list.size());
        if (ms > 0) {
            // The thumb shrinks with the overflow but is at least 16 px. Example: gridH 326 and ms
            // 100 give 326*326/426 = 249.
            int bh = Math.max(16, gridH() * gridH() / (gridH() + ms));
            GlassKit.scrollbar(g, gx + gw - 3, top, gridH(),
                    (gridH() - bh) * scroll / ms, bh);
        }

        // A hovered card is previewed over the selection, while the info strip always describes
        // the selection.
        Emotes.Def show = hov != null ? hov : sel;
        preview(g, show, mx, my);
        info(g, mx, my);

        // The slot board is drawn last, above the grid and the preview.
        if (picker.isOpen()) {
            // Puts the picker on a new layer so it covers the grid and the preview.
            g.nextStratum();
            placePicker();
            picker.render(g, mx, my, cardDrag && cardPress != null ? cardPress.label : null);
        }
        // The dragged emote's label follows the cursor.
        if (cardDrag && cardPress != null) {
            WheelSlotPicker.ghost(g, mx, my, cardPress.label);
        }
    }

    private void card(GuiGraphicsExtractor g, Emotes.Def d, int x, int y, int w,
                      boolean hv, boolean on) {
        boolean lq = Theme.liquid();
        int cc = catColor(d.cat);
        // Category tint and accent bar only outside the liquid theme.
        if (!lq) {
            // Tint strength grows from 16 to 30 when hovered and 46 when selected.
            Glass.tint(g, x, y, w, CARD_H, 6, SpaceBackground.argb(on ? 46 : (hv ? 30 : 16), cc));
        }
        GlassKit.card(g, x, y, w, CARD_H, hv, on);
        if (!lq) {
            Glass.tint(g, x + 2, y + 6, 2, CARD_H - 12, 1,
                    SpaceBackground.argb(on || hv ? 255 : 210, cc));
        }

        boolean own = has(d);
        g.text(font, fitPlain(d.label, w - 10), x + 7, y + 5,
                SpaceBackground.argb(own || on || hv ? 255 : 235, TEXT), false);

        // Right side: the ownership state, or the price. The liquid theme
        // puts both labels on badges.
        String right;
        int rw;
        if (own) {
            right = Wardrobe.is(d)
                    ? (Wardrobe.wearing(d) ? "wearing" : "owned")
                    : (Emotes.isFree(d) ? "free" : "owned");
            rw = Modules.smallCapsWidth(font, right);
        } else {
            // For a price, rw adds 9 px for the coin and its gap.
            right = fmt(Emotes.coins(d));
            rw = font.width(right) + 9;
        }
        // The category label is truncated to leave room for the right-hand label.
        String cat = fit(d.cat, w - (lq ? 23 : 16) - rw, true);
        if (lq) {
            GlassKit.badge(g, x + 4, y + 16, Modules.smallCapsWidth(font, cat) + 8, 11);
            GlassKit.badge(g, x + w - 8 - rw, y + 16, rw + 6, 11);
        }
        Modules.smallCaps(g, font, cat, x + (lq ? 8 : 7), y + 18,
                SpaceBackground.argb(lq ? 215 : 190, cc), false);
        if (own) {
            Modules.smallCaps(g, font, right, x + w - 5 - rw, y + 18,
                    SpaceBackground.argb(Emotes.isFree(d) ? 200 : 235, GREEN), false);
        } else {
            coin(g, x + w - 5 - rw, y + 18);
            // The price turns red when the current balance is below it.
            g.text(font, right, x + w - 5 - rw + 9, y + 18,
                    coins >= Emotes.coins(d) ? SpaceBackground.argb(240, GOLD)
                            : SpaceBackground.argb(200, RED), false);
        }
    }

    // ── preview: a projection, drawn as one ─────────────────────────

    private void preview(GuiGraphicsExtractor g, Emotes.Def d, int mx, int my) {
        int x = prevX(), y = bodyTop(), w = prevW(), h = prevH();
        // Below 40 px there is no room for a model, so the preview state of both catalogues is
        // cleared and nothing is drawn.
        if (h < 40) {
            Emotes.preview(null);
            Wardrobe.clearPreview();
            Emotes.previewState = null;
            return;
        }
        Holo.glass(g, x, y, w, h, 1f);

        // Category-tinted glass behind the model.
        if (d != null) {
            int cc = catColor(d.cat);
            Glass.tint(g, x + 1, y + 1, w - 2, h - 2, 6,
                    SpaceBackground.argb(18, cc));
            Glass.tint(g, x + 1, y + h * 3 / 5, w - 2, h * 2 / 5 - 1, 6,
                    SpaceBackground.argb(22, cc));
        }
        // The tag only shows when there is room for it.
        String tag = "holo preview";
        boolean tagFits = h >= 70 && Modules.smallCapsWidth(font, tag) + 10 <= w;
        if (tagFits) {
            Holo.tag(g, font, tag, x, y, 1f);
        }
        staticLines(g, x, y, w, h);

        int cx = x + w / 2;
        int floor = y + h - 12;
        // The frame starts lower when the tag is shown.
        int boxTop = y + (tagFits ? 16 : 4);
        Holo.projector(g, cx, floor, 0.9f);
        Holo.frame(g, x + 10, boxTop + 2, x + w - 11, y + h - 7, 0f, 1f);
        // A wearable is previewed by the wardrobe, not as an emote.
        Emotes.preview(Wardrobe.is(d) ? null : d);
        Wardrobe.preview(d);
        // Without an item or a model the preview state is cleared and a hint replaces it: join a
        // world, pick an item, or no preview.
        if (d == null || !model(g, x + 3, boxTop, x + w - 3, y + h - 4, floor)) {
            Emotes.previewState = null;
            String t = minecraft.player == null ? "join a world to preview"
                    : (d == null ? "pick an emote" : "no preview");
            Modules.smallCaps(g, font, fit(t, w - 12, false),
                    cx - Modules.smallCapsWidth(font, fit(t, w - 12, false)) / 2,
                    y + h / 2 - 4, SpaceBackground.argb(150, LABEL), false);
        }
    }

    private boolean model(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int floor) {
        return holoModel(g, x0, y0, x1, y1, floor, yaw);
    }

    /**
     * Renders the local player as a hologram model standing on {@code floor}
     * inside the given box. False when there is no player or rendering fails.
     */
    static boolean holoModel(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int floor, float yaw) {
        // Static, so other screens can draw the same hologram.
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer p = minecraft.player;
        if (p == null) {
            return false;
        }
        try {
            // Builds a fresh render state from the player's renderer at partial tick 1, so the
            // changes below do not touch the player.
            EntityRenderState st = minecraft.getEntityRenderDispatcher()
                    .getRenderer(p).createRenderState(p, 1f);
            st.shadowPieces.clear();
            st.shadowRadius = 0f;
            st.outlineColor = 0;
            st.nameTag = null;
            st.scoreText = null;
            st.displayFireAnimation = false;
            // 0xF000F0 is the maximum packed light, so the model is lit the same in any
            // surrounding light.
            st.lightCoords = 0xF000F0;
            // A player already crouching or turned mid-swing must not
            // carry that state into a preview.
            st.isInvisible = false;
            if (st instanceof AvatarRenderState a) {
                a.bodyRot = 180f + yaw;
                a.yRot = 0f;
                a.xRot = 0f;
                a.walkAnimationSpeed = 0f;
                a.walkAnimationPos = 0f;
                a.isCrouching = false;
                a.isFallFlying = false;
                a.isVisuallySwimming = false;
                a.swimAmount = 0f;
                a.isPassenger = false;
                a.isUsingItem = false;
                a.attackTime = 0f;
                a.deathTime = 0f;
                a.hasRedOverlay = false;
                a.isInvisibleToPlayer = false;
                a.pose = Pose.STANDING;
                a.bedOrientation = null;
                a.isUpsideDown = false;
                // Bounding box and scale are reset so a scaled player is drawn at normal size.
                a.boundingBoxWidth /= a.scale;
                a.boundingBoxHeight /= a.scale;
                a.scale = 1f;
            }
            float room = Math.max(10, floor - (y0 + 2));
            // Fits the model to the height above the floor and to the box width. Example: room 230
            // and width 164 give min(100, 117) = 100.
            float scale = Math.min(room / 2.3f, (x1 - x0) / 1.4f);
            float boxCy = (y0 + y1) / 2f;
            Quaternionf tilt = new Quaternionf().rotateX((float) Math.toRadians(-6));
            // A half turn around Z puts the model upright on screen, and the tilt of -6 degrees
            // around X tips it slightly.
            Quaternionf rot = new Quaternionf().rotateZ((float) Math.PI).mul(new Quaternionf(tilt));
            Emotes.previewState = st;
            // The translation in model units moves the feet from the box centre down to the floor
            // line.
            g.entity(st, scale, new Vector3f(0, (floor - boxCy) / scale, 0), rot, tilt,
                    x0, y0, x1, y1);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    private void staticLines(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Coordinates are multiplied by the value from Holo.gs() while the pose is scaled by its
        // inverse, so each line is one unit of that finer grid tall and every third unit has a
        // line.
        int gs = Holo.gs();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / gs, 1f / gs);
        int X0 = (x + 2) * gs, X1 = (x + w - 2) * gs;
        int Y0 = (y + 2) * gs, Y1 = (y + h - 2) * gs;
        for (int yy = Y0; yy < Y1; yy += 3) {
            g.fill(X0, yy, X1, yy + 1, 0x0E000000);
        }
        pose.popMatrix();
    }

    private void info(GuiGraphicsExtractor g, int mx, int my) {
        int x = prevX() + P - 2;
        int y = infoY();
        int w = prevW() - (P - 2);
        Holo.glass(g, x, y, w, INFO_H, 1f);
        // A corner linking the preview to the info strip.
        Holo.segment(g, prevX() + P - 5, bodyTop() + prevH(), prevX() + P - 5, y + 8, 0.6f);
        Holo.segment(g, prevX() + P - 5, y + 8, x, y + 8, 0.6f);

        Emotes.Def d = sel;
        if (d == null) {
            return;
        }
        boolean own = has(d);
        g.text(font, fitPlain(d.label, w - 12), x + 6, y + 6,
                SpaceBackground.argb(255, TEXT), true);
        String sub = d.cat + "  ·  "
                + (Wardrobe.is(d) ? (Wardrobe.wearing(d) ? "wearing" : "cosmetic")
                : String.format(Locale.ROOT, "%.1f s", d.dur));
        Modules.smallCaps(g, font, fit(sub, w - 12, true), x + 6, y + 18,
                SpaceBackground.argb(210, catColor(d.cat)), false);

        // The action button's label and whether it can be pressed.
        String label;
        boolean enabled;
        boolean price = false;
        // Button state in priority order: owned wearable, owned emote, pending purchase, launcher
        // missing, too few coins, and buy.
        if (own && Wardrobe.is(d)) {
            label = Wardrobe.wearing(d) ? "take off" : "wear";
            enabled = true;
        } else if (own) {
            label = "play";
            // Playing needs a player in a world.
            enabled = minecraft.player != null;
        } else if (d.id.equals(pendingId)) {
            label = "buying …";
            enabled = false;
        } else if (!alive) {
            // Says what to do, not that something failed.
            label = Modules.smallCapsWidth(font, "open the no way launcher") <= pillW() - 10
                    ? "open the no way launcher" : "launcher closed";
            enabled = false;
        } else if (coins < Emotes.coins(d)) {
            label = "not enough coins";
            enabled = false;
        } else {
            label = "buy";
            enabled = true;
            price = true;
        }

        int bx = pillX(), by = pillY(), bw = playW();
        // The button shows no hover while the picker covers it.
        boolean hv = enabled && in(mx, my, bx, by, bw, 16) && !overPicker(mx, my);
        if (enabled) {
            Glass.tint(g, bx, by, bw, 16, Math.min(7, 8),
                    SpaceBackground.argb(hv ? 90 : 60, own ? GREEN : GOLD));
        }
        GlassKit.button(g, bx, by, bw, 16, hv, enabled);
        int col = SpaceBackground.argb(enabled ? (hv ? 255 : 235) : 160,
                enabled ? 0xFFFFFF : (label.equals("not enough coins") ? RED : LABEL));

        if (price) {
            String ps = fmt(Emotes.coins(d));
            // Total width of the label, 8 px gap, 7 px coin, 3 px gap and price, used to centre
            // the group.
            int tw = Modules.smallCapsWidth(font, label) + 8 + 7 + 3 + font.width(ps);
            int tx = bx + (bw - tw) / 2;
            Modules.smallCaps(g, font, label, tx, by + 4, col, false);
            tx += Modules.smallCapsWidth(font, label) + 8;
            coin(g, tx, by + 4);
            g.text(font, ps, tx + 10, by + 4, col, false);
        } else {
            String l = fit(label, bw - 8, true);
            Modules.smallCaps(g, font, l, bx + (bw - Modules.smallCapsWidth(font, l)) / 2,
                    by + 4, col, false);
        }

        // The wheel button: only an owned animated emote goes on the wheel.
        if (wheelable(d)) {
            int ex = wheelX(), ew = wheelW();
            boolean eh = in(mx, my, ex, by, ew, 16) && !overPicker(mx, my);
            GlassKit.button(g, ex, by, ew, 16, eh, picker.isOpen());
            String el = fit(wheelLabel(), ew - 6, true);
            Modules.smallCaps(g, font, el, ex + (ew - Modules.smallCapsWidth(font, el)) / 2,
                    by + 4, SpaceBackground.argb(eh || picker.isOpen() ? 255 : 230, 0xFFFFFF), false);
        }

        long age = System.currentTimeMillis() - statusAt;
        String st;
        int sc;
        // Status line priority: a fresh status for this item, its place on the wheel, ownership,
        // the missing launcher, then the balance after buying. Example: 1000 coins and a price of
        // 250 show 750 left after.
        if (d.id.equals(statusId) && age < (statusOk ? 6000 : 9000)) {
            st = statusText;
            sc = SpaceBackground.argb(statusOk ? 240 : 220, statusOk ? GREEN : RED);
        } else if (own && wheelable(d) && picker.placeOf(d) >= 0) {
            // Where on the wheel the emote sits.
            st = WheelSlotPicker.where(picker.placeOf(d));
            sc = SpaceBackground.argb(190, GREEN);
        } else if (own) {
            st = Wardrobe.is(d) ? (Wardrobe.wearing(d) ? "wearing" : "owned")
                    : (Emotes.isFree(d) ? "free  ·  yours" : "owned");
            sc = SpaceBackground.argb(190, GREEN);
        } else if (!alive) {
            st = "buying needs the launcher";
            sc = SpaceBackground.argb(120, LABEL);
        } else {
            int p = Emotes.coins(d);
            st = coins >= p ? fmt(coins - p) + " left after" : fmt(p - coins) + " missing";
            sc = coins >= p ? SpaceBackground.argb(140, LABEL) : SpaceBackground.argb(200, RED);
        }
        st = fit(st, w - 12, true);
        Modules.smallCaps(g, font, st, x + 6, by + 16 + 4, sc, false);
    }

    static void coin(GuiGraphicsExtractor g, int x, int y) {
        // The coin is two nested rounded tints: a gold disc with a darker 3x3 centre.
        Glass.tint(g, x, y, 7, 7, 3.5f, SpaceBackground.argb(245, GOLD));
        Glass.tint(g, x + 2, y + 2, 3, 3, 1.5f, SpaceBackground.argb(200, GOLD_DARK));
    }

    private static void cross(GuiGraphicsExtractor g, int x, int y, int c) {
        // Draws a 6x6 X pixel by pixel along both diagonals.
        for (int i = 0; i < 6; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, c);
            g.fill(x + 5 - i, y + i, x + 6 - i, y + i + 1, c);
        }
    }

    /** Coin amounts with German thousands separators. */
    static String fmt(int n) {
        // Example: 12345 becomes 12.345.
        return String.format(Locale.GERMANY, "%,d", n);
    }

    /**
     * Returns an empty string for max of zero or less. Otherwise it drops one character at a time
     * until the text plus ".." fits, keeping at least one character even if that still does not
     * fit.
     */
    private String fit(String t, int max, boolean sc) {
        if (max <= 0) {
            return "";
        }
        if (Modules.smallCapsWidth(font, t) <= max) {
            return t;
        }
        while (t.length() > 1
                && Modules.smallCapsWidth(font, t + "..") > max) {
            t = t.substring(0, t.length() - 1);
        }
        return t + "..";
    }

    /** Like fit, but measured in the plain font, for card titles. */
    private String fitPlain(String t, int max) {
        // Same trimming as fit(), but measured with font.width.
        if (font.width(t) <= max) {
            return t;
        }
        while (t.length() > 1 && font.width(t + "..") > max) {
            t = t.substring(0, t.length() - 1);
        }
        return t + "..";
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        // Only the left button is handled here; others go to the default handling.
        if (e.button() != 0) {
            return super.mouseClicked(e, dbl);
        }
        // Every left press starts without a card press or drag.
        cardPress = null;
        cardDrag = false;

        // The slot board sits over the grid, so it is tried first.
        if (picker.isOpen() && overPicker(mx, my)) {
            setFocused(null);
            search.setFocused(false);
            return picker.mouseClicked(mx, my);
        }

        if (in(mx, my, search.getX(), search.getY(), search.getWidth(), SEARCH_H)) {
            // Passed on so the search box can take focus and place its cursor.
            return super.mouseClicked(e, dbl);
        }
        // Any other click takes focus from the search box, so Enter acts on the selection again.
        setFocused(null);
        search.setFocused(false);

        if (in(mx, my, closeX(), py() + 6, 14, 14)) {
            onClose();
            return true;
        }

        List<String> cats = cats();
        for (int i = 0; i < cats.size(); i++) {
            if (catY(i) + ROW > bodyBottom()) {
                break;
            }
            if (in(mx, my, sideX(), catY(i), sideW(), ROW - 1)) {
                if (cats.get(i).equals(DAILY)) {
                    // Daily offers have their own screen; go back to it if it opened this one.
                    minecraft.setScreen(parent instanceof DailyShopScreen
                            ? parent : new DailyShopScreen(parent));
                    return true;
                }
                if (cats.get(i).equals(CAPES)) {
                    // Capes open their own screen, which returns here.
                    minecraft.setScreen(new CapeScreen(this));
                    return true;
                }
                cat = cats.get(i);
                scroll = 0;
                return true;
            }
        }

        if (in(mx, my, gridX(), bodyTop(), gridW(), bodyBottom() - bodyTop())) {
            List<Emotes.Def> list = shown();
            for (int i = 0; i < list.size(); i++) {
                if (in(mx, my, cardX(i), cardY(i), cardW(), CARD_H)) {
                    sel = list.get(i);
                    lastSel = sel.id;
                    // A press here may become a drag onto the wheel.
                    cardPress = sel;
                    pressX = mx;
                    pressY = my;
                    // An open picker follows the new selection, or closes when the new item cannot
                    // go on the wheel.
                    if (picker.isOpen()) {
                        if (wheelable(sel)) {
                            picker.open(sel);
                        } else {
                            picker.close();
                        }
                    }
                    if (dbl) {
                        // A double-click acts on the card instead of arming a drag.
                        cardPress = null;
                        // A double-click acts only on owned items, so it never starts a purchase.
                        if (has(sel)) {
                            action(sel);
                        }
                    }
                    return true;
                }
            }
        }

        // The hit area covers the button even while it is disabled; action() checks the same
        // conditions again.
        if (sel != null && in(mx, my, pillX(), pillY(), playW(), 16)) {
            action(sel);
            return true;
        }
        if (wheelable(sel) && in(mx, my, wheelX(), pillY(), wheelW(), 16)) {
            if (picker.isOpen()) {
                picker.close();
            } else {
                picker.open(sel);
            }
            return true;
        }
        // Any other click closes the picker before the preview drag is tested.
        if (picker.isOpen()) {
            picker.close();
        }
        if (in(mx, my, prevX(), bodyTop(), prevW(), prevH())) {
            dragging = true;
            return true;
        }
        return super.mouseClicked(e, dbl);
    }

    private void action(Emotes.Def d) {
        // Owned wearables are toggled, and owned emotes play only when a player exists.
        if (has(d)) {
            if (Wardrobe.is(d)) {
                Wardrobe.toggle(d);
            } else if (minecraft.player != null) {
                play(d);
            }
            return;
        }
        // A purchase starts only when nothing is pending, the launcher is alive and the coins
        // suffice, matching the button's enabled state.
        if (!d.id.equals(pendingId) && pendingId == null && alive && coins >= Emotes.coins(d)) {
            buy(d);
        }
    }

    private void play(Emotes.Def d) {
        // The shop closes before the emote starts playing.
        minecraft.setScreen(null);
        Emotes.play(d);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (dragging) {
            // 2.5 degrees per pixel of drag; the remainder keeps yaw between -360 and 360.
            yaw = (yaw + (float) dx * 2.5f) % 360f;
            return true;
        }
        if (e.button() == 0) {
            // The picker gets the drag first, e.g. while it swaps slots.
            if (picker.mouseDragged(e.x(), e.y())) {
                return true;
            }
            if (cardPress != null) {
                // Five pixels is a pointer trembling, not a drag.
                if (!cardDrag && Math.hypot(e.x() - pressX, e.y() - pressY) > 5
                        && wheelable(cardPress)) {
                    cardDrag = true;
                    picker.open(cardPress);
                }
                // A press on a card consumes the drag even before it becomes a wheel drag.
                return true;
            }
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Preview rotation ends on the release of any button.
        dragging = false;
        if (e.button() == 0) {
            // Positions the picker first so its release test uses the current layout.
            placePicker();
            if (picker.mouseReleased(e.x(), e.y())) {
                return true;
            }
            if (cardPress != null) {
                boolean drag = cardDrag;
                cardPress = null;
                cardDrag = false;
                if (drag) {
                    // A card dragged past the threshold is handed to the picker at the release
                    // point.
                    picker.drop(e.x(), e.y());
                    return true;
                }
            }
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The slot board takes the wheel while the cursor is over it.
        if (picker.isOpen() && overPicker(mx, my) && picker.mouseScrolled(mx, my, sy)) {
            return true;
        }
        int ms = maxScroll(shown().size());
        if (ms > 0 && sy != 0) {
            // Each event moves 24 px against the scroll sign, whatever its magnitude. Example:
            // scroll 40 with sy 1 becomes 16.
            scroll = Math.max(0, Math.min(ms, scroll - (int) Math.signum(sy) * 24));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Esc closes the slot board or cancels a drag before it closes the shop.
        if (e.key() == GLFW.GLFW_KEY_ESCAPE && (picker.isOpen() || cardDrag)) {
            picker.close();
            cardPress = null;
            cardDrag = false;
            return true;
        }
        // Enter and keypad Enter act on the selection; while the search box has focus they go to
        // the box instead.
        if (!search.isFocused() && (e.key() == GLFW.GLFW_KEY_ENTER || e.key() == GLFW.GLFW_KEY_KP_ENTER) && sel != null) {
            action(sel);
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void removed() {
        // Reverses HudHide.on() from added() and drops both catalogues' preview state when the
        // screen goes away.
        HudHide.off();
        Emotes.clearPreview();
        Wardrobe.clearPreview();
    }

    @Override
    public void added() {
        // Paired with removed(), which turns HudHide off again.
        super.added();
        HudHide.on();
    }

    @Override
    public void onClose() {
        // Closing returns to the screen that opened the shop, not to the game.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the shop.
        return false;
    }
}
