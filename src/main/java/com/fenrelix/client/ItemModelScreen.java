/*
 * Builds a client screen that lists every registry item except air, filters the list by a search
 * string and an "own only" chip, and lets one row at a time expand into a block of per-item
 * controls backed by the ItemModel store. The block method is the single geometry source: given a
 * graphics object it paints and records controls during rendering, and given null it only measures
 * the block height or, from layout, records controls for a click. Row positions come from each
 * entry's index in shown, plus the block height inserted under the expanded row, so scrolling, hit
 * testing and painting all rely on sel and selIdx staying in step with shown. Toggles and resets
 * save at once, slider drags save on release, and closing or removal clears the preview and saves
 * again.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.Items;

/**
 * The "Item Model" screen: a searchable, scrolling list of all items where
 * each row expands in place to that item's own sizes and, optionally, the
 * exact per-view sliders. The space right of the panel is left free for the
 * preview.
 */
public class ItemModelScreen extends Screen {
    /**
     * Colours for text and marks; SILVER has no alpha byte and is only used through
     * SpaceBackground.argb with an explicit alpha.
     */
    private static final int WHITE = 0xFFF5F5F7, NAME = 0xFFD8D9DD, GREY = 0xFF8E9097;
    private static final int LABEL = 0xB8F5F5F7, ARROW = 0x99F5F5F7, SILVER = 0xF4F5F8;
    /**
     * ROW is one list row's height, BAR the strip kept free for the scrollbar, LINE one slider
     * row's height, VAL_W the value text width, XB the side of the square reset button, and
     * SEARCH_H the height of both the search field and the chip.
     */
    private static final int ROW = 22, PAD = 8, BAR = 6, LINE = 14, VAL_W = 30, XB = 9, SEARCH_H = 16;

    /** The size columns of the expanded block. */
    private static final String[] COL_KEYS = {"Size", "Hand size", "GUI size"};
    /**
     * Indexed in step with COL_KEYS and COL_TIPS by the three-column loop, so all three arrays
     * must keep the same order.
     */
    private static final String[] COL_LABELS = {"GROUND", "1ST PERSON", "INVENTORY"};
    private static final String[] COL_TIPS = {
            "Ground: size of this item when it lies on the ground",
            "1st person: size of this item in your hand",
            "Inventory: size of this item's icon in inventories and the hotbar",
    };
    /**
     * Indexed by the same f as ItemModel.FIELDS in the advanced loop, together with FIELD_SHORT,
     * so the order must match that array.
     */
    private static final String[] FIELD_LABELS = {"SCALE", "ROTATION X", "ROTATION Y", "ROTATION Z",
            "TRANSLATION X", "TRANSLATION Y", "TRANSLATION Z"};
    private static final String[] FIELD_SHORT = {"SIZE", "ROT X", "ROT Y", "ROT Z", "POS X", "POS Y", "POS Z"};
    /**
     * GROUND_KEYS sets the loop count, so GROUND_LABELS and GROUND_SHORT must be at least as long
     * and in the same order.
     */
    private static final String[] GROUND_KEYS = {"Spin speed", "Bob height", "Bob speed"};
    private static final String[] GROUND_LABELS = {"SPIN SPEED", "BOB HEIGHT", "BOB SPEED"};
    private static final String[] GROUND_SHORT = {"SPIN", "BOB H", "BOB SPD"};
    /**
     * Appended to every column tooltip; the leading newline separates it from the column text.
     */
    private static final String GREY_NOTE = "\nGrey value = follows the global Item Model setting";

    /** Control kinds. */
    private static final int K_OWN = 0;
    private static final int K_SLIDER = 1;
    private static final int K_RESET = 2;
    private static final int K_ADV = 3;
    private static final int K_RESET_ITEM = 4;
    private static final int K_PREV = 5;
    private static final int K_NEXT = 6;
    private static final int K_SINGLE = 7;
    /**
     * K_TIP areas only feed hover tooltips: mouseClicked skips them and press ignores them.
     */
    private static final int K_TIP = 8;

    /**
     * The screen restored by onClose.
     */
    private final Screen parent;

    /** Every registry item except air. */
    private List<Entry> all;

