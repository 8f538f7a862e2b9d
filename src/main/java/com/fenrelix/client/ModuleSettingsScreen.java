/*
 * Builds the settings page for one module. init lays out its toggle, sliders, cycle buttons,
 * colour buttons and key button in a two-column grid whose callbacks write straight into the
 * module's Opts, and records the rectangles used for the backdrop and the preview panel. Rendering
 * draws the widgets and then paints a colour swatch on each colour button. HUD modules are drawn
 * in place and can be dragged with the mouse; other modules get a side panel with a player model,
 * frame clip, drawn demo or description card. Reset and drag release call rebuildWidgets so every
 * widget re-reads changed values, and leaving the page calls Modules.save.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

/**
 * Settings page for a single module: toggles, sliders, choices, colours,
 * a key binding and, beside it, a live preview of the module.
 */
public class ModuleSettingsScreen extends Screen {
    /**
     * Vertical step between rows: a 20-pixel-high widget plus a 4-pixel gap.
     */
    private static final int ROW = 24;
    /**
     * Width of one column; init resets it to 150 and may shrink it on narrow screens, so it is
     * only valid after init.
     */
    private int col = 150;

    // live preview panel, only laid out for non-HUD modules
    private int pvX, pvY, pvW, pvH;

    /**
     * The module whose Opts every widget reads and writes; changes take effect immediately and are
     * only persisted by Modules.save.
     */
    final Modules.Module module;
    /**
     * Screen restored by onClose, and therefore by Done and Escape.
     */
    private final Screen parent;
    /**
     * True only between a left click inside the HUD box and the next mouse release.
     */
    private boolean dragging;
    /**
     * Cursor offset inside the HUD box at the moment it was grabbed, kept so the box does not jump
     * to the cursor while dragging.
     */
    private double grabX, grabY;
    /**
     * Baseline of the drag hint, 14 pixels above the first row; HUD modules also start the
     * backdrop here.
     */
    private int hintY;
    /**
     * Backdrop rectangle around all rows, computed at the end of init and filled by
     * extractBackground.
     */
    private int bgX, bgY, bgW, bgH;

    // colour buttons by key, so each swatch paints its own slot
    private final Map<String, net.minecraft.client.gui.components.Button> swatches = new LinkedHashMap<>();

    // modules whose preview is the player model itself
    private static final Set<String> PLAYER = Set.of("nametag", "nametagfx", "cosmetics", "bubbles", "afkcinema");

    // a key to rebind is a button you click and then press
    private boolean listening;
    /**
     * Kept in a field so keyPressed can relabel the button once the new key has been captured.
     */
    private net.minecraft.client.gui.components.Button keyButton;

    /**
     * Builds the key button's label; a key code below zero means unbound (keyPressed stores -1 for
     * Delete or Backspace) and shows as "none".
     */
    private net.minecraft.network.chat.Component keyText() {
        int k = module.o.key;
        String name = k < 0 ? "none"
            : com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(k).getDisplayName().getString();
        return net.minecraft.network.chat.Component.literal(module.keyLabel + ": " + name);
    }

