/*
 * Runs a three-step dialog that builds one chat tab. Step 1 picks a kind of filter. Step 2
 * collects comma-separated players, words or prefixes and previews them against stored messages.
 * Step 3 sets the name, colour, sound and whether matches still show in main chat. The edit boxes
 * write straight back into fields, and every position comes from small geometry helpers shared by
 * the render path and mouseClicked, so drawn elements and hit boxes agree. create writes the
 * result into ChatWindows, saves, and returns to the parent, or opens ChatFiltersScreen for the
 * free-form kind.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/** "New chat tab": guided flow. Same numbers in render and click. */
@SuppressWarnings("null")
public class ChatWizardScreen extends Screen {
    /**
     * PW is the panel width and P its inner padding, so content spans PW - 2*P = 282 pixels; ROW
     * is the height of a step-1 row card and BTN_W the width of each bottom button.
     */
    private static final int PW = 310, P = 14, ROW = 28, BTN_W = 92;
    /**
     * The four arrays are parallel and indexed by kind, and the code relies on these positions: 1
     * is mentions, 2 a player, 3 a word, 4 a prefix and 5 hand-written filters; KINDS holds the
     * keys devPick accepts.
     */
    private static final String[] KINDS = {"everything", "myname", "player", "word", "startswith", "else"},
            TITLES = {"Everything", "My name", "A player", "A word", "Starts with", "Something else"},
            HINTS = {"All messages", "Messages that mention you", "Only what one player writes",
                    "Messages with a word", "Messages that start with ...", "Write your own filters"},
            ICONS = {"\u2261", "@", "\u263a", "Aa", "\u00bb", "\u270e"};
    /**
     * The first preset, written 0xFFFFFFFF, is the int -1 and stands for no colour, while the rest
     * are plain 24-bit RGB, so a sign test tells the two apart.
     */
    private static final int[] COLORS = {0xFFFFFFFF, 0xFFD84A, 0x6BE38A, 0x6FA8FF, 0xFF7AC8,
            0xFF9F45, 0xF5F5F7};
    /**
     * Swatch size and gap for the colour row in step 3.
     */
    private static final int SW = 14, SGAP = 4;

    private final Screen parent;
    private final ChatWindows.Win target;       // null = new window
    /**
     * step is 1, 2 or 3; kind stays -1 until a step-1 row is chosen and then indexes the arrays
     * above.
     */
    private int step = 1;
    private int kind = -1;
    /**
     * value holds the raw step-2 text and name the tab name; nameDefault remembers the last
     * automatic name so setStep can tell whether the user edited it.
     */
    private String value = "", name = "", nameDefault = "";
    /**
     * Starts as -1, the no-colour preset.
     */
    private int color = 0xFFFFFFFF;
    private String sound = "";
    private boolean alsoMain = true;

    private EditBox valueBox, nameBox;
    /**
     * Preview cache: pvKey identifies the input the result was built from, pvFit counts matching
     * messages and pvLines keeps up to four of the newest matches.
     */
    private String pvKey; private int pvFit; private final List<ChatWindows.Msg> pvLines = new ArrayList<>();
    /**
     * Four preview lines at a 10-pixel pitch starting at offset 18 end at 48, inside this height.
     */
    private static final int PREVIEW_H = 60;

    public ChatWizardScreen(Screen parent, ChatWindows.Win target) {
        super(Component.literal("New chat tab"));
        this.parent = parent;
        this.target = target;
    }

    // ---------- derived ----------

    private boolean needsValue() { return kind >= 2 && kind <= 4; }
    private boolean player() { return kind == 2; }

    /**
     * Panel height by step: step 1 is 36 + 6*30 + 8 = 224 and step 3 is fixed at 204; step 2
     * follows preview and buttons, so a word gives 170 + 32 = 202 and a player with two chip rows
     * 214 + 32 = 246.
     */
    private int ph() {
        if (step == 1) return 36 + KINDS.length * 30 + 8;
        if (step == 2) return btnY2() + 20 + 12;
        return 204;
    }

