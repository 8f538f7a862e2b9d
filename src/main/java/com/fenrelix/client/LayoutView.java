package com.fenrelix.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/**
 * Editor preview of the HUD boxes. Positions are kept in screen pixels (sw x sh) and drawn into
 * the region rx/ry/rw/rh, scaled by k().
 */
final class LayoutView {

    record Item(String id, String name, Modules.Module m) {
    }

    final int sw, sh;
    int rx, ry, rw, rh;
    String selected;
    // shift-multi-selection set. `selected` (the most recently clicked) always
    // counts as picked. Plain click replaces the set so every single-select
    // interaction collapses to a set of exactly one. Drag/arrows/scroll all
    // read group() below, so a 1-element group behaves like a single selection.
    final Set<String> picked = new LinkedHashSet<>();
    boolean dragging, resizing;
    private int rsMode, rsScale, rsW, rsH, rsX, rsY;
    private double grabX, grabY;
    // preview drag: per-item origin at mouse-down, so the whole SET moves by
    // the same delta (never snaps to the cursor / top-left).
    private final Map<String, int[]> dragStart = new HashMap<>();
    // shift-toggle OFF is deferred to mouse-UP so a shift-drag (move a group)
    // doesn't instantly remove the grabbed module. Holds the item to remove.
    private String toggleOff;
    private boolean moved;
    // rubber-band frame selection (dragging on EMPTY space). While framing,
    // `fx0..` is the anchor in SCREEN pixels (converted to scaled coords on
    // every drag); `frameBase` is the selection to keep when shift is held.
    private boolean framing;
    private double fx0, fy0, fx1, fy1;
    private final Set<String> frameBase = new LinkedHashSet<>();

    private static final int HANDLE = 6;

    private int[] editBtn(int[] b) {
        return new int[]{b[0], b[1] - 11, 9, 9};
    }

    private int[] offBtn(int[] b) {
        return new int[]{b[0] + 11, b[1] - 11, 9, 9};
    }

    private static boolean in(double px, double py, int[] r) {
        return px >= r[0] && px < r[0] + r[2] && py >= r[1] && py < r[1] + r[3];
    }

    private final Minecraft mc = Minecraft.getInstance();
    Consumer<Item> onEdit, onOff;

    // monochrome pixel cog for the hover edit button
    private static final String[] GEAR = {
            "...XXX...", ".X.XXX.X.", "..XXXXX..", "XXXX.XXXX", "XXX...XXX",
            "XXXX.XXXX", "..XXXXX..", ".X.XXX.X.", "...XXX..."};

    // small pixel pencil icon
    private static final String[] PENCIL = {
            "......XX.", ".....XXXX", "....XXXXX.", "...XXXXX..", "..XXXXX...",
            ".XXXXX....", ".XXXX.....", "XXX.......", "XX........"};

    LayoutView(int sw, int sh) {
        this.sw = sw;
        this.sh = sh;
    }

    void region(int rx, int ry, int rw) {
        this.rx = rx;
        this.ry = ry;
        this.rw = rw;
        // The region keeps the screen's aspect ratio. For example, sw=480, sh=270 and rw=240 give
        // rh=135.
        rh = Math.round(rw * (float) sh / sw);
    }

    float k() {
        // Preview pixels per screen pixel. For example, rw=240 and sw=480 give 0.5. Every mouse
        // coordinate is divided by this to get screen coordinates.
        return rw / (float) sw;
    }

    List<Item> items() {
        List<Item> l = new ArrayList<>();
        for (Modules.Module m : Modules.ALL)
            if (m.enabled && (m.id.equals("compass") || m.isHud()))
                l.add(new Item(m.id, m.name, m));
        return l;
    }

    int[] bounds(Item it) {
        if (it.id().equals("compass")) {
            CompassRenderer.Bounds b = CompassRenderer.bounds(CompassConfig.get(), sw, sh);
            return new int[]{b.x(), b.y(), b.width(), b.height()};
        }
        return Modules.bounds(it.m(), mc, sw, sh);
    }

