/*
 * Draws a centered panel that lists the module-set profiles in Profiles.ALL, with a save row on
 * top and four buttons on each row (use, server bind/unbind, rename, delete), and passes clicks to
 * the static operations in Profiles. The layout is recomputed from the current width and height on
 * every call, and drawing and click handling share rowY, btnX and rows, so the click areas match
 * what is drawn. State kept across frames is the scroll offset, a pending delete confirmation, the
 * name being renamed with its EditBox, and a short footer status message. A rename is committed by
 * Enter, by a click outside the box or by scrolling, and is cancelled by closing.
 */
package com.fenrelix.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Screen for saving, loading, renaming, deleting and server-binding module set profiles. */
public class ProfilesScreen extends Screen {

    /**
     * Colours are ARGB ints; DIM has TEXT's colour at lower alpha. ROW is the row pitch, and each
     * card is drawn ROW - 4 tall.
     */
    private static final int TEXT = 0xFFF5F5F7, DIM = 0x88F5F5F7, ROW = 34, BW = 44, BH = 18;
    private static final String[] BTN = {"Use", "Server", "Name", "Delete"};
    private final Screen parent;
    /**
     * Index of the first visible profile, clamped on every draw and scroll.
     */
    private int scroll;
    /**
     * Name of the profile whose delete button was pressed once; pressing it again on the same row
     * deletes that profile.
     */
    private String confirmDelete;
    /**
     * Name of the profile being edited, or null; it survives init so the edit can be rebuilt.
     */
    private String renaming;
    private EditBox nameBox;
    private String flash = "";
    /**
     * The footer shows flash for 2500 ms after this time.
     */
    private long flashAt;

    public ProfilesScreen(Screen parent) {
        super(Component.literal("Profiles"));
        this.parent = parent;
        // Profiles.load returns at once after its first run, so only the first screen reads the
        // file.
        Profiles.load();
    }

    @Override
    public void onClose() {
        // Closing during a rename cancels the edit and keeps the screen open.
        if (renaming != null) { stopRename(false); return; }
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return true; }

    /**
     * The panel keeps an 8 px margin and is capped at 340 x 280; for a height of 280, ph is 264,
     * listH is 264 - 88 = 176 and rows is 176 / 34 = 5.
     */
    private int pw() { return Math.min(width - 16, 340); }
    private int ph() { return Math.min(height - 16, 280); }
    private int px() { return (width - pw()) / 2; }
    private int py() { return (height - ph()) / 2; }
    private int listY() { return py() + 66; }
    private int listH() { return ph() - 66 - 22; }
    private int rows() { return Math.max(1, listH() / ROW); }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** The host of the current multiplayer server, empty when not on one. */
    private String host() { return Profiles.currentHost(minecraft); }

    private void say(String s) { flash = s; flashAt = System.currentTimeMillis(); }

    @Override
    protected void init() {
        // Kept off-screen and hidden while nobody is renaming.
        nameBox = new EditBox(font, 0, -100, 120, 16, Component.literal("name"));
        nameBox.setMaxLength(24);
        nameBox.visible = false;
        addRenderableWidget(nameBox);
        if (renaming != null) startRename(renaming); // re-init (e.g. window resize) keeps the edit
    }

    /**
     * Rows above scroll get a y above listY; callers only use indices in the visible window.
     */
    private int rowY(int i) { return listY() + (i - scroll) * ROW; }
    /**
     * Buttons are 48 px apart and the last one ends at the content's right edge: for k = 3, bx is
     * px + pw - 58 and it ends at px + pw - 14.
     */
    private int btnX(int k) { return px() + pw() - 14 - (4 - k) * (BW + 4) + 4; }

    private void startRename(String name) {
        int i = indexOf(name);
        // An unknown name leaves renaming null, so a later stopRename(true) renames nothing.
        if (i < 0) return;
        renaming = name;
        nameBox.setValue(name);
        nameBox.setX(px() + 22);
        nameBox.setY(rowY(i) + 4);
        nameBox.setWidth(btnX(0) - px() - 30);
        // The box is shown only when the whole row lies inside the list area.
        nameBox.visible = rowY(i) >= listY() && rowY(i) + ROW <= listY() + listH();
        setFocused(nameBox); // so typing goes to the box
        nameBox.setFocused(true);
    }