    private int px() { return (width - PW) / 2; }
    /**
     * Centres the panel but keeps it at least 6 pixels below the top when it is taller than the
     * screen.
     */
    private int py() { return Math.max(6, (height - ph()) / 2); }

    // step 1
    private int rowY(int i) { return py() + 36 + i * 30; }
    // step 2
    private int chipsY() { return py() + 110; }
    private int previewY() { return py() + pvOff(); }
    /**
     * Returns an offset relative to py(), not a screen position; btnY adds py() in step 2.
     */
    private int btnY2() { return pvOff() + PREVIEW_H + 10; }
    /**
     * Player chips push the preview down: no chips gives 112, one row 128, two rows 144; other
     * kinds use 100.
     */
    private int pvOff() { return player() ? 112 + chipRowsH() : 100; }

    /**
     * Predicts how many chip rows chipRects will lay out so the panel can size itself: a chip is
     * text width + 10 with 4-pixel gaps on a 282-pixel line, at most two 16-pixel rows, and no
     * online names gives 0.
     */
    private int chipRowsH() {
        int x = 0, rows = 1, n = 0;
        for (String s : online()) {
            int w = font.width(s) + 10;
            if (x > 0 && x + w > PW - P * 2) { if (rows == 2) break; x = 0; rows++; }
            x += w + 4;
            n++;
        }
        return n == 0 ? 0 : rows * 16;
    }

    // buttons
    private int btnY() { return py() + (step == 2 ? btnY2() : 172); }
    /**
     * The two buttons straddle the screen centre with a 6-pixel gap, Cancel on the left.
     */
    private int cancelX() { return width / 2 - BTN_W - 3; }
    private int okX() { return width / 2 + 3; }
    /**
     * Position of the close "x"; its hit box starts 3 pixels left of this.
     */
    private int closeX() { return px() + PW - P - 10; }

    // step 3 plate rows
    private int r3(int i) { return py() + 76 + i * 30; }

    /**
     * Slot i of a right-aligned row of COLORS.length + 1 slots whose last slot is the plus button;
     * with seven presets the plus slot (i = 7) starts at px + 274 and ends at px + 288, the same
     * right edge as the toggle at toggleX.
     */
    private int swX(int i) { return px() + PW - P - 8 - (COLORS.length + 1) * (SW + SGAP) + SGAP + i * (SW + SGAP); }
    private int toggleX() { return px() + PW - P - 8 - 26; }

    /**
     * Half-open rectangle test used for every hover and click check.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Heading of step 1 and label of the back link.
     */
    private String head() { return target == null ? "New window" : "New tab"; }

    // ---------- lifecycle ----------

    @Override
    protected void init() {
        // Both boxes are seeded from the fields and their responders write every edit back, so the
        // fields stay the source of truth and typed text survives a later init.
        valueBox = new EditBox(font, px() + P, py() + 62, PW - P * 2, 18, Component.literal("value"));
        valueBox.setMaxLength(120);
        valueBox.setValue(value);
        valueBox.setResponder(s -> value = s);
        addRenderableWidget(valueBox);

        // Starts 70 pixels in to leave room for the "Tab name" label drawn in step 3.
        nameBox = new EditBox(font, px() + P + 70, py() + 50, PW - P * 2 - 70, 18,
                Component.literal("name"));
        nameBox.setMaxLength(32);
        nameBox.setValue(name);
        nameBox.setResponder(s -> name = s);
        addRenderableWidget(nameBox);
        place();
        focus();
    }

    /**
     * Called from init, setStep and every frame, because py() moves whenever the panel height
     * changes, for example when typing changes the number of chip rows; a box shows and takes
     * input only in its own step.
     */
    private void place() {
        if (valueBox == null) return;
        boolean v = step == 2, n = step == 3;
        valueBox.active = v; valueBox.visible = v;
        nameBox.active = n; nameBox.visible = n;
        valueBox.setX(px() + P);
        valueBox.setY(py() + 62);
        nameBox.setX(px() + P + 70);
        nameBox.setY(py() + 50);
        // The hint is set for any kind, but the box is visible only in step 2, where kind is 2, 3
        // or 4.
        valueBox.setHint(Component.literal(player() ? "Name of the player"
                : kind == 3 ? "a word" : "the text at the start"));
    }

