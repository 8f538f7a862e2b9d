/*
 * A custom controls screen that replaces the vanilla key-binding screen whenever swap() is handed
 * a KeyBindsScreen. Switching a binding off clears its key and records the old key string in prev.
 * prev is loaded from a JSON file in the constructor and rewritten by saveCfg after each change to
 * it. Every key change goes through apply(), which ends in refilter(). refilter() recounts key
 * usage for conflicts and rebuilds the visible list shown. Rendering, rowAt and openRowY all walk
 * shown in the same order with the same row heights, so they must stay in step. While rebinding or
 * pickFilter is set, the next click or key press is captured before any other input handling.
 */
package com.fenrelix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Eigener Steuerungs-Screen:
 * Liste mit An/Aus-Schaltern, Tabs (Alle / An / Aus / Konflikte), Suche,
 * Taste-wählen-Filter, Scrollbalken, aufklappbare Bindungs-Info und Rebind.
 *
 * <p>An/Aus arbeitet mit einer eigenen Merkdatei (<code>config/noway-keybinds.json</code>):
 * abgeschaltete Bindungen verlieren ihre Taste, gemerkt wird welche.
 */
public class KeyBindsPlusScreen extends Screen {
    /**
     * Layout sizes in GUI pixels: ROW is one list row, CARD the extra height under the expanded
     * row, and HEAD the header height above the divider line.
     */
    private static final int PAD = 12, HEAD = 30, ROW = 20, CARD = 58, TAB_H = 16;
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-keybinds.json");
    private static final String[] TABS = {"Alle", "An", "Aus", "Konflikte"};

    /** Wird gesetzt, wenn der Nutzer den Vanilla-Screen bewusst via Button öffnet –
     *  verhindert in swap() den Redirect zurück auf diesen Screen. */
    public static boolean vanillaOnce = false;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /** Gemerkte Taste einer abgeschalteten Bindung: action-name → Tasten-String. */
    private final Map<String, String> prev = new HashMap<>();
    /**
     * Output of refilter(); the drawing code, hit-testing and contentH() all iterate it.
     */
    private List<KeyMapping> shown = new ArrayList<>();
    /** Pro Taste, wie viele echte Bindungen nutzen sie (Konflikt = mehr als eine). */
    private final Map<String, Integer> keyUse = new HashMap<>();

    private EditBox search;
    /**
     * Mirrors the search text, so the query survives init() re-running and recreating the EditBox.
     */
    private String query = "";
    /**
     * Index into TABS; inTab() gives each index its meaning.
     */
    private int tab = 0;
    /**
     * Null means no key filter; otherwise only mappings whose parsed key equals it are listed.
     */
    private InputConstants.Key keyFilter = null;
    private boolean pickFilter;
    /**
     * open is the expanded row; rebinding is the mapping waiting for its next key or mouse button.
     */
    private KeyMapping open, rebinding;
    /**
     * Pixel offset into the list, clamped to 0..maxScroll().
     */
    private int scroll;

    public KeyBindsPlusScreen(Screen parent) {
        super(Component.literal("Steuerung"));
        this.parent = parent;
        // Loads prev before any toggle can read or overwrite it.
        load();
    }

    /** Ersetzt den Vanilla-Steuerungs-Screen durch diesen, außer nach dem Vanilla-Button. */
    public static Screen swap(Screen s) {
        // Every other screen passes through unchanged; vanillaOnce lets exactly one vanilla screen
        // through and is then reset.
        if (!(s instanceof KeyBindsScreen)) return s;
        if (vanillaOnce) { vanillaOnce = false; return s; }
        // The screen open at the moment of the swap becomes the parent to return to.
        return new KeyBindsPlusScreen(Minecraft.getInstance().screen);
    }

    // --- Persistenz ---------------------------------------------------------

