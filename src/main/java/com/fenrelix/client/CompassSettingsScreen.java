/*
 * Builds a tabbed settings panel whose widgets read and write fields of the shared
 * `CompassConfig.get()` object through supplier and consumer lambdas, so edits take effect
 * immediately. `rebuildWidgets()` re-runs `init()`, which places the panel again and recreates
 * every widget from the current config and the static `tab`. Rendering draws the scrim, panel and
 * widgets first and the compass bar last. The mouse handlers turn a drag on the bar into
 * `posX`/`posY` percentages. `onClose` saves the config and returns to the parent screen.
 */
package com.fenrelix.client;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Compass Bar configuration, one panel with tabs. The bar itself is drawn over the panel and
 * live-updated, and dragging it anywhere sets the position. The panel is placed on the side of the
 * screen away from the bar.
 */
public class CompassSettingsScreen extends Screen {

    private static final int PW = 330;
    private static final int PH = 238;
    /**
     * Two columns of `COL` plus `GAP` take 302 px, which fits inside the panel width less its 12
     * px margins on each side (306).
     */
    private static final int COL = 148;
    private static final int GAP = 6;
    /**
     * Vertical step between widget rows; each widget is 20 px tall, leaving 4 px between rows.
     */
    private static final int ROW = 24;

    private static final String[] TABS = { "DISPLAY", "COMPASS", "LAYOUT", "MARKERS" };
    private static final String[] BG = { "NONE", "GLASS", "DARK" };
    private static final String[] POS = { "TOP", "BOTTOM" };

    /**
     * Static, so the chosen tab is kept when the screen is closed and opened again; 0 to 2 pick a
     * tab by index and any other value falls to the MARKERS branch.
     */
    private static int tab = 0;

    private final Screen parent;

    private int px() { return (this.width - PW) / 2; }
    private int py() { return panelY; }
    /**
     * Cached by `init()` rather than recomputed per frame, so the panel stays put while the bar is
     * dragged and only moves when the release rebuilds the widgets.
     */
    private int panelY;

    /**
     * A value of -1 means the current tab has no colour button here, and the renderer then skips
     * that swatch.
     */
    private int colorBtnX = -1, colorBtnY;
    private int accentBtnX = -1, accentBtnY;
    private boolean dragging;
    /**
     * Offset of the cursor from the bar's top-left corner at press time, so the bar does not jump
     * to put its corner under the cursor.
     */
    private double grabX, grabY;

    public CompassSettingsScreen(Screen parent) {
        super(Component.literal("Compass Bar"));
        this.parent = parent;
    }

    /**
     * Puts the panel below a bar in the upper half of the screen and above a bar in the lower
     * half, but no further from centre than needed. Example: height 480, bar at y 10 with height
     * 20 gives a midpoint of 20 < 240, so y = max(38, 121) = 121, which is the centred position.
     * The result is clamped to 4 through height - PH - 4, and falls back to 4 when the screen is
     * shorter than PH + 8.
     */
    private int placePanel() {
        CompassRenderer.Bounds b = CompassRenderer.bounds(CompassConfig.get(), this.width, this.height);
        boolean barAtTop = b.y() + b.height() / 2 < this.height / 2;
        int y = barAtTop ? Math.max(b.y() + b.height() + 8, (this.height - PH) / 2)
                : Math.min(b.y() - PH - 8, (this.height - PH) / 2);
        return Mth.clamp(y, 4, Math.max(4, this.height - PH - 4));
    }

    private static String onOff(String label, boolean on) {
        return Modules.toSmallCaps(label) + ": " + (on ? "ᴏɴ" : "ᴏꜰꜰ");
    }

    private static String pick(String label, String value) {
        return Modules.toSmallCaps(label) + ": " + Modules.toSmallCaps(value);
    }

    @Override
    protected void init() {
        CompassConfig cfg = CompassConfig.get();
        panelY = placePanel();
        int x0 = px() + 12;
        int y0 = py();

        // Width of each tab with 4 px between tabs: (330 - 24 - 12) / 4 = 73 by integer division.
        // The renderer repeats this formula for the highlight.
        int tw = (PW - 24 - (TABS.length - 1) * 4) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            final int t = i;
            addRenderableWidget(Button.builder(Component.literal(Modules.toSmallCaps(TABS[i])), b -> {
                // Assigning the static tab and then rebuilding swaps in that tab's widgets.
                tab = t;
                this.rebuildWidgets();
            }).bounds(x0 + i * (tw + 4), y0 + 24, tw, 18).build());
        }