    /**
     * Step 2 gives the value box focus; other steps clear focus on the screen and both boxes so
     * typing isn't captured.
     */
    private void focus() {
        if (valueBox == null) return;
        if (step == 2) setFocused(valueBox);
        else { setFocused(null); valueBox.setFocused(false); nameBox.setFocused(false); }
    }

    /**
     * Every step change goes through here so the default name, widget layout and focus stay
     * consistent.
     */
    private void setStep(int s) {
        step = s;
        if (s == 3) {
            String def = defaultName();
            // untouched default will follow the kind if we come back a step
            if (name.isBlank() || name.equals(nameDefault)) { name = def; if (nameBox != null) nameBox.setValue(def); }
            nameDefault = def;
        }
        place();
        focus();
    }

    // ---------- flow ----------

    private List<String> parts() {
        // Splits on commas, trims and drops empty parts, so " Alex,, Sam " gives [Alex, Sam].
        List<String> out = new ArrayList<>();
        for (String s : value.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /**
     * Mentions give "me:", players and prefixes get "p:" or "s:" on each part, words stay bare,
     * and parts are joined with ", "; a player value "Alex, Sam" gives "p:Alex, p:Sam". Kinds 0
     * and 5 give an empty string.
     */
    private String include() {
        return switch (kind) {
            case 1 -> "me:";
            case 2, 3, 4 -> {
                String pre = kind == 2 ? "p:" : kind == 4 ? "s:" : "";
                List<String> t = new ArrayList<>();
                for (String s : parts()) t.add(pre + s);
                yield String.join(", ", t);
            }
            default -> "";
        };
    }

    /**
     * For kinds 2 to 4 the default is the cleaned parts joined, cut to 32 characters to fit the
     * name box limit.
     */
    private String defaultName() {
        return switch (kind) {
            case 0 -> "Everything";
            case 1 -> "Mentions";
            case 5 -> "Custom";
            default -> { String s = String.join(", ", parts()); yield s.length() > 32 ? s.substring(0, 32) : s; }
        };
    }

    /**
     * Kinds 0 and 1 need no value and jump to step 3; kinds 2 to 4 start step 2 with an empty
     * value so text typed for another kind doesn't carry over.
     */
    private void pick(int kind2) {
        kind = kind2;
        if (kind2 == 5) { create(); return; }      // empty tab, filters are edited in ChatFiltersScreen
        if (kind2 <= 1) { setStep(3); return; }
        value = ""; if (valueBox != null) valueBox.setValue("");
        setStep(2);
    }

    private void next() {
        // Does nothing while the value has no non-empty part, the same test that greys out Next.
        if (step == 2 && !parts().isEmpty()) setStep(3);
    }

    /**
     * Escape and the back link both come here, so each press goes back one step and step 1 leaves
     * the wizard; from step 3, kinds without a value skip step 2.
     */
    private void back() {
        if (step == 3) setStep(needsValue() ? 2 : 1);
        else if (step == 2) setStep(1);
        else Minecraft.getInstance().setScreen(parent);
    }

    /**
     * With no target a new window is made and its first tab filled; otherwise a fresh tab is
     * appended, tabs are turned on and the new tab becomes active. The name falls back to the
     * default and then to "Chat". Kind 5 ignores the step-3 choices and uses no colour, no sound
     * and main chat on.
     */
    private void create() {
        String n = name.isBlank() ? defaultName() : name.trim();
        if (n.isBlank()) n = "Chat";
        ChatWindows.Tab t;
        if (target == null) {
            ChatWindows.Win w = ChatWindows.newWindow(n);
            t = w.tabList.get(0);
        } else {
            t = new ChatWindows.Tab();
            target.tabList.add(t);
            target.tabs = true;
            target.active = target.tabList.size() - 1;
        }
        t.name = n;
        t.include = include();
        t.exclude = "";
        t.color = kind == 5 ? 0xFFFFFFFF : color;
        t.sound = kind == 5 ? "" : sound;
        t.alsoMain = kind == 5 || alsoMain;
        ChatWindows.save();
        // Kind 5 continues in ChatFiltersScreen on the new tab, which receives this wizard's
        // parent, so the wizard is left behind.
        Minecraft.getInstance().setScreen(kind == 5 ? new ChatFiltersScreen(parent, t) : parent);
    }

    // ---------- data ----------

    private List<String> online() {
        // Suggestions for chips and Tab completion: online names starting with the last comma
        // token, ignoring case, sorted case-insensitively and cut to 8. An exact match is dropped
        // so a finished name stops being offered; with "Alex, sa" the token is "sa" and "Sam"
        // qualifies. No connection gives an empty list.
        List<String> out = new ArrayList<>();
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) return out;
        String tok = lastToken().toLowerCase();
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            String n = info.getProfile().name();
            if (n == null || !n.toLowerCase().startsWith(tok) || n.equalsIgnoreCase(tok)) continue;
            out.add(n);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out.size() > 8 ? out.subList(0, 8) : out;
    }

    /**
     * Text after the last comma, trimmed, or the whole value when there is no comma.
     */
    private String lastToken() {
        int c = value.lastIndexOf(',');
        return (c < 0 ? value : value.substring(c + 1)).trim();
    }

    /**
     * Replaces the last token with n, keeping everything up to and including the last comma:
     * "Alex, sa" plus "Sam" gives "Alex, Sam". Refocuses the value box so typing continues after a
     * chip click.
     */
    private void fillName(String n) {
        int c = value.lastIndexOf(',');
        String v = c < 0 ? n : value.substring(0, c + 1) + " " + n;
        value = v; valueBox.setValue(v); setFocused(valueBox);
    }

    /** Chip rects that actually fit in the plate. Render and click must use the same list. */
    private List<int[]> chipRects(List<String> names) {
        // Each entry is {x, y, width} of a 14-pixel-high chip; wrapping follows chipRowsH, and
        // names past the second row get no chip, so they are neither drawn nor clickable.
        List<int[]> out = new ArrayList<>();
        int x = px() + P, y = chipsY(), right = px() + PW - P;
        for (String n : names) {
            int w = font.width(n) + 10;
            if (x + w > right) { x = px() + P; y += 16; }
            if (y > chipsY() + 16) break;          // hard cap: 2 rows
            out.add(new int[]{x, y, w});
            x += w + 4;
        }
        return out;
    }

    /**
     * Rebuilds only when kind, include term, message count or newest message timestamp changes,
     * not every frame. Scans newest to oldest, counting each match in pvFit; inserting at the
     * front keeps the four newest matches in oldest-first order. An empty term leaves zero and no
     * lines.
     */
    private void preview() {
        String term = include();
        ChatWindows.Msg last = ChatWindows.MSGS.isEmpty() ? null
                : ChatWindows.MSGS.get(ChatWindows.MSGS.size() - 1);
        String key = kind + "|" + term + "|" + ChatWindows.MSGS.size()
                + "|" + (last == null ? 0L : last.t());
        if (key.equals(pvKey)) return;
        pvKey = key; pvFit = 0; pvLines.clear();
        if (term.isEmpty()) return;
        // A throwaway Tab carrying only the include term lets matchesText apply the same matching
        // a real tab would.
        ChatWindows.Tab tmp = new ChatWindows.Tab();
        tmp.include = term;
        for (int i = ChatWindows.MSGS.size() - 1; i >= 0; i--) {
            ChatWindows.Msg m = ChatWindows.MSGS.get(i);
            if (ChatWindows.matchesText(tmp, m.plain(), m.senderName())) {
                pvFit++;
                if (pvLines.size() < 4) pvLines.add(0, m);
            }
        }
    }

    // ---------- render ----------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Runs place first so the edit boxes follow this frame's panel height before super draws
        // them.
        place();
        GlassKit.dim(g, width, height);
        int x = px(), y = py();
        GlassKit.panel(g, x, y, PW, ph());

        // In step 2 kind is always 2 to 4, so TITLES[kind] is in range.
        String title = step == 1 ? head()
                : step == 2 ? TITLES[kind] : "Almost done";
        Modules.smallCaps(g, font, title, x + P, y + 12, 0xFFF5F5F7, false);
        boolean hc = in(mx, my, closeX() - 3, y + 8, 14, 14);
        g.text(font, "x", closeX() + 1, y + 11, hc ? 0xFFF5F5F7 : 0x99FFFFFF, false);
        GlassKit.line(g, x + P, y + 28, PW - P * 2);

        if (step == 1) drawStep1(g, mx, my);
        else if (step == 2) drawStep2(g, mx, my);
        else drawStep3(g, mx, my);
        // super draws the added widgets after the panel so the edit boxes appear on top.
        super.extractRenderState(g, mx, my, dt);
    }