    private void moveTo(Item it, double px, double py) {
        int[] b = bounds(it);
        // At least 1, so a box as wide or tall as the screen cannot cause a division by zero
        // below.
        int freeX = Math.max(1, sw - b[2]), freeY = Math.max(1, sh - b[3]);
        px = Math.max(0, Math.min(freeX, px));
        py = Math.max(0, Math.min(freeY, py));
        if (it.id().equals("compass")) {
            CompassConfig c = CompassConfig.get();
            // The compass stores posX in -100..100 (0 = centred) and posY in 0..100, while other
            // modules store 0..100 on both axes. For example, freeX=400 and px=200 give posX=0, or
            // o.x=50.
            c.posX = (px / freeX) * 200 - 100;
            c.posY = (py / freeY) * 100;
        } else {
            it.m().o.x = (px / freeX) * 100;
            it.m().o.y = (py / freeY) * 100;
        }
    }

    private Item find(String id) {
        for (Item i : items()) if (i.id().equals(id)) return i;
        return null;
    }

    Item current() {
        // Null when the selected id is no longer in items(), e.g. when that module has been
        // disabled.
        return selected == null ? null : find(selected);
    }

    // is this module part of the active move-group? (anchor OR any shift pick)
    private boolean isPicked(String id) {
        return picked.contains(id) || id.equals(selected);
    }

    // the set a move should act on. Single (nothing shift-picked) -> just the
    // current module.
    private List<Item> group() {
        List<Item> l = new ArrayList<>();
        for (Item it : items()) if (isPicked(it.id())) l.add(it);
        return l;
    }

