/*
 * Shows a coin shop with two tabs: the daily tab holds today's offer of emotes, cosmetics and
 * capes, then a greyed grid of everything else, and the owned tab holds a single grid of owned
 * items. today() builds the offer from the account's id and the current epoch day, and tick()
 * rebuilds it when the day changes. A purchase is a file handshake: buy() writes a request file,
 * and checkResult() polls for a matching result file on every tenth tick, giving up after 10
 * seconds. lay() caches the tile positions, which rendering and hit-testing both read with the
 * current scroll offset subtracted. Selecting an owned emote lets it be placed on the wheel
 * through the WheelSlotPicker chooser, either from the equip pill or by dragging the tile.
 */
package com.fenrelix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The daily shop.
 *
 * Today's offer of emotes, cosmetics and capes, bought with coins through
 * the launcher. While it is open you can:
 *   - preview a tile in its tooltip without buying it,
 *   - drag an owned emote into a slot of the wheel to equip it.
 */
public class DailyShopScreen extends Screen {

    /**
     * Both handshake files sit in the loader's config directory: buy() writes the request and
     * checkResult() reads and parses the answer.
     */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path BUY = DIR.resolve("noway-buy.json");
    private static final Path RESULT = DIR.resolve("noway-buy-result.json");

    /**
     * These are RGB values without alpha; every draw call adds its own alpha through
     * SpaceBackground.argb.
     */
    private static final int TEXT = 0xF4F5F8, LABEL = 0xC9CBD2;
    /**
     * P is the panel padding and the gap between sections, HEAD the header height, GAP the space
     * between tiles, ROW_LABEL the height reserved above each group, and PILL_H the height of the
     * bottom-bar pills.
     */
    private static final int P = 8, HEAD = 24, GAP = 4, ROW_LABEL = 12, PILL_H = 16;
    /**
     * tileH() clamps tile heights into [TILE_MIN, TILE_MAX]. The cosmetics and capes strip is
     * split onto two rows only if the tiles would still be at least TWO_ROW_MIN_H tall.
     */
    private static final int TILE_MAX = 72, TILE_MIN = 44, TWO_ROW_MIN_H = 48;
    /**
     * ONE_ROW_MIN_W is the width below which one-row strip tiles count as too narrow. It is also
     * the height cap for greyed tiles.
     */
    private static final int SEC = 6, ONE_ROW_MIN_W = 60;
    /** Columns in the grids. */
    private static final int EMOTE_COLS = 6;

    /**
     * The screen that onClose() returns to.
     */
    private final Screen parent;

    /**
     * Null until the first reload(). It is replaced when the epoch day changes, which also
     * invalidates the cached layout.
     */
    private DailyShop.Offer offer;
    /**
     * The selected item, which drives the bottom bar and the equip pill. reload() re-finds it by
     * shop id.
     */
    private DailyShop.Item sel;
    /**
     * Rebuilt on every frame in extractRenderState, then read by the tooltip.
     */
    private DailyShop.Item hov;
    /**
     * coins, owned and alive are a snapshot taken by refresh(), on init and then every tenth tick.
     */
    private int coins;
    private Set<String> owned = Set.of();
    private boolean alive;

    // Purchase handshake with the launcher.
    private String pendingId;
    /**
     * pendingId is non-null while a request is unanswered, and it blocks further buys. pendingAt
     * is the time the request was written, used for the staleness check and the 10 s timeout.
     */
    private long pendingAt;

    // Feedback from the last attempt.
    private String statusId, statusText;
    /**
     * The bar shows the status only for the item whose shop id equals statusId: for 6 s after a
     * success and 9 s after a failure.
     */
    private boolean statusOk;
    private long statusAt;

    /**
     * Counts ticks so that refresh, polling and the day check run only on every tenth tick.
     */
    private int ticks;

    // The owned tab shows owned items instead of today's offer.
    private boolean ownedTab;
    /**
     * Pixel offset of the content below the header, kept within [0, maxScroll()].
     */
    private int scroll;

    /**
     * The picker's callback shows its text as a successful status under the emote's id. Emote
     * items use the def id as their shop id, so the text appears in the bar for the selected
     * emote.
     */
    private final WheelSlotPicker picker =
            new WheelSlotPicker((d, t) -> status(d.id, true, t));
    /** Which side the chooser sits on, fixed while it is open so the panel does not jump. */
    private boolean chRight;

    /** Tile last pressed / mid-drag. null when nothing is pressed. */
    private DailyShop.Item tilePress;
    /**
     * Becomes true once the pressed tile has moved more than 5 px and is an owned emote.
     */
    private boolean tileDrag;
    /**
     * The point where the tile was pressed, measured against in mouseDragged for the drag
     * threshold.
     */
    private double pressX, pressY;

    /** Cached layout, see lay(). */
    private Lay lay;

    /**
     * The title component holds the literal "Daily Shop".
     */
    public DailyShopScreen(Screen parent) {
        super(Component.literal("Daily Shop"));
        this.parent = parent;
    }

    // ---------------------------------------------------------------- roster

    /**
     * Today's offer for this account, drawn from every paid emote, every
     * cosmetic and every cape.
     */
    static DailyShop.Offer today(Minecraft mc) {
        // Falls back to "offline" when the profile id cannot be read. The exception is swallowed
        // so an offer is still built.
        String uuid = "offline";
        // The id is given without dashes and lowercased with Locale.ROOT, so the string handed to
        // DailyShop.offer does not depend on the default locale.
        try { uuid = mc.getUser().getProfileId().toString().replace("-", "")
                .toLowerCase(Locale.ROOT); } catch (Exception e) { /* offline */ }
        List<DailyShop.Item> emotes = new ArrayList<>(), cos = new ArrayList<>(),
                capes = new ArrayList<>();
        // Free emotes are left out, so only paid emotes are candidates. Emotes and cosmetics pass
        // their def id twice, while capes pass a separate shopId().
        for (Emotes.Def d : Emotes.all()) if (!Emotes.isFree(d)) emotes.add(
                DailyShop.item("emote", d.id, d.id, d.label, Emotes.coins(d)));
        for (Emotes.Def d : Wardrobe.defs()) cos.add(
                DailyShop.item("cosmetic", d.id, d.id, d.label, d.price));
        for (AnimatedCape.Def d : AnimatedCape.all()) capes.add(
                DailyShop.item("cape", d.id(), d.shopId(), d.label(), d.price()));
        // The current epoch day goes in with the account string. Together with the three candidate
        // lists, that is all the offer is derived from.
        return DailyShop.offer(uuid, DailyShop.epochDay(System.currentTimeMillis()),
                emotes, cos, capes);
    }

    public void reload() {
        // Any tick on a new epoch day also lands here, through tick().
        offer = today(minecraft);
        // Swaps the selection for the new offer's item with the same shop id, so sel never holds
        // an Item from the old offer. It may become null, as the next line allows.
        if (sel != null) sel = offer.byShopId(sel.shopId());
        // The chooser stays open only while the selection is still an owned emote.
        if (picker.isOpen() && (sel == null || !isOwnedEmote(sel))) closeChooser();
    }

    @Override
    protected void init() {
        // init() runs again on every resize, so the offer is built only the first time.
        if (offer == null) reload();
        // Loads coins, ownership and launcher state at once instead of waiting up to 10 ticks.
        refresh();
    }

    private void refresh() {
        coins = Emotes.coins();
        owned = Emotes.ownedIds();
        alive = EmoteShopScreen.launcherAlive();
    }

    /**
     * Ownership is keyed by shop id, which for capes can differ from id().
     */
    private boolean has(DailyShop.Item i) { return owned.contains(i.shopId()); }

    private boolean isOwnedEmote(DailyShop.Item i) {
        // All four checks must pass: not null, an emote, owned, and a def that still resolves.
        // This gates the equip pill, the chooser and tile dragging.
        return i != null && i.kind().equals("emote") && has(i) && Emotes.byId(i.id()) != null;
    }