        // The first widget row starts at y0 + 50, below the tab strip, which occupies y0 + 24 to
        // y0 + 42.
        int lx = x0, rx = x0 + COL + GAP, y = y0 + 18 + ROW + 8;
        // Reset before the switch so that tabs without colour buttons draw no stale swatches.
        accentBtnX = -1;
        colorBtnX = -1;
        switch (tab) {
            case 0 -> { // DISPLAY
                toggle(lx, y, "COMPASS", Modules::compassOn, () -> Modules.setCompass(!Modules.compassOn()));
                slider(rx, y, "HUD scale", 50, 200, 5, () -> cfg.scale, v -> cfg.scale = v, "%");
                y += ROW;
                cycle(lx, y, "BACKGROUND", BG, () -> cfg.bgStyle, v -> cfg.bgStyle = v);
                slider(rx, y, "Corners", 0, 10, 1, () -> cfg.cornerRadius, v -> cfg.cornerRadius = v, " px");
                y += ROW;
                slider(lx, y, "Dark opacity", 0, 100, 5, () -> cfg.background, v -> cfg.background = v, "%");
                toggle(rx, y, "SMOOTH FONT", () -> cfg.smoothFont, () -> cfg.smoothFont = !cfg.smoothFont);
                y += ROW;
                // Box colour keeps only the RGB bits, while the text and accent colours are forced
                // fully opaque by setting the alpha byte.
                colour(lx, y, "BOX COLOR", () -> cfg.boxColor, v -> cfg.boxColor = v & 0xFFFFFF);
                y += ROW;
                colour(lx, y, "COLOR", () -> cfg.colorArgb, v -> cfg.colorArgb = 0xFF000000 | v);
                colorBtnX = lx;
                colorBtnY = y;
                colour(rx, y, "ACCENT COLOR", () -> cfg.accentArgb, v -> cfg.accentArgb = 0xFF000000 | v);
                accentBtnX = rx;
                accentBtnY = y;
            }
            case 1 -> { // COMPASS
                slider(lx, y, "Width", 100, 360, 10, () -> cfg.width, v -> cfg.width = v, "");
                slider(rx, y, "Field of view", 60, 360, 10, () -> cfg.fov, v -> cfg.fov = v, "°");
                y += ROW;
                toggle(lx, y, "INTERCARDINAL", () -> cfg.intercardinal, () -> cfg.intercardinal = !cfg.intercardinal);
                toggle(rx, y, "FADE EDGES", () -> cfg.fadeEdges, () -> cfg.fadeEdges = !cfg.fadeEdges);
                y += ROW;
                toggle(lx, y, "TICK MARKS", () -> cfg.showTicks, () -> cfg.showTicks = !cfg.showTicks);
                toggle(rx, y, "DEGREE NUMBERS", () -> cfg.degreeNumbers, () -> cfg.degreeNumbers = !cfg.degreeNumbers);
                y += ROW;
                toggle(lx, y, "HEADING", () -> cfg.heading, () -> cfg.heading = !cfg.heading);
                toggle(rx, y, "DEGREE SIGN & DIR", () -> cfg.degreeSign, () -> cfg.degreeSign = !cfg.degreeSign);
                y += ROW;
                toggle(lx, y, "COORDINATES", () -> cfg.showCoords, () -> cfg.showCoords = !cfg.showCoords);
            }
            case 2 -> { // LAYOUT
                cycle(lx, y, "NEEDLE", POS, () -> cfg.needlePos, v -> cfg.needlePos = v);
                cycle(rx, y, "HEADING", POS, () -> cfg.headingPos, v -> cfg.headingPos = v);
                y += ROW;
                cycle(lx, y, "MARKERS", POS, () -> cfg.markerPos, v -> cfg.markerPos = v);
                y += ROW;
                // Position is stored as a double, so the integer slider reads a rounded value.
                slider(lx, y, "X", -100, 100, 1, () -> (int) Math.round(cfg.posX), v -> cfg.posX = v, "");
                slider(rx, y, "Y", 0, 100, 1, () -> (int) Math.round(cfg.posY), v -> cfg.posY = v, "");
            }
            default -> { // MARKERS
                toggle(lx, y, "SHOW WAYPOINTS", () -> cfg.showWaypoints, () -> cfg.showWaypoints = !cfg.showWaypoints);
                toggle(rx, y, "SHOW PINGS", () -> cfg.showPings, () -> cfg.showPings = !cfg.showPings);
                y += ROW;
                toggle(lx, y, "DETAILS ON FOCUS", () -> cfg.detailsOnFocus, () -> cfg.detailsOnFocus = !cfg.detailsOnFocus);
                toggle(rx, y, "PIN OFF-SCREEN", () -> cfg.pinOffscreen, () -> cfg.pinOffscreen = !cfg.pinOffscreen);
                y += ROW;
                toggle(lx, y, "CROSS-DIMENSION", () -> cfg.crossDim, () -> cfg.crossDim = !cfg.crossDim);
            }
        }