    /**
     * The filtered entries, items with own settings first. Row positions are
     * derived from this list, with the expanded row's block height inserted
     * right below it.
     */
    private List<Entry> shown = new ArrayList<>();
    /**
     * Controls of the expanded block in draw order, rebuilt per frame by
     * {@link #list} and on clicks by {@link #layout}; tooltips and clicks
     * read this list.
     */
    private final List<Ctl> ctls = new ArrayList<>();
    /**
     * Recreated on every init; its responder writes query and refilters.
     */
    private EditBox box;
    /**
     * query survives a re-init because init copies it back into the new box; selectId is consumed
     * by the first init.
     */
    private String query = "", selectId;
    /**
     * When set, shown keeps only items for which ItemModel.custom is true.
     */
    private boolean ownOnly;
    /**
     * Kept across expands, so every item opens in the same basic or advanced mode.
     */
    private boolean adv;
    /**
     * Index into ItemModel.VIEWS, kept in range by floorMod in advanced and by modular stepping in
     * press.
     */
    private int view;
    /**
     * The expanded entry or null; selIdx is its index in shown or -1, and refilter, expand and
     * collapse always update the two together.
     */
    private Entry sel;
    private int selIdx = -1;
    /**
     * Pixels the list content is shifted up, held between 0 and maxScroll by clampScroll.
     */
    private int scroll;
    /**
     * Key of the slider being dragged, null when none; dragX and dragW are its track, i.e. the
     * control rectangle without its 4 px margin on each side.
     */
    private String drag;
    private int dragX, dragW;
    /** Row under the cursor; tooltip fallback for non-control hits. */
    private Entry hoverRow;

    public ItemModelScreen(Screen parent) {
        super(Component.literal("Item Model"));
        this.parent = parent;
    }

    /**
     * Opens with a row already expanded and with a caller-supplied search
     * string. The match is applied at init once the entries exist.
     */
    public static ItemModelScreen open(Screen parent, String selectId, String search) {
        ItemModelScreen s = new ItemModelScreen(parent);
        s.selectId = selectId;
        // A null search leaves the query empty.
        if (search != null) s.query = search;
        return s;
    }

    /** Opens with the advanced per-view editor expanded on {@code view}. */
    ItemModelScreen advanced(int view) {
        this.adv = true;
        // floorMod maps any int, including negatives, into the valid range, e.g. -1 becomes the
        // last view; returning this lets it chain after open.
        this.view = Math.floorMod(view, ItemModel.VIEWS.length);
        return this;
    }

    /** The game keeps running so the preview stays visible. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // geometry -------------------------------------------------------------

    private int px() {
        return PAD;
    }

    private int py() {
        return PAD;
    }

    private int pw() {
        // Screen width minus both pads, clamped to 80..300: width 200 gives 184, width 1000 gives
        // 300.
        return Math.max(80, Math.min(300, this.width - PAD * 2));
    }

    private int ph() {
        return this.height - PAD * 2;
    }

    private int ix() {
        return px() + 8;
    }

    private int iw() {
        return pw() - 16;
    }

    private int searchY() {
        // Leaves 24 px under the panel inset for the two header lines drawn at py()+8 and py()+19.
        return py() + 8 + 24;
    }

    private int top() {
        return searchY() + SEARCH_H + 6;
    }

    private int viewH() {
        // From the list top to the panel bottom less one PAD, never negative on tiny screens.
        return Math.max(0, py() + ph() - PAD - top());
    }

    /** Row/list content width: the scrollbar zone right of it stays empty. */
    private int lw() {
        return iw() - BAR;
    }

    private int chipW() {
        return this.font.width("Own only") + 14;
    }

    private int allW() {
        return this.font.width("All items") + 14;
    }

    private int allX() {
        // Right-aligns the "All items" button within the inner width.
        return ix() + iw() - allW();
    }

    private int allY() {
        return py() + 6;
    }

    /** Free area to the right of the panel: the preview spotlight lives here. */
    private double freeX() {
        // Simplifies to (px() + pw()) / width, the panel's right edge as a fraction of the screen
        // width: 8 + 300 over 1000 gives 0.308.
        return (double) (px() + pw() + this.width) / this.width - 1.0;
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open test, so a point on a shared edge, such as between the two halves of the view
        // selector, matches only one rectangle.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    protected void init() {
        // build runs once per screen object, so a re-init after a resize keeps the entries,
        // selection and scroll.
        if (all == null) build();
        // Leaves room for the Own only chip plus a 4 px gap, with at least 20 px for the field.
        box = new EditBox(this.font, ix(), searchY(), Math.max(20, iw() - chipW() - 4), SEARCH_H,
                Component.literal("search"));
        box.setHint(Component.literal("Search items ..."));
        box.setMaxLength(60);
        // The value is set before the responder is attached, so restoring it does not refilter;
        // the explicit call below does that once.
        box.setValue(query);
        box.setResponder(v -> {
            query = v;
            refilter();
        });
        addRenderableWidget(box);
        refilter();
        // Matched by exact id in the filtered list, so the item only expands if the query keeps
        // it; selectId is cleared either way.
        if (selectId != null) {
            // One-shot: expand the requested item.
            for (Entry e : shown)
                if (e.id.equals(selectId)) {
                    expand(e);
                    break;
                }
            selectId = null;
        } else if (sel != null)
            // A re-init shows the preview of the chosen item again.
            ItemModelPreview.show(sel.item, freeX());
    }

