/*
 * Edits one Waypoints.Wp in place: every text box responder, button and slider writes straight
 * into the waypoint, so changes show live, and onClose saves through Waypoints.save and returns to
 * the parent screen. init stacks the rows top to bottom from a running y inside a centred panel.
 * extractRenderState draws the labels and colour swatches at fixed offsets that match that layout.
 * The colour picker opens with this screen as its parent, so it comes back here.
 */
package com.fenrelix.client;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Waypoint editor: name, coordinates (typed, or taken from yourself), colour, size, and what of it
 *  renders. Everything applies live and saves on close. */
public class WaypointEditScreen extends Screen {
    /**
     * Panel size; py keeps the panel at least 8 px from the top when the window is shorter than
     * PH.
     */
    private static final int PW = 320, PH = 274;
    /**
     * DIMS and DIM_NAMES are parallel arrays indexed by dimIndex, and the dimension button cycles
     * through DIMS in this order.
     */
    private static final String[] DIMS = {"minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"};
    private static final String[] DIM_NAMES = {"OVERWORLD", "NETHER", "END"};

    private final Screen parent;
    private final Waypoints.Wp w;

    public WaypointEditScreen(Screen parent, Waypoints.Wp w) {
        super(Component.literal("Edit waypoint"));
        this.parent = parent;
        this.w = w;
    }

    private int px() {
        return (width - PW) / 2;
    }

    private int py() {
        return Math.max(8, (height - PH) / 2);
    }

    /** label + ON/OFF toggle text */
    private static String onOff(String label, boolean on) {
        return label + ": " + (on ? "ON" : "OFF");
    }