    private boolean wearing(DailyShop.Item i) {
        // Emotes never count as worn. A cape counts when its id is the selected cape, and a
        // cosmetic when the Wardrobe says it is worn.
        if (i.kind().equals("cape")) return i.id().equals(AnimatedCape.selectedId());
        if (i.kind().equals("cosmetic")) {
            Emotes.Def d = Wardrobe.byId(i.id());
            return d != null && Wardrobe.wearing(d);
        }
        return false;
    }

    private static String kindLabel(DailyShop.Item i) {
        // Emotes and cosmetics show their def's category, falling back to the kind name when the
        // def is missing. Everything else is labelled "cape".
        if (i.kind().equals("emote")) {
            Emotes.Def d = Emotes.byId(i.id());
            return d != null ? d.cat : "emote";
        }
        if (i.kind().equals("cosmetic")) {
            Emotes.Def d = Wardrobe.byId(i.id());
            return d != null ? d.cat : "cosmetic";
        }
        return "cape";
    }

    // ---------------------------------------------------------------- buying

    private void buy(DailyShop.Item i) {
        // Only one request may be outstanding at a time.
        if (pendingId != null) return;
        try {
            // The old result is removed first so a leftover answer is not read as the answer to
            // this request.
            Files.deleteIfExists(RESULT);
            JsonObject o = new JsonObject();
            o.addProperty("id", i.shopId());
            // The JSON is written to a temp file and then moved atomically, so a reader never sees
            // half a request. REPLACE_EXISTING overwrites an unanswered request file.
            Path tmp = BUY.resolveSibling("noway-buy.json.tmp");
            Files.writeString(tmp, o.toString());
            Files.move(tmp, BUY, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // On failure pendingId stays null, so the purchase can be tried again right away.
            status(i.shopId(), false, "could not write the request");
            return;
        }
        pendingId = i.shopId();
        pendingAt = System.currentTimeMillis();
        // Clearing old feedback makes the bar fall through to the "buying" label and the state
        // line.
        statusId = null;
    }

    private void checkResult() {
        // Without a pending request there is nothing to poll.
        if (pendingId == null) return;
        try {
            if (Files.exists(RESULT)) {
                JsonObject r = JsonParser.parseString(Files.readString(RESULT)).getAsJsonObject();
                // A result without "t" is treated as written at request time, so it passes the
                // time check.
                long t = r.has("t") ? r.get("t").getAsLong() : pendingAt;
                // The result must name the pending shop id and be no more than 1500 ms older than
                // the request. With pendingAt 10000, t 8600 is accepted and t 8400 is ignored.
                if (pendingId.equals(r.has("id") ? r.get("id").getAsString() : "")
                        && t >= pendingAt - 1500) {
                    // A missing "ok" counts as a failure.
                    boolean ok = r.has("ok") && r.get("ok").getAsBoolean();
                    String id = pendingId;
                    // pendingId is cleared before the refresh so the bar stops showing "buying".
                    pendingId = null;
                    refresh();
                    // The result's coin balance, when present, overrides the one refresh() just
                    // read.
                    if (r.has("coins")) coins = r.get("coins").getAsInt();
                    status(id, ok, ok ? "bought"
                            : r.has("error") ? r.get("error").getAsString() : "not bought");
                    return;
                }
            }
        } catch (Exception e) { /* retry next tick */ }
        // At 20 ticks per second, polling every tenth tick means a stale request is given up about
        // 10 s after pendingAt.
        if (System.currentTimeMillis() - pendingAt > 10_000) {
            // Withdraws the request file, and a failure to do so is ignored.
            try { Files.deleteIfExists(BUY); } catch (Exception e) { }
            String id = pendingId;
            pendingId = null;
            status(id, false, "no answer from the launcher");
        }
    }

    private void status(String id, boolean ok, String text) {
        // Stamps the time so the bar can expire the message.
        statusId = id;
        statusOk = ok;
        statusText = text;
        statusAt = System.currentTimeMillis();
    }

    @Override
    public void tick() {
        // Runs the work below on ticks 10, 20, 30 and so on.
        if (++ticks % 10 != 0) return;
        refresh();
        checkResult();
        // When the day rolls over while the screen is open, the offer is rebuilt. Because layOffer
        // no longer matches, the layout is rebuilt too.
        if (offer != null && DailyShop.epochDay(System.currentTimeMillis()) != offer.epochDay())
            reload();
    }

    /** Play an owned emote, toggle an owned cosmetic or cape, or buy from the offer. */
    private void action(DailyShop.Item i) {
        // Owned items are used, never bought again.
        if (has(i)) {
            switch (i.kind()) {
                case "emote" -> {
                    Emotes.Def d = Emotes.byId(i.id());
                    // Emotes play only in a world. The screen closes first, then the emote plays.
                    if (d != null && minecraft.player != null) { minecraft.setScreen(null);
                        Emotes.play(d); }
                }
                case "cosmetic" -> {
                    Emotes.Def d = Wardrobe.byId(i.id());
                    if (d != null) Wardrobe.toggle(d);
                }
                // Selecting null takes off the cape that is being worn.
                case "cape" -> AnimatedCape.select(wearing(i) ? null : i.id());
            }
            return;
        }
        // Only today's offer is buyable.
        if (!inOffer(i)) return;
        // These are the same conditions that disable the bar's buy pill, so a click and the Enter
        // key cannot bypass them.
        if (pendingId != null || !alive || coins < i.price()) return;
        buy(i);
    }

    // ---------------------------------------------------------------- layout

    private record Slot(DailyShop.Item item, int x, int y, int w, boolean grey) { }
    /**
     * pw, ph, px and py form the panel rect. top and bot are the content clip, contentBottom is
     * the unscrolled end of the content, and divY is the divider y, or -1 when there is none.
     * slots hold tiles in draw and hit-test order.
     */
    private record Lay(int pw, int ph, int px, int py, int tileH, List<Slot> slots,
            List<RowLabel> labels, int barY, int top, int bot, int contentBottom, int divY) { }
    /** Group label, and how many are behind it. n < 0 says "don't count". */
    private record RowLabel(String text, int n, int x, int y, boolean head) { }

    /**
     * These are the cache keys for lay(). The -1 sizes force the first build.
     */
    private int layW = -1, layH = -1;
    private DailyShop.Offer layOffer;
    private boolean layOwnedTab;
    /**
     * Only compared on the owned tab. The daily tab reads ownership live while drawing, so it
     * needs no rebuild when ownership changes.
     */
    private Set<String> layOwned;

    private Lay lay() {
        // Rebuilt when the size, the offer or the tab changes, and on the
        // owned tab also when the owned set changes.
        if (lay == null || layW != width || layH != height
                || layOffer != offer || layOwnedTab != ownedTab
                || (ownedTab && !owned.equals(layOwned))) {
            // The keys are stored before computeLay so the next frame sees a match.
            layW = width; layH = height; layOffer = offer; layOwnedTab = ownedTab;
            layOwned = owned;
            // computeLay reads width, height, offer, ownedTab and owned directly.
            lay = computeLay();
            // Clamps the scroll after a rebuild because the content may have shrunk. maxScroll
            // already reads the new lay.
            scroll = Math.max(0, Math.min(scroll, maxScroll()));
        }
        return lay;
    }

    private int maxScroll() {
        // The amount of content below the clip. With contentBottom 500 and bot 300, the scroll can
        // reach 200.
        return lay == null ? 0 : Math.max(0, lay.contentBottom() - lay.bot());
    }

    /** All buyable types in a fixed order, emotes, cosmetics, capes. */
    private static List<List<DailyShop.Item>> catalog() {
        // Built the same way as in today(), as fresh Item objects. The list order must match
        // GROUPS and the indices 1 and 2 used in ownedLists().
        List<DailyShop.Item> emotes = new ArrayList<>(), cos = new ArrayList<>(),
                capes = new ArrayList<>();
        for (Emotes.Def d : Emotes.all()) if (!Emotes.isFree(d)) emotes.add(
                DailyShop.item("emote", d.id, d.id, d.label, Emotes.coins(d)));
        for (Emotes.Def d : Wardrobe.defs()) cos.add(
                DailyShop.item("cosmetic", d.id, d.id, d.label, d.price));
        for (AnimatedCape.Def d : AnimatedCape.all()) capes.add(
                DailyShop.item("cape", d.id(), d.shopId(), d.label(), d.price()));
        return List.of(emotes, cos, capes);
    }

    /** The owned tab: owned emotes (free ones included), cosmetics and capes. */
    private List<List<DailyShop.Item>> ownedLists() {
        // Emotes are rebuilt from every def, so owned free emotes appear too, priced at 0. They
        // are matched by def id, which for emotes is also the shop id.
        List<DailyShop.Item> emotes = new ArrayList<>();
        for (Emotes.Def d : Emotes.all())
            if (owned.contains(d.id))
                emotes.add(DailyShop.item("emote", d.id, d.id, d.label,
                        Emotes.isFree(d) ? 0 : Emotes.coins(d)));
        // Reuses the catalog for cosmetics and capes. Its emote list is skipped because it lacks
        // free emotes.
        List<List<DailyShop.Item>> c = catalog();
        List<DailyShop.Item> cos = new ArrayList<>(), capes = new ArrayList<>();
        for (DailyShop.Item i : c.get(1)) if (has(i)) cos.add(i);
        for (DailyShop.Item i : c.get(2)) if (has(i)) capes.add(i);
        return List.of(emotes, cos, capes);
    }

    /**
     * Index k in grid() names lists.get(k), so the order follows catalog().
     */
    private static final String[] GROUPS = { "emotes", "cosmetics", "capes" };

    /**
     * Wrap a list of item lists into rows of six, with a label over each
     * non-empty group. Returns the y the next section starts at.
     */
    private int grid(List<List<DailyShop.Item>> lists, boolean grey,
            int x0, int y, int ew, int th, List<Slot> slots, List<RowLabel> labels) {
        // first suppresses the P-sized gap before the first group that is not empty.
        boolean first = true;
        for (int k = 0; k < lists.size(); k++) {
            List<DailyShop.Item> l = lists.get(k);
            // Empty groups get no label and no space, so rows below always has at least one row.
            if (l.isEmpty()) continue;
            if (!first) y += P;
            first = false;
            // The label records the group's item count at the current y.
            labels.add(new RowLabel(GROUPS[k], l.size(), x0, y, false));
            y += ROW_LABEL;
            // Item i goes in column i % 6 and row i / 6. With ew 97 and GAP 4, item 7 sits at x0 +
            // 101 on the second row.
            for (int i = 0; i < l.size(); i++)
                slots.add(new Slot(l.get(i), x0 + (i % EMOTE_COLS) * (ew + GAP),
                        y + (i / EMOTE_COLS) * (th + GAP), ew, grey));
            // Rounds the row count up: 7 items make 2 rows.
            int rows = (l.size() + EMOTE_COLS - 1) / EMOTE_COLS;
            // Two rows of height 60 advance y by 124: two tiles plus one gap.
            y += rows * th + (rows - 1) * GAP;
        }
        return y;
    }

    private Lay computeLay() {
        // The panel is at most 620 wide, with at least 6 px free on each side.
        int pw = Math.min(width - 12, 620);
        int inner = pw - P * 2;
        // The panel spans the full height less 6 px at the top and bottom.
        int px = (width - pw) / 2, py = 6, ph = height - 12;
        // Content starts below the header and one padding.
        int top = py + HEAD + P;
        // The pill row sits 8 px above the panel's bottom edge.
        int barY = py + ph - 8 - PILL_H;
        int bot = barY - P;
        // Width of a six-column grid tile. With inner 604: (604 - 20) / 6 = 97.
        int gw = (inner - (EMOTE_COLS - 1) * GAP) / EMOTE_COLS;

        // The owned tab is one plain grid of everything owned.
        if (ownedTab) {
            // With TILE_MIN 44 and TILE_MAX 72, this is always 60, whatever the screen size.
            int th = Math.max(TILE_MIN, Math.min(TILE_MAX, 60));
            List<Slot> slots = new ArrayList<>();
            List<RowLabel> labels = new ArrayList<>();
            // The owned grid starts right at the top and has no divider, hence divY -1.
            int y = grid(ownedLists(), false, px + P, top, gw, th, slots, labels);
            return new Lay(pw, ph, px, py, th, slots, labels, barY, top, bot, y, -1);
        }

        // ne, nc and nk count emotes, cosmetics and capes. nb is the length of the strip below the
        // emotes.
        int ne = offer.emotes().size(), nc = offer.cosmetics().size(),
                nk = offer.capes().size();
        int nb = nc + nk;

        // Emotes fill at most two rows, at least six across when there are that many.
        int ecols = Math.max(1, Math.max(Math.min(ne, EMOTE_COLS), (ne + 1) / 2));
        // The emote row count, rounded up, and never more than 2.
        int erows = ne == 0 ? 0 : (ne + ecols - 1) / ecols;
        // The width of each emote tile across the inner width.
        int ew = (inner - (ecols - 1) * GAP) / ecols;

        // The cosmetics strip: cosmetics left, capes right, split by a wider
        // gap so the eye reads them as two groups.
        boolean both = nc > 0 && nk > 0;
        // The strip tiles share one row, with 6 px more between the cosmetics and the capes, and
        // are never wider than an emote tile. With inner 604, nc 6 and nk 4: (604 - 36 - 6) / 10 =
        // 56.
        int oneW = nb == 0 ? ew : Math.min(ew, (inner - (nb - 1) * GAP - (both ? 6 : 0)) / nb);
        int bmax = Math.max(nc, nk);
        // In the two-row layout, the longer group sets the width.
        int twoW = bmax == 0 ? ew : Math.min(ew, (inner - (bmax - 1) * GAP) / bmax);

        // The height of the panel.
        int avail = height - 12;
        // The emote label plus the gaps between emote rows: everything in the emote block except
        // the tile heights.
        int emFixed = erows > 0 ? ROW_LABEL + (erows - 1) * GAP : 0;
        // The section gap exists only when both the emotes and the strip are present.
        int secGap = erows > 0 && nb > 0 ? P : 0;
        // Room for the pill row and its two paddings.
        int tail = PILL_H + P * 2;
        // Everything in the one-row layout that is not tile height. tileH() divides the rest among
        // oneRows.
        int oneFixed = HEAD + P + emFixed + secGap + (nb > 0 ? ROW_LABEL : 0) + tail;
        int oneRows = erows + (nb > 0 ? 1 : 0);
        // Two-row layout: cosmetics and capes each a labelled group of their own.
        int twoFixed = HEAD + P + emFixed + secGap
                + (nc > 0 ? ROW_LABEL : 0) + (nk > 0 ? ROW_LABEL : 0)
                + (both ? GAP : 0) + tail;
        // In the two-row layout, each group that is not empty adds a row.
        int twoRows = erows + (nc > 0 ? 1 : 0) + (nk > 0 ? 1 : 0);

        // Split the strip onto two rows when one row would make the tiles
        // too narrow and two rows still leave them tall enough.
        boolean two = both && oneW < ONE_ROW_MIN_W
                && tileH(avail, twoFixed, twoRows) >= TWO_ROW_MIN_H;
        // One height is shared by every tile row in the offer section.
        int th = two ? tileH(avail, twoFixed, twoRows) : tileH(avail, oneFixed, oneRows);

        // rects[i] belongs to offer.all().get(i). The code fills emotes, then cosmetics from ne,
        // then capes from ne + nc, so it relies on all() listing them in that order.
        int[][] rects = new int[ne + nb][];
        List<RowLabel> labels = new ArrayList<>();
        int x0 = px + P, y = top;

        // With no emotes, no label or space is used.
        if (erows > 0) {
            labels.add(new RowLabel("emotes", ne, x0, y, false));
            y += ROW_LABEL;
            for (int i = 0; i < ne; i++)
                rects[i] = new int[] { x0 + (i % ecols) * (ew + GAP), y + (i / ecols) * (th + GAP), ew };
            // secGap leaves room for the strip only when the strip exists.
            y += erows * th + (erows - 1) * GAP + secGap;
        }
        if (nb > 0 && !two) {
            // One row: cosmetics, then capes.
            int cx = x0;
            // Tiles sit ROW_LABEL below the label's y.
            if (nc > 0) labels.add(new RowLabel("cosmetics", nc, cx, y, false));
            for (int j = 0; j < nc; j++)
                rects[ne + j] = new int[] { cx + j * (oneW + GAP), y + ROW_LABEL, oneW };
            // Capes start after the cosmetics plus the extra 6 px. With oneW 62 and nc 5, that is
            // x0 + 336.
            int kx = x0 + nc * (oneW + GAP) + (both ? 6 : 0);
            if (nk > 0) labels.add(new RowLabel("capes", nk, kx, y, false));
            for (int j = 0; j < nk; j++)
                rects[ne + nc + j] = new int[] { kx + j * (oneW + GAP), y + ROW_LABEL, oneW };
            // Advances past the strip label and the tile row.
            y += ROW_LABEL + th;
        } else if (two) {
            // Two rows: cosmetics over capes.
            labels.add(new RowLabel("cosmetics", nc, x0, y, false));
            for (int j = 0; j < nc; j++)
                rects[ne + j] = new int[] { x0 + j * (twoW + GAP), y + ROW_LABEL, twoW };
            // Adds a GAP between the cosmetics row and the capes label.
            y += ROW_LABEL + th + GAP;
            labels.add(new RowLabel("capes", nk, x0, y, false));
            for (int j = 0; j < nk; j++)
                rects[ne + nc + j] = new int[] { x0 + j * (twoW + GAP), y + ROW_LABEL, twoW };
            y += ROW_LABEL + th;
        }

        List<Slot> slots = new ArrayList<>();
        List<DailyShop.Item> all = offer.all();
        // Bounded by both arrays, and rects left null are skipped.
        for (int i = 0; i < all.size() && i < rects.length; i++)
            if (rects[i] != null) slots.add(new Slot(all.get(i),
                    rects[i][0], rects[i][1], rects[i][2], false));

        // Everything that is not in today's offer, under one heading and in
        // a grid of its own, drawn as greyed-out tiles since it is not
        // buyable until the offer changes.
        List<List<DailyShop.Item>> rest = new ArrayList<>();
        // The items missing from the offer, per group, in catalog order, so GROUPS still labels
        // them correctly.
        for (var l : catalog()) {
            List<DailyShop.Item> r = new ArrayList<>();
            for (DailyShop.Item i : l)
                if (!offer.has(i.shopId())) r.add(i);
            rest.add(r);
        }
        // A rule over the gap, then the heading.
        int divY = y + P + 4;
        y = divY + 6;
        // n = -1 hides the count, and head = true gives the heading brighter text.
        labels.add(new RowLabel("not in today's offer  \u00b7  comes back in the daily shop",
                -1, x0, y, true));
        y += ROW_LABEL + 2;
        // Greyed tiles are no taller than ONE_ROW_MIN_W.
        int gth = Math.min(th, ONE_ROW_MIN_W);
        // The end of this last grid becomes contentBottom, which sets how far the view can scroll.
        y = grid(rest, true, x0, y, gw, gth, slots, labels);
        return new Lay(pw, ph, px, py, th, slots, labels, barY, top, bot, y, divY);
    }

    /** Greyed-out tiles are capped in height. */
    private int slotH(Slot s) {
        // Must match the gth used in computeLay, or hits and drawing would disagree with the
        // grid's spacing.
        return s.grey() ? Math.min(lay().tileH(), ONE_ROW_MIN_W) : lay().tileH();
    }

    private static int tileH(int avail, int fixed, int rows) {
        // The free height is split among the rows and clamped. With avail 400, fixed 150 and 3
        // rows, 83 is clamped to 72. With no rows, the maximum is used.
        return rows <= 0 ? TILE_MAX : Math.max(TILE_MIN, Math.min(TILE_MAX, (avail - fixed) / rows));
    }

    /**
     * These accessors go through lay(), so they rebuild a stale cache before answering.
     */
    private int pw() { return lay().pw(); }
    private int ph() { return lay().ph(); }
    private int px() { return lay().px(); }
    private int py() { return lay().py(); }
    /**
     * The 14-px close button, set one padding in from the panel's right edge.
     */
    private int closeX() { return px() + pw() - P - 14; }
    private int barY() { return lay().barY(); }

    // -------------------------------------------------------------- equip bar

    /** Wide enough for the longest state, so the row does not jump under the cursor. */
    private int pillW() { return 118; }

    private String equipLabel() {
        // "move" only when the emote's place is below EmoteSlots.PER, which the tooltip counts as
        // page 1. Otherwise the label is "equip".
        int at = placeOf(chooserDefFor(sel));
        return at >= 0 && at < EmoteSlots.PER ? "move" : "equip";
    }

    /**
     * Placed right of the main pill, with a 6 px gap.
     */
    private int equipX() { return px() + P + pillW() + 6; }
    private int equipW() { return Modules.smallCapsWidth(font, equipLabel()) + 24; }
    /**
     * The equip pill exists only for an owned emote.
     */
    private boolean equipShown() { return isOwnedEmote(sel); }

    // ---------------------------------------------------------------- input

    /** Index of the tile under a point, -1 for none. Clipped to the grid. */
    private int tileAt(double mx, double my) {
        // Points over the open chooser never hit a tile underneath it.
        if (picker.isOpen() && inChooser(mx, my)) return -1;
        Lay l = lay();
        // Tiles scrolled under the header or the bar cannot be hit.
        if (my < l.top() || my >= l.bot()) return -1;
        for (int i = 0; i < l.slots().size(); i++) {
            Slot s = l.slots().get(i);
            // Slots hold unscrolled y, so scroll is subtracted here just as when drawing.
            if (in(mx, my, s.x(), s.y() - scroll, s.w(), slotH(s))) return i;
        }
        return -1;
    }

    /**
     * Membership is by shop id, so the fresh Item copies from catalog() still match.
     */
    private boolean inOffer(DailyShop.Item i) {
        return offer != null && offer.has(i.shopId());
    }

    /**
     * Index 1 is the owned tab, matching setTab(t == 1).
     */
    private static final String[] TABS = { "daily", "owned" };

    private int tabW(int i) { return Modules.smallCapsWidth(font, TABS[i]) + 14; }

    /** Right-aligned, left of the coin counter. */
    private int tabX(int i) {
        int cw = font.width(EmoteShopScreen.fmt(coins)) + 7 + 4 + 12;
        // The owned tab sits 6 px left of the coin pill, and the daily tab 4 px further left.
        int x = closeX() - 6 - cw - 6 - tabW(1);
        return i == 1 ? x : x - 4 - tabW(0);
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // The box is half-open, so the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // -------------------------------------------------------------- render

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Drawn only outside a world, and only when Theme.chrome() allows it.
        if (minecraft.level == null && Theme.chrome()) SpaceBackground.draw(g, width, height, mx, my);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // The offer can still be missing here.
        if (offer == null) reload();

        // Dims the whole screen before the panel is drawn.
        GlassKit.dim(g, width, height);

        Lay l = lay();
        int x = l.px(), y = l.py(), w = l.pw(), h = l.ph();
        GlassKit.panel(g, x, y, w, h);

        long now = System.currentTimeMillis();
        Modules.smallCaps(g, font, "daily shop", x + P + 2, y + 9,
                SpaceBackground.argb(255, TEXT), true);

        // The countdown follows the title, 10 px to its right.
        int tx = x + P + 2 + Modules.smallCapsWidth(font, "daily shop") + 10;
        Modules.smallCaps(g, font, "new offer in", tx, y + 9,
                SpaceBackground.argb(150, LABEL), false);
        tx += Modules.smallCapsWidth(font, "new offer in") + 4;
        g.text(font, countdown(now), tx, y + 9, SpaceBackground.argb(220, LABEL), false);

        boolean ch = in(mx, my, closeX(), y + 6, 14, 14);
        GlassKit.button(g, closeX(), y + 6, 14, 14, ch);
        // When hovered the cross is drawn with -1, which is opaque white.
        cross(g, closeX() + 4, y + 10, ch ? -1 : 0xD0F4F5F8);

        // Coin counter, a glass pill.
        String cs = EmoteShopScreen.fmt(coins);
        // This must stay identical to tabX(), or the tabs would overlap the pill.
        int cw = font.width(cs) + 7 + 4 + 12, cx = closeX() - 6 - cw;
        Glass.tint(g, cx, y + 6, cw, 14, 7,
                SpaceBackground.argb(110, GlassKit.dark()));
        Glass.draw(g, cx, y + 6, cw, 14, 7, 0, -1, 1.0F, 0.9F);
        EmoteShopScreen.coin(g, cx + 6, y + 9);
        g.text(font, cs, cx + 6 + 7 + 4, y + 9, SpaceBackground.argb(250, TEXT), false);

        // The two tabs: today's offer and owned items.
        for (int t = 0; t < 2; t++) {
            int tx0 = tabX(t), tw0 = tabW(t);
            // Tab t is lit when it matches ownedTab.
            boolean on = (t == 1) == ownedTab;
            boolean th0 = in(mx, my, tx0, y + 6, tw0, 14);
            GlassKit.button(g, tx0, y + 6, tw0, 14, th0, on);
            Modules.smallCaps(g, font, TABS[t], tx0 + 7, y + 10,
                    SpaceBackground.argb(on || th0 ? 255 : 190, on || th0 ? 0xFFFFFF : LABEL), false);
        }

        GlassKit.line(g, x + P, y + HEAD - 1, w - P * 2);

        // Everything below the header scrolls. One scissor, so rows cut
        // off cleanly instead of bleeding into the panel edges.
        g.enableScissor(x + 1, l.top() - 2, x + w - 1, l.bot());
        for (RowLabel rl : l.labels())
            rowLabel(g, rl.text(), rl.n(), rl.x(), rl.y() - scroll, rl.head());
        // The owned tab passes -1 and gets no divider.
        if (l.divY() >= 0)
            GlassKit.line(g, x + P, l.divY() - scroll, w - P * 2);

        // Hover tracks the grid only, never the picker over it, and not
        // while a drag is running.
        boolean dragging = tileDrag || picker.swapping();
        // During a drag no tile is hovered, so no tooltip or preview appears mid-drag.
        int hi = dragging ? -1 : tileAt(mx, my);
        // Reset on every frame, so hov holds only a tile drawn this frame.
        hov = null;
        for (int i = 0; i < l.slots().size(); i++) {
            Slot s = l.slots().get(i);
            int sy = s.y() - scroll;
            int sh = slotH(s);
            // Skip tiles wholly out of view.
            if (sy + sh < l.top() - 2 || sy > l.bot()) continue;
            DailyShop.Item it = s.item();
            boolean hv = i == hi;
            if (hv) hov = it;
            // Selection is compared by shop id because computeLay makes new Item objects on each
            // rebuild.
            boolean on = sel != null && sel.shopId().equals(it.shopId());
            // The pressed tile is drawn faded while it is being dragged.
            tile(g, it, s.x(), sy, s.w(), sh, hv, on, now,
                    tileDrag && tilePress != null && tilePress.shopId().equals(it.shopId()), s.grey());
        }
        // An empty owned tab shows a hint instead of blank space.
        if (ownedTab && l.slots().isEmpty())
            Modules.smallCaps(g, font, "nothing owned yet  \u00b7  buy something in the daily tab",
                    x + P + 1, l.top() + 2, SpaceBackground.argb(150, LABEL), false);
        g.disableScissor();

        // A scrollbar appears only when there is content to scroll.
        int ms = maxScroll();
        if (ms > 0) {
            int trackH = l.bot() - l.top();
            // The thumb is proportional but at least 16 px tall. With a 300-px track and 200 of
            // scroll, it is 180 px tall and travels 120 px.
            int bh = Math.max(16, trackH * trackH / (trackH + ms));
            GlassKit.scrollbar(g, x + w - 5, l.top(), trackH, (trackH - bh) * scroll / ms, bh);
        }

        // The bar is drawn outside the scissor, so it never scrolls.
        bar(g, mx, my);

        // The chooser sits on top of everything, and the drag ghost over it.
        if (picker.isOpen()) {
            // A new stratum puts the chooser above the tiles and the bar.
            g.nextStratum();
            // The bounds are recomputed every frame so the chooser follows resizes and chRight.
            placePicker();
            picker.render(g, mx, my,
                    tileDrag && tilePress != null ? tilePress.label() : null);
        }
        if (tileDrag && tilePress != null) {
            WheelSlotPicker.ghost(g, mx, my, tilePress.label());
        }

        // The dev bridge can force the tooltip onto a tile, overriding the cursor.
        if (devHover >= 0 && devHover < l.slots().size()) {
            Slot ds = l.slots().get(devHover);
            hov = ds.item();
            mx = ds.x() + ds.w() / 2;
            my = ds.y() - scroll + 10;
        }
        // Without a hovered tile, any hologram preview is cleared so it does not linger.
        if (hov != null && !dragging) {
            g.nextStratum();
            tooltip(g, hov, mx, my, now);
        } else {
            Emotes.preview(null);
            Wardrobe.clearPreview();
            Emotes.previewState = null;
        }
    }

    private void rowLabel(GuiGraphicsExtractor g, String s, int n, int x, int y, boolean head) {
        Modules.smallCaps(g, font, s, x + 1, y + 1,
                SpaceBackground.argb(head ? 235 : 200, head ? TEXT : LABEL), false);
        // Headings pass n < 0 and get no count.
        if (n < 0) return;
        String c = String.valueOf(n);
        // The count follows the label, 4 px to its right.
        g.text(font, c, x + 1 + Modules.smallCapsWidth(font, s) + 4, y + 1,
                SpaceBackground.argb(110, LABEL), false);
    }

    private void tile(GuiGraphicsExtractor g, DailyShop.Item it, int x, int y, int w, int h,
            boolean hv, boolean on, long now, boolean lifted, boolean grey) {
        GlassKit.card(g, x, y, w, h, hv, on);

        boolean own = has(it), wear = own && wearing(it);
        // Small tiles use a tighter layout.
        boolean compact = h < 60 || w < 64;
        // A lifted tile fades, off-offer tiles fade further.
        int a = lifted ? 120 : grey ? (hv || on ? 150 : 105) : (hv || on ? 255 : 215);

        // Greyed tiles return early, so no badge, price or wheel place is drawn on them.
        if (grey) {
            // Out of the offer: dimmed, no price.
            Glass.tint(g, x, y, w, h, 6, SpaceBackground.argb(150, 0));
            Modules.smallCaps(g, font, fit(kindLabel(it), w - 12, true), x + 6, y + 5,
                    SpaceBackground.argb(90, LABEL), false);
            if (it.kind().equals("cape")) {
                // Current frame of the animated cape.
                AnimatedCape.Def d = AnimatedCape.byId(it.id());
                Identifier id = d == null ? null : AnimatedCape.frameId(d, now);
                // The cape frame is drawn at half alpha, and the label is shifted right past it.
                if (id != null) g.blit(RenderPipelines.GUI_TEXTURED, id,
                        x + 6, y + 15, 1, 1, 10, 16, 10, 16, 64, 32, 0x80FFFFFF);
                g.text(font, fitPlain(it.label(), w - 29), x + 21, y + 18,
                        SpaceBackground.argb(a, TEXT), false);
            } else {
                g.text(font, fitPlain(it.label(), w - 12), x + 6, y + 18,
                        SpaceBackground.argb(a, TEXT), false);
            }
            // Owned / not today mark.
            String nt = has(it) ? "owned" : "not today";
            // The mark's width is capped at the tile width less 10.
            int nw = Math.min(w - 10, Modules.smallCapsWidth(font, nt) + 10);
            int by = y + h - 14;
            Glass.tint(g, x + 5, by, nw, 10, 5, SpaceBackground.argb(45, 0xFFFFFF));
            Modules.smallCaps(g, font, fit(nt, nw - 8, true), x + 10, by + 2,
                SpaceBackground.argb(120, LABEL), false);
            // Skips the price row that offer tiles get.
            return;
        }

        // Kind label top left, limited badge top right.
        int badgeW = 0;
        int top = compact ? 5 : 6;
        // The limited badge is right-aligned near the top corner.
        if (it.limited()) {
            badgeW = Modules.smallCapsWidth(font, "limited") + 8;
            int bx = x + w - 5 - badgeW, by = y + top - 2;
            Glass.tint(g, bx, by, badgeW, 10, 5, SpaceBackground.argb(hv || on ? 70 : 50, 0xFFFFFF));
            Glass.draw(g, bx, by, badgeW, 10, 5, 0, -1, 1.0F, 0.8F);
            Modules.smallCaps(g, font, "limited", bx + 4, by + 2,
                    SpaceBackground.argb(a, TEXT), false);
        }
        // The kind label gives up room for the badge and a 4-px gap.
        Modules.smallCaps(g, font, fit(kindLabel(it), w - 12 - badgeW - (badgeW > 0 ? 4 : 0), true),
                x + 6, y + top, SpaceBackground.argb(hv || on ? 200 : 150, LABEL), false);

        int lx = x + 6, lw = w - 12;
        int ly = y + (compact ? 17 : 22);

        if (it.kind().equals("cape")) {
            AnimatedCape.Def d = AnimatedCape.byId(it.id());
            Identifier id = d == null ? null : AnimatedCape.frameId(d, now);
            // The cape thumbnail doubles in size on full tiles.
            int s = compact ? 1 : 2;
            int tw = 10 * s, th = 16 * s, ty = y + (compact ? 15 : 19);
            // Dark backing behind the thumbnail.
            Glass.tint(g, lx - 1, ty - 1, tw + 2, th + 2, 2, SpaceBackground.argb(60, 0));
            if (id != null) g.blit(RenderPipelines.GUI_TEXTURED,
                    id, lx, ty, 1, 1, tw, th, 10, 16, 64, 32, 0xFFFFFFFF);
            // The name moves right past the thumbnail and its 5-px gap.
            lx += tw + 5; lw -= tw + 5;
            g.text(font, fitPlain(it.label(), lw), lx, compact ? ly + 1 : ly,
                    SpaceBackground.argb(a, TEXT), true);
            if (!compact) Modules.smallCaps(g, font, fit(wear ? "wearing" : own ? "owned" : "animated", lw, true), lx, y + 34,
                    SpaceBackground.argb(150, LABEL), false);
        } else {
            g.text(font, fitPlain(it.label(), lw), lx, ly,
                    SpaceBackground.argb(a, TEXT), true);
            if (!compact) {
                String sub;
                if (it.kind().equals("emote")) {
                    Emotes.Def d = Emotes.byId(it.id());
                    // Locale.ROOT keeps the decimal point a dot, for example "2.5 s".
                    sub = d == null ? "" : String.format(Locale.ROOT, "%.1f s", d.dur);
                } else {
                    sub = wear ? "wearing" : own ? "owned" : "cosmetic";
                }
                Modules.smallCaps(g, font, fit(sub, lw, true), lx, y + 34,
                    SpaceBackground.argb(150, LABEL), false);
            }
        }

        // Bottom row, price or owned. Kept a line up on the compact tile
        // so the name does not collide with it.
        int by = y + h - (compact ? 11 : 13);
        if (own) {
            // Owned emotes show their place on the wheel.
            String s = wear ? "wearing" : "owned";
            if (it.kind().equals("emote")) {
                int at = placeOf(Emotes.byId(it.id()));
                // An owned emote with a wheel place shows "owned", a dot and the place from
                // WheelSlotPicker.place.
                if (at >= 0) s = "owned  \u00b7  " + WheelSlotPicker.place(at);
            }
            Modules.smallCaps(g, font, fit(s, w - 12, true), x + 6, by + 1,
                    SpaceBackground.argb(200, LABEL), false);
        } else {
            EmoteShopScreen.coin(g, x + 6, by + 1);
            // The price is dimmed to alpha 140 when the coins do not cover it.
            g.text(font, fitPlain(EmoteShopScreen.fmt(it.price()), w - 22), x + 6 + 10, by + 1,
                    SpaceBackground.argb(coins >= it.price() ? a : 140, TEXT), false);
        }
    }

    /**
     * The bottom bar: the action pill, and a line of state that is honest
     * about what the current selection can do.
     */
    private void bar(GuiGraphicsExtractor g, int mx, int my) {
        // The main pill is always at the left of the bar, at a fixed width.
        int bx = px() + P, by = barY(), bw = pillW();

        // With nothing selected, the bar shows only a usage hint.
        if (sel == null) {
            Modules.smallCaps(g, font, "pick a tile  \u00b7  double-click buys or uses it  \u00b7  drag an owned emote to equip it",
                    bx + 1, by + 4, SpaceBackground.argb(130, LABEL), false);
            return;
        }

        DailyShop.Item d = sel;
        boolean own = has(d), price = false;
        String label;
        boolean enabled;

        // The order of these branches matters: owned comes before the offer check, and a pending
        // buy comes before "launcher closed". An item mid-purchase therefore shows "buying" even
        // if the launcher has gone.
        if (own && d.kind().equals("emote")) {
            // Owned emotes play, in a world only. Equip is the pill beside this one.
            label = "play"; enabled = minecraft.player != null;
        } else if (own) {
            // Cosmetics and capes are worn from here.
            label = wearing(d) ? "take off" : "wear"; enabled = true;
        } else if (!inOffer(d)) {
            // Not for sale until it is in the offer.
            label = "not today"; enabled = false;
        } else if (d.shopId().equals(pendingId)) {
            label = "buying \u2026"; enabled = false;
        } else if (!alive) {
            label = "launcher closed"; enabled = false;
        } else if (coins < d.price()) {
            label = "not enough coins"; enabled = false;
        } else {
            label = "buy"; price = true; enabled = true;
        }

        // Hovering under an open chooser must not light up.
        boolean hv = enabled && in(mx, my, bx, by, bw, PILL_H)
                && !(picker.isOpen() && inChooser(mx, my));

        // The corner radius is the smaller of 7 and half the pill height.
        if (enabled) Glass.tint(g, bx, by, bw, PILL_H, Math.min(7, PILL_H / 2),
                SpaceBackground.argb(hv ? 70 : 45, 0xFFFFFF));
        GlassKit.button(g, bx, by, bw, PILL_H, hv, enabled);
        // Disabled pills use alpha 160 and the label colour.
        int col = SpaceBackground.argb(enabled ? (hv ? 255 : 235) : 160, enabled ? 0xFFFFFF : LABEL);

        if (price) {
            String ps = EmoteShopScreen.fmt(d.price());
            // The total width of the label, an 8-px gap, the 7-px coin, a 3-px gap and the price,
            // used to centre the group in the pill.
            int tw = Modules.smallCapsWidth(font, label) + 8 + 7 + 3 + font.width(ps);
            int tx = bx + (bw - tw) / 2;
            Modules.smallCaps(g, font, label, tx, by + 4, col, false);
            tx += Modules.smallCapsWidth(font, label) + 8;
            EmoteShopScreen.coin(g, tx, by + 4);
            g.text(font, ps, tx + 10, by + 4, col, false);
        } else {
            // Other labels are trimmed to the pill's width less 8 and centred.
            String l = fit(label, bw - 8, true);
            Modules.smallCaps(g, font, l, bx + (bw - Modules.smallCapsWidth(font, l)) / 2,
                    by + 4, col, false);
        }

        // The state line starts after the main pill, or after the equip pill when that is shown.
        int sx = bx + bw + 8;
        if (equipShown()) {
            int ex = equipX(), ew = equipW();
            String el = equipLabel();
            boolean eh = in(mx, my, ex, by, ew, PILL_H)
                    && !(picker.isOpen() && inChooser(mx, my));
            GlassKit.button(g, ex, by, ew, PILL_H, eh, picker.isOpen());
            Modules.smallCaps(g, font, el, ex + (ew - Modules.smallCapsWidth(font, el)) / 2,
                    by + 4, SpaceBackground.argb(eh || picker.isOpen() ? 255 : 230, 0xFFFFFF), false);
            sx = ex + ew + 8;
        }

        // The line after: fresh feedback for this item, then state, then why.
        long age = System.currentTimeMillis() - statusAt;
        String st; int sc;
        // Fresh feedback wins, but only for the item it was about: for 6 s after a success and 9 s
        // after a failure.
        if (d.shopId().equals(statusId) && age < (statusOk ? 6000 : 9000)) {
            st = statusText;
            sc = SpaceBackground.argb(statusOk ? 240 : 220, TEXT);
        } else if (own && d.kind().equals("emote")) {
            int at = placeOf(Emotes.byId(d.id()));
            // An owned emote with no wheel place just reads "owned".
            st = at < 0 ? "owned" : WheelSlotPicker.where(at);
            sc = SpaceBackground.argb(170, LABEL);
        } else if (own) {
            st = wearing(d) ? "wearing" : "owned";
            sc = SpaceBackground.argb(170, LABEL);
        } else if (!inOffer(d)) {
            st = "not in today's offer  \u00b7  comes back in the daily shop";
            sc = SpaceBackground.argb(150, LABEL);
        } else if (!alive) {
            st = "buying needs the no way launcher";
            sc = SpaceBackground.argb(130, LABEL);
        } else {
            int p = d.price();
            // Shows the balance after buying, or the shortfall. With 500 coins and a price of 320,
            // the line reads "180 left after".
            st = coins >= p ? EmoteShopScreen.fmt(coins - p) + " left after"
                    : EmoteShopScreen.fmt(p - coins) + " missing";
            sc = SpaceBackground.argb(150, LABEL);
        }
        String head = d.label() + "  \u00b7  ";
        int right = px() + pw() - P;
        // The item name is trimmed first. The state text then gets whatever width remains up to
        // the panel's right padding.
        head = fitPlain(head, right - sx);
        g.text(font, head, sx, by + 4, SpaceBackground.argb(230, TEXT), false);
        sx += font.width(head);
        Modules.smallCaps(g, font, fit(st, right - sx, true), sx, by + 4, sc, false);
    }

    private void tooltip(GuiGraphicsExtractor g, DailyShop.Item it, int mx, int my, long now) {
        // Each line is {text, style, alpha}. Style "t" is plain shadowed text, and "s" is small
        // caps. The alpha string is parsed when drawing.
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[] { it.label(), "t", "255" });
        lines.add(new String[] { it.kind() + "  \u00b7  " + kindLabel(it), "s", "170" });
        if (it.kind().equals("emote")) {
            Emotes.Def d = Emotes.byId(it.id());
            if (d != null) lines.add(new String[] { String.format(Locale.ROOT, "%.1f s", d.dur),
                    "s", "170" });
        }
        lines.add(new String[] { "price  " + EmoteShopScreen.fmt(it.price())
                + " coins", "s", "220" });
        if (has(it)) {
            lines.add(new String[] { wearing(it) ? "owned  \u00b7  wearing" : "owned", "s", "220" });
            // Where an owned emote sits on the wheel.
            if (it.kind().equals("emote")) {
                int at = placeOf(Emotes.byId(it.id()));
                if (at >= 0) lines.add(new String[] {
                        "on the wheel  \u00b7  page " + (at / EmoteSlots.PER + 1)
                        + "  \u00b7  slot " + (at % EmoteSlots.PER + 1), "s", "200" });
            }
        } else {
            // Unowned items show the balance after buying, or how many coins are missing.
            lines.add(new String[] { coins >= it.price()
                    ? EmoteShopScreen.fmt(coins - it.price()) + " left after buying"
                    : EmoteShopScreen.fmt(it.price() - coins) + " coins missing", "s", "170" });
        }
        // The "not in today's offer" note is added only when the item is neither in the offer nor
        // owned.
        if (!inOffer(it) && !has(it))
            lines.add(new String[] { "not in today's offer  \u00b7  comes back in the daily shop",
                    "s", "200" });
        if (it.limited()) {
            int[] d = DailyShop.civil(offer.epochDay());
            StringBuilder days = new StringBuilder();
            for (int day : DailyShop.limitedDays(it.id(), d[0], d[1]))
                days.append(days.length() == 0 ? "" : " & ").append(day).append('.');
            lines.add(new String[] { "limited  \u00b7  2 days a month  \u00b7  this month " + days,
                    "s", "230" });
        }
        lines.add(new String[] { "new offer in " + countdown(now), "s", "140" });

        int w = 0;
        for (String[] l : lines)
            w = Math.max(w, l[1].equals("t") ? font.width(l[0]) : Modules.smallCapsWidth(font, l[0]));
        // Each line is 10 px tall, plus 8 px of padding.
        w += 12; int h = lines.size() * 10 + 8;

        // Emotes and cosmetics get a hologram preview beside the tip, in a world only.
        Emotes.Def pd = it.kind().equals("emote") ? Emotes.byId(it.id())
                : it.kind().equals("cosmetic") ? Wardrobe.byId(it.id()) : null;
        // The hologram preview is shown only in a world, and only for emotes and cosmetics that
        // resolve to a def.
        boolean pv = pd != null && minecraft.player != null;
        // The preview box is 76 wide and at least 104 tall, or as tall as the tip if that is
        // taller.
        int pvW = 76, pvH = Math.max(h, 104);
        int tot = w + (pv ? pvW + 4 : 0);
        int toth = pv ? pvH : h;
        // The tip flips to the left of the cursor when it would overflow the right edge. With
        // width 400, mx 350 and tot 120, 480 > 398, so x = 220.
        int x = mx + 10 + tot > width - 2 ? Math.max(2, mx - 10 - tot) : mx + 10;
        // Kept at least 2 px inside the top and bottom edges.
        int y = Math.max(2, Math.min(my + 10, height - toth - 2));

        if (pv) {
            int bx = x + w + 4;
            GlassKit.tip(g, bx, y, pvW, pvH);
            int floor = y + pvH - 8;
            // The projector under the model.
            Holo.projector(g, bx + pvW / 2, floor, 0.9f);
            // Cosmetics clear the emote preview and go through Wardrobe.preview only.
            Emotes.preview(Wardrobe.is(pd) ? null : pd);
            Wardrobe.preview(pd);
            // When the model could not be drawn, the preview state is dropped.
            if (!EmoteShopScreen.holoModel(g, bx + 3, y + 4, bx + pvW - 3, y + pvH - 3,
                    floor, -24))
                Emotes.previewState = null;
        } else {
            Emotes.preview(null);
            Wardrobe.clearPreview();
            Emotes.previewState = null;
        }

        GlassKit.tip(g, x, y, w, h);
        int ly = y + 5;
        for (String[] l : lines) {
            // The alpha comes from the line's third field, and the colour from its style.
            int c = SpaceBackground.argb(Integer.parseInt(l[2]), l[1].equals("t") ? TEXT : LABEL);
            if (l[1].equals("t")) g.text(font, l[0], x + 6, ly, c, true);
            else Modules.smallCaps(g, font, l[0], x + 6, ly, c, false);
            ly += 10;
        }
    }

