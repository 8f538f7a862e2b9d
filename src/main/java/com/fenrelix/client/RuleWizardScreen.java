/*
 * Builds or edits one highlight rule in a two-page panel centred on the screen. Each frame draws
 * the current page and records every clickable rectangle with an action code in hits. mouseClicked
 * matches a click against those rectangles and act applies the code to the working rule r. Page 1
 * presets hide, colour and sound and moves to page 2, or hands off to the chat tab wizard. Only
 * the save action writes r into Highlights.RULES and persists it; cancel returns to parent without
 * touching the list.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * One window for a highlight rule. Page 1 is the bucket question (Stand out /
 * Hide / In a tab): the first two fill the rule with defaults and open page 2,
 * where the text, the look and the preview live together; "In a tab" opens the
 * chat tab wizard instead.
 */
public class RuleWizardScreen extends Screen {
    /**
     * Panel size in pixels; px and py centre it, so a 480-wide screen gives a left edge of (480 -
     * 320) / 2 = 80.
     */
    private static final int PW = 320, PH = 236;

    private final Screen parent;
    /** The rule being edited in place, or null when this is a new one. */
    private final Highlights.Rule edit;
    /**
     * Working rule that every control changes; edit is only read for the title and to find the
     * slot to replace on save.
     */
    private final Highlights.Rule r;
    /**
     * Either 1 or 2; act flips it to 2 after a bucket is chosen, and drawing and field layout
     * follow it on the next frame.
     */
    int page = 1;

    /**
     * Created in init; layoutField returns early while it is still null.
     */
    private EditBox field;
    /** Recorded each frame: x, y, w, h, action. */
    private final List<int[]> hits = new ArrayList<>();

    /** A new rule with its text seeded from {@code text} (empty when null). */
    public RuleWizardScreen(Screen parent, String text) {
        super(Component.literal("New rule"));
        this.parent = parent;
        this.edit = null;
        this.r = new Highlights.Rule();
        this.r.text = text == null ? "" : text;
        // Compiling here keeps the rule's compiled state in step with the seeded text before the
        // first frame draws a preview.
        this.r.compile();
    }

    /** Edits a copy of the rule, starting on page 2. */
    public RuleWizardScreen(Screen parent, Highlights.Rule rule) {
        super(Component.literal("Edit rule"));
        this.parent = parent;
        this.edit = rule;
        this.r = rule.copy();
        // An existing rule already has its bucket, so the bucket page is skipped.
        this.page = 2;
    }

    /** Switches the rule to the regex pattern type. */
    void devRegex() {
        r.match = "regex";
        r.compile();
    }