    private void drawStep1(GuiGraphicsExtractor g, int mx, int my) {
        int x = px() + P, w = PW - P * 2;
        // Rows are ROW (28) tall on a 30-pixel pitch, leaving a 2-pixel gap; mouseClicked tests
        // the same rectangles.
        for (int i = 0; i < KINDS.length; i++) {
            int ry = rowY(i);
            boolean hov = in(mx, my, x, ry, w, ROW);
            GlassKit.card(g, x, ry, w, ROW, hov, false);
            // icon plate
            GlassKit.button(g, x + 5, ry + 5, 18, 18, false);
            g.centeredText(font, ICONS[i], x + 14, ry + 10, 0xFFE4E4EA);
            Modules.smallCaps(g, font, TITLES[i], x + 30, ry + 5, Modules.WHITE, false);
            g.text(font, HINTS[i], x + 30, ry + 16, 0x99FFFFFF, false);
            if (hov) g.text(font, "\u203a", x + w - 10, ry + 10, 0xFFF5F5F7, false);
        }
    }

    /**
     * The hit width depends on the label's text width, so mouseClicked must build the identical
     * string and rectangle.
     */
    private void backLink(GuiGraphicsExtractor g, int mx, int my, String label) {
        String s = "\u2039 " + label;
        boolean hov = in(mx, my, px() + P, py() + 34, Modules.smallCapsWidth(font, s) + 4, 12);
        Modules.smallCaps(g, font, s, px() + P, py() + 36, hov ? 0xFFF5F5F7 : 0x99FFFFFF, false);
    }