    private void build() {
        all = new ArrayList<>();
        for (Item it : BuiltInRegistries.ITEM) {
            if (it == Items.AIR) continue;
            // The search text joins display name and id, lower-cased with the root locale, so a
            // query can match either.
            String id = ItemModel.id(it);
            String name = Component.translatable(it.getDescriptionId()).getString();
            all.add(new Entry(it, id, name, (name + " " + id).toLowerCase(Locale.ROOT)));
        }
    }

    private void refilter() {
        // Trimmed and lower-cased like low, so matching is a case-insensitive substring test; an
        // empty query matches all.
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Entry> own = new ArrayList<>(), rest = new ArrayList<>();
        for (Entry e : all) {
            if (!q.isEmpty() && !e.low.contains(q)) continue;
            boolean c = ItemModel.custom(e.id);
            if (ownOnly && !c) continue;
            (c ? own : rest).add(e);
        }
        // Items with own settings first, each group in registry order.
        own.addAll(rest);
        shown = own;
        selIdx = sel == null ? -1 : shown.indexOf(sel);
        // If filtering removed the expanded entry, collapsing also hides the preview.
        if (sel != null && selIdx < 0) collapse();
        clampScroll();
    }

    /** Expands an entry; when the old block sat above it, the new row keeps its place on screen. */
    private void expand(Entry e) {
        // oldBh is measured before sel changes, so it is the old block's height. Example: old
        // block 100 px at index 2, new row at index 5: the new row was 100 px lower, so scroll
        // drops by 100 and it stays put.
        int oldIdx = selIdx, oldBh = blockH();
        sel = e;
        selIdx = shown.indexOf(e);
        if (oldIdx >= 0 && oldIdx < selIdx) scroll -= oldBh;
        clampScroll();
        // Shows the preview first, then scrolls the new block into view.
        ItemModelPreview.show(e.item, freeX());
        ensureVisible();
    }

    private void collapse() {
        sel = null;
        selIdx = -1;
        // A null item hides the preview.
        ItemModelPreview.show(null, 0);
        clampScroll();
    }

    private void ensureVisible() {
        if (selIdx < 0) return;
        // y0 is the header's content y, y1 the block's bottom edge.
        int bh = blockH(), y0 = rowY(selIdx, bh), y1 = y0 + ROW + bh;
        // Example: viewH 200, y0 440, block 150, so y1 612; at scroll 300 the bottom is off-screen
        // and scroll becomes min(440, 412) = 412, keeping the header visible too.
        if (y1 - scroll > viewH()) scroll = Math.min(y0, y1 - viewH()); // show the block
        // Runs second, so the header wins when the block is taller than the view.
        if (y0 < scroll) scroll = y0; // header on top
        clampScroll();
    }

    private int blockH() {
        // Measures by running block without graphics or an output list; the height depends on adv,
        // view and the ground view, so it is recomputed rather than cached.
        return sel == null ? 0 : block(null, sel, 0, 0, lw(), -1, -1, null);
    }

    private int rowY(int i, int bh) {
        // Rows after the expanded one are pushed down by its block: selIdx 3, bh 120 puts row 4 at
        // 4 * 22 + 120 = 208.
        return i * ROW + (selIdx >= 0 && i > selIdx ? bh : 0);
    }

    private int contentH() {
        return shown.size() * ROW + blockH();
    }

    private int maxScroll() {
        return Math.max(0, contentH() - viewH());
    }