    private int px() { return (width - PW) / 2; }
    private int py() { return (height - PH) / 2; }
    private static String sc(String s) { return Modules.toSmallCaps(s); }
    private static boolean in(int mx, int my, int x, int y, int w, int h) {
        // Half-open test: x and y are inside, x + w and y + h are not.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
    /**
     * Insertion order matters because mouseClicked scans from the end, so a later rectangle wins
     * where two overlap.
     */
    private void hit(int x, int y, int w, int h, int act) { hits.add(new int[]{x, y, w, h, act}); }

    /** A rule the player has not started writing yet. */
    private boolean empty() { return !r.fixed() && r.text.isBlank(); }

    @Override
    protected void init() {
        // The y given here is replaced by layoutField, which runs at the end of init and again on
        // every frame.
        field = new EditBox(this.font, px() + 16, py() + 50, 288, 18, Component.literal("text"));
        field.setMaxLength(120);
        field.setValue(r.text);
        field.setHint(Component.literal(sc("a word, a name or a pattern")));
        // Each keystroke copies the text into r and recompiles it, so the preview, the bad flag
        // and the disabled state of the buckets and the save button follow the typing.
        field.setResponder(t -> {
            r.text = t;
            r.compile();
        });
        // the fixed rule has no text to edit
        field.visible = (!r.fixed() && page == 1) || (!r.fixed() && page == 2);
        addRenderableWidget(field);
        // Overrides the visibility and y set above, so the page-dependent placement comes from one
        // place.
        layoutField();
    }

    private void layoutField() {
        if (field == null) return;
        // On page 1 the field sits under the "When a message contains" prompt at y + 50; on page 2
        // it moves up to y + 38 above the match row.
        field.setY(page == 1 ? py() + 50 : py() + 38);
        field.visible = !r.fixed();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Cleared each frame, so a click is only tested against targets drawn in the last frame of
        // the current page.
        hits.clear();
        // act changes page without re-running init, so the field is repositioned here every frame.
        layoutField();
        GlassKit.dim(g, this.width, this.height);
        int x = px(), y = py();
        GlassKit.panel(g, x, y, PW, PH);
        String t = edit != null ? "Edit rule" : "New rule";
        g.text(font, sc(t), x + 16, y + 12, -657929, false);
        String pg = sc("page") + " " + page + "/2";
        g.text(font, pg, x + PW - 16 - font.width(pg), y + 12, -1997146633, false);
        GlassKit.line(g, x + 16, y + 26, PW - 32);

        if (page == 1) page1(g, mx, my, x, y);
        else page2(g, mx, my, x, y);
        // The superclass runs after the panel so the registered EditBox is drawn on top of it.
        super.extractRenderState(g, mx, my, dt);
    }

    // ---- page 1: what does it do ------------------------------------------

    private void page1(GuiGraphicsExtractor g, int mx, int my, int x, int y) {
        g.text(font, sc("When a message contains"), x + 16, y + 38, -1426721289, false);

        // the three buckets stay disabled until there is text
        g.text(font, sc("then"), x + 16, y + 80, -1426721289, false);
        String[][] opt = {{"Stand out", "colour the line and play a sound"},
            {"Hide", "never show these messages"},
            {"In a tab", "give them their own chat tab"}};
        for (int i = 0; i < 3; i++) {
            // Cards sit 34 pixels apart: y + 94, y + 128 and y + 162, each 30 high.
            int cy = y + 94 + i * 34;
            boolean h = in(mx, my, x + 16, cy, PW - 32, 30);
            boolean dis = empty();
            GlassKit.card(g, x + 16, cy, PW - 32, 30, h && !dis, false);
            g.text(font, sc(opt[i][0]), x + 26, cy + 6, dis ? 1442182647 : -657929, false);
            g.text(font, sc(opt[i][1]), x + 26, cy + 17, dis ? 1156969975 : -1997146633, false);
            // A disabled card gets no hit, so clicking it falls through to the superclass.
            if (!dis) hit(x + 16, cy, PW - 32, 30, 20 + i);
        }

        // Page 1 passes false, so only CANCEL is shown.
        bottom(g, mx, my, x, y, false);
    }

    // ---- page 2: the text, the look, the preview --------------------------

    private void page2(GuiGraphicsExtractor g, int mx, int my, int x, int y) {
        // A fixed rule has no field or match row, so its content starts higher: y + 52, under its
        // header line, instead of y + 62.
        int cy = y + (r.fixed() ? 52 : 62);

        if (r.fixed()) {
            g.text(font, sc("My name") + "  ·  " + sc("matches your player name"), x + 16, y + 38, -657929, false);
        }

        if (!r.fixed()) {
            int mx0 = x + 16;
            for (int i = 0; i < Highlights.MATCHES.length; i++) {
                String s = sc(Highlights.MATCHES[i]);
                int w2 = font.width(s) + 12;
                boolean on = Highlights.MATCHES[i].equals(r.match);
                GlassKit.button(g, mx0, cy, w2, 14, in(mx, my, mx0, cy, w2, 14), on);
                g.text(font, s, mx0 + 6, cy + 3, on ? -657929 : -1711933961, false);
                // Match buttons use codes 40 + i; act only maps 40 to 49, so a button past the
                // tenth would do nothing.
                hit(mx0, cy, w2, 14, 40 + i);
                mx0 += w2 + 4;
            }
            cy += 20;
        }

        // colour: one on/off toggle, a palette, and "more"
        g.text(font, sc("COLOR"), x + 16, cy + 3, -1426721289, false);
        // Colour on/off toggle, code 30; the swatches use 50 + i and "more" uses 31.
        HighlightRulesScreen.toggle(g, x + PW - 36, cy + 2, r.colorOn, false);
        hit(x + PW - 36, cy + 2, 20, 10, 30);
        cy += 14;
        int sx = x + 16;
        for (int i = 0; i < Highlights.SWATCHES.length; i++) {
            int c = Highlights.SWATCHES[i];
            GlassKit.swatch(g, sx, cy, 18, 14, c, in(mx, my, sx, cy, 18, 14));
            // ring around the rule's current colour
            if (r.colorOn && (r.color & 0xFFFFFF) == c) g.outline(sx - 2, cy - 2, 22, 18, -657929);
            hit(sx, cy, 18, 14, 50 + i);
            sx += 22;
        }
        // "more" sits right after the last swatch, so its x depends on how many swatches there
        // are.
        GlassKit.button(g, sx, cy, 36, 14, in(mx, my, sx, cy, 36, 14));
        g.text(font, sc("more"), sx + 6, cy + 3, -657929, false);
        hit(sx, cy, 36, 14, 31);
        cy += 22;

        // sound: on/off, then the sound keys
        g.text(font, sc("SOUND"), x + 16, cy + 3, -1426721289, false);
        HighlightRulesScreen.toggle(g, x + PW - 36, cy + 2, r.soundOn, false);
        hit(x + PW - 36, cy + 2, 20, 10, 32);
        cy += 14;
        int kx = x + 16;
        for (int i = 0; i < ChatWindows.SOUND_KEYS.length; i++) {
            String s = sc(ChatWindows.SOUND_KEYS[i]);
            int w2 = font.width(s) + 12;
            // A sound key is lit only while sound is on, even if r.sound still names it.
            boolean on = r.soundOn && ChatWindows.SOUND_KEYS[i].equals(r.sound);
            GlassKit.button(g, kx, cy, w2, 14, in(mx, my, kx, cy, w2, 14), on);
            g.text(font, s, kx + 6, cy + 3, on ? -657929 : -1711933961, false);
            // Sound keys use codes 60 + i; clicking one also turns sound on and plays it.
            hit(kx, cy, w2, 14, 60 + i);
            kx += w2 + 4;
        }
        cy += 22;

        // hide
        g.text(font, sc("HIDE"), x + 16, cy + 3, -1426721289, false);
        g.text(font, sc("never show the message"), x + 60, cy + 3, 2012607991, false);
        HighlightRulesScreen.toggle(g, x + PW - 36, cy + 2, r.hide, false);
        // Hide toggle, code 33; it flips r.hide independently of the colour and sound toggles.
        hit(x + PW - 36, cy + 2, 20, 10, 33);
        cy += 18;

        GlassKit.line(g, x + 16, cy, PW - 32);
        cy += 6;

        // preview of what this rule hits
        if (r.bad) {
            // A pattern that failed to compile replaces the preview with a red notice, and bottom
            // then disables the save button.
            g.fill(x + 16, cy, x + PW - 16, cy + 16, 0x44FF3A3A);
            g.text(font, sc("invalid pattern"), x + 22, cy + 4, 0xFFFF7A7A, false);
        } else if (!empty()) {
            List<ChatWindows.Msg> ex = new ArrayList<>();
            // n is shown as the match count out of ChatWindows.MSGS.size(), and the messages
            // previewCount puts into ex are listed below it, one 11-pixel row each.
            int n = Highlights.previewCount(r, ex, 2);
            int all = ChatWindows.MSGS.size();
            g.text(font, n + " " + sc("of your last") + " " + all + " " + sc("messages fit"),
                x + 16, cy + 2, 0xCCF5F5F7, false);
            int ey = cy + 13;
            for (ChatWindows.Msg m : ex) {
                if (r.colorOn)
                    g.fill(x + 16, ey - 1, x + PW - 16, ey + 9, 0x55000000 | (r.color & 0xFFFFFF));
                g.text(font, font.plainSubstrByWidth(m.plain(), PW - 40), x + 20, ey, -657929, false);
                ey += 11;
            }
        }

        bottom(g, mx, my, x, y, true);
    }

    private void bottom(GuiGraphicsExtractor g, int mx, int my, int x, int y, boolean create) {
        // The button row sits 28 pixels above the panel bottom, at y + 208.
        int by = y + PH - 28;
        boolean hc = in(mx, my, x + 16, by, 70, 18);
        GlassKit.button(g, x + 16, by, 70, 18, hc);
        g.text(font, sc("CANCEL"), x + 16 + 35 - font.width(sc("CANCEL")) / 2, by + 5, -657929, false);
        hit(x + 16, by, 70, 18, 1);
        if (!create) return;
        // Save is drawn dimmed and registers no hit while the rule is empty or its pattern is bad.
        boolean dis = empty() || r.bad;
        String lbl = sc(edit != null ? "SAVE" : "CREATE");
        boolean hk = in(mx, my, x + PW - 16 - 70, by, 70, 18);
        GlassKit.button(g, x + PW - 16 - 70, by, 70, 18, hk && !dis, !dis);
        g.text(font, lbl, x + PW - 16 - 35 - font.width(lbl) / 2, by + 5,
            dis ? 1442182647 : -657929, false);
        if (!dis) hit(x + PW - 16 - 70, by, 70, 18, 2);
    }

    // ---- input --------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        int mx = (int) e.x(), my = (int) e.y();
        if (e.button() == 0) {
            // Newest-first scan, so the last rectangle drawn under the cursor takes the click.
            for (int k = hits.size() - 1; k >= 0; k--) {
                int[] h = hits.get(k);
                if (in(mx, my, h[0], h[1], h[2], h[3])) {
                    act(h[4]);
                    return true;
                }
            }
        }
        // Clicks outside any target, or with another button, go to the superclass so the EditBox
        // can take focus.
        return super.mouseClicked(e, dbl);
    }