    private void load() {
        try {
            if (Files.exists(FILE)) {
                // Expects one flat JSON object of action name to key string; if parsing fails
                // partway, entries already read stay in prev.
                JsonObject j = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
                for (var e : j.entrySet()) prev.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception e) { /* defekte Datei ignorieren */ }
    }

    /**
     * Rewrites the whole file from prev; write errors are swallowed so the screen keeps working.
     */
    private void saveCfg() {
        try {
            JsonObject j = new JsonObject();
            prev.forEach(j::addProperty);
            Files.writeString(FILE, j.toString());
        } catch (Exception e) { /* nicht blockieren */ }
    }

    // --- Belegung -----------------------------------------------------------

    private KeyMapping[] all() { return minecraft.options.keyMappings; }

    /**
     * Parses the saved key string, so comparisons with keyFilter use the same Key objects that
     * InputConstants.getKey returns.
     */
    private static InputConstants.Key key(KeyMapping k) { return InputConstants.getKey(k.saveString()); }

    private static String name(KeyMapping k) { return Component.translatable(k.getName()).getString(); }

    private static String keyText(KeyMapping k) {
        return k.isUnbound() ? "—" : k.getTranslatedKeyMessage().getString();
    }

    /**
     * Reads keyUse, which refilter() fills, so results reflect the last refilter; unbound mappings
     * never conflict.
     */
    private boolean conflict(KeyMapping k) {
        return !k.isUnbound() && keyUse.getOrDefault(k.saveString(), 0) > 1;
    }

    /** Taste setzen + persistieren – kleiner Pfad, um immer denselben Refresh zu haben. */
    private void apply(KeyMapping k, InputConstants.Key key) {
        // Order matters: resetMapping rebuilds the key lookup after setKey, options are saved,
        // then refilter recounts conflicts and the list.
        k.setKey(key);
        KeyMapping.resetMapping();
        minecraft.options.save();
        refilter();
    }

    /** Toggle: aus = Taste entfernen (Taste merken), an = gemerkte Taste zurück. */
    private void setOn(KeyMapping k, boolean on) {
        // No-op when the mapping is already in the requested state, so a remembered key is never
        // overwritten by UNKNOWN.
        if (on == !k.isUnbound()) return;
        if (on) {
            // The remembered key is removed as it is restored; with nothing remembered the default
            // key is used.
            String p = prev.remove(k.getName());
            apply(k, p != null
                    ? InputConstants.getKey(p)
                    : k.getDefaultKey());     // nichts gemerkt → Standard
        } else {
            // The current key string is stored before unbinding, so switching back on can restore
            // it.
            prev.put(k.getName(), k.saveString());
            apply(k, InputConstants.UNKNOWN);
        }
        // Both branches change prev, so the file is rewritten either way.
        saveCfg();
    }

    /**
     * Counts over all mappings and ignores search and key filter, so tab labels show totals, not
     * filtered results.
     */
    private int count(int t) {
        int n = 0;
        for (KeyMapping k : all()) if (inTab(k, t)) n++;
        return n;
    }

    /**
     * 1 = bound, 2 = unbound, 3 = conflicting, any other index = all.
     */
    private boolean inTab(KeyMapping k, int t) {
        return switch (t) {
            case 1 -> !k.isUnbound();
            case 2 -> k.isUnbound();
            case 3 -> conflict(k);
            default -> true;
        };
    }

    // --- Filtern ------------------------------------------------------------

    private void refilter() {
        // keyUse is rebuilt from scratch. Mappings named key.debug.* are not counted, except
        // key.debug.modifier, so two debug mappings on one key do not mark each other as
        // conflicts.
        keyUse.clear();
        for (KeyMapping k : all()) {
            if (!k.isUnbound()
                    && (!k.getName().startsWith("key.debug.") || k.getName().equals("key.debug.modifier")))
                keyUse.merge(k.saveString(), 1, Integer::sum);
        }
        // A name matches by substring. Key text matches exactly, or by substring only when the
        // query is longer than one character. Query "g" therefore matches key "G" but not "Right
        // Shift" through the key text.
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping k : all()) {
            if (!inTab(k, tab)) continue;
            if (keyFilter != null && !key(k).equals(keyFilter)) continue;
            if (q.isEmpty()
                    || name(k).toLowerCase(Locale.ROOT).contains(q)
                    || keyText(k).toLowerCase(Locale.ROOT).equals(q)          // exakte Taste
                    || (q.length() > 1 && keyText(k).toLowerCase(Locale.ROOT).contains(q)))
                out.add(k);
        }
        shown = out;
        // Clamps scroll because the list may have just become shorter.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    // --- Layout -------------------------------------------------------------

    private int pw() { return Math.min(this.width - 16, 440); }
    private int px() { return (this.width - pw()) / 2; }
    private int py() { return 8; }
    private int ph() { return this.height - 16; }
    private int searchY() { return py() + HEAD + 6; }
    private int pickW() { return 104; }
    private int pickX() { return px() + pw() - PAD - pickW(); }
    private int tabY() { return searchY() + 24; }
    private int listTop() { return tabY() + TAB_H + 8; }
    /**
     * Leaves 34 px at the bottom for the hint line and footer buttons.
     */
    private int listBottom() { return py() + ph() - 34; }
    /**
     * The card height counts only if the expanded mapping is still in the filtered list.
     */
    private int contentH() { return shown.size() * ROW + (open != null && shown.contains(open) ? CARD : 0); }
    /**
     * Zero when everything fits, which also hides the scrollbar.
     */
    private int maxScroll() { return Math.max(0, contentH() - (listBottom() - listTop())); }

    /**
     * Buttons are placed right to left: i = 0 is rightmost and i = 1 sits 64 px further left; the
     * array is {x, y, w, h}.
     */
    private int[] footBtn(int i) {              // 0 = Fertig, 1 = Vanilla-Ansicht
        int w = 60;
        int x = px() + pw() - PAD - w - i * (w + 4);
        return new int[]{x, py() + ph() - 26, w, 18};
    }

    /**
     * Buttons sit along the card's bottom edge: with ROW 20 and CARD 58, y = ry + 52 for a row
     * starting at ry.
     */
    private int[] cardBtn(int ry, int i) {      // 0 = An/Aus, 1 = Rebind, 2 = Reset
        int w = 76;
        int x = px() + PAD + 8 + i * (w + 6);
        return new int[]{x, ry + ROW + CARD - 26, w, 18};
    }

    /**
     * Half-open test on an {x, y, w, h} rectangle.
     */
    private static boolean in(double mx, double my, int[] r) {
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    // --- Screen -------------------------------------------------------------

    @Override
    protected void init() {
        // Width leaves room for the key-pick button plus a 6 px gap.
        search = new EditBox(font, px() + PAD, searchY(), pw() - PAD * 2 - pickW() - 6, 18,
                Component.literal("search"));
        search.setHint(Component.literal("Suchen: Name oder Taste (z.B. FPS, G, TAB)"));
        search.setMaxLength(40);
        // Restores the query after a resize; the responder resets scroll because the result list
        // changes.
        search.setValue(query);
        search.setResponder(v -> { query = v; scroll = 0; refilter(); });
        addRenderableWidget(search);
        // Fills shown and keyUse before the first frame.
        refilter();
    }

    private void btn(GuiGraphicsExtractor g, int[] r, String t, boolean on, int mx, int my) {
        GlassKit.button(g, r[0], r[1], r[2], r[3], in(mx, my, r), on);
        g.text(font, t, r[0] + (r[2] - font.width(t)) / 2, r[1] + (r[3] - 8) / 2 + 1,
                0xFFF5F5F7, false);
    }

    /**
     * Right-aligned at right, at least 18 px wide; the live colour takes priority over the red
     * conflict colour.
     */
    private void chip(GuiGraphicsExtractor g, int right, int y, String t, boolean red, boolean live) {
        int w = Math.max(18, font.width(t) + 10);
        int x = right - w;
        GlassKit.badge(g, x, y, w, 14);
        if (red) Glass.tintFlat(g, x, y, w, 14, 7, 0x55E03A3A);
        g.text(font, t, x + (w - font.width(t)) / 2, y + 3,
                live ? 0xFFFFFFFF : red ? 0xFFFF6B6B : 0xFFE4E4EA, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, this.width, this.height, 0x99000000);

        int x = px(), y = py(), w = pw(), h = ph();
        GlassKit.panel(g, x, y, w, h);
        g.text(font, "STEUERUNG", x + PAD, y + 11, 0xFFF5F5F7, false);
        // Active means bound; unbound mappings count as switched off.
        int total = all().length, active = count(1);
        String cnt = active + "/" + total + " aktiv";
        GlassKit.badge(g, x + w - PAD - font.width(cnt) - 12, y + 8, font.width(cnt) + 12, 14);
        g.text(font, cnt, x + w - PAD - font.width(cnt) - 6, y + 11, 0xFFE4E4EA, false);
        GlassKit.line(g, x + PAD, y + HEAD, w - PAD * 2);

        // Taste-wählen-Filter (rechts neben der Suche)
        int[] pr = {pickX(), searchY(), pickW(), 18};
        // Three states: waiting for a key, filter active (the × marks that the next click clears
        // it), or idle.
        String pt = pickFilter ? "Drücke eine Taste…"
                : keyFilter != null ? "Taste: " + keyFilter.getDisplayName().getString() + "  ×"
                : "Taste wählen";
        btn(g, pr, font.plainSubstrByWidth(pt, pickW() - 6), pickFilter || keyFilter != null, mx, my);

        // Tabs
        int tx = x + PAD;
        // Tab widths come from label text including the count; mouseClicked recomputes them the
        // same way, so both formulas must match.
        for (int i = 0; i < TABS.length; i++) {
            String t = TABS[i] + " (" + count(i) + ")";
            int tw = font.width(t) + 12;
            boolean on = i == tab;
            boolean hov = mx >= tx && mx < tx + tw && my >= tabY() && my < tabY() + TAB_H;
            GlassKit.button(g, tx, tabY(), tw, TAB_H, hov, on);
            g.text(font, t, tx + 6, tabY() + 4,
                    i == 3 && count(3) > 0 ? 0xFFFF6B6B : on ? 0xFFF5F5F7 : 0xAAF5F5F7, false);
            tx += tw + 4;
        }

        // Liste (scrollbar)
        int top = listTop(), bot = listBottom();
        // ry advances for every row, including rows skipped as off-screen, so later rows keep
        // their positions.
        int ry = top - scroll;
        // Clips rows that are partly scrolled out of the list area.
        g.enableScissor(x + PAD - 2, top, x + w - PAD + 2, bot);
        for (KeyMapping k : shown) {
            boolean isOpen = k == open;
            boolean off = k.isUnbound();
            int rh = ROW + (isOpen ? CARD : 0);
            if (ry + rh >= top && ry < bot) {
                // Hover covers only the row's top strip, clipped to the list bounds.
                boolean hov = my >= Math.max(ry, top) && my < Math.min(ry + ROW, bot)
                        && mx >= x + PAD && mx < x + w - PAD;
                if (isOpen) GlassKit.card(g, x + PAD, ry, w - PAD * 2 - 6, rh - 2, false, true);
                else GlassKit.row(g, x + PAD, ry, w - PAD * 2 - 6, ROW - 2, false, hov);

                // Truncates the name so 110 px remain for the key chip.
                g.text(font, font.plainSubstrByWidth(name(k), w - PAD * 2 - 110),
                        x + PAD + 6, ry + 5, off ? 0x77F5F5F7 : 0xFFF5F5F7, false);
                chip(g, x + w - PAD - 10, ry + 2, k == rebinding ? "> ? <" : keyText(k),
                        conflict(k), k == rebinding);

                if (isOpen) {
                    int cy = ry + ROW + 2;
                    GlassKit.line(g, x + PAD + 8, cy - 2, w - PAD * 2 - 22);
                    g.text(font, "Kategorie: " + k.getCategory().label().getString(),
                            x + PAD + 8, cy + 4, 0xB8F5F5F7, false);
                    // keyUse counts this mapping too: three users of one key show "2 weitere".
                    g.text(font, "Standard: " + k.getDefaultKey().getDisplayName().getString()
                                    + (conflict(k) ? "   ·   Konflikt: " + (keyUse.get(k.saveString()) - 1)
                                            + " weitere auf dieser Taste" : ""),
                            x + PAD + 8, cy + 16, conflict(k) ? 0xFFFF6B6B : 0xB8F5F5F7, false);
                    btn(g, cardBtn(ry, 0), off ? "Aus" : "An", !off, mx, my);
                    btn(g, cardBtn(ry, 1), k == rebinding ? "Drücke…" : "Taste ändern", k == rebinding, mx, my);
                    btn(g, cardBtn(ry, 2), "Reset", false, mx, my);
                }
            }
            ry += rh;
        }
        g.disableScissor();

        if (shown.isEmpty())
            g.text(font, "Keine Belegung gefunden.", x + PAD + 6, top + 6, 0x99F5F5F7, false);
        if (maxScroll() > 0) {
            int trackH = bot - top;
            // Thumb length is track² / content, at least 12. With track 200 and content 400 the
            // thumb is 100, and scroll 100 of maxScroll 200 puts it at 50.
            int bar = Math.max(12, trackH * trackH / contentH());
            int pos = (trackH - bar) * scroll / maxScroll();
            GlassKit.scrollbar(g, x + w - PAD - 3, top, trackH, pos, bar);
        }

        GlassKit.line(g, x + PAD, bot + 3, w - PAD * 2);
        // Reserves 136 px on the right for the two footer buttons.
        g.text(font, font.plainSubstrByWidth(
                        "Klick = Info · Rechtsklick = An/Aus · Entf = Taste entfernen",
                        w - PAD * 2 - 136),
                x + PAD, y + h - 21, 0x77FFFFFF, false);
        btn(g, footBtn(0), "Fertig", false, mx, my);
        btn(g, footBtn(1), "Vanilla", false, mx, my);

        // Lets the base screen draw the added widgets, such as the search box, over the panel.
        super.extractRenderState(g, mx, my, dt);
    }

    // --- Interaktion --------------------------------------------------------

    private KeyMapping rowAt(double mx, double my) {
        // Only the top ROW strip of a row counts; the expanded row advances by ROW + CARD, as in
        // rendering.
        if (my < listTop() || my >= listBottom() || mx < px() + PAD || mx >= px() + pw() - PAD) return null;
        int ry = listTop() - scroll;
        for (KeyMapping k : shown) {
            if (my >= ry && my < ry + ROW) return k;
            ry += ROW + (k == open ? CARD : 0);
        }
        return null;
    }

    /**
     * Adding only ROW is enough because the loop returns on reaching open, and no earlier row is
     * expanded. Integer.MIN_VALUE means open is filtered out.
     */
    private int openRowY() {
        int ry = listTop() - scroll;
        for (KeyMapping k : shown) {
            if (k == open) return ry;
            ry += ROW;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * rebinding is cleared first, so refilter and the next frame no longer show the placeholder.
     * Giving a new key drops any remembered key, because the binding is now deliberately on.
     */
    private void bind(InputConstants.Key key) {
        KeyMapping k = rebinding;
        rebinding = null;
        if (prev.remove(k.getName()) != null) saveCfg();   // neue Taste = bewusst an
        apply(k, key);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent ev, boolean dbl) {
        double mx = ev.x(), my = ev.y();
        // While rebinding, any mouse button, including a left click on a control, becomes the new
        // key.
        if (rebinding != null) {
            bind(InputConstants.Type.MOUSE.getOrCreate(ev.button()));
            return true;
        }
        // The click that ends picking sets a mouse-button filter and is not handled further.
        if (pickFilter) {                       // Klick fängt das Taste-wählen ab
            pickFilter = false;
            keyFilter = InputConstants.Type.MOUSE.getOrCreate(ev.button());
            scroll = 0;
            refilter();
            return true;
        }
        if (ev.button() == 0) {
            // The pick button clears an active filter or starts picking. Search focus is dropped
            // so typed characters don't land in the box.
            if (in(mx, my, new int[]{pickX(), searchY(), pickW(), 18})) {
                if (keyFilter != null) keyFilter = null; else pickFilter = true;
                setFocused(null);
                search.setFocused(false);
                refilter();
                return true;
            }
            int tx = px() + PAD;
            for (int i = 0; i < TABS.length; i++) {
                int tw = font.width(TABS[i] + " (" + count(i) + ")") + 12;
                if (mx >= tx && mx < tx + tw && my >= tabY() && my < tabY() + TAB_H) {
                    tab = i; scroll = 0; refilter(); return true;
                }
                tx += tw + 4;
            }
            if (in(mx, my, footBtn(0))) { onClose(); return true; }
            if (in(mx, my, footBtn(1))) {
                // bewusst zur Vanilla-Ansicht – Flag verhindert in swap()
                // einen Redirect zurück auf unsere Ansicht
                vanillaOnce = true;
                // vanillaOnce makes swap() leave this KeyBindsScreen alone; this screen becomes
                // its parent.
                minecraft.setScreen(new KeyBindsScreen(this, minecraft.options));
                return true;
            }

            // A click anywhere inside the card is consumed, even off its buttons, so it doesn't
            // reach rowAt and collapse the row.
            int oy = openRowY();
            if (open != null && oy != Integer.MIN_VALUE
                    && my >= Math.max(oy + ROW, listTop()) && my < Math.min(oy + ROW + CARD, listBottom())) {
                if (in(mx, my, cardBtn(oy, 0))) setOn(open, open.isUnbound());
                else if (in(mx, my, cardBtn(oy, 1))) rebinding = open;
                else if (in(mx, my, cardBtn(oy, 2))) {
                    // Reset forgets the remembered key and goes back to the default key.
                    if (prev.remove(open.getName()) != null) saveCfg();
                    apply(open, open.getDefaultKey());
                }
                return true;
            }
        }

        KeyMapping k = rowAt(mx, my);
        if (k != null) {
            // Right click toggles on/off; left click expands or collapses, and scroll is
            // re-clamped because content height changes.
            if (ev.button() == 1) setOn(k, k.isUnbound());                  // Rechtsklick = An/Aus
            else if (ev.button() == 0) {                                    // Klick = Info aufklappen
                open = open == k ? null : k;
                scroll = Math.min(scroll, maxScroll());
            }
            return true;
        }
        return super.mouseClicked(ev, dbl);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (rebinding != null) {
            // Escape while rebinding leaves the mapping unbound without remembering the old key.
            bind(e.key() == GLFW.GLFW_KEY_ESCAPE ? InputConstants.UNKNOWN : InputConstants.getKey(e));
            return true;
        }
        if (pickFilter) {
            pickFilter = false;
            // Escape ends picking without setting a filter.
            if (e.key() != GLFW.GLFW_KEY_ESCAPE) keyFilter = InputConstants.getKey(e);
            scroll = 0;
            refilter();
            return true;
        }
        // Delete switches the expanded mapping off, remembering its key, unless the user is typing
        // in the search box.
        if (e.key() == GLFW.GLFW_KEY_DELETE && !search.isFocused() && open != null) {
            setOn(open, false);
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (my >= listTop() && my < listBottom()) {
            // Only the wheel direction counts: each event moves 2 rows (40 px), clamped to the
            // scroll range.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(sy) * ROW * 2));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onClose() {
        // Saves options again before returning to the parent.
        minecraft.options.save();
        minecraft.setScreen(parent);
    }
}