    // bounding box {x0,y0,x1,y1} of a set
    private int[] box(List<Item> l) {
        // An empty list would return the MAX/MIN sentinels, so every caller passes a non-empty
        // group.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (Item it : l) {
            int[] b = bounds(it);
            x0 = Math.min(x0, b[0]);
            y0 = Math.min(y0, b[1]);
            x1 = Math.max(x1, b[0] + b[2]);
            y1 = Math.max(y1, b[1] + b[3]);
        }
        return new int[]{x0, y0, x1, y1};
    }

    /** Replace the pick set with a single module (plain-click semantics). */
    private void only(String id) {
        picked.clear();
        selected = id;
        if (id != null) picked.add(id);
    }

    String readout() {
        List<Item> g = group();
        if (g.size() > 1) {
            int[] b = box(g); // group bounding box
            return g.size() + " boxes   X " + b[0] + "  Y " + b[1] + "   (" + (b[2] - b[0]) + " x " + (b[3] - b[1]) + " px)";
        }
        Item it = current();
        if (it == null)
            return onEdit != null ? "Click a box to select it, shift + click for more"
                    : "Click a box to select it";
        int[] b = bounds(it);
        return it.name() + "   X " + b[0] + "  Y " + b[1] + "   (" + b[2] + " x " + b[3] + " px)";
    }

    void render(GuiGraphicsExtractor g, int mx, int my, boolean full) {
        float k = k();
        // The backdrop and centre crosshair are drawn only in the small preview, not in the
        // full-screen editor.
        if (!full) {
            g.fill(rx, ry, rx + rw, ry + rh, 0xcc050508);
            g.outline(rx, ry, rw, rh, 0x44ffffff);
            g.fill(rx + rw / 2, ry, rx + rw / 2 + 1, ry + rh, 0x14ffffff); // faint crosshair
            g.fill(rx, ry + rh / 2, rx + rw, ry + rh / 2 + 1, 0x14ffffff);
        }
        List<Item> items = items();
        boolean many = group().size() > 1;
        // hover is determined from the cursor, and the edit pill belongs to the
        // topmost hovered box so two overlapping boxes never both show it. The
        // hover zone reaches up over the button row above the box, so moving the
        // cursor toward the buttons keeps the popup open.
        String hovId = null;
        // Hover is only tracked in the full editor and not while framing. The zone is at least 32
        // px wide and reaches 13 px up over the button row.
        if (full && !framing)
            for (Item it : items) {
                int[] b = bounds(it);
                int x = rx + Math.round(b[0] * k), y = ry + Math.round(b[1] * k);
                // At least 2 px, so tiny boxes stay visible and clickable in the preview.
                int w = Math.max(2, Math.round(b[2] * k)), h = Math.max(2, Math.round(b[3] * k));
                if (mx >= x - 2 && mx < x + Math.max(w, 32) + 2 && my >= y - 13 && my < y + h + 2) hovId = it.id();
            }
        // with nothing hovered, the popup stays on the selected box
        if (hovId == null) hovId = selected;

        for (Item it : items) {
            int[] b = bounds(it);
            int x = rx + Math.round(b[0] * k), y = ry + Math.round(b[1] * k);
            int w = Math.max(2, Math.round(b[2] * k)), h = Math.max(2, Math.round(b[3] * k));
            boolean sel = it.id().equals(selected);
            boolean pk = isPicked(it.id());
            if (!full) {
                if (it.id().equals("compass")) g.fill(x, y, x + w, y + h, 0x55f5f5f7);
                else if (b[2] > 0) Modules.drawScaled(g, mc, it.m(), x, y, k); // exact glass pill
            }
            if (pk && full) g.fill(x, y, x + w, y + h, 0x18f5f5f7);     // tint only in GUI preview
            // border: strong = grouped/active, medium = hovered, faint = idle
            g.outline(x - 1, y - 1, w + 2, h + 2, pk ? 0xccf5f5f7 : (full && !it.id().equals(hovId)) ? 0x22ffffff : 0x55ffffff);
            // resize grip lights up when the cursor is on it (or mid-resize)
            if (full && b[2] > 12 && b[3] > 8 && (sel || (mx >= x - 2 && mx < x + w + 8 && my >= y - 2 && my < y + h + 8))) {
                boolean hc = (Math.abs(mx - (x + w)) <= HANDLE && Math.abs(my - (y + h)) <= HANDLE) || (resizing && sel);
                g.fill(x + w - 2, y + h - 2, x + w + 5, y + h + 5, hc ? 0xfff5f5f7 : 0xcc2b2b31);
                g.outline(x + w - 2, y + h - 2, 7, 7, hc ? 0xff000000 : 0xfff5f5f7);
            }
            // preview-only edit (cog) + off (x) buttons, ONLY for the hovered box:
            // a separate hit zone from the drag.
            if (full && it.id().equals(hovId)) {
                // Clamped at 0 so the buttons of a box at the top edge stay on screen.
                // mouseClicked applies the same clamp, so clicks match the drawn buttons.
                int ex = x, ey = Math.max(0, y - 12); // above the module
                // the hovered button gets a highlight and its icon turns white
                boolean hovE = mx >= ex && mx < ex + 10 && my >= ey && my < ey + 10;
                boolean hovX = mx >= ex + 12 && mx < ex + 22 && my >= ey && my < ey + 10;
                String nm = Modules.toSmallCaps(it.name());
                // The 26 px covers both icon buttons and the text offset, and the extra 6 px is
                // padding after the name.
                int pw = 26 + Modules.smallCapsWidth(mc.font, it.name()) + 6;
                Glass.tint(g, ex - 1, ey - 1, pw, 12, 6, SpaceBackground.argb(200, 0x1a1c22)); // dark pill
                Glass.draw(g, ex - 1, ey - 1, pw, 12, 6, 0, -1, 1, 1);
                if (hovE) Glass.tint(g, ex, ey, 10, 10, 5, 0x40ffffff);
                if (hovX) Glass.tint(g, ex + 12, ey, 10, 10, 5, 0xcce5484d); // red wash
                int col = 0xffffffff, dim = hovE ? 0xffffffff : 0xccf5f5f7;
                // cog 9x9 at (ex,ey)
                for (int r = 0; r < 9; r++)
                    for (int c = 0; c < 9; c++)
                        if (GEAR[r].charAt(c) == 'X')
                            g.fill(ex + 1 + c, ey + r, ex + 2 + c, ey + r + 1, dim);
                // x icon, both arms drawn pixel by pixel
                for (int i = 0; i < 5; i++) {
                    // Two 5-pixel diagonals drawn in opposite directions form the cross.
                    int cx = ex + 14, cy = ey + 2;
                    int ccl = hovX ? col : 0xccf5f5f7;
                    g.fill(cx + i + 1, cy + i, cx + i + 2, cy + i + 1, ccl);
                    g.fill(cx + 5 - i, cy + i, cx + 6 - i, cy + i + 1, ccl);
                }
                g.text(mc.font, nm, ex + 25, ey + 1, 0xfff5f5f7, false);
            }
        }
        // brackets around the whole moving set
        if (full && many) {
            int[] b = box(group());
            int x0 = rx + Math.round(b[0] * k) - 3, y0 = ry + Math.round(b[1] * k) - 3;
            int x1 = rx + Math.round(b[2] * k) + 3, y1 = ry + Math.round(b[3] * k) + 3;
            dashed(g, x0, y0, x1, y1, 0x99f5f5f7);
        }
        // rubber-band frame: a translucent fill + crisp outline
        if (framing) {
            // The frame is kept in screen pixels, so it is drawn without scaling.
            int x0 = (int) Math.min(fx0, fx1), y0 = (int) Math.min(fy0, fy1);
            int x1 = (int) Math.max(fx0, fx1), y1 = (int) Math.max(fy0, fy1);
            g.fill(x0, y0, x1, y1, 0x1af5f5f7);
            g.outline(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0), 0xccf5f5f7);
        }
    }

    // dashed 1px selection frame (only drawn for a multi-selection)
    private static void dashed(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int c) {
        // Dashes are 3 px on and 3 px off, and the last dash is cut at the far edge.
        for (int x = x0; x < x1; x += 6) {
            int e = Math.min(x + 3, x1);
            g.fill(x, y0, e, y0 + 1, c);
            g.fill(x, y1 - 1, e, y1, c);
        }
        for (int y = y0; y < y1; y += 6) {
            int e = Math.min(y + 3, y1);
            g.fill(x0, y, x0 + 1, e, c);
            g.fill(x1 - 1, y, x1, e, c);
        }
    }

    boolean contains(double mx, double my) {
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }

    boolean mouseClicked(double mx, double my) {
        return mouseClicked(mx, my, false);
    }

    /**
     * Shift-click adds/removes the hit module to the move-group. Plain click
     * replaces the group and moves only that box.
     */
    boolean mouseClicked(double mx, double my, boolean shift) {
        if (!contains(mx, my)) return false;
        float k = k();
        List<Item> items = items();
        // Cursor position converted from preview pixels to screen pixels.
        double px = (mx - rx) / k, py = (my - ry) / k;
        // Per-gesture state starts fresh on every press.
        toggleOff = null; moved = false;
        // Walks from the end so the topmost (last drawn) box wins when boxes overlap.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item it = items.get(i);
            int[] b = bounds(it);
            // edit + off buttons (only on the hovered/selected box): hit-test
            // BEFORE the drag-select so they can't start a drag or resize.
            if (onEdit != null && (it.id().equals(selected) || (px >= b[0] - 2 && px < b[0] + Math.max(b[2], 32) + 2 && py >= b[1] - 13 && py < b[1] + b[3] + 2))) {
                int ex = Math.round(rx + b[0] * k), ey = Math.max(0, Math.round(ry + b[1] * k) - 12);
                if (mx >= ex && mx < ex + 10 && my >= ey && my < ey + 10) { only(it.id()); onEdit.accept(it); return true; }
                if (mx >= ex + 12 && mx < ex + 22 && my >= ey && my < ey + 10) {
                    // onOff is called here whenever onEdit is set. The anchor then falls back to
                    // the first remaining pick, or null.
                    onOff.accept(it); picked.remove(it.id());
                    selected = picked.isEmpty() ? null : picked.iterator().next();
                    return true; // hide immediately
                }
            }
            // bottom-right grip -> resize
            if (!shift && b[2] > 12 && b[3] > 8
                    && Math.abs(mx - (rx + (b[0] + b[2]) * k)) <= HANDLE
                    && Math.abs(my - (ry + (b[1] + b[3]) * k)) <= HANDLE) {
                if (!isPicked(it.id())) only(it.id());   // unselected: just this one
                else selected = it.id();                  // keep the whole multi-select
                resizing = true;
                // Mode 3 makes mouseDragged take the larger of the width and height ratios. Modes
                // 1 and 2 use one axis only.
                rsMode = 3;
                rsW = b[2];
                rsH = b[3];
                rsX = b[0];
                rsY = b[1];
                // The scale at mouse-down is the base for the ratio, so the drag does not compound
                // on each move.
                rsScale = it.id().equals("compass") ? CompassConfig.get().scale : it.m().o.scale;
                return true;
            }
            // hit -> drag + select
            if (px >= b[0] - 2 && px < b[0] + b[2] + 2 && py >= b[1] - 2 && py < b[1] + b[3] + 2) {
                if (shift) {
                    // shift-click: toggle this box in the pick set (anchor stays so
                    // the group survives). Drag then moves the whole set.
                    if (selected != null) picked.add(selected);
                    if (picked.contains(it.id())) toggleOff = it.id();  // defer removal to mouse-up (a shift-drag grabs, doesn't delete)
                    else picked.add(it.id());
                } else if (!isPicked(it.id())) only(it.id()); // fresh grab -> single; re-grabbing a pick keeps the set
                selected = it.id();                            // anchor = last clicked
                startDrag(px, py);
                return true;
            }
        }
        // empty space -> start a rubber-band frame. Plain -> fresh set;
        // shift -> extend the existing one (frameBase) with whatever the frame hits.
        if (onEdit != null) {
            framing = true;
            fx1 = fx0 = mx; fy1 = fy0 = my;
            frameBase.clear();
            if (shift) { frameBase.addAll(picked); if (selected != null) frameBase.add(selected); }
            else only(null);
            return true;
        }
        only(null);
        return true;
    }

    private void startDrag(double px, double py) {
        dragging = true;
        grabX = px;
        grabY = py;
        dragStart.clear();
        // Origins are captured for every member of the group, so the whole set moves by one shared
        // delta.
        for (Item g : group()) {
            int[] b = bounds(g);
            dragStart.put(g.id(), new int[]{b[0], b[1]});
        }
    }

    boolean mouseDragged(double mx, double my) {
        // rubber-band frame: anchor is fixed in screen px, recompute both corners
        // in scaled coords every move. Select everything whose box INTERSECTS
        // the frame.
        if (framing) {
            fx1 = mx; fy1 = my;
            float k = k();
            double x0 = (Math.min(fx0, fx1) - rx) / k, y0 = (Math.min(fy0, fy1) - ry) / k;
            double x1 = (Math.max(fx0, fx1) - rx) / k, y1 = (Math.max(fy0, fy1) - ry) / k;
            picked.clear(); picked.addAll(frameBase);
            for (Item it : items()) {
                int[] b = bounds(it);
                // Strict overlap, so a box that only touches the frame edge is not picked.
                if (b[0] < x1 && b[0] + b[2] > x0 && b[1] < y1 && b[1] + b[3] > y0) picked.add(it.id());
            }
            // The anchor becomes the first pick in insertion order, which is the frameBase entries
            // first.
            selected = picked.isEmpty() ? null : picked.iterator().next();
            return true;
        }
        Item it = current();
        // resize stays single-module
        if (resizing && it != null) {
            float k = k();
            double px = (mx - rx) / k, py = (my - ry) / k;
            // The ratio is measured against the size at mouse-down, and Math.max(1, ...) guards a
            // zero width. For example, rsW=100 with the cursor 150 px right of rsX gives fx=1.5,
            // so scale 100 becomes 150.
            double fx = (px - rsX) / Math.max(1, rsW), fy = (py - rsY) / Math.max(1, rsH);
            double ratio = rsMode == 1 ? fx : rsMode == 2 ? fy : Math.max(fx, fy);
            // The ratio floor is 0.1, and the scale is clamped to 30..300, the same range scroll()
            // uses.
            int ns = (int) Math.max(30, Math.min(300, Math.round(rsScale * Math.max(0.1, ratio))));
            if (it.id().equals("compass")) CompassConfig.get().scale = ns;
            else it.m().o.scale = ns;
            // Re-places the box at the top-left captured at mouse-down, with the free space
            // recomputed from the current bounds.
            moveTo(it, rsX, rsY);
            return true;
        }
        if (dragging && !dragStart.isEmpty()) {
            float k = k();
            double dx = (mx - rx) / k - grabX, dy = (my - ry) / k - grabY;
            // keep the WHOLE set on-screen: clamp so the combined box never leaves
            int gx0 = Integer.MAX_VALUE, gy0 = Integer.MAX_VALUE, gx1 = Integer.MIN_VALUE, gy1 = Integer.MIN_VALUE;
            List<Item> g = new ArrayList<>();
            for (Item i : items()) {
                int[] s = dragStart.get(i.id());
                if (s == null) continue;
                int[] b = bounds(i);
                g.add(i);
                gx0 = Math.min(gx0, s[0]);
                gy0 = Math.min(gy0, s[1]);
                gx1 = Math.max(gx1, s[0] + b[2]);
                gy1 = Math.max(gy1, s[1] + b[3]);
            }
            if (g.isEmpty()) return false; // nothing valid to move
            // Keeps the combined box inside the screen. For example, gx0=10 and dx=-30 become
            // dx=-10.
            dx = Math.max(-gx0, Math.min(sw - gx1, dx));
            dy = Math.max(-gy0, Math.min(sh - gy1, dy));
            // snap the group's combined edge to the left/center/right edges
            // so a multi-drag still lands centered/pinned
            int gw = gx1 - gx0, gh = gy1 - gy0;
            double nx = gx0 + dx, ny = gy0 + dy;
            // Snaps within 2 px to the left, centre or right. For example, sw=480 and gw=100 give
            // a centre of 190, so nx=191.5 becomes 190.
            for (double t : new double[]{0, (sw - gw) / 2.0, sw - gw})
                if (Math.abs(nx - t) <= 2) nx = t;
            for (double t : new double[]{0, (sh - gh) / 2.0, sh - gh})
                if (Math.abs(ny - t) <= 2) ny = t;
            dx = nx - gx0;
            dy = ny - gy0;
            // Under 1 px of travel still counts as a click, so a deferred shift toggle-off will
            // fire on release.
            if (Math.abs(dx) >= 1 || Math.abs(dy) >= 1) moved = true;
            for (Item i : g) {
                int[] s = dragStart.get(i.id());
                moveTo(i, s[0] + dx, s[1] + dy);
            }
            return true;
        }
        return false;
    }

    boolean mouseReleased() {
        // Reports whether this release ended a gesture the view owned.
        boolean was = dragging || resizing || framing;
        // a shift-toggled box is removed on mouse-up if it was a click, not a drag
        if (dragging && toggleOff != null && !moved) {
            picked.remove(toggleOff);
            if (toggleOff.equals(selected)) selected = picked.isEmpty() ? null : picked.iterator().next();
        }
        toggleOff = null;
        dragging = false;
        resizing = false;
        framing = false;
        dragStart.clear();
        return was;
    }

    // keyboard, applied to the whole set
    boolean key(int key, int mods) {
        // ctrl+A = select every box in this editor
        if (key == GLFW.GLFW_KEY_A && (mods & GLFW.GLFW_MOD_CONTROL) != 0 && onEdit != null) { // 65 = A
            picked.clear();
            for (Item it : items()) picked.add(it.id());
            if (selected == null && !picked.isEmpty()) selected = picked.iterator().next();
            return true;
        }
        List<Item> g = group();
        if (g.isEmpty()) return false;
        // DEL / BACKSPACE = turn off the whole set
        if ((key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE) && onOff != null) { // 261=DEL 259=BACKSPACE
            for (Item it : g) onOff.accept(it);
            only(null);
            return true;
        }
        // Shift moves 10 px per press instead of 1.
        int step = (mods & GLFW.GLFW_MOD_SHIFT) != 0 ? 10 : 1;
        int dx = key == GLFW.GLFW_KEY_RIGHT ? step : key == GLFW.GLFW_KEY_LEFT ? -step : 0; // 262=RIGHT 263=LEFT
        int dy = key == GLFW.GLFW_KEY_DOWN ? step : key == GLFW.GLFW_KEY_UP ? -step : 0; // 264=DOWN 265=UP
        if (dx == 0 && dy == 0) return false;
        int[] b = box(g); // clamp the whole group inside the screen
        // Clamped on the group box, so the group never leaves the screen. For example, b[0]=3 and
        // dx=-10 become dx=-3.
        dx = Math.max(-b[0], Math.min(sw - b[2], dx));
        dy = Math.max(-b[1], Math.min(sh - b[3], dy));
        for (Item it : g) {
            int[] p = bounds(it);
            moveTo(it, p[0] + dx, p[1] + dy);
        }
        return true;
    }

    // mouse scroll -> resize the whole set at once
    boolean scroll(double sy) {
        List<Item> g = group();
        if (g.isEmpty() || sy == 0) return false;
        // Each scroll event changes the scale by a fixed 5, whatever its magnitude.
        int d = sy > 0 ? 5 : -5;
        for (Item it : g) {
            if (it.id().equals("compass")) {
                CompassConfig c = CompassConfig.get();
                c.scale = Math.max(30, Math.min(300, c.scale + d));
            } else
                it.m().o.scale = Math.max(30, Math.min(300, it.m().o.scale + d));
        }
        return true;
    }
}