    // ------------------------------------------------------------- chooser

    private int placeOf(Emotes.Def d) { return picker.placeOf(d); }

    private static Emotes.Def chooserDefFor(DailyShop.Item i) {
        // Looked up by the item's id among emote defs. Any item without such a def gives null.
        return i == null ? null : Emotes.byId(i.id());
    }

    /** Open the chooser for a tile, on the side of the panel away from it. */
    private void openChooser(DailyShop.Item it) {
        // Items without an emote def open nothing.
        Emotes.Def d = chooserDefFor(it);
        if (d == null) return;
        picker.open(d);
        int[] r = rectOf(it);
        // Tiles on the left half get the chooser on the right.
        chRight = r == null || r[0] + r[2] / 2 < px() + pw() / 2;
    }

    private void closeChooser() {
        // Used on every path that dismisses the chooser: tab change, Escape, clicks, and reload.
        picker.close();
    }

    /** Current (x, y, w) of a tile's rect, for anchoring the chooser. */
    private int[] rectOf(DailyShop.Item it) {
        // Matched by shop id against the current layout. The returned y is in scrolled screen
        // space.
        for (Slot s : lay().slots())
            if (s.item().shopId().equals(it.shopId()))
                return new int[] { s.x(), s.y() - scroll, s.w() };
        return null;
    }