    private void stopRename(boolean keep) {
        if (keep && renaming != null) {
            String to = nameBox.getValue();
            // Profiles.rename refuses an empty name or one held by another profile; the box keeps
            // nothing in that case.
            if (!Profiles.rename(renaming, to)) say("That name is taken or empty");
        }
        // The state is cleared whether or not the rename succeeded.
        renaming = null;
        nameBox.visible = false;
        nameBox.setFocused(false);
        setFocused(null);
    }

    private static int indexOf(String n) {
        // Exact, case-sensitive match, while Profiles.find ignores case.
        for (int i = 0; i < Profiles.ALL.size(); i++) if (Profiles.ALL.get(i).name.equals(n)) return i;
        return -1;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        GlassKit.dim(g, width, height);
        GlassKit.panel(g, px(), py(), pw(), ph());
        int x = px() + 14, w = pw() - 28;

        Modules.smallCaps(g, font, "Module Sets", x, py() + 12, TEXT, false);
        String h = host(); // resolved once per frame
        String sub = h.isEmpty() ? "Not on a server" : "On " + h;
        g.text(font, sub, x + w - font.width(sub), py() + 12, DIM, false);
        GlassKit.line(g, x, py() + 26, w);

        // The save row leads: it captures the current modules as a new profile in one click.
        int by = py() + 34;
        boolean hb = in(mx, my, x, by, w, 24);
        GlassKit.button(g, x, by, w, 24, hb, false);
        String sv = Modules.toSmallCaps("+  Save my modules as new profile");
        g.text(font, sv, x + (w - font.width(sv)) / 2, by + 8, hb ? TEXT : 0xDDF5F5F7, false);

        List<Profiles.Profile> all = Profiles.ALL;
        if (all.isEmpty()) {
            String e = "No profiles yet. Save your modules above.";
            g.text(font, e, x + (w - font.width(e)) / 2, listY() + 20, DIM, false);
        }
        // With 7 profiles and 5 rows, scroll ends up between 0 and 2; after a delete shrinks the
        // list, the clamp pulls scroll back.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, all.size() - rows())));
        for (int i = scroll; i < all.size() && i < scroll + rows(); i++) {
            Profiles.Profile p = all.get(i);
            int ry = rowY(i);
            boolean use = p.name.equals(Profiles.current), bound = !h.isEmpty() && p.servers.contains(h);
            GlassKit.card(g, x, ry, w, ROW - 4, in(mx, my, x, ry, w, ROW - 4), use);
            // While a row is renamed, its EditBox covers the text, so the name and info lines are
            // skipped.
            if (!p.name.equals(renaming)) {
                int nw = btnX(0) - x - 14;
                g.text(font, font.plainSubstrByWidth(p.name, nw), x + 8, ry + 5, TEXT, false);
                // An active profile bound to a.com reads "in use · auto on a.com".
                String info = (use ? "in use" : "")
                        + (p.servers.isEmpty() ? "" : (use ? " · " : "") + "auto on " + String.join(", ", p.servers));
                if (info.isEmpty()) info = "not bound to a server";
                g.text(font, font.plainSubstrByWidth(info, nw), x + 8, ry + 17, DIM, false);
            }
            for (int k = 0; k < BTN.length; k++) {
                int bx = btnX(k), bty = ry + 6;
                // The server button is greyed out and never highlighted when no server host is
                // known.
                boolean off = k == 1 && h.isEmpty(), hov = !off && in(mx, my, bx, bty, BW, BH);
                boolean on = (k == 0 && use) || (k == 1 && bound) || (k == 3 && p.name.equals(confirmDelete));
                GlassKit.button(g, bx, bty, BW, BH, hov, on);
                String t = (k == 3 && p.name.equals(confirmDelete)) ? "Sure?"
                        : (k == 1 && bound) ? "Unbind" : BTN[k];
                t = Modules.toSmallCaps(t);
                int col = off ? 0x44F5F5F7 : (k == 3 && p.name.equals(confirmDelete)) ? 0xFFFF8A8A
                        : (hov || on) ? TEXT : 0xCCF5F5F7;
                g.text(font, t, bx + (BW - font.width(t)) / 2, bty + 5, col, false);
            }
        }
        if (all.size() > rows()) {
            // The thumb is proportional with a 10 px minimum: with listH 176, 5 rows and 7
            // profiles, bar is 125 and scroll 2 puts it at (176 - 125) * 2 / 2 = 51.
            int bar = Math.max(10, listH() * rows() / all.size());
            GlassKit.scrollbar(g, px() + pw() - 8, listY(), listH(),
                    (listH() - bar) * scroll / Math.max(1, all.size() - rows()), bar);
        }
        // Footer: the latest status message for a moment, otherwise a hint about server binding.
        boolean fresh = System.currentTimeMillis() - flashAt < 2500;
        String f = fresh ? flash : "Server: joins here load it, leaving goes back";
        f = font.plainSubstrByWidth(f, w);
        g.text(font, f, x + (w - font.width(f)) / 2, py() + ph() - 16, fresh ? TEXT : DIM, false);
        // Widgets, including the EditBox, are drawn after the panel so they appear over it.
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Only the left button is handled here; other buttons go straight to the base screen.
        if (e.button() != 0) return super.mouseClicked(e, dbl);
        if (renaming != null && !in(e.x(), e.y(), nameBox.getX(), nameBox.getY(), nameBox.getWidth(), 16)) {
            stopRename(true); // a click elsewhere commits the edit
            return true;
        }
        // A click inside the box goes to the widget for cursor placement.
        if (renaming != null) return super.mouseClicked(e, dbl);
        int x = px() + 14, w = pw() - 28;
        if (in(e.x(), e.y(), x, py() + 34, w, 24)) {
            // nextName picks an unused "Profile N", so this click always creates a new profile.
            Profiles.Profile p = Profiles.saveAs(Profiles.nextName());
            say("Saved as " + p.name);
            confirmDelete = null;
            return true;
        }
        String h = host();
        for (int i = scroll; i < Profiles.ALL.size() && i < scroll + rows(); i++) {
            Profiles.Profile p = Profiles.ALL.get(i);
            int ry = rowY(i);
            for (int k = 0; k < BTN.length; k++) {
                int bx = btnX(k), bty = ry + 6;
                if (!in(e.x(), e.y(), bx, bty, BW, BH)) continue;
                // Any button other than delete cancels a pending delete confirmation.
                if (k != 3) confirmDelete = null;
                switch (k) {
                    case 0 -> say(Profiles.apply(p.name) ? (p.name + " is on") : "Could not load " + p.name);
                    case 1 -> { if (h.isEmpty()) say("Join a server first");
                        else if (p.servers.contains(h)) { Profiles.unbind(p.name, h); say(h + " no longer loads " + p.name); }
                        else { Profiles.bind(p.name, h); say(h + " now loads " + p.name); } }
                    case 2 -> startRename(p.name);
                    default -> { if (p.name.equals(confirmDelete)) { Profiles.delete(p.name); confirmDelete = null; say("Deleted"); }
                                 else confirmDelete = p.name; }
                }
                // Handling stops at the first button hit.
                return true;
            }
        }
        // A click on empty space cancels a pending delete.
        confirmDelete = null;
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel notch moves one row, by the sign of dy, within 0 to size - rows.
        scroll = Math.max(0, Math.min(Math.max(0, Profiles.ALL.size() - rows()), scroll - (int) Math.signum(dy)));
        if (renaming != null) stopRename(true); // the edit would sit off-screen otherwise
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Only Enter and keypad Enter are taken during a rename; other keys reach the focused
        // EditBox through the base screen.
        if (renaming != null && (e.key() == GLFW.GLFW_KEY_ENTER || e.key() == GLFW.GLFW_KEY_KP_ENTER)) { stopRename(true); return true; }
        return super.keyPressed(e);
    }

    // ---- Hooks for developer testing ----

    void devRename(String from, String to) {
        // Goes through the same start, set and commit steps as the UI, so the same name checks
        // apply.
        startRename(from);
        nameBox.setValue(to);
        stopRename(true);
    }

    /**
     * The next delete press on this row then deletes without asking first.
     */
    void devConfirm(String name) { confirmDelete = name; }
}