    private void drawStep2(GuiGraphicsExtractor g, int mx, int my) {
        int x = px() + P, y = py(), w = PW - P * 2;
        backLink(g, mx, my, head());
        Modules.smallCaps(g, font,
                player() ? "Which player?" : kind == 3 ? "Which word?" : "Starts with?",
                x, y + 50, 0xFFE4E4EA, false);

        String hint = player() ? "Tab finishes a name, a comma adds one more"
                : kind == 3 ? "A comma adds one more word"
                : "Big or small letters do not matter";
        g.text(font, hint, x, y + 84, 0x99FFFFFF, false);

        // Names are fetched every frame, so chips follow typing and players joining or leaving.
        if (player()) {
            List<String> names = online();
            Modules.smallCaps(g, font, names.isEmpty() ? "Nobody else online" : "Online now, click to add",
                    x, y + 98, 0x99FFFFFF, false);
            List<int[]> r = chipRects(names);
            for (int i = 0; i < r.size(); i++) {
                int[] c = r.get(i);
                boolean hov = in(mx, my, c[0], c[1], c[2], 14);
                GlassKit.button(g, c[0], c[1], c[2], 14, hov);
                g.text(font, names.get(i), c[0] + 5, c[1] + 3, hov ? 0xFFF5F5F7 : 0xFFE4E4EA,
                        false);
            }
        }
        preview();
        int pY = previewY();
        GlassKit.card(g, x, pY, w, PREVIEW_H, false, false);
        // Three states: nothing typed, nothing matching, or the count of matches among all stored
        // messages.
        String head = parts().isEmpty() ? "Type to see which messages fit"
                : pvFit == 0 ? "0 fit \u2013 check the spelling"
                : pvFit + " of your last " + ChatWindows.MSGS.size() + " messages fit";
        g.text(font, head, x + 6, pY + 5,
                parts().isEmpty() || pvFit == 0 ? 0x99FFFFFF : 0xFFE4E4EA, false);
        for (int i = 0; i < pvLines.size(); i++) {
            // Only the first wrapped line of each message shows, keeping long messages to one line
            // in the card.
            List<FormattedCharSequence> l = font.split(pvLines.get(i).c(), w - 12);
            if (!l.isEmpty()) g.text(font, l.get(0), x + 6, pY + 18 + i * 10, 0xFFFFFFFF, false);
        }
        buttons(g, mx, my, "Next", !parts().isEmpty());
    }