    /** The chooser's panel, in screen space, inside the shop's own panel. */
    private void placePicker() {
        // The room runs from just under the header down to a GAP above the bar.
        int top = py() + HEAD + 2, room = barY() - GAP - top;
        // Clamped to the picker's limits, so it can exceed the room in short windows.
        int h = Math.max(WheelSlotPicker.MIN_H, Math.min(WheelSlotPicker.MAX_H, room));
        int w = Math.min(WheelSlotPicker.W, pw() / 2 - P);
        // On the right side the offset is at least MIN_W, so a narrowed panel still keeps MIN_W of
        // space from the right padding.
        int x = chRight ? px() + pw() - P - Math.max(WheelSlotPicker.MIN_W, w)
                : px() + P;
        // Centred vertically in the room. If h is larger than the room, it starts at top.
        picker.bounds(x, top + Math.max(0, (room - h) / 2), w, h);
    }

    private boolean inChooser(double mx, double my) {
        // The bounds are placed first because input can arrive before a frame has positioned the
        // picker.
        placePicker();
        return picker.contains(mx, my);
    }

    private static String countdown(long now) {
        long s = DailyShop.untilReset(now) / 1000;
        // Renders hours:minutes:seconds. 3725 s gives "01:02:05".
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static void cross(GuiGraphicsExtractor g, int x, int y, int c) {
        // Draws a 6x6 X, one pixel per step along each diagonal.
        for (int i = 0; i < 6; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, c);
            g.fill(x + 5 - i, y + i, x + 6 - i, y + i + 1, c);
        }
    }