        // The RESET and DONE row sits 28 px above the panel's bottom edge.
        int by = y0 + PH - 28;
        addRenderableWidget(Button.builder(Component.literal(Modules.toSmallCaps("RESET")), b -> {
            CompassConfig.reset();
            // Rebuilding recreates every widget against the current config so that all labels and
            // sliders show the reset values.
            this.rebuildWidgets();
        }).bounds(x0, by, COL, 20).build());
        addRenderableWidget(Button.builder(Component.literal(Modules.toSmallCaps("DONE")), b -> onClose())
                .bounds(x0 + COL + GAP, by, COL, 20).build());
    }

    /**
     * Relabels the clicked button in place after flipping, without a rebuild, by reading the state
     * again through `on`.
     */
    private void toggle(int x, int y, String label, BooleanSupplier on, Runnable flip) {
        addRenderableWidget(Button.builder(Component.literal(onOff(label, on.getAsBoolean())), b -> {
            flip.run();
            b.setMessage(Component.literal(onOff(label, on.getAsBoolean())));
        }).bounds(x, y, COL, 20).build());
    }

    private void cycle(int x, int y, String label, String[] values, IntSupplier get, IntConsumer set) {
        addRenderableWidget(Button.builder(Component.literal(pick(label, values[get.getAsInt()])), b -> {
            // Advances the index modulo the option count so it wraps; for example BACKGROUND goes
            // from DARK (2) to NONE (0).
            set.accept((get.getAsInt() + 1) % values.length);
            this.rebuildWidgets();
        }).bounds(x, y, COL, 20).build());
    }

    private void slider(int x, int y, String label, int min, int max, int step,
                        IntSupplier get, IntConsumer set, String unit) {
        // The slider's label shows the value followed by the unit text, for example "120%".
        addRenderableWidget(new Widgets.IntSlider(x, y, COL, Modules.toSmallCaps(label),
                min, max, step, get, set, v -> v + unit));
    }

    private void colour(int x, int y, String label, IntSupplier get, IntConsumer set) {
        // Opens the picker with the current colour reduced to RGB and hands it the setter; the
        // picker receives this screen as its parent.
        addRenderableWidget(Button.builder(Component.literal(Modules.toSmallCaps(label)), b ->
                minecraft.setScreen(new ColorPickerScreen(this, label, get.getAsInt() & 0xFFFFFF, set)))
                .bounds(x, y, COL, 20).build());
    }

    /**
     * Draw order matters: the scrim, then the panel and header, then the widgets via super, then
     * the tab highlight and swatches on top of the buttons.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Scrim behind the panel.
        g.fill(0, 0, this.width, this.height, 0x66000000);

        int x = px(), y = py();
        GlassKit.panel(g, x, y, PW, PH);
        Modules.smallCaps(g, this.font, "COMPASS BAR", x + 12, y + 9, 0xFFF5F5F7, false);
        String hint = Modules.toSmallCaps("drag the bar to move it");
        g.text(font, hint, x + PW - 12 - font.width(hint), y + 9, 0x88F5F5F7, false);
        super.extractRenderState(g, mouseX, mouseY, delta);

        int tw = (PW - 24 - (TABS.length - 1) * 4) / TABS.length;
        // Marks the active tab using the same tab width and offsets that `init()` used to place
        // the tab buttons.
        GlassKit.row(g, x + 12 + tab * (tw + 4), y + 24, tw, 18, true, false);

        // Colour swatches on the colour buttons.
        CompassConfig cfg = CompassConfig.get();
        // The swatch sits 18 px from the right edge of the colour button and shows the live config
        // colour.
        if (colorBtnX >= 0) GlassKit.swatch(g, colorBtnX + COL - 18, colorBtnY + 5, 12, 10, cfg.colorArgb & 0xFFFFFF, false);
        if (accentBtnX >= 0) GlassKit.swatch(g, accentBtnX + COL - 18, accentBtnY + 5, 12, 10, cfg.accentArgb & 0xFFFFFF, false);

        // The bar is drawn over everything else, so its position is the thing you are judging.
        CompassRenderer.extract(g, minecraft, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        CompassConfig cfg = CompassConfig.get();
        CompassRenderer.Bounds b = CompassRenderer.bounds(cfg, this.width, this.height);
        // A left press inside the bar's bounds starts a drag and is consumed, so widgets under the
        // bar do not also receive it.
        if (event.button() == 0 && b.contains(event.x(), event.y())) {
            dragging = true;
            grabX = event.x() - b.x();
            grabY = event.y() - b.y();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!dragging) return super.mouseDragged(event, dragX, dragY);
        CompassConfig cfg = CompassConfig.get();
        CompassRenderer.Bounds b = CompassRenderer.bounds(cfg, this.width, this.height);
        // `freeX` and `freeY` are the ranges the bar's top-left corner can move through, with a
        // floor of 1 to avoid dividing by zero when the bar fills the screen. Example: width 854
        // and bar width 200 give freeX 654, and a left edge at 327 maps to 327/654 × 200 - 100 =
        // 0.
        int freeX = Math.max(1, this.width - b.width());
        int freeY = Math.max(1, this.height - b.height());
        double posX = ((event.x() - grabX) / freeX) * 200.0 - 100.0;
        double posY = ((event.y() - grabY) / freeY) * 100.0;
        // Magnet to centre so it can actually be parked there.
        cfg.posX = Mth.clamp(Math.abs(posX) <= 1.5 ? 0.0 : posX, -100.0, 100.0);
        cfg.posY = Mth.clamp(posY, 0.0, 100.0);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging) {
            dragging = false;
            // Rebuilding on release runs `placePanel()` again, so the panel moves to the side away
            // from the bar's new position.
            this.rebuildWidgets();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        // Saving happens here, so the RESET button and every live edit are only persisted when the
        // screen closes.
        CompassConfig.save();
        minecraft.setScreen(parent);
    }
}