    private void drawStep3(GuiGraphicsExtractor g, int mx, int my) {
        int x = px() + P, y = py(), w = PW - P * 2;
        // Same label choice as in mouseClicked, so the back link's hit width matches.
        backLink(g, mx, my, needsValue() ? TITLES[kind] : head());
        Modules.smallCaps(g, font, "Tab name", x, y + 55, Modules.DIM, false);

        // Row 1: Color
        int ry = r3(0);
        GlassKit.card(g, x, ry, w, 26, false, false);
        Modules.smallCaps(g, font, "Color", x + 8, ry + 9, Modules.WHITE, false);
        // A non-negative colour matching no preset came from the picker; the loop clears the flag
        // on a preset match, otherwise the plus slot shows that colour with the selection outline.
        boolean custom = color >= 0;
        for (int i = 0; i < COLORS.length; i++) {
            int sx = swX(i), sy = ry + 6;
            boolean hov = in(mx, my, sx, sy, SW, SW);
            boolean on = color == COLORS[i];
            if (on) custom = false;
            if (COLORS[i] < 0) {
                // -1 = no colour, drawn as a cross on a button plate
                GlassKit.button(g, sx, sy, SW, SW, hov);
                // Draws both diagonals pixel by pixel from offset 3 to SW - 4 to form the cross.
                for (int k = 3; k < SW - 3; k++) {
                    g.fill(sx + k, sy + k, sx + k + 1, sy + k + 1, 0xCCF5F5F7);
                    g.fill(sx + SW - 1 - k, sy + k, sx + SW - k, sy + k + 1, 0xCCF5F5F7);
                }
            } else {
                GlassKit.swatch(g, sx, sy, SW, SW, COLORS[i], hov);
            }
            if (on) g.outline(sx - 2, sy - 2, SW + 4, SW + 4, 0xFFF5F5F7);
        }
        int plusX = swX(COLORS.length), sy = ry + 6;
        boolean hp = in(mx, my, plusX, sy, SW, SW);
        if (custom) {
            GlassKit.swatch(g, plusX, sy, SW, SW, color, hp);
            g.outline(plusX - 2, sy - 2, SW + 4, SW + 4, 0xFFF5F5F7);
        } else {
            GlassKit.button(g, plusX, sy, SW, SW, hp);
        }
        g.centeredText(font, "+", plusX + SW / 2 + 1, sy + 3, 0xFFF5F5F7);

        // Row 2: Sound
        ry = r3(1);
        GlassKit.card(g, x, ry, w, 26, false, false);
        Modules.smallCaps(g, font, "Sound", x + 8, ry + 9, Modules.WHITE, false);
        // Chip 0 is "no sound" with key "", chip i uses SOUND_KEYS[i - 1]; the click handler uses
        // the same mapping.
        int[][] sc = soundChips();
        for (int i = 0; i < sc.length; i++) {
            String key = i == 0 ? "" : ChatWindows.SOUND_KEYS[i - 1];
            boolean hov = in(mx, my, sc[i][0], ry + 6, sc[i][1], 14);
            boolean on = sound.equals(key);
            GlassKit.button(g, sc[i][0], ry + 6, sc[i][1], 14, hov, on);
            Modules.smallCaps(g, font, ChatWindows.soundLabel(key), sc[i][0] + 4, ry + 9,
                    on ? Modules.WHITE : Modules.DIM, false);
        }

        // Row 3: Also show in main chat
        ry = r3(2);
        GlassKit.card(g, x, ry, w, 26, false, false);
        Modules.smallCaps(g, font, "Also show in main chat", x + 8, ry + 9, Modules.WHITE, false);
        // The toggle is drawn at toggleX, but a click anywhere on the row card flips it.
        toggle(g, toggleX(), ry + 7, alsoMain, in(mx, my, toggleX(), ry + 7, 26, 12));

        buttons(g, mx, my, "Create tab", true);
    }

