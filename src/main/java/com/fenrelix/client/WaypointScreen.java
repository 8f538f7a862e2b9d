/*
 * Shows a screen for managing waypoints. init builds the widgets for the single name box, the
 * reveal toggle, one button set per visible list row and the shared settings. extractRenderState
 * paints the matching row text underneath them, using the same layout helpers and scroll offset.
 * Any change to scroll, visibility, the list or the reveal state calls rebuildWidgets, so the
 * buttons always line up with the rows drawn. Closing returns to the parent screen without pausing
 * the game.
 */
package com.fenrelix.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The waypoints GUI: lists every saved waypoint with visibility, edit, share and delete,
 * adds a waypoint on the spot with a typed name, and for ALL waypoints sets the marker
 * limit and the beam, compass, distance, death-mark and Xaero map switches.
 */
public class WaypointScreen extends Screen {
    /**
     * Row pitch in pixels, shared by the list and the two settings rows.
     */
    private static final int ROW = 24;

    private final Screen parent;
    private EditBox name;
    private int scroll;
    /**
     * Static, so the reveal choice survives reopening the screen within a session.
     */
    private static boolean reveal; // coordinates shown for every row, instead of on hover

    public WaypointScreen(Screen parent) {
        super(Component.literal("Waypoints"));
        this.parent = parent;
    }

    private int rows() {
        // Rows that fit between the header and the settings block, but never fewer than 3. For
        // example, a height of 480 gives (480 − 196) / 24 = 11.
        return Math.max(3, (height - 196) / ROW);
    }

    private int pw() {
        // Panel width: the window minus 16, clamped to 400..520.
        return Math.max(400, Math.min(520, width - 16));
    }

    private int px() {
        return (width - pw()) / 2;
    }

    private int listY() {
        return 76;
    }

    private int setY() {
        // The settings occupy two rows, at this y and one ROW below it.
        return height - 84;
    }

    private static String onOff(String label, boolean on) {
        return label + ": " + (on ? "ON" : "OFF");
    }

    @Override
    protected void init() {
        Modules.Module m = Modules.byId("waypoints");
        int x = px() + 14;

        // Add a waypoint on the spot.
        name = new EditBox(font, x, 40, pw() - 28 - 90, 18, Component.literal("name"));
        name.setHint(Component.literal("name of the new waypoint (here)"));
        name.setMaxLength(32);
        addRenderableWidget(name);
        addRenderableWidget(Button.builder(Component.literal("ADD HERE"), b -> {
            Waypoints.Wp w = Waypoints.add(minecraft, name.getValue());
            name.setValue("");
            // A created waypoint opens straight in the editor. Otherwise the list is rebuilt in
            // place.
            if (w != null) minecraft.setScreen(new WaypointEditScreen(this, w));
            else rebuildWidgets();
        }).bounds(px() + pw() - 14 - 84, 39, 84, 20).build());

        // Coordinate privacy: coordinates stay masked unless revealed or hovered.
        addRenderableWidget(Button.builder(
                Component.literal(reveal ? "\u25C9 HIDE XYZ" : "\u25CE SHOW XYZ"),
                b -> { reveal = !reveal; rebuildWidgets(); })
                .bounds(px() + pw() - 14 - 84, 12, 84, 16).build());

        // The list: color pip, name, distance, coordinates, then visibility, edit, share, remove.
        int shown = Math.min(rows(), Waypoints.LIST.size() - scroll);
        for (int i = scroll; i < scroll + shown; i++) {
            final Waypoints.Wp w = Waypoints.LIST.get(i);
            int y = listY() + (i - scroll) * ROW;
            addRenderableWidget(Button.builder(Component.literal(w.hidden ? "SHOW" : "HIDE"), b -> {
                w.hidden = !w.hidden;
                Waypoints.save();
                rebuildWidgets();
            }).bounds(px() + pw() - 14 - 196, y, 46, 18).build());
            addRenderableWidget(Button.builder(Component.literal("EDIT"),
                    b -> minecraft.setScreen(new WaypointEditScreen(this, w)))
                    .bounds(px() + pw() - 14 - 146, y, 46, 18).build());
            addRenderableWidget(Button.builder(Component.literal("SHARE"),
                    b -> Waypoints.share(minecraft, w))
                    .bounds(px() + pw() - 14 - 96, y, 56, 18).build());
            addRenderableWidget(Button.builder(Component.literal("X"), b -> {
                Waypoints.remove(w);
                // Re-clamps scroll so the last page stays full. With 10 entries, 8 rows and scroll
                // 2, a removal leaves 9 entries and scroll 1.
                scroll = Math.max(0, Math.min(scroll, Waypoints.LIST.size() - rows()));
                rebuildWidgets();
            }).bounds(px() + pw() - 14 - 36, y, 24, 18).build());
        }

        // Settings for ALL waypoints, three to a row.
        int sy = setY();
        int cw = (pw() - 28 - 12) / 3;
        // The value read is capped at NO_LIMIT so the slider stays within its range.
        addRenderableWidget(new Widgets.IntSlider(x, sy, cw, "Show up to", 1, Waypoints.NO_LIMIT, 1,
                () -> Math.min(m.o.val, Waypoints.NO_LIMIT), v -> { m.o.val = v; Modules.save(); },
                Waypoints::rangeText));
        flagButton(m, "beam", "BEAMS", x + cw + 6, sy, cw);
        flagButton(m, "dots", "COMPASS DOTS", x + 2 * (cw + 6), sy, cw);
        flagButton(m, "distance", "DISTANCE", x, sy + ROW, cw);
        flagButton(m, "death", "DEATH MARK", x + cw + 6, sy + ROW, cw);
        flagButton(m, "xaero", "XAERO MAP", x + 2 * (cw + 6), sy + ROW, cw);

        addRenderableWidget(Button.builder(Component.literal("DONE"), b -> onClose())
                .bounds(width / 2 - 40, height - 30, 80, 20).build());
    }