    private String fitPlain(String t, int max) {
        // No width leaves nothing to show.
        if (max <= 0) return "";
        if (font.width(t) <= max) return t;
        while (t.length() > 1 && font.width(t + "..") > max) t = t.substring(0, t.length() - 1);
        // Characters are cut until the text plus ".." fits, keeping at least one character, so a
        // very narrow max can still overflow.
        return t + "..";
    }

    private String fit(String t, int max, boolean sc) {
        if (max <= 0) return "";
        // Same trimming as fitPlain, but measured in small caps.
        if (Modules.smallCapsWidth(font, t) <= max) return t;
        while (t.length() > 1 && Modules.smallCapsWidth(font, t + "..") > max) t = t.substring(0, t.length() - 1);
        return t + "..";
    }

    // ---------------------------------------------------------------- input

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        // Only the left button is handled here, and only once an offer exists.
        if (e.button() != 0 || offer == null) return super.mouseClicked(e, dbl);
        // Each press starts with no pressed tile and no drag.
        tilePress = null; tileDrag = false;

        // The chooser is a layer on top, everything underneath waits.
        if (picker.isOpen() && inChooser(mx, my))
            return picker.mouseClicked(mx, my);

        int y = py();
        // Closing and tab clicks come before tiles because the header lies outside the tile clip.
        if (in(mx, my, closeX(), y + 6, 14, 14)) { onClose(); return true; }
        for (int t = 0; t < 2; t++)
            if (in(mx, my, tabX(t), y + 6, tabW(t), 14)) { setTab(t == 1); return true; }