    @Override
    protected void init() {
        // The panel's 14 px inset on each side leaves an inner width of 320 - 28 = 292.
        int x = px() + 14, y = py() + 30, iw = PW - 28;

        EditBox name = new EditBox(font, x, y, iw, 18, Component.literal("name"));
        name.setMaxLength(32);
        name.setValue(w.name);
        // Blank input is ignored, so the waypoint keeps its last non-blank name, stored trimmed.
        name.setResponder(v -> {
            if (!v.isBlank()) w.name = v.trim();
        });
        addRenderableWidget(name);
        y += 34;

        // The three boxes share what is left after the 64 px HERE button and gaps: (292 - 70 - 12)
        // / 3 = 70, the same cw that extractRenderState uses to place the X, Y and Z labels.
        int cw = (iw - 70 - 12) / 3;
        coord(x, y, cw, w.x, v -> w.x = v);
        coord(x + cw + 6, y, cw, w.y, v -> w.y = v);
        coord(x + 2 * (cw + 6), y, cw, w.z, v -> w.z = v);
        addRenderableWidget(Button.builder(Component.literal("HERE"), b -> {
            if (minecraft.player == null) return;
            w.x = minecraft.player.getBlockX();
            w.y = minecraft.player.getBlockY();
            w.z = minecraft.player.getBlockZ();
            w.dim = Waypoints.dim(minecraft);
            // rebuildWidgets runs init again, so the coordinate boxes are recreated holding the
            // new values.
            rebuildWidgets();
        }).bounds(x + iw - 64, y - 1, 64, 20).build());
        y += 34;

        // These unlabelled buttons sit at a 24 px pitch; extractRenderState paints the swatches
        // over them at the same pitch.
        int n = Waypoints.COLORS.length, sw = 20;
        for (int i = 0; i < n; i++) {
            final int c = Waypoints.COLORS[i];
            addRenderableWidget(Button.builder(Component.empty(), b -> w.rgb = c)
                    .bounds(x + i * (sw + 4), y, sw, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("ANY COLOUR"),
                        b -> minecraft.setScreen(new ColorPickerScreen(this, "WAYPOINT COLOUR", w.rgb, c -> w.rgb = c)))
                .bounds(x + n * (sw + 4) + 4, y, iw - n * (sw + 4) - 4, 20).build());
        y += 32;

        addRenderableWidget(new Widgets.IntSlider(x, y, iw, "Size", 50, 300, 10,
                () -> w.size, v -> w.size = v, v -> v + " %"));
        y += 28;

        int hw = (iw - 6) / 2;
        // The waypoint stores negative flags, so each toggle reads ON while its flag is false.
        toggle(x, y, hw, "BEAM", () -> !w.noBeam, () -> w.noBeam = !w.noBeam);
        toggle(x + hw + 6, y, hw, "NAME TAG", () -> !w.noLabel, () -> w.noLabel = !w.noLabel);
        toggle(x, y + 24, hw, "COMPASS DOT", () -> !w.noDot, () -> w.noDot = !w.noDot);
        toggle(x + hw + 6, y + 24, hw, "VISIBLE", () -> !w.hidden, () -> w.hidden = !w.hidden);
        addRenderableWidget(Button.builder(Component.literal(dimLabel()), b -> {
            // An unknown dimension gives -1, and (-1 + 1) % 3 = 0 moves it to the overworld.
            int i = dimIndex();
            w.dim = DIMS[(i + 1) % DIMS.length];
            b.setMessage(Component.literal(dimLabel()));
        }).bounds(x, y + 48, iw, 20).build());

        addRenderableWidget(Button.builder(Component.literal("DONE"), b -> onClose())
                .bounds(width / 2 - 40, py() + PH - 28, 80, 20).build());
    }

    private int dimIndex() {
        for (int i = 0; i < DIMS.length; i++) if (DIMS[i].equals(w.dim)) return i;
        return -1;
    }

    private String dimLabel() {
        int i = dimIndex();
        // An unknown id shows the part after its first colon in upper case, so "mod:sky" becomes
        // "SKY"; without a colon indexOf gives -1 and the whole id is shown.
        return "DIMENSION: " + (i >= 0 ? DIM_NAMES[i]
                : (w.dim == null || w.dim.isEmpty() ? "?"
                : w.dim.substring(w.dim.indexOf(':') + 1).toUpperCase(Locale.ROOT)));
    }

    private void coord(int x, int y, int cw, int val, IntConsumer set) {
        EditBox box = new EditBox(font, x, y, cw, 18, Component.literal("coord"));
        // Text that does not parse as an int, such as "" or "-", leaves the coordinate as it was.
        box.setMaxLength(9);
        box.setValue(String.valueOf(val));
        box.setResponder(v -> {
            try {
                set.accept(Integer.parseInt(v));
            } catch (NumberFormatException ignored) {
            }
        });
        addRenderableWidget(box);
    }

    private void toggle(int x, int y, int bw, String label, BooleanSupplier on, Runnable flip) {
        addRenderableWidget(Button.builder(Component.literal(onOff(label, on.getAsBoolean())), b -> {
            flip.run();
            // The label is read after the flip, so it shows the new state.
            b.setMessage(Component.literal(onOff(label, on.getAsBoolean())));
        }).bounds(x, y, bw, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x99000000);
        int x = px(), y = py();
        GlassKit.panel(g, x, y, PW, PH);
        // A small bar in the waypoint's colour, made opaque, beside the title.
        g.fill(x + 14, y + 10, x + 18, y + 20, 0xFF000000 | w.rgb);
        g.text(font, "EDIT WAYPOINT", x + 24, y + 11, 0xFFF5F5F7, false);
        int cw = 70;
        g.text(font, "X", x + 14, y + 54, 0x99F5F5F7, false);
        g.text(font, "Y", x + 14 + cw + 6, y + 54, 0x99F5F5F7, false);
        g.text(font, "Z", x + 14 + 2 * (cw + 6), y + 54, 0x99F5F5F7, false);
        g.text(font, "COLOUR", x + 14, y + 88, 0x99F5F5F7, false);
        // The widgets are drawn here, before the swatch loop, so the swatches cover the empty
        // colour buttons.
        super.extractRenderState(g, mx, my, dt);
        // y + 98 is the colour row's top: 30 + 34 + 34 from init.
        int cy = y + 98;
        int n = Waypoints.COLORS.length;
        for (int i = 0; i < n; i++) {
            int sx = x + 14 + i * 24;
            int c = Waypoints.COLORS[i];
            GlassKit.swatch(g, sx + 4, cy + 4, 12, 12, c, c == w.rgb);
            // The highlight needs an exact match with a preset, so a custom colour marks no
            // swatch.
            if (c == w.rgb) GlassKit.row(g, sx + 1, cy + 1, 18, 18, true, false);
        }
    }

    @Override
    public void onClose() {
        Waypoints.save();
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the editor is open.
        return false;
    }
}