    private void flagButton(Modules.Module m, String key, String label, int x, int y, int w) {
        addRenderableWidget(Button.builder(Component.literal(onOff(label, m.flag(key))), b -> {
            m.o.flags.put(key, !m.flag(key));
            Modules.save();
            // The xaero switch also re-saves the waypoints, presumably because it changes what the
            // waypoint save writes.
            if (key.equals("xaero")) Waypoints.save();
            // Relabels the button in place, which is enough here because no other widget depends
            // on the flag.
            b.setMessage(Component.literal(onOff(label, m.flag(key))));
        }).bounds(x, y, w, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x99000000);
        int x = px();
        GlassKit.panel(g, x, 8, pw(), height - 16);
        g.text(font, "WAYPOINTS", x + 14, 18, 0xFFF5F5F7, false);
        GlassKit.line(g, x + 14, 32, pw() - 28);

        // A row: color pip and name on the left, coordinates after the name, and the
        // distance right-aligned before the button block.
        int shown = Math.min(rows(), Waypoints.LIST.size() - scroll);
        for (int i = scroll; i < scroll + shown; i++) {
            Waypoints.Wp w = Waypoints.LIST.get(i);
            int y = listY() + (i - scroll) * ROW;
            int a = w.hidden ? 0x55 : 0xFF;
            g.fill(x + 14, y + 2, x + 18, y + 16, (a << 24) | w.rgb);
            // The right edge of the text area, 10 px left of the leftmost row button.
            int end = x + pw() - 14 - 196 - 10;
            boolean here = w.dim.equals(Waypoints.dim(minecraft));
            // Distance is only meaningful in the player's current dimension.
            String dist = here ? Waypoints.distText(Waypoints.distance(minecraft, w)) : "other dim";
            int dw = font.width(dist);
            // The name gives way to the full coordinates, within 40..100 px.
            int nameW = Math.max(40, Math.min(100, end - dw - 10 - 8
                    - font.width(w.x + " " + w.y + " " + w.z) - x - 24));
            int nameColor = w.hidden ? 0x66F5F5F7 : 0xFFF5F5F7;
            g.text(font, font.plainSubstrByWidth(w.name, nameW), x + 24, y + 5, nameColor, false);
            g.text(font, dist, end - dw, y + 5, 0x99F5F5F7, false);
            int cx = x + 24 + nameW + 8;
            int room = end - dw - 10 - cx;
            String coords = w.x + " " + w.y + " " + w.z;
            // Falls back to x / z when the full triple does not fit.
            if (font.width(coords) > room) coords = w.x + " / " + w.z;
            // Hovering anywhere over the row's text area unmasks that row's coordinates.
            boolean hov = mx >= x + 14 && mx < end && my >= y && my < y + 18;
            if (!reveal && !hov) coords = "\u2022\u2022\u2022  \u2022\u2022  \u2022\u2022\u2022";
            g.text(font, font.plainSubstrByWidth(coords, Math.max(0, room)), cx, y + 5, 0x99F5F5F7, false);
        }
        if (Waypoints.LIST.isEmpty())
            g.text(font, "No waypoints yet. Type a name and press ADD HERE, or press the waypoint key in the game.",
                    x + 14, listY() + 4, 0x99F5F5F7, false);

        GlassKit.line(g, x + 14, setY() - 16, pw() - 28);
        g.text(font, "FOR ALL WAYPOINTS", x + 14, setY() - 11, 0x99F5F5F7, false);

        // Called last so the widgets draw over the panel and the row text.
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The largest scroll offset that still fills the list area, 0 when every entry fits.
        int max = Math.max(0, Waypoints.LIST.size() - rows());
        if (max > 0) {
            int o = scroll;
            // One row per wheel notch. Scrolling up, with positive sy, moves toward the top of the
            // list.
            scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(sy)));
            if (o != scroll) rebuildWidgets();
            // The event is consumed whenever the list can scroll, even at either end.
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