        int ti = tileAt(mx, my);
        if (ti >= 0) {
            // Any press on a tile selects it.
            sel = lay().slots().get(ti).item();
            // Press, do not drag yet. A real drag starts on move.
            tilePress = sel;
            pressX = mx;
            pressY = my;
            // An open chooser follows the new selection, or closes if the new item is not an owned
            // emote.
            if (picker.isOpen()) {
                if (isOwnedEmote(sel)) openChooser(sel);
                else closeChooser();
            }
            // A double-click clears the press so no drag starts, then uses or buys the item.
            if (dbl) { tilePress = null; action(sel); }
            return true;
        }

        // The main pill acts on the selection. action() repeats the same guards as the pill.
        if (sel != null && in(mx, my, px() + P, barY(), pillW(), PILL_H)) {
            action(sel);
            return true;
        }
        // The equip pill toggles the chooser.
        if (equipShown() && in(mx, my, equipX(), barY(), equipW(), PILL_H)) {
            if (picker.isOpen()) closeChooser();
            else openChooser(sel);
            return true;
        }
        // A click on empty space closes the chooser and is consumed.
        if (picker.isOpen()) { closeChooser(); return true; }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (e.button() == 0) {
            // A drag the picker owns comes first.
            if (picker.mouseDragged(e.x(), e.y())) return true;
            if (tilePress != null) {
                // Only owned emotes can be dragged, once the cursor has moved more than 5 px from
                // the press. A drag from any other tile is absorbed.
                if (!tileDrag && Math.hypot(e.x() - pressX, e.y() - pressY) > 5
                        && isOwnedEmote(tilePress)) {
                    tileDrag = true;
                    openChooser(tilePress);
                }
                // The drag is consumed while a tile is pressed, even before the threshold is
                // reached.
                return true;
            }
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (e.button() == 0) {
            // The bounds are updated so the release is hit-tested against where the chooser is
            // now.
            placePicker();
            if (picker.mouseReleased(e.x(), e.y())) return true;
            if (tilePress != null) {
                boolean drag = tileDrag;
                tilePress = null;
                tileDrag = false;
                // Releasing a real drag drops the emote at the cursor. A plain click release falls
                // through.
                if (drag) { picker.drop(e.x(), e.y()); return true; }
            }
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The wheel scrolls the chooser first, but only when the cursor is inside it and the
        // picker takes the event.
        if (picker.isOpen() && inChooser(mx, my) && picker.mouseScrolled(mx, my, sy)) return true;
        int ms = maxScroll();
        if (ms > 0 && sy != 0) {
            // Each notch moves 24 px whatever the delta's size. A positive sy scrolls toward the
            // top.
            scroll = Math.max(0, Math.min(ms, scroll - (int) Math.signum(sy) * 24));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private void setTab(boolean owned) {
        // Switching to the current tab does nothing, so scroll and selection are kept.
        if (ownedTab == owned) return;
        ownedTab = owned;
        // The scroll, the selection and the chooser all reset because the other tab has a
        // different grid.
        scroll = 0;
        sel = null;
        closeChooser();
    }

    /** Dev bridge: scroll to the end with "end", or to a pixel offset. */
    void devScroll(String v) {
        // Builds the layout first so maxScroll matches it. Values other than "end" must parse as
        // integers.
        lay();
        scroll = v.equals("end") ? maxScroll() : Math.max(0, Math.min(maxScroll(), Integer.parseInt(v)));
    }

    /**
     * Goes through the same resets as a tab click.
     */
    void devTab(boolean owned) { setTab(owned); }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Escape first cancels an open chooser or a drag. Only otherwise does it reach Screen's
        // own handling.
        if (e.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && (picker.isOpen() || tileDrag)) {
            closeChooser();
            tilePress = null;
            tileDrag = false;
            return true;
        }
        // Enter and keypad Enter act like the main pill.
        if ((e.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER
                || e.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) && sel != null) {
            action(sel);
            return true;
        }
        return super.keyPressed(e);
    }

    /**
     * Dev bridge: select the offer item at an index, and optionally open
     * the chooser for it.
     */
    void devSelect(int index, boolean equip) {
        // The index is into offer.all(), not into the layout's slots.
        if (offer == null) reload();
        List<DailyShop.Item> all = offer.all();
        if (index < 0 || index >= all.size()) return;
        sel = all.get(index);
        // Refreshes before the ownership check so a fresh purchase counts.
        refresh();
        if (equip && isOwnedEmote(sel)) openChooser(sel);
        else closeChooser();
    }

    /** Dev bridge: slot index whose tooltip is forced, -1 for none. */
    static int devHover = -1;

    /**
     * devHover is static, so it is reset here to keep it from carrying over to the next instance.
     */
    @Override public void removed() {
        devHover = -1;
        // Pairs with HudHide.on() in added(), and clears any preview the tooltip left running.
        HudHide.off();
        Emotes.clearPreview();
        Wardrobe.clearPreview();
    }

    @Override public void added() { super.added(); HudHide.on(); }

    /**
     * Returns to the screen this one was opened from.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }

    /**
     * The game keeps running while the shop is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