    private void clampScroll() {
        // The upper bound is applied first, so an empty or short list ends at 0.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    // paint ----------------------------------------------------------------

    /**
     * Over a world the panel is a tinted glass pane so the world stays
     * visible; without a world the default background is drawn first.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Without a world the default background goes under the panel.
        if (this.minecraft.level == null) {
            super.extractBackground(g, mx, my, dt);
            GlassKit.panel(g, px(), py(), pw(), ph());
            return;
        }
        Glass.tint(g, px(), py(), pw(), ph(), 10, SpaceBackground.argb(80, GlassKit.dark()));
        GlassKit.panel(g, px(), py(), pw(), ph());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        int x = ix(), w = iw(), aw = allW(), ax = allX(), ay = allY();
        // If the full title with its suffix does not fit in tw, only the fitted first part is
        // drawn.
        int tw = w - aw - 6; // title room: at least 6 px before the link
        String t1 = fit("Item Model", tw), t2 = " \u00b7 each item";
        g.text(this.font, t1, x, py() + 8, WHITE, false);
        if (this.font.width(t1 + t2) <= tw) g.text(this.font, t2, x + this.font.width(t1), py() + 8, GREY, false);
        g.text(this.font, fit("Changes show on the item in front of you", w), x, py() + 19, GREY, false);

        // ah also gates the global-sliders tooltip drawn after the list.
        boolean ah = in(mx, my, ax, ay, aw, 14);
        GlassKit.button(g, ax, ay, aw, 14, ah, false);
        g.text(this.font, "All items", ax + (aw - this.font.width("All items")) / 2, ay + 3, ah ? WHITE : GREY,
                false);

        int cw = chipW(), cx = ix() + iw() - cw, cy = searchY();
        boolean ch = in(mx, my, cx, cy, cw, SEARCH_H);
        GlassKit.button(g, cx, cy, cw, SEARCH_H, ch, ownOnly);
        g.text(this.font, "Own only", cx + (cw - this.font.width("Own only")) / 2, cy + 4,
                (ownOnly || ch) ? WHITE : GREY, false);

        // Draws the added widgets, i.e. the search field, after the header and chip.
        super.extractRenderState(g, mx, my, dt); // the search field
        list(g, mx, my);
        // Tooltips are suppressed while a slider is dragged.
        if (ah && drag == null) ModulePreview.tip(g, this.font,
                "Global sliders: used by every item that does not set its own value", null, mx, my, this.width,
                this.height, 190);
    }

    private void list(GuiGraphicsExtractor g, int mx, int my) {
        ctls.clear();
        hoverRow = null;
        // Clamped again because the block height can change between frames, e.g. after advanced
        // opens or closes.
        clampScroll();
        int x = ix(), w = lw(), top = top(), vh = viewH(), bh = blockH();
        boolean inList = in(mx, my, x, top, iw(), vh);
        // Coordinates outside the list become -1, so nothing highlights from a cursor over the
        // header.
        int hx = inList ? mx : -1, hy = inList ? my : -1; // hover only inside the list
        if (shown.isEmpty()) {
            String s = ownOnly ? "No item has own settings yet" : "No item found";
            g.text(this.font, fit(s, w), x + 4, top + 6, GREY, false);
            return;
        }
        // Clips rows that stick out past the top or bottom of the list area.
        g.enableScissor(x, top, x + iw(), top + vh);
        for (int i = firstRow(bh); i < shown.size(); i++) {
            int y = top + rowY(i, bh) - scroll;
            if (y >= top + vh) break;
            Entry e = shown.get(i);
            boolean open = e == sel;
            // An expanded row counts its block, so its block still draws when the header has
            // scrolled above the top.
            if (y + ROW + (open ? bh : 0) <= top) continue; // above the viewport
            boolean hot = in(hx, hy, x, y, w, ROW);
            if (hot) hoverRow = e;
            if (open) GlassKit.card(g, x, y, w, ROW + bh, false, true); // header + block: one slab
            else GlassKit.row(g, x, y + 1, w, ROW - 2, false, hot);
            // Icons draw with plain set, and finally resets it even if drawing throws.
            ItemModel.plain = true; // row icons draw with the plain model
            try {
                GroupScreen.icon(g, e.item, x + 3, y + 3);
            } finally {
                ItemModel.plain = false;
            }
            boolean own = ItemModel.custom(e.id);
            g.text(this.font, fit(e.name, w - 24 - 22), x + 24, y + 7, (hot || open) ? WHITE : NAME, false);
            g.text(this.font, open ? "\u2304" : "\u203a", x + w - 18, y + (open ? 4 : 7),
                    (hot || open) ? WHITE : ARROW, false);
            // Small silver mark for items with own settings.
            if (own) Glass.tint(g, x + w - 8, y + 9, 4, 4, 2, SpaceBackground.argb(235, SILVER));
            // Paints at screen coordinates and records the controls there, the same rectangles
            // layout builds for clicks.
            if (open) block(g, e, x, y + ROW, w, hx, hy, ctls);
        }
        g.disableScissor();
        int ch = contentH();
        if (ch > vh && vh > 0) {
            // Thumb length is vh/ch of the track, at least 12: vh 200, ch 800 gives 50; the long
            // cast keeps the offset product from overflowing.
            int bar = Math.max(12, vh * vh / ch);
            GlassKit.scrollbar(g, x + iw() - 3, top, vh,
                    (int) ((long) (vh - bar) * scroll / Math.max(1, maxScroll())), bar);
        }
        if (drag == null && inList) {
            // Tooltips read the recorded controls, falling back to the row's id.
            String tip = null;
            // The first recorded control with a tip wins, so reset buttons beat the column hover
            // areas recorded after them.
            for (Ctl c : ctls)
                if (c.tip != null && in(mx, my, c.x, c.y, c.w, c.h)) {
                    tip = c.tip;
                    break;
                }
            // Over a row or block area with no tip, the row's id is shown.
            if (tip == null && hoverRow != null) tip = hoverRow.id;
            if (tip != null) ModulePreview.tip(g, this.font, tip, null, mx, my, this.width, this.height, 190);
        }
    }

    /** The expanded block (without its header); also the layout source. */
    private int block(GuiGraphicsExtractor g, Entry e, int bx, int by, int bw, int mx, int my, List<Ctl> out) {
        // Insets 6 px per side and starts 4 px below the header; g null draws nothing, out null
        // records nothing, and the return value is always the block height.
        int x = bx + 6, w = bw - 12, y = by + 4;
        String id = e.id;

        // --- own settings switch ---------------------------------------
        boolean on = ItemModel.enabled(id);
        int cbx = x + w - 10;
        if (g != null) {
            sc(g, fitSc("OWN SETTINGS", w - 10 - 6), x, y + 2, LABEL);
            check(g, cbx, y + 1, 10, on, in(mx, my, cbx - 2, y - 1, 14, 14));
        }
        // The hit area is the 10 px box grown by 2 px on each side.
        add(out, K_OWN, null, cbx - 2, y - 1, 14, 14,
                "On: this item uses its own values below\nOff: they are kept but paused, the item looks like all others");
        // y accumulates each section's height, so the final y minus by is the block height.
        y += 15;
        if (g != null) GlassKit.line(g, x, y - 1, w);
        y += 3;

        // --- sizes: Ground / 1st person / Inventory ---------------------
        {
            // Column gap of 6 so the labels do not touch.
            int gap = 6, cw = Math.max(20, (w - 2 * gap) / 3);
            // Column width: w 270 gives (270 - 12) / 3 = 86.
            for (int c = 0; c < 3; c++) {
                int cx = x + c * (cw + gap);
                String key = COL_KEYS[c];
                int v = ItemModel.value(id, key);
                boolean own = ItemModel.own(id, key);
                // Reset button at the column's top right; the slider track is inset 4 px and its
                // centre sits 26 px below the labels.
                int rx = cx + cw - XB, ry = y + 10;
                int tx = cx + 4, tw = Math.max(4, cw - 8), ty = y + 26;
                // Also hot while this key is being dragged, so the slider stays lit with the
                // cursor off its track.
                boolean sHot = in(mx, my, tx - 4, ty - 6, tw + 8, 12) || key.equals(drag);
                if (g != null) {
                    sc(g, fitSc(COL_LABELS[c], cw), cx, y, LABEL);
                    // White marks an own value, grey the global one.
                    g.text(this.font, fit(v + ItemModel.unit(key), cw - XB - 3), cx, y + 11,
                            own ? WHITE : GREY, false);
                    xBtn(g, rx, ry, own, in(mx, my, rx, ry, XB, XB));
                    slider(g, tx, ty, tw, key, v, sHot);
                }
                add(out, K_RESET, key, rx, ry, XB, XB, "Back to the global value");
                add(out, K_SLIDER, key, tx - 4, ty - 6, tw + 8, 12, null);
                add(out, K_TIP, key, cx, y - 1, cw, 35,
                        COL_TIPS[c] + GREY_NOTE);
            }
            // 36 px fits the label, the value line and the slider.
            y += 36;
        }
        if (g != null) GlassKit.line(g, x, y - 1, w);
        y += 3;

        // --- advanced toggle + reset ------------------------------------
        {
            // The arrow shows whether the advanced section is open.
            String a = "Advanced " + (adv ? "\u2304" : "\u203a");
            int aw = this.font.width(a) + 4;
            String r = "Reset item";
            int rw = this.font.width(r) + 10, rbx = x + w - rw;
            if (g != null) {
                boolean ah = in(mx, my, x - 2, y, aw, 13);
                g.text(this.font, a, x, y + 3, (ah || adv) ? WHITE : LABEL, false);
                boolean rh = in(mx, my, rbx, y, rw, 13);
                GlassKit.button(g, rbx, y, rw, 13, rh);
                g.text(this.font, r, rbx + 5, y + 3, rh ? WHITE : NAME, false);
            }
            add(out, K_ADV, null, x - 2, y, aw, 13, "Exact size, rotation and position per view");
            add(out, K_RESET_ITEM, null, rbx, y, rw, 13, "Removes every own value of this item");
            y += 16;
        }

        if (adv) {
            // --- view selector -------------------------------------------
            int vw = Math.max(40, Math.min(120, w - Modules.smallCapsWidth(this.font, "VIEW") - 10));
            int vx = x + w - vw;
            if (g != null) {
                sc(g, "VIEW", x, y + 3, LABEL);
                // Left half steps back, right half forward; the right half takes the extra pixel
                // of an odd width.
                boolean lh = in(mx, my, vx, y, vw / 2, 13), rh = in(mx, my, vx + vw / 2, y, vw - vw / 2, 13);
                GlassKit.button(g, vx, y, vw, 13, lh || rh);
                g.text(this.font, "\u2039", vx + 5, y + 3, lh ? WHITE : ARROW, false);
                g.text(this.font, "\u203a", vx + vw - 8, y + 3, rh ? WHITE : ARROW, false);
                String vl = fit(ItemModel.VIEW_LABELS[view], vw - 26);
                g.text(this.font, vl, vx + (vw - this.font.width(vl)) / 2, y + 3, WHITE, false);
            }
            add(out, K_PREV, null, vx, y, vw / 2, 13, "Which view the sliders below change");
            add(out, K_NEXT, null, vx + vw / 2, y, vw - vw / 2, 13, "Which view the sliders below change");
            y += 17;

            ItemDisplayContext v = ItemModel.VIEWS[view];
            // --- the fields for this view ------------------------------------
            for (int f = 0; f < ItemModel.FIELDS.length; f++)
                y = sliderRow(g, id, x, y, w, ItemModel.key(v, ItemModel.FIELDS[f]), FIELD_LABELS[f],
                        FIELD_SHORT[f], mx, my, out);
            // --- ground-only animation extras --------------------------------
            if (v == ItemDisplayContext.GROUND) {
                // Only the ground view adds the three animation sliders and the one-per-stack
                // checkbox.
                for (int k = 0; k < GROUND_KEYS.length; k++)
                    y = sliderRow(g, id, x, y, w, GROUND_KEYS[k], GROUND_LABELS[k], GROUND_SHORT[k], mx, my, out);
                y = singleRow(g, id, x, y, w, mx, my, out);
            }
        }
        // Adds a 2 px bottom margin and returns the height relative to by.
        return y + 2 - by;
    }

    /** One slider row; uses the short label when the full one does not fit. */
    private int sliderRow(GuiGraphicsExtractor g, String id, int x, int y, int w, String key, String label,
            String shortLabel, int mx, int my, List<Ctl> out) {
        // The label takes 34% of w, at most 78: w 258 gives 87, capped to 78. The track ends
        // before the value text and the reset button, at least 10 px long.
        int labW = Math.min(78, w * 34 / 100), sx = x + labW + 8;
        int ex = x + w - XB - 3 - VAL_W - 6, sw = Math.max(10, ex - sx);
        int v = ItemModel.value(id, key);
        boolean own = ItemModel.own(id, key);
        int rx = x + w - XB, cy = y + 7;
        if (g != null) {
            // Switches to the short label when the full one in small caps is wider than labW.
            String l = Modules.smallCapsWidth(this.font, label) <= labW ? label : shortLabel;
            sc(g, fitSc(l, labW), x, y + 3, LABEL);
            slider(g, sx, cy, sw, key, v, in(mx, my, sx - 4, cy - 6, sw + 8, 12) || key.equals(drag));
            String vs = fit(v + ItemModel.unit(key), VAL_W);
            // Value text is right-aligned 3 px left of the reset button.
            g.text(this.font, vs, rx - 3 - this.font.width(vs), y + 3, own ? WHITE : GREY, false);
            xBtn(g, rx, y + 2, own, in(mx, my, rx, y + 2, XB, XB));
        }
        add(out, K_RESET, key, rx, y + 2, XB, XB, "Back to the global value");
        add(out, K_SLIDER, key, sx - 4, cy - 6, sw + 8, 12, null);
        return y + LINE;
    }

    /** One-per-stack checkbox; values are 1/0. */
    private int singleRow(GuiGraphicsExtractor g, String id, int x, int y, int w, int mx, int my, List<Ctl> out) {
        // The checkbox sits 8 px left of where a slider track would end.
        int ex = x + w - XB - 3 - VAL_W - 6, cbx = ex - 8, rx = x + w - XB;
        // Stored as an int; any non-zero value counts as on.
        boolean on = ItemModel.value(id, "single") != 0, own = ItemModel.own(id, "single");
        if (g != null) {
            // The label may run up to 6 px before the checkbox.
            int lw = cbx - x - 6;
            String l = Modules.smallCapsWidth(this.font, "ONE MODEL PER STACK") <= lw ? "ONE MODEL PER STACK"
                    : "ONE PER STACK";
            sc(g, fitSc(l, lw), x, y + 3, LABEL);
            check(g, cbx, y + 2, 10, on, in(mx, my, cbx - 2, y, 14, 14));
            String vs = on ? "On" : "Off";
            g.text(this.font, vs, rx - 3 - this.font.width(vs), y + 3, own ? WHITE : GREY, false);
            xBtn(g, rx, y + 2, own, in(mx, my, rx, y + 2, XB, XB));
        }
        add(out, K_SINGLE, "single", cbx - 2, y, 14, 14,
                "On the ground a stack shows as one model instead of several");
        add(out, K_RESET, "single", rx, y + 2, XB, XB, "Back to the global value");
        return y + LINE;
    }

    // controls (one geometry path for click + hover)
    private static void add(List<Ctl> out, int kind, String key, int x, int y, int w, int h, String tip) {
        // A null list records nothing, so measuring passes create no controls.
        if (out != null) out.add(new Ctl(kind, key, x, y, w, h, tip));
    }

    private void slider(GuiGraphicsExtractor g, int x, int cy, int w, String key, int v, boolean hot) {
        // r[0] is the minimum, r[1] the maximum; span is at least 1 so a flat range cannot divide
        // by zero.
        int[] r = ItemModel.range(key);
        float span = Math.max(1, r[1] - r[0]);
        if (r[0] < 0 && r[1] > 0) {
            // Zero has a different position per range: mark it so the
            // direction is readable.
            int zx = x + Math.round(w * (-r[0]) / span);
            g.fill(zx, cy - 4, zx + 1, cy + 4, 0x40FFFFFF);
        }
        // Knob position is the value's fraction of the range.
        GlassKit.slider(g, x, cy, w, (v - r[0]) / span, hot);
    }

    private void check(GuiGraphicsExtractor g, int x, int y, int s, boolean on, boolean hot) {
        // Hover amount comes from GlassKit for this box position.
        float hv = GlassKit.hover(x, y, hot);
        Glass.tint(g, x, y, s, s, 3, SpaceBackground.argb(on ? 110 : 80, GlassKit.dark()));
        Glass.draw(g, x, y, s, s, 3, hv, -1f, 1f, on ? 1.5f : 1.0f);
        // The tick is drawn only when on.
        if (on) Glass.check(g, x, y, s, SpaceBackground.argb(245, SILVER));
    }

    /** The small X that puts a setting back to the global value. */
    private void xBtn(GuiGraphicsExtractor g, int x, int y, boolean own, boolean hot) {
        GlassKit.button(g, x, y, XB, XB, hot);
        // The x glyph turns white when the value is own or hovered.
        g.text(this.font, "x", x + 2, y, (own || hot) ? WHITE : GREY, false);
    }

    private void sc(GuiGraphicsExtractor g, String alreadySc, int x, int y, int color) {
        // Expects text already in small caps, as fitSc returns.
        g.text(this.font, alreadySc, x, y, color, false);
    }

    private String fitSc(String s, int w) {
        // Converts first, then truncates, so width is measured on the glyphs actually drawn.
        return fit(Modules.toSmallCaps(s), w);
    }

    /** Truncates with an ellipsis. */
    private String fit(String s, int w) {
        // A non-positive width gives an empty string.
        if (w <= 0) return "";
        if (this.font.width(s) <= w) return s;
        // Cuts to the width minus the ellipsis, so the result with the ellipsis still fits.
        return this.font.plainSubstrByWidth(s, Math.max(0, w - this.font.width("\u2026"))) + "\u2026";
    }

    private void click() {
        // A sound failure is ignored so the click still takes effect.
        try {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        } catch (Exception ignored) {
        }
    }

    // input ----------------------------------------------------------------

    /** Lays the expanded block out as controls for a click. */
    private void layout() {
        ctls.clear();
        if (selIdx < 0) return;
        // Same y formula as list, so recorded rectangles match the painted ones; hover coordinates
        // are -1.
        int bh = blockH(), y = top() + rowY(selIdx, bh) - scroll + ROW;
        block(null, sel, ix(), y, lw(), -1, -1, ctls);
    }

    /** The entry row under (mx, my); null over the block or empty space. */
    private Entry rowAt(double mx, double my) {
        // Only ROW-high header rectangles are tested, so a point over the block returns null.
        int bh = blockH(), top = top(), vh = viewH();
        for (int i = firstRow(bh); i < shown.size(); i++) {
            int y = top + rowY(i, bh) - scroll;
            if (y >= top + vh) break;
            if (in(mx, my, ix(), y, lw(), ROW)) return shown.get(i);
        }
        return null;
    }

    /** The first row to look at: one before the first visible one. */
    private int firstRow(int bh) {
        // With no expanded row above, scroll / ROW is the first visible row. Past it, the block
        // height is subtracted: selIdx 2, bh 100, scroll 200 gives max(2, 100 / 22 = 4) = 4.
        int first = scroll / ROW;
        if (selIdx >= 0 && first > selIdx) first = Math.max(selIdx, (scroll - bh) / ROW);
        // One row back as a margin, never below 0.
        return Math.max(0, first - 1);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        // Only the left button is handled here.
        if (e.button() != 0) return super.mouseClicked(e, dbl);
        int cw = chipW(), cx = ix() + iw() - cw;
        // The chip shares the search field's row and height.
        if (in(mx, my, cx, searchY(), cw, SEARCH_H)) {
            ownOnly = !ownOnly;
            refilter();
            click();
            return true;
        }
        // Header link into the module's settings, placed right of the title.
        if (in(mx, my, allX(), allY(), allW(), 14)) {
            click();
            // Saves before opening the module settings, with this screen as their parent.
            ItemModel.save();
            this.minecraft.setScreen(new ModuleSettingsScreen(ItemModel.M, this));
            return true;
        }
        // Inside the list a click is consumed even when it hits nothing.
        if (in(mx, my, ix(), top(), iw(), viewH())) {
            // A control of the expanded block wins over rows underneath it.
            if (sel != null) {
                // Rebuilt at the current scroll, since the last frame's controls may be stale.
                layout();
                for (Ctl c : ctls)
                    if (c.kind != K_TIP && in(mx, my, c.x, c.y, c.w, c.h)) {
                        press(c, mx);
                        return true;
                    }
            }
            Entry hit = rowAt(mx, my);
            if (hit != null) {
                // Clicking the expanded header collapses it; any other row takes over the
                // expansion.
                if (hit == sel) collapse();
                else expand(hit);
                click();
            }
            return true;
        }
        return super.mouseClicked(e, dbl);
    }

    /** Routes a hit control: persisting actions save here, slider grabs just start a drag. */
    private void press(Ctl c, double mx) {
        // Only reached from mouseClicked when sel is non-null.
        String id = sel.id;
        switch (c.kind) {
            case K_OWN -> {
                ItemModel.enabled(id, !ItemModel.enabled(id));
                ItemModel.save();
            }
            case K_SLIDER -> {
                drag = c.key;
                // The stored track drops the 4 px margins added around it in the hit rectangle.
                dragX = c.x + 4;
                dragW = c.w - 8;
                dragTo(mx);
                // Returns before clampScroll and the sound; the drag saves on release.
                return; // saved on release
            }
            case K_RESET -> {
                ItemModel.clear(id, c.key);
                ItemModel.save();
            }
            case K_ADV -> {
                adv = !adv;
                // The block changed height, so it is scrolled back into view.
                ensureVisible();
            }
            case K_RESET_ITEM -> {
                ItemModel.reset(id);
                ItemModel.save();
            }
            case K_PREV -> {
                // Adding the length before subtracting keeps the result non-negative: with four
                // views, view 0 steps back to 3.
                view = (view + ItemModel.VIEWS.length - 1) % ItemModel.VIEWS.length;
                ensureVisible();
            }
            case K_NEXT -> {
                view = (view + 1) % ItemModel.VIEWS.length;
                ensureVisible();
            }
            case K_SINGLE -> {
                // Flips between 0 and 1, making the value own.
                ItemModel.set(id, "single", ItemModel.value(id, "single") != 0 ? 0 : 1);
                ItemModel.save();
            }
            default -> {
            } // K_TIP is hover-only
        }
        // Resets can remove the advanced rows' source values but the height is re-checked for
        // every action.
        clampScroll(); // the block may have changed its height
        click();
    }

    private void dragTo(double mx) {
        if (sel == null || drag == null) return;
        int[] r = ItemModel.range(drag);
        // Clamped to 0..1: dragX 100, dragW 80, mx 140 gives 0.5, and a range of 0..200 gives 100.
        double f = Math.max(0, Math.min(1, (mx - dragX) / (double) Math.max(1, dragW)));
        int v = r[0] + (int) Math.round(f * (r[1] - r[0]));
        // Skips the write when the value is unchanged and already own.
        if (v != ItemModel.value(sel.id, drag) || !ItemModel.own(sel.id, drag))
            ItemModel.set(sel.id, drag, v); // first touch also marks it as "own"
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // The drag follows the cursor even outside the slider.
        if (drag != null) {
            dragTo(e.x());
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // One save per drag, on release.
        if (drag != null) {
            drag = null;
            ItemModel.save();
            return true;
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Covers the full panel width; each wheel step moves 24 px, and a positive sy scrolls up.
        if (in(mx, my, px(), top(), pw(), viewH())) {
            scroll -= (int) Math.round(sy * 24);
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean charTyped(CharacterEvent e) {
        // Typed characters always go to the search box.
        if (box != null && getFocused() != box) setFocused(box);
        // With the box focused, the screen passes the character on to it.
        return super.charTyped(e);
    }

    @Override
    public void onClose() {
        // Clears the preview, resets plain and saves before returning to the parent.
        ItemModelPreview.clear();
        ItemModel.plain = false;
        ItemModel.save();
        this.minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // Repeats onClose's cleanup for any route that replaces this screen.
        ItemModelPreview.clear();
        ItemModel.plain = false;
        ItemModel.save();
        super.removed();
    }

    /** Item, id, display name and lower-case search text of one entry. */
    private record Entry(Item item, String id, String name, String low) {
    }

    /** One control or hover area of the expanded block. */
    private record Ctl(int kind, String key, int x, int y, int w, int h, String tip) {
    }

}