    /**
     * Returns {x, width} per chip: label width + 8 with 3-pixel gaps, right-aligned to px + PW - P
     * - 6; total counts one gap too many, hence the - 3.
     */
    private int[][] soundChips() {
        int n = ChatWindows.SOUND_KEYS.length + 1;     // first chip: no sound
        int[][] out = new int[n][2];
        int total = 0;
        for (int i = 0; i < n; i++) {
            out[i][1] = Modules.smallCapsWidth(font,
                    ChatWindows.soundLabel(i == 0 ? "" : ChatWindows.SOUND_KEYS[i - 1])) + 8;
            total += out[i][1] + 3;
        }
        int cx = px() + PW - P - 6 - (total - 3);   // right aligned
        for (int i = 0; i < n; i++) { out[i][0] = cx; cx += out[i][1] + 3; }
        return out;
    }

    /**
     * The 26x12 track holds an 8x8 thumb at x + 2 when off and x + 16 when on.
     */
    private static void toggle(GuiGraphicsExtractor g, int x, int y, boolean on, boolean hov) {
        GlassKit.button(g, x, y, 26, 12, hov, on);               // track
        Glass.tint(g, on ? (float) (x + 16) : x + 2, y + 2, 8f, 8f, 4f, on ? 0xFFF5F5F7 : 0x80F5F5F7); // thumb
    }

    /**
     * enabled only greys the OK button and suppresses its hover; the actions behind it check their
     * own conditions.
     */
    private void buttons(GuiGraphicsExtractor g, int mx, int my, String ok, boolean enabled) {
        int by = btnY();
        boolean hc = in(mx, my, cancelX(), by, BTN_W, 20),
                ho = enabled && in(mx, my, okX(), by, BTN_W, 20);
        GlassKit.button(g, cancelX(), by, BTN_W, 20, hc);
        Modules.smallCaps(g, font, "Cancel", cancelX() + (BTN_W - Modules.smallCapsWidth(font, "Cancel")) / 2,
                by + 6, Modules.WHITE, false);
        GlassKit.button(g, okX(), by, BTN_W, 20, ho, enabled);
        Modules.smallCaps(g, font, ok, okX() + (BTN_W - Modules.smallCapsWidth(font, ok)) / 2,
                by + 6, enabled ? Modules.WHITE : 0x55F5F5F7, false);
    }