    private void act(int action) {
        if (action == 1) {
            onClose();
            return;
        }

        if (action == 2) {
            // Repeats the guard from bottom, because the hits list is from the previous frame.
            if (empty() || r.bad) return;
            r.compile();
            if (edit != null) {
                // When the original rule is no longer in the list, the edited copy is appended
                // instead of being lost.
                int i = Highlights.RULES.indexOf(edit);
                if (i >= 0) Highlights.RULES.set(i, r);
                else Highlights.RULES.add(r);
            } else {
                Highlights.RULES.add(r);
            }
            // Persisted only after the list has changed, then the screen returns to parent.
            Highlights.save();
            onClose();
            return;
        }

        // page 1 — the chosen bucket becomes the rule, and we move on
        if (action == 20) {            // Stand out: colour + sound
            r.hide = false;
            r.colorOn = true;
            r.soundOn = true;
            page = 2;
            return;
        }
        if (action == 21) {            // Hide: never shows, so colour and sound are off
            r.hide = true;
            r.colorOn = false;
            r.soundOn = false;
            page = 2;
            return;
        }
        // In a tab continues in the chat tab wizard
        if (action == 22) {
            // Opens on parent, not this screen, so the chat wizard returns past this one and the
            // rule built here is dropped.
            minecraft.setScreen(new ChatWizardScreen(parent, null));
            return;
        }

        // page 2
        if (action == 30) {
            r.colorOn = !r.colorOn;
            return;
        }
        if (action == 31) {
            // The picker returns to this screen, and its callback stores the chosen colour in r
            // and turns colour on.
            minecraft.setScreen(new ColorPickerScreen(this, sc("Rule colour"),
                r.color, c -> {
                r.color = c;
                r.colorOn = true;
            }));
            return;
        }
        if (action == 32) {
            r.soundOn = !r.soundOn;
            return;
        }
        if (action == 33) {
            r.hide = !r.hide;
            return;
        }

        // Each range maps back to an index in its array: code 43 selects MATCHES[3].
        if (action >= 40 && action < 50) {
            r.match = Highlights.MATCHES[action - 40];
            r.compile();
            return;
        }
        if (action >= 50 && action < 60) {
            r.color = Highlights.SWATCHES[action - 50];
            r.colorOn = true;
            return;
        }
        if (action >= 60 && action < 70) {
            r.sound = ChatWindows.SOUND_KEYS[action - 60];
            r.soundOn = true;
            ChatWindows.playSound(r.sound);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