    /**
     * While listening, the next key press is consumed here: Delete or Backspace clear the binding,
     * Escape keeps the old one, any other key becomes the binding. Returning true in every case
     * also keeps Escape from reaching super.keyPressed, which would close the screen.
     */
    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent e) {
        if (listening) {
            int k = e.key();
            if (k != com.mojang.blaze3d.platform.InputConstants.KEY_DELETE
                    && k != com.mojang.blaze3d.platform.InputConstants.KEY_BACKSPACE) {
                if (k != com.mojang.blaze3d.platform.InputConstants.KEY_ESCAPE) module.o.key = k;
            } else {
                module.o.key = -1;
            }
            // Listening ends after a single key, whatever it was, and the button gets its normal
            // label back.
            listening = false;
            keyButton.setMessage(keyText());
            // The binding is saved at once, not only when the page closes.
            Modules.save();
            return true;
        }
        return super.keyPressed(e);
    }

    /**
     * The screen title is the module's name; parent is shown again when this page closes.
     */
    public ModuleSettingsScreen(Modules.Module module, Screen parent) {
        super(net.minecraft.network.chat.Component.literal(module.name));
        this.module = module;
        this.parent = parent;
    }

    /**
     * Called on open, on resize and by rebuildWidgets, so every run must reset col, pvW and the
     * swatch map before laying things out again.
     */
    @Override
    protected void init() {
        final Modules.Opts o = module.o;
        // non-HUD modules get the preview panel on the right, so the columns
        // shrink when the screen is narrow
        final boolean tab = !module.isHud();
        // Reset here because an earlier init on a narrower screen may have shrunk it.
        col = 150;
        // Zero marks "no preview", which stays true for HUD modules because only the tab branch at
        // the end sets it again.
        pvW = 0;
        // The shrink kicks in below a width of 500, leaving 160 pixels for the preview. For
        // example width 460 gives (460 - 200) / 2 = 130, and width 400 gives 100, the floor.
        if (tab && width - 300 - 40 < 160) col = Math.max(100, (width - 40 - 160) / 2);
        // Non-HUD modules pin the columns to the left edge; HUD modules centre the pair, which
        // spans 2 * col + 10 pixels.
        final int left = tab ? 10 : width / 2 - col - 5;
        final int right = tab ? left + col + 10 : width / 2 + 5;

        // rows counted up front so the list can be centred vertically
        final int rows = 2
            + (module.o.nums.size() + module.o.choices.size() + module.o.colors.size() + 1) / 2
            + (module.isHud() ? (module.vanilla ? 3 : 5) : 0)
            + (module.valName != null ? 1 : 0)
            + (module.o.flags.size() + 1) / 2
            + (!module.isHud() && module.color && module.valName != null ? 1 : 0)
            + (!module.isHud() && module.size ? 1 : 0)
            + (module.extraScreen != null ? 1 : 0);
        // Centres the block of rows plus 36 pixels for the gap and Reset/Done row, but never
        // starts above y = 22. For example 7 rows on a 240-high screen: 120 - (168 + 36) / 2 + 6 =
        // 24.
        int y = Math.max(22, height / 2 - (rows * ROW + 36) / 2 + 6);
        hintY = y - 14;
        final int top = y;
        // Modules.forced returning non-null means the module is held on, so the toggle below shows
        // on and is disabled.
        final boolean forced = Modules.forced(module.id) != null;
        // a forced module shows as on and can't be toggled
        addRenderableWidget(net.minecraft.client.gui.components.CycleButton
                .onOffBuilder(module.enabled || forced).create(left, y, col, 20,
                net.minecraft.network.chat.Component.literal(module.name),
                (b, v) -> module.enabled = v))
            .active = !forced;

        if (module.isHud()) {
            if (!module.vanilla) {
                addRenderableWidget(net.minecraft.client.gui.components.CycleButton
                        .builder(a -> net.minecraft.network.chat.Component.literal(a.label), o.color)
                        .withValues(CompassConfig.Accent.values()).create(right, y, col, 20,
                        net.minecraft.network.chat.Component.literal("Colour"),
                        (b, v) -> { o.color = v; o.textColor = -1; }));  // picking an accent takes over the text too
            }
            // Size and background go on the row below the toggle.
            y += ROW;
            addRenderableWidget(new Widgets.IntSlider(left, y, col, "Size", 50, 200, 5,
                () -> o.scale, v -> o.scale = v, v -> v + "%"));
            addRenderableWidget(new Widgets.IntSlider(right, y, col, "Background", 0, 100, 5,
                () -> o.bg, v -> o.bg = v, v -> v == 0 ? "off" : v + "%"));
            y += ROW;
            // o.x is a percentage with one decimal held as a slider integer in tenths. For example
            // o.x = 37.25 gives round(372.5) = 373, labelled "37.3%", and moving the slider to 500
            // stores 50.0.
            addRenderableWidget(new Widgets.IntSlider(left, y, col, "X", 0, 1000, 1,
                () -> (int) Math.round(o.x * 10), v -> o.x = v / 10.0,
                v -> v == 0 ? "left" : v == 1000 ? "right" : String.format("%.1f%%", v / 10.0)));
            addRenderableWidget(new Widgets.IntSlider(right, y, col, "Y", 0, 1000, 1,
                () -> (int) Math.round(o.y * 10), v -> o.y = v / 10.0,
                v -> v == 0 ? "top" : v == 1000 ? "bottom" : String.format("%.1f%%", v / 10.0)));
            y += ROW;
            // The next three rows exist only for non-vanilla HUD modules, matching the 5 rather
            // than 3 extra rows counted in rows.
            if (!module.vanilla) {
                // vanilla elements keep their own text and box styling
                addRenderableWidget(net.minecraft.client.gui.components.CycleButton
                    .onOffBuilder(o.shadow).create(left, y, col, 20,
                        net.minecraft.network.chat.Component.literal("Text shadow"),
                        (b, v) -> o.shadow = v));
                y += ROW;
                addRenderableWidget(new Widgets.IntSlider(left, y, col, "Roundness", 0, 10, 1,
                    () -> o.round, v -> o.round = v, v -> v == 0 ? "square" : v + " px"));
                addRenderableWidget(net.minecraft.client.gui.components.CycleButton
                    .onOffBuilder(o.smooth).create(right, y, col, 20,
                        net.minecraft.network.chat.Component.literal("Smooth font"),
                        (b, v) -> o.smooth = v));
                y += ROW;
                addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                    net.minecraft.network.chat.Component.literal("Box colour: " + String.format("#%06X", o.boxColor)),
                    b -> minecraft.setScreen(new ColorPickerScreen(this, "BOX COLOUR",
                        o.boxColor, v -> o.boxColor = v & 0xFFFFFF))).bounds(left, y, col, 20).build());
                addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                    net.minecraft.network.chat.Component.literal(o.textColor < 0 ? "Text colour: preset"
                        : "Text colour: " + String.format("#%06X", o.textColor)),
                    b -> minecraft.setScreen(new ColorPickerScreen(this, "TEXT COLOUR",
                        Modules.rgb(module), v -> o.textColor = v & 0xFFFFFF))).bounds(right, y, col, 20).build());
            }
        }

        // accent picker beside the toggle when there is no value slider to sit there
        if (!module.isHud() && module.color && module.valName == null) {
            // Sits in the right column of the toggle row, which is still free in this case.
            addRenderableWidget(net.minecraft.client.gui.components.CycleButton
                .builder(a -> net.minecraft.network.chat.Component.literal(a.label), o.color)
                .withValues(CompassConfig.Accent.values()).create(right, y, col, 20,
                net.minecraft.network.chat.Component.literal("Colour"),
                (b, v) -> o.color = v));
        }

        // Non-HUD modules put the value slider beside the toggle; HUD modules put it in the right
        // column of a later row.
        if (module.valName != null) {
            if (!module.isHud()) {
                // y is still the toggle row here, so the slider shares the first row.
                addRenderableWidget(new Widgets.IntSlider(right, y, col, module.valName,
                    module.valMin, module.valMax, 1, () -> o.val, v -> o.val = v,
                    v -> v + module.valUnit));
            } else {
                if (!module.vanilla) y += ROW;
                addRenderableWidget(new Widgets.IntSlider(right, y, col, module.valName,
                    module.valMin, module.valMax, 1, () -> o.val, v -> o.val = v,
                    v -> v + module.valUnit));
            }
        }

        // Leaves the last row used above so the grid starts on a fresh row.
        y += ROW;

        // flags, numbers, choices and colours share one two-column grid
        int i = 0;
        // The counter i continues through all four loops, so even positions go left, odd positions
        // go right, and y advances after each right-hand cell. For example 3 flags and 1 number
        // fill flag, flag / flag, number.
        for (Map.Entry<String, Boolean> e : o.flags.entrySet()) {
            int x = (i++ % 2 == 0) ? left : right;
            final String key = e.getKey();
            addRenderableWidget(net.minecraft.client.gui.components.CycleButton
                .onOffBuilder(e.getValue()).create(x, y, col, 20,
                    net.minecraft.network.chat.Component.literal(label(module, key)),
                    (b, v) -> o.flags.put(key, v)));
            if (i % 2 == 0) y += ROW;
        }
        for (Map.Entry<String, Integer> e : o.nums.entrySet()) {
            int x = (i++ % 2 == 0) ? left : right;
            final String key = e.getKey();
            // Numbers with no registered range get 0 to 100.
            int[] r = module.numRange.getOrDefault(key, new int[]{0, 100});
            String unit = module.numUnit.getOrDefault(key, "");
            addRenderableWidget(new Widgets.IntSlider(x, y, col, key, r[0], r[1],
                1, () -> module.num(key), v -> o.nums.put(key, v),
                v -> v + unit));
            if (i % 2 == 0) y += ROW;
        }
        // choices cycle through indices into the module's value names
        for (Map.Entry<String, Integer> e : o.choices.entrySet()) {
            int x = (i++ % 2 == 0) ? left : right;
            final String key = e.getKey();
            // An unknown choice key gets one empty value, so the cycle button still has a list to
            // cycle.
            String[] vals = module.choiceValues.getOrDefault(key, new String[]{""});
            // The button cycles over index values rather than names, so o.choices keeps storing
            // indices.
            List<Integer> idx = new ArrayList<>();
            for (int k = 0; k < vals.length; k++) idx.add(k);
            addRenderableWidget(net.minecraft.client.gui.components.CycleButton
                .builder(v -> net.minecraft.network.chat.Component.literal(vals[v]),
                    Math.max(0, Math.min(vals.length - 1, module.choice(key))))
                .withValues(idx).create(x, y, col, 20,
                    net.minecraft.network.chat.Component.literal(key),
                    (b, v) -> o.choices.put(key, v)));
            if (i % 2 == 0) y += ROW;
        }
        // colour buttons open the picker; their swatches are painted in extractRenderState
        swatches.clear();
        for (Map.Entry<String, Integer> e : o.colors.entrySet()) {
            int x = (i++ % 2 == 0) ? left : right;
            final String key = e.getKey();
            // Each colour button is kept by key so extractRenderState can paint that key's colour
            // on it.
            swatches.put(key, addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                net.minecraft.network.chat.Component.literal(key + ": " + String.format("#%06X", module.colorVal(key) & 0xFFFFFF)),
                b -> minecraft.setScreen(new ColorPickerScreen(this, key.toUpperCase(),
                    module.colorVal(key) & 0xFFFFFF,
                    v -> o.colors.put(key, 0xFF000000 | v))))
                .bounds(x, y, col, 20).build()));
            if (i % 2 == 0) y += ROW;
        }

        // An odd item count leaves the last row with only a left cell and y not yet advanced.
        if (i % 2 == 1) y += ROW; // don't overlap a half-row

        if (!module.isHud() && module.size) {
            // Full-width rows span both columns and the 10-pixel gap: col * 2 + 10.
            addRenderableWidget(new Widgets.IntSlider(left, y, col * 2 + 10, "Size", 50, 200, 5,
                () -> o.scale, v -> o.scale = v, v -> v + "%"));
            y += ROW;
        }

        // with a value slider beside the toggle, the accent picker gets a full row
        if (!module.isHud() && module.color && module.valName != null) {
            // Picking an accent here also resets o.textColor to -1, the same as the HUD colour
            // button.
            addRenderableWidget(net.minecraft.client.gui.components.CycleButton
                .builder(a -> net.minecraft.network.chat.Component.literal(a.label), o.color)
                .withValues(CompassConfig.Accent.values()).create(left, y, col * 2 + 10, 20,
                    net.minecraft.network.chat.Component.literal("Colour"),
                    (b, v) -> { o.color = v; o.textColor = -1; }));
            y += ROW;
        }

        // a module with its own secondary page
        if (module.extraScreen != null) {
            // Settings are saved before switching, and the secondary page receives this screen so
            // it can come back here.
            addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                net.minecraft.network.chat.Component.literal(module.extraLabel),
                b -> { Modules.save(); minecraft.setScreen(module.extraScreen.apply(this)); })
                .bounds(left, y, col * 2 + 10, 20).build());
            y += ROW;
        }

        // Clicking only switches into listening mode; the binding itself is taken by keyPressed.
        keyButton = net.minecraft.client.gui.components.Button.builder(keyText(), b -> {
            listening = true;
            b.setMessage(net.minecraft.network.chat.Component.literal(
                module.keyLabel + ": press a key (Esc cancel, Del none)"));
        }).bounds(left, y, col * 2 + 10, 20).build();
        addRenderableWidget(keyButton);

        // reset and done sit apart from the rest
        y += ROW + 8;
        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
            net.minecraft.network.chat.Component.literal("Reset"),
            b -> { module.reset(); rebuildWidgets(); })
            .bounds(left, y, col, 20).build());
        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
            net.minecraft.network.chat.Component.literal("Done"), b -> onClose())
            .bounds(right, y, col, 20).build());

        // The preview starts 12 pixels right of the right column and runs to 10 pixels from the
        // screen edge. For example width 640 with col 150: right = 170, pvX = 332, pvW = 298.
        if (tab) {
            pvX = right + col + 12;
            pvW = width - pvX - 10;
            pvY = top;
            // Matches the settings block from the first row to the bottom of Done, but is never
            // shorter than 90 pixels.
            pvH = Math.max(90, (y + 20) - top);
        }
        // one box over every row from the first to the last, across both columns
        bgX = left - 8;
        // HUD modules start the box at the drag hint so the hint sits inside the backdrop.
        bgY = (module.isHud() ? hintY : top) - 8;
        bgW = col * 2 + 10 + 16;
        // Bottom edge is the Done button's bottom, y + 20, plus 8 pixels of padding.
        bgH = (y + 20 + 8) - bgY;
    }

    // the panel backdrop is only drawn over a world; menus keep the default background
    @Override
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float dt) {
        // With no level loaded the screen is over a menu, so the default background is used and
        // the custom panel is skipped.
        if (minecraft.level == null) {
            super.extractBackground(g, mx, my, dt);
            return;
        }
        g.fill(bgX, bgY, bgX + bgW, bgY + bgH,
            SpaceBackground.argb(80, 0x0A0B0F));
        MenuScreen.frame(g, bgX, bgY, bgW, bgH, 0x40FFFFFF);
        GlassKit.panel(g, bgX, bgY, bgW, bgH);
    }

    /**
     * Maps shared flag keys to display text; any key not listed is shown as it stands.
     */
    private static String label(String key) {
        return switch (key) {
            case "biome" -> "Show biome";
            case "tab" -> "Player list (Tab)";
            case "boss" -> "Boss bars";
            case "title" -> "Titles";
            case "score" -> "Scoreboard";
            case "action" -> "Action bar";
            case "vchat" -> "Chat";
            case "subs" -> "Subtitles";
            case "effects" -> "Effect icons";
            case "itemname" -> "Item name";
            case "deathcam" -> "Death cam (circle your body)";
            case "bars" -> "Cinema bars";
            case "hud" -> "Hide HUD while flying";
            case "facing" -> "Show facing";
            case "right" -> "Right clicks too";
            case "24h" -> "24 hour clock";
            case "seconds" -> "Seconds";
            case "percent" -> "Percent";
            case "smooth" -> "Smooth zoom";
            case "scroll" -> "Scroll to zoom";
            case "tint" -> "Tint text";
            case "listname" -> "Use list name";
            case "codes" -> "Click codes to copy";
            case "walls" -> "Walls";
            case "levels" -> "Level lines (every 16)";
            case "always" -> "Show through blocks";
            case "green" -> "Show safe (green) tiles";
            case "night" -> "Yellow = dark at night only";
            case "message" -> "Click any message to copy";
            case "everywhere" -> "Also under water";
            case "dynamic" -> "Enemy colour";
            case "own" -> "Show my own";
            case "holding" -> "Only while holding a sapling";
            case "back" -> "Switch back when done";
            case "beam" -> "Beam in the world";
            case "xaero" -> "Also in Xaero's map (after the next join)";
            case "death" -> "Mark where I died";
            case "team" -> "Also my scoreboard team";
            case "none" -> "No hurt flash at all";
            case "chat" -> "Also send it into the chat";
            case "sound" -> "Play a sound";
            case "dark" -> "Orange = too dark to grow";
            case "wide" -> "Keep 4 blocks distance (not 3)";
            default -> key;
        };
    }

    // a module's own label wins over the shared one
    private String label(Modules.Module m, String key) {
        // Only a null lookup falls back to the shared table, so a module can override a shared key
        // with its own text.
        String l = m.labels.get(key);
        return l != null ? l : label(key);
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Widgets are drawn first so the swatches and previews below land on top of them.
        super.extractRenderState(g, mx, my, dt);
        // each colour button shows its own slot's colour
        for (Map.Entry<String, net.minecraft.client.gui.components.Button> e : swatches.entrySet()) {
            var b = e.getValue();
            // The swatch is 12 pixels square, 4 pixels from the right edge and vertically centred
            // in the 20-pixel button; alpha is masked off so stored colours always paint the same
            // RGB.
            GlassKit.swatch(g, b.getX() + b.getWidth() - 16, b.getY() + 4, 12, 12,
                module.colorVal(e.getKey()) & 0xFFFFFF, false);
        }

        // HUD modules draw themselves at their configured spot, which is what mouseClicked
        // hit-tests and mouseDragged moves.
        if (module.isHud()) {
            g.centeredText(font, "Drag the box to move it", width / 2, hintY, 0xFF888888);
            Modules.drawModule(g, minecraft, module);
        }
        // Below 60 pixels the panel is too narrow to draw into; pvW is 0 for HUD modules, so they
        // never reach this.
        if (pvW >= 60) {
            // The player-list module has its own preview that draws the real list instead of the
            // generic panel.
            if ("tabclear".equals(module.id)) tabPreview(g); else livePreview(g, mx, my);
        }
    }

    /** Draws a preview of the module in the panel beside the settings. */
    private void livePreview(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my) {
        int x = pvX; int y = pvY; int w = pvW; int h = pvH;
        MenuScreen.frame(g, x, y, w, h, 0x40FFFFFF);
        brackets(g, x + 3, y + 3, w - 6, h - 6);
        g.fill(x + 4, y + 4, x + w - 4, y + 18, SpaceBackground.argb(150, 0x0A0B0F));
        Modules.smallCaps(g, font, "live preview", x + 8, y + 7, Modules.DIM, false);
        // A forced module counts as on here, the same as on its toggle.
        boolean on = module.enabled || Modules.forced(module.id) != null;
        String st = on ? "on" : "off";
        Modules.smallCaps(g, font, st, x + w - 8 - Modules.smallCapsWidth(font, st),
            y + 7, on ? 0xFFF5F5F7 : 0xFF6E6E76, false);

        Minecraft mc = minecraft;
        // Without both a level and a player, the live branches cannot run, so only frames or a
        // notice are shown.
        boolean world = mc.level != null && mc.player != null;
        var f = ModulePreview.frames(module.id);
        if (world) {
            // Player-bound modules show the player model; otherwise frames (except for the theme
            // module), then the theme demo, then a drawn demo or an info card.
            if (PLAYER.contains(module.id)) {
                // modules drawn on the player show the player model, following the mouse
                int s = Math.max(20, Math.min((h - 30) / 3, w / 2 - 4));
                net.minecraft.client.gui.screens.inventory.InventoryScreen
                    .extractEntityInInventoryFollowsMouse(g, x + 6, y + 20, x + w - 6, y + h - 6,
                        s, 0.0625f, mx, my, mc.player);
            } else if (f.length > 0 && !"menuthemes".equals(module.id)) {
                // a small reference clip in the bottom-right corner
                int cw = Math.min(Math.min(w - 12, 120), (h - 42) * 16 / 9);
                int ch = cw * 9 / 16;
                clip(g, f, x + w - 6 - cw, y + h - 6 - ch, cw, ch);
                Modules.smallCaps(g, font, "looks like", x + w - 6 - cw, y + h - 6 - ch - 10, Modules.DIM, true);
            } else if ("menuthemes".equals(module.id)) {
                themeDemo(g, x + 6, y + 22, w - 12, h - 28, mx, my);
            } else {
                // no frames: a drawn demo or a description card
                int bx = x + 6, by = y + 32, cw = w - 12, ch = h - 38;
                Modules.smallCaps(g, font, "looks like", bx, y + 21, Modules.DIM, false);
                if ("arrowtrail".equals(module.id)) {
                    arrowDemo(g, bx, by, cw, ch);
                } else if ("swinganim".equals(module.id)) {
                    swingDemo(g, bx, by, cw, ch);
                } else if ("modtoasts".equals(module.id)) {
                    toastDemo(g, bx, by, cw, ch);
                } else {
                    infoCard(g, bx, by, cw, ch);
                }
            }
        } else if (f.length > 0) {
            // Outside a world the frames fill the whole panel below its header.
            clip(g, f, x + 6, y + 22, w - 12, h - 28);
        } else {
            g.centeredText(font, "Join a world to see it live", x + w / 2, y + h / 2 - 4, 0xFF8E8E96);
        }
    }

    private void swingDemo(net.minecraft.client.gui.GuiGraphicsExtractor g,
                           int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, SpaceBackground.argb(200, 0x0A0B0F));
        // Style and speed come from the module's own "Style" choice and "Speed" number; speed is
        // floored at 40.
        int style = module.choice("Style");
        int speed = Math.max(40, module.num("Speed"));
        // Swing length in ms is 60000 / speed, doubled for style 2. For example speed 100 gives
        // 600 ms, or 1200 ms with style 2.
        float period = 60000f / speed * (style == 2 ? 2f : 1f);
        // one swing, then a short pause before the next
        float t = System.currentTimeMillis() % (long) (period + 500) / period;
        if (t > 1f) t = 0f;
        // style 0 steps the swing in six frames
        float p = style == 0 ? Math.round(t * 6) / 6f : t;
        // sin(sqrt(p) * pi) rises from 0 to 1 at p = 0.25 and falls back to 0 at p = 1, so the arm
        // sweeps forward quickly and returns slowly.
        float e = (float) Math.sin(Math.sqrt(p) * Math.PI);
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(x + w * 0.66f, y + h - 4);
        // The arm rotates about its base from -20 degrees at rest to -90 degrees at the peak.
        pose.rotate((float) Math.toRadians(-20 - 70 * e));
        // arm size scales with the panel
        int aw = Math.max(10, Math.min(18, w / 8));
        int ah = Math.min(h - 10, aw * 4);
        g.fill(-aw / 2, -ah, aw / 2, 0, 0xFFC9A27E); // arm
        g.fill(-aw / 2, -ah, aw / 2, -ah + 3, 0xFFB08865);
        // The sword is placed above the arm's tip in the same rotated frame, so it swings with the
        // arm.
        pose.translate(-8, -ah - 12);
        g.item(new net.minecraft.world.item.ItemStack(
            net.minecraft.world.item.Items.IRON_SWORD), 0, 0);
        pose.popMatrix();
        // The style index is clamped to 0..2 before indexing the three names.
        String lbl = new String[]{"classic", "smooth", "slow"}[Math.max(0, Math.min(2, style))]
            + " · " + speed + " %";
        Modules.smallCaps(g, font, lbl, x + 6, y + 6, 0xFFB8BAC2, false);
        MenuScreen.frame(g, x, y, w, h, 0x40FFFFFF);
    }

    private void toastDemo(net.minecraft.client.gui.GuiGraphicsExtractor g,
                           int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, SpaceBackground.argb(200, 0x0A0B0F));
        // alternate between both states
        boolean on = (System.currentTimeMillis() / 1500) % 2 == 0;
        String t = "Fullbright " + (on ? "on" : "off");
        // "Place" 1 puts the toast at the bottom, otherwise at the top
        int tw = Math.min(w - 12, Modules.smallCapsWidth(font, t) + 20);
        int th = 16, tx = x + (w - tw) / 2;
        int ty = module.choice("Place") == 1 ? (y + h - th - 6) : y + 6;
        GlassKit.pill(g, tx, ty, tw, th, false);
        Modules.smallCaps(g, font, t, tx + 10, ty + 4, on ? 0xFFF5F5F7 : 0xFF8E8E96, false);
        MenuScreen.frame(g, x, y, w, h, 0x40FFFFFF);
    }

    private void arrowDemo(net.minecraft.client.gui.GuiGraphicsExtractor g,
                           int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, SpaceBackground.argb(200, 0x0A0B0F));
        int style = module.choice("Style");
        // Density is clamped to 1..6 and sets the particle count: 10 + 6 * density, so density 3
        // gives 28 particles.
        int dens = Math.max(1, Math.min(6, module.num("Density")));
        int dust = module.colorVal("Dust color") | 0xFF000000;
        long now = System.currentTimeMillis();
        // The arrow crosses the arc once every 1600 ms; t runs 0 to 1.
        float t = now % 1600 / 1600f;
        int steps = 10 + dens * 6;
        // the arrow's arc across the panel
        java.util.function.DoubleUnaryOperator px = s -> x + 8 + s * (w - 24);
        // The height follows a sine over the run, 12 pixels above the bottom at both ends and h -
        // 30 higher in the middle.
        java.util.function.DoubleUnaryOperator py = s -> y + h - 12 - Math.sin(s * Math.PI) * (h - 30);
        for (int i = 0; i < steps; i++) {
            // Particle i trails the head by i * 0.6 / steps of the arc, so the trail covers at
            // most 60 percent of it; once u goes negative every later particle would too, hence
            // break.
            float u = t - i * 0.6f / steps;
            if (u < 0) break;
            float age = (float) i / steps;
            // Alpha fades from 230 at the head towards 0 at the tail.
            int a = (int) (230 * (1 - age));
            // small jitter around the path
            int jx = (int) (Math.sin(i * 12.9898 + now / 90.0) * 2);
            int jy = (int) (Math.cos(i * 78.233 + now / 70.0) * 2);
            int cx = (int) px.applyAsDouble(u) + jx;
            // Style 1 particles rise up to 6 pixels and grow up to 5 pixels with age.
            int cy = (int) py.applyAsDouble(u) + jy - (style == 1 ? (int) (age * 6) : 0);
            int col; int sz = 2;
            switch (style) {
                case 1 -> { col = 0x9A9AA2; sz = 2 + (int) (age * 3); }
                // Style 2 uses one colour near the head and another further back; style 3 uses the
                // module's dust colour; style 4 cycles hue over time and along the trail.
                case 2 -> col = age < 0.3f ? 0xFFE08A : 0xFF7A2E;
                case 3 -> col = dust & 0xFFFFFF;
                case 4 -> col = java.awt.Color.HSBtoRGB(
                    (i * 0.08f + now / 3000f) % 1f, 0.6f, 1f) & 0xFFFFFF;
                default -> { col = 0xF5F5F7;
                    sz = age < 0.2f ? 2 : 1;
                }
            }
            // skip particles that would leave the panel
            if (cx < x + 1 || cx + sz > x + w - 1 || cy < y + 1 || cy + sz > y + h - 1) continue;
            // Style 4 draws a note glyph instead of a square, raised 4 pixels.
            if (style == 4) g.text(font, "♪", cx, cy - 4, a << 24 | col, false);
            else g.fill(cx, cy, cx + sz, cy + sz, a << 24 | col);
        }
        // The head is drawn as an arrow item centred on the path position at t.
        int ax = (int) px.applyAsDouble(t), ay = (int) py.applyAsDouble(t);
        // the arrow item is only drawn while it fits inside the panel
        if (ax - 8 > x && ax + 8 < x + w && ay - 8 > y && ay + 8 < y + h) {
            g.item(new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.ARROW), ax - 8, ay - 8);
        }
        MenuScreen.frame(g, x, y, w, h, 0x40FFFFFF);
    }

    /** A themed panel with two real module cards, drawn live. */
    private void themeDemo(net.minecraft.client.gui.GuiGraphicsExtractor g,
                           int x, int y, int w, int h, int mx, int my) {
        // The demo panel is at most 200 by 96 and centred in the space given.
        int pw = Math.min(w, 200), ph = Math.min(h, 96);
        int px = x + (w - pw) / 2, py = y + (h - ph) / 2;
        GlassKit.panel(g, px, py, pw, ph);
        com.fenrelix.client.CorzPack.overPanel(g, px, py, pw, ph, mx, my);
        // Two cards side by side with 6 pixels at each edge and between them: (pw - 18) / 2 each.
        int cw = (pw - 18) / 2;
        int chh = ph - 16;
        // real modules where they exist, otherwise this page's module
        Modules.Module a = Modules.byId("fps");
        Modules.Module b = Modules.byId("coords");
        // If either module id is absent, this page's module stands in, so both cards always have a
        // module.
        if (a == null) a = module;
        if (b == null) b = module;
        com.fenrelix.client.ModuleCard.draw(g, font, a, px + 6, py + 8, cw, chh,
            mx, my, in(mx, my, px + 6, py + 8, cw, chh), false);
        com.fenrelix.client.ModuleCard.draw(g, font, b, px + 12 + cw, py + 8, cw, chh,
            mx, my, in(mx, my, px + 12 + cw, py + 8, cw, chh), false);
    }

    /**
     * Half-open hit test: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** Height an info card needs for the module's description at this width. */
    private int infoH(int w) {
        // 28 pixels for icon and name, 10 per wrapped description line, plus 4 pixels of padding;
        // the wrap width matches infoCard's w - 12.
        return 28 + font.split(net.minecraft.network.chat.Component.literal(module.desc), w - 12).size() * 10 + 4;
    }

    /** The module's icon, name and description, when there is nothing of it to draw. */
    private void infoCard(net.minecraft.client.gui.GuiGraphicsExtractor g,
                          int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, SpaceBackground.argb(200, 0x0A0B0F));
        if (module.icon != null) {
            g.item(new net.minecraft.world.item.ItemStack(module.icon), x + 6, y + 6);
        }
        Modules.smallCaps(g, font, module.name.toLowerCase(java.util.Locale.ROOT),
            x + 26, y + 10, 0xFFF5F5F7, false);
        int ty = y + 28;
        for (var line : font.split(net.minecraft.network.chat.Component.literal(module.desc), w - 12)) {
            // Lines stop as soon as the next one would run into the bottom 4 pixels, so long
            // descriptions are cut rather than overflowing.
            if (ty + 9 > y + h - 4) break;
            g.text(font, line, x + 6, ty, 0xFFB8BAC2, false);
            ty += 10;
        }
        MenuScreen.frame(g, x, y, w, h, 0x40FFFFFF);
    }

    /** Four L-brackets in the corners instead of a full border. */
    private static void brackets(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Each bracket is two 1-pixel-thick arms, 8 pixels long.
        int c = 0xCCE4E4EA;
        int l = 8;
        g.fill(x, y, x + l, y + 1, c); g.fill(x, y, x + 1, y + l, c);
        g.fill(x + w - l, y, x + w, y + 1, c); g.fill(x + w - 1, y, x + w, y + l, c);
        g.fill(x, y + h - 1, x + l, y + h, c); g.fill(x, y + h - l, x + 1, y + h, c);
        g.fill(x + w - l, y + h - 1, x + w, y + h, c); g.fill(x + w - 1, y + h - l, x + w, y + h, c);
    }

    /** Plays the element's preview frames in a centred 16:9 box, 400 ms per frame. */
    private static void clip(net.minecraft.client.gui.GuiGraphicsExtractor g,
                             net.minecraft.resources.Identifier[] f, int x, int y, int w, int h) {
        // Fits a 16:9 box inside w by h and centres it. For example w = 288 and h = 172: cw =
        // min(288, 305) = 288, ch = 162, offset 5 pixels down.
        int cw = Math.min(w, h * 16 / 9);
        int ch = cw * 9 / 16;
        x += (w - cw) / 2;
        y += (h - ch) / 2;
        // Frame index advances every 400 ms and wraps by f.length, so callers must pass at least
        // one frame.
        int i = (int) (System.currentTimeMillis() / 400 % f.length);
        g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, f[i],
            x, y, 0f, 0f, cw, ch, 320, 180, 320, 180);
        MenuScreen.frame(g, x, y, cw, ch, 0x40FFFFFF);
    }

    /**
     * The real player list, scaled down into the preview panel. Placeholder
     * header and footer are set while it draws when the server sent none.
     */
    private void tabPreview(net.minecraft.client.gui.GuiGraphicsExtractor g) {
        GlassKit.panel(g, pvX, pvY, pvW, pvH);
        Modules.smallCaps(g, font, "live preview", pvX + 8, pvY + 7, Modules.DIM, false);
        var mc = minecraft;
        // The list needs a level, a player and a connection; without them only a notice is shown.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            g.centeredText(font, "Join a world to see it live",
                pvX + pvW / 2, pvY + pvH / 2 - 4, 0xFF8E8E96);
            return;
        }
        var list = mc.gui.getTabList();
        // The accessor reads the list's current header and footer, which the finally block
        // restores afterwards.
        var acc = (com.fenrelix.client.mixin.TabHeaderAccessor) list;
        var head = acc.noway$header();
        var foot = acc.noway$footer();
        if (head == null) list.setHeader(net.minecraft.network.chat.Component
            .literal(Modules.toSmallCaps("server header")).withColor(0xB8B8C0));
        if (foot == null) list.setFooter(net.minecraft.network.chat.Component
            .literal(Modules.toSmallCaps("server footer")).withColor(0xB8B8C0));
        var sb = mc.level.getScoreboard();
        // laid out at 200 wide, then scaled down to fit the panel
        int ix = pvX + 6, iy = pvY + 20, iw = pvW - 12, ih = pvH - 26;
        // The list is laid out as if 200 pixels wide, then scaled down. For example iw = 150 gives
        // s = 0.75, and the width passed is round(150 / 0.75) = 200.
        float s = Math.min(1f, iw / 200f);
        // The scissor clips the scaled list to the panel's inner area.
        g.enableScissor(ix, iy, ix + iw, iy + ih);
        g.pose().pushMatrix();
        g.pose().translate(ix, iy - 10 * s);
        g.pose().scale(s, s);
        try {
            list.extractRenderState(g, Math.round(iw / s), sb,
                sb.getDisplayObjective(net.minecraft.world.scores.DisplaySlot.LIST));
        } finally {
            // restore pose, scissor and the real header and footer even if drawing throws
            g.pose().popMatrix();
            g.disableScissor();
            list.setHeader(head);
            list.setFooter(foot);
        }
    }

    // ── dragging the HUD box ──────────────────────────────────────────────

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent e, boolean dbl) {
        // Only a left click on a HUD module can start a drag.
        if (module.isHud() && e.button() == 0) {
            // r holds the box as x, y, width, height in screen pixels; a width of 0 means there is
            // nothing to grab.
            int[] r = Modules.bounds(module, minecraft, width, height);
            if (r[2] > 0 && e.x() >= r[0] && e.x() < r[0] + r[2]
                    && e.y() >= r[1] && e.y() < r[1] + r[3]) {
                dragging = true;
                grabX = e.x() - r[0]; grabY = e.y() - r[1];
                return true;
            }
            // clicks that miss the box fall through to the widgets
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent e, double dx, double dy) {
        // Without an active grab, drags go to the widgets, so sliders keep working.
        if (!dragging) return super.mouseDragged(e, dx, dy);
        int[] r = Modules.bounds(module, minecraft, width, height);
        // The free run is the screen size minus the box size, floored at 1 so a box filling the
        // screen cannot divide by zero.
        int freeX = Math.max(1, width - r[2]), freeY = Math.max(1, height - r[3]);
        // x/y hold the box's top-left as a percentage of the free run
        module.o.x = Mth.clamp((e.x() - grabX) / freeX * 100.0, 0, 100);
        module.o.y = Mth.clamp((e.y() - grabY) / freeY * 100.0, 0, 100);
        return true;
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent e) {
        // Ending a drag consumes the release so widgets under the cursor do not act on it.
        if (dragging) {
            dragging = false;
            // rebuild so the X and Y sliders show the new position
            rebuildWidgets();
            return true;
        }
        return super.mouseReleased(e);
    }

    @Override
    public void onClose() {
        // Saves before returning, so Done, Escape and any other close all persist the settings.
        Modules.save();
        minecraft.setScreen(parent);
    }
}