    // ---------- input ----------

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        // Only the left button is handled here; other buttons go straight to super.
        if (e.button() != 0) return super.mouseClicked(e, dbl);
        // Close is tested first and leaves without creating anything.
        if (in(mx, my, closeX() - 3, py() + 8, 14, 14)) { Minecraft.getInstance().setScreen(parent); return true; }
        if (step == 1) {
            for (int i = 0; i < KINDS.length; i++)
                if (in(mx, my, px() + P, rowY(i), PW - P * 2, ROW)) { pick(i); return true; }
        } else {
            String bl = "\u2039 " + (step == 3 && needsValue() ? TITLES[kind] : head());
            if (in(mx, my, px() + P, py() + 34, Modules.smallCapsWidth(font, bl) + 4, 12)) { back(); return true; }
            if (in(mx, my, cancelX(), btnY(), BTN_W, 20)) { Minecraft.getInstance().setScreen(parent); return true; }
            if (in(mx, my, okX(), btnY(), BTN_W, 20)) {
                // OK in step 2 may do nothing while the value is empty, but the click is still
                // consumed.
                if (step == 2) next(); else create();
                return true;
            }
            // Chips are recomputed from the same data and geometry used for drawing, so index i
            // names the chip under the cursor.
            if (step == 2 && player()) {
                List<String> names = online();
                List<int[]> r = chipRects(names);
                for (int i = 0; i < r.size(); i++)
                    if (in(mx, my, r.get(i)[0], r.get(i)[1], r.get(i)[2], 14)) {
                        fillName(names.get(i)); return true;
                    }
            }
            if (step == 3) {
                int sy = r3(0) + 6;
                for (int i = 0; i < COLORS.length; i++)
                    if (in(mx, my, swX(i), sy, SW, SW)) { color = COLORS[i]; return true; }
                if (in(mx, my, swX(COLORS.length), sy, SW, SW)) {
                    // The picker gets this screen as parent and writes its result into color; with
                    // no colour set it starts from the second preset.
                    Minecraft.getInstance().setScreen(new ColorPickerScreen(this, "TAB COLOUR",
                            color < 0 ? 0xFFD84A : color, v -> color = v));
                    return true;
                }
                int[][] sc = soundChips();
                for (int i = 0; i < sc.length; i++)
                    if (in(mx, my, sc[i][0], r3(1) + 6, sc[i][1], 14)) {
                        sound = i == 0 ? "" : ChatWindows.SOUND_KEYS[i - 1];
                        // Choosing a sound plays it once as a preview; the "no sound" chip stays
                        // silent.
                        if (!sound.isEmpty()) ChatWindows.playSound(sound);
                        return true;
                    }
                if (in(mx, my, px() + P, r3(2), PW - P * 2, 26)) { alsoMain = !alsoMain; return true; }
            }
        }
        // Clicks not handled above reach super so the edit boxes can take focus and place the
        // cursor.
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        int k = e.key();
        // Handled before super, so Escape steps back one step instead of closing the whole wizard.
        if (k == GLFW.GLFW_KEY_ESCAPE) { back(); return true; }
        // Enter in step 1 is consumed with no effect.
        if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) { if (step == 2) next(); else if (step == 3) create(); return true; }
        // Tab is always consumed in step 2 so it doesn't move focus; it completes only for the
        // player kind with a partial name, using the first sorted suggestion.
        if (k == GLFW.GLFW_KEY_TAB && step == 2) {          // Tab: finish the name
            if (player() && !lastToken().isEmpty()) {
                List<String> n = online();
                if (!n.isEmpty()) fillName(n.get(0));
            }
            return true;
        }
        return super.keyPressed(e);
    }

    /**
     * Closing by any other route also returns to the parent without creating a tab.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
    /**
     * The game keeps running behind this screen.
     */
    @Override public boolean isPauseScreen() { return false; }

    // DEV: drive the flow without synthetic clicks
    public void devPick(String k) {
        // Goes through pick exactly as a row click would; an unknown key is ignored.
        for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(k)) { pick(i); return; }
    }

    /**
     * null becomes empty, and the box is updated so the next frame shows the text.
     */
    public void devValue(String v) {
        value = v == null ? "" : v;
        if (valueBox != null) valueBox.setValue(value);
    }

    public void devNext() { if (step == 2) next(); }

    public void devName(String n) {
        name = n == null ? "" : n;
        if (nameBox != null) nameBox.setValue(name);
    }

    /**
     * Negative input becomes the no-colour value; any other keeps its low 24 bits, so 0x01FF0000
     * becomes 0xFF0000.
     */
    public void devColor(int rgb) { color = rgb < 0 ? 0xFFFFFFFF : rgb & 0xFFFFFF; }

    public void devSound(String key) { sound = key == null ? "" : key; }

    public void devAlsoMain(boolean b) { alsoMain = b; }

    /**
     * Acts only in step 3, like Enter.
     */
    public void devCreate() { if (step == 3) create(); }

    /**
     * Current step, 1 to 3.
     */
    public int step() { return step; }
}
