/*
 * Shows every sound id the sound manager reports as a scrollable, filterable list, and lets the
 * user scale each sound's volume, mute it, preview it, or swap in a custom audio file, with all
 * settings held and saved by SoundMixer. The full list is built once into a static cache. refilter
 * then narrows it by the active category chip and the search text into shown, which both painting
 * and input read. A chain of geometry helpers derives every rectangle from the current width and
 * height, so the drawing code and the click handlers test the same areas. Slider drags change
 * volumes live and save on mouse release, while file picking and import run on background threads
 * that post results back through minecraft.execute.
 */
package com.fenrelix.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * The mixer. One row per sound id with its display name, a slider that
 * scales it 0-200%, a mute and a preview button, and a FILE button: drop an
 * mp3/ogg/wav on the window (or use the picker) and it replaces that sound.
 */
public class SoundMixerScreen extends Screen {

    private static final int PAD = 12;
    private static final int HEAD = 30;
    private static final int CHIP_H = 16;
    /**
     * Row pitch: each row card is drawn 24 pixels high, leaving a 2-pixel gap before the next row.
     */
    private static final int ROW = 26;
    /**
     * The slider track is inset 3 pixels at each end, so it is SLIDER_W - 6 wide; sliderValue must
     * use the same inset.
     */
    private static final int SLIDER_W = 130;
    /**
     * Order sets the left-to-right chip layout. mouseClicked replays the same loop and widths to
     * hit-test the chips.
     */
    private static final String[] CHIPS = {"ALL", "RECENT", "CUSTOM", "CHANGED", "MOBS", "PLAYER", "BLOCKS",
            "ITEMS", "WORLD", "MUSIC", "UI", "OTHER"};

    /**
     * cat holds one of the category labels from CHIPS, so a category chip filters by plain string
     * equality.
     */
    private record Entry(String id, String name, String cat) {}

    private final Screen parent;
    /**
     * Static, so it is built on the first buildAll and then reused each time the screen opens
     * again.
     */
    private static List<Entry> all;

    /**
     * The filtered view; indices returned by rowAt and the scroll offset refer to this list.
     */
    private List<Entry> shown = new ArrayList<>();
    private String chip = "ALL";
    private String query = "";
    private String selected;       // the row waiting for a dropped file
    /**
     * Id of the row whose slider is being dragged, or null; mouseReleased clears it.
     */
    private String drag;
    private String status = "";
    private boolean dragMaster;
    /**
     * Index in shown of the first visible row, kept within 0..maxScroll().
     */
    private int scroll;
    private EditBox search;

    public SoundMixerScreen(Screen parent) {
        super(Component.literal("Sound mixer"));
        this.parent = parent;
    }

    // ---------------------------------------------------------------- geometry

    private int pw() {
        // Leaves an 8-pixel margin on each side and caps the width at 640; px centres the panel.
        return Math.min(width - 16, 640);
    }

    private int px() {
        return (width - pw()) / 2;
    }

    private int py() {
        return 8;
    }

    private int ph() {
        return height - 16;
    }

    private int chipY() {
        return py() + HEAD + 6;
    }

    private int masterY() {
        return chipY() + CHIP_H + 8;
    }

    private int listTop() {
        // The 26 is the height of the master row band, which mouseClicked also tests as masterY to
        // masterY + 24.
        return masterY() + 26 + 4;
    }

    private int listBottom() {
        // Reserves 46 pixels at the bottom for the status line, the hint line and the DONE button.
        return py() + ph() - 46;
    }

    private int rows() {
        // For example, a 300-pixel list area gives 300 / 26 = 11 rows. The floor of 1 keeps the
        // scrollbar maths dividing by a non-zero count.
        return Math.max(1, (listBottom() - listTop()) / ROW);
    }

    private int customX() {
        // Columns are laid out right to left from the panel's right edge R: FILE at R-46, preview
        // at R-70, mute at R-94, percent label at R-134, slider at R-270.
        return px() + pw() - PAD - 34;
    }

    private int previewX() {
        return customX() - 4 - 20;
    }

    private int muteX() {
        return previewX() - 4 - 20;
    }

    private int labelX() {
        return muteX() - 4 - 36;
    }

    private int sliderX() {
        return labelX() - 6 - SLIDER_W;
    }

    private int maxScroll() {
        // For example, 50 shown entries with 11 visible rows allow a scroll of up to 39.
        return Math.max(0, shown.size() - rows());
    }

    // ------------------------------------------------------------------- data

    /** "entity.villager.ambient" -> "Villager Ambient". */
    private static String pretty(String id) {
        // Drops the namespace, so "minecraft:ui.button.click" becomes "ui.button.click".
        String p = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String[] seg = p.split("\\.");
        StringBuilder b = new StringBuilder();
        // Skips the first segment when there is more than one, so "ui.button.click" gives "Button
        // Click". A single-segment id such as "foo" starts at 0 and gives "Foo".
        for (int i = Math.min(1, seg.length - 1); i < seg.length; i++) {
            for (String w : seg[i].split("_")) {
                // Doubled or trailing underscores produce empty pieces, and charAt(0) would throw
                // on them.
                if (w.isEmpty()) {
                    continue;
                }
                if (b.length() > 0) {
                    b.append(' ');
                }
                b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
        }
        return b.toString();
    }

    private static String cat(String id) {
        if (!id.startsWith("minecraft:")) {
            return "OTHER";
        }
        // 10 is the length of "minecraft:".
        String p = id.substring(10);
        // Takes the first dotted segment, e.g. "block" from "block.stone.break", or the whole path
        // when there is no dot.
        String first = p.contains(".") ? p.substring(0, p.indexOf('.')) : p;
        return switch (first) {
            // Player sounds are split out from other entity sounds so they get their own chip.
            case "entity" -> p.startsWith("entity.player.") ? "PLAYER" : "MOBS";
            case "ambient", "weather" -> "WORLD";
            case "block" -> "BLOCKS";
            case "item" -> "ITEMS";
            case "music", "music_disc" -> "MUSIC";
            case "ui" -> "UI";
            default -> "OTHER";
        };
    }

    private void buildAll() {
        if (all != null) {
            return;
        }
        List<Entry> l = new ArrayList<>();
        SoundManager sm = minecraft.getSoundManager();
        // Prefers the sound's subtitle text as the display name. Any lookup failure is swallowed,
        // and the entry falls back to pretty(id).
        for (Identifier id : sm.getAvailableSounds()) {
            String name = null;
            try {
                WeighedSoundEvents w = sm.getSoundEvent(id);
                if (w != null && w.getSubtitle() != null) {
                    name = w.getSubtitle().getString();
                }
            } catch (Exception ignored) {
            }
            String s = id.toString();
            l.add(new Entry(s, name != null && !name.isBlank() ? name : pretty(s), cat(s)));
        }
        // Sorting by id makes every non-RECENT view alphabetical by id, because refilter keeps
        // this order.
        l.sort((a, b) -> a.id().compareTo(b.id()));
        all = l;
    }

    private void refilter() {
        buildAll();
        // Lowercasing with Locale.ROOT keeps matching independent of the user's locale.
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        if (chip.equals("RECENT")) {
            // Recently played sounds, in the order SoundMixer keeps them.
            for (String id : SoundMixer.recent()) {
                // A linear scan for each recent id. Ids that are not in the available list are
                // skipped, and break stops at the first matching entry.
                for (Entry e : all) {
                    if (e.id().equals(id)) {
                        if (matches(e, q)) {
                            out.add(e);
                        }
                        break;
                    }
                }
            }
        } else {
            for (Entry e : all) {
                // CUSTOM keeps only sounds that have a replacement file.
                if (chip.equals("CUSTOM") && !SoundMixer.CUSTOM.containsKey(e.id())) {
                    continue;
                }
                // CHANGED keeps a sound if it has any volume override, is muted, or has a custom
                // file.
                if (chip.equals("CHANGED") && !SoundMixer.VOL.containsKey(e.id())
                        && !SoundMixer.MUTED.contains(e.id()) && !SoundMixer.CUSTOM.containsKey(e.id())) {
                    continue;
                }
                // Every remaining chip is a category label, compared against the entry's cat.
                if (!chip.equals("ALL") && !chip.equals("CUSTOM") && !chip.equals("CHANGED") && !e.cat().equals(chip)) {
                    continue;
                }
                if (!matches(e, q)) {
                    continue;
                }
                out.add(e);
            }
        }
        shown = out;
        // Keeps the scroll inside a list that shrank. For example, a scroll of 40 with 15 matches
        // and 11 rows becomes 4.
        scroll = Math.min(scroll, maxScroll());
    }

    private static boolean matches(Entry e, String q) {
        // An empty query matches everything; otherwise a substring of the id or the display name
        // is enough.
        return q.isEmpty() || e.id().toLowerCase(Locale.ROOT).contains(q)
                || e.name().toLowerCase(Locale.ROOT).contains(q);
    }

    // --------------------------------------------------------------- lifecycle

    @Override
    protected void init() {
        // init runs again whenever the window is resized, so the box is rebuilt from the current
        // query and the typed text survives.
        search = new EditBox(font, px() + pw() - PAD - 170, py() + 6, 170, 18, Component.literal("search"));
        search.setHint(Component.literal("Search: villager, crit, step ..."));
        search.setMaxLength(60);
        search.setValue(query);
        // Every edit re-filters immediately.
        search.setResponder(v -> {
            query = v;
            refilter();
        });
        addRenderableWidget(search);
        addRenderableWidget(Button.builder(Component.literal("DONE"), b -> onClose())
                .bounds(px() + pw() - PAD - 70, py() + ph() - 28, 70, 20).build());
        refilter();
    }

    // ------------------------------------------------------------------ paint

    private void slider(GuiGraphicsExtractor g, int x, int y, float v, boolean hot) {
        // The slider spans 0 to 2, so the tick at half width marks 100%.
        int one = x + (int) (SLIDER_W * 0.5f);
        g.fill(one, y + 4, one + 1, y + 13, 0x55FFFFFF); // the 100% tick
        // GlassKit receives a 0..1 fraction, so for example a volume of 1.5 is passed as 0.75.
        GlassKit.slider(g, x + 3, y + 8, SLIDER_W - 6, v / 2f, hot);
    }

    private void btn(GuiGraphicsExtractor g, int x, int y, int w, String t, boolean on, int mx, int my) {
        // Buttons are always 18 pixels tall; hover uses the same box as the click tests.
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + 18;
        GlassKit.button(g, x, y, w, 18, hov, on);
        g.text(font, t, x + (w - font.width(t)) / 2, y + 5, 0xFFF5F5F7, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x99000000);
        int x = px();
        int y = py();
        int w = pw();
        int h = ph();
        GlassKit.panel(g, x, y, w, h);
        g.text(font, "SOUND MIXER", x + PAD, y + 11, 0xFFF5F5F7, false);
        GlassKit.line(g, x + PAD, y + HEAD, w - PAD * 2);

        // chips
        int cx = x + PAD;
        // Chip widths come from the text width plus 10, with a 4-pixel gap; mouseClicked must
        // repeat this exactly.
        for (String c : CHIPS) {
            int cw = font.width(c) + 10;
            boolean on = c.equals(chip);
            boolean hov = mx >= cx && mx < cx + cw && my >= chipY() && my < chipY() + CHIP_H - 2;
            GlassKit.button(g, cx, chipY(), cw, CHIP_H - 2, hov, on);
            g.text(font, c, cx + 5, chipY() + 3, on ? 0xFFF5F5F7 : 0xAAF5F5F7, false);
            cx += cw + 4;
        }

        // master row
        int masterY = masterY();
        GlassKit.card(g, x + PAD, masterY, w - PAD * 2, 24, false, false);
        g.text(font, "ALL SHOWN  (" + shown.size() + ")", x + PAD + 4, masterY + 9, 0xFFC9CBD2, false);
        // The master slider shows the average volume of the shown sounds, and 100% when none are
        // shown.
        float avg = 0;
        int muted = 0;
        for (Entry e : shown) {
            avg += SoundMixer.vol(e.id());
            if (SoundMixer.MUTED.contains(e.id())) {
                muted++;
            }
        }
        avg = shown.isEmpty() ? 1f : avg / shown.size();
        slider(g, sliderX(), masterY + 4, avg, dragMaster);
        g.text(font, Math.round(avg * 100) + "%", labelX(), masterY + 9, 0xFFE4E4EA, false);
        // The master M is lit only when every shown sound is muted, matching the toggle rule in
        // mouseClicked.
        btn(g, muteX(), masterY + 4, 20, "M", !shown.isEmpty() && muted == shown.size(), mx, my);

        // rows
        int top = listTop();
        int n = rows();
        // Draws only the visible window of rows, starting at scroll and stopping early on the last
        // partial page.
        for (int i = 0; i < n && scroll + i < shown.size(); i++) {
            Entry e = shown.get(scroll + i);
            int ry = top + i * ROW;
            boolean sel = e.id().equals(selected);
            boolean custom = SoundMixer.CUSTOM.containsKey(e.id());
            boolean mute = SoundMixer.MUTED.contains(e.id());
            // Hover covers only the name area left of the slider and is clipped to the list band.
            boolean rowHov = mx >= x + PAD && mx < sliderX() - 6 && my >= ry && my < ry + ROW - 2
                    && my >= top && my < listBottom();
            // The selected row's card spans the full width, behind the controls; other rows stop
            // before the slider.
            if (sel) {
                GlassKit.row(g, x + PAD, ry, w - PAD * 2, 24, true, false);
            } else {
                GlassKit.row(g, x + PAD, ry, sliderX() - 6 - x - PAD, 24, false, rowHov);
            }
            // Text is cut to this width by plainSubstrByWidth so it never runs under the slider.
            int nameW = sliderX() - (x + PAD + 4) - 10;
            g.text(font, font.plainSubstrByWidth(e.name(), nameW), x + PAD + 4, ry + 3,
                    mute ? 0x88F5F5F7 : 0xFFF5F5F7, false);
            g.text(font, font.plainSubstrByWidth(e.id() + (custom ? "   - custom file" : ""), nameW),
                    x + PAD + 4, ry + 14, custom ? Theme.stateText(true) : 0x66F5F5F7, false);

            float v = SoundMixer.vol(e.id());
            slider(g, sliderX(), ry + 4, v, e.id().equals(drag));
            // The label is dimmed when the volume is exactly 100%.
            g.text(font, Math.round(v * 100) + "%", labelX(), ry + 9,
                    v == 1f ? 0x88F5F5F7 : 0xFFE4E4EA, false);
            btn(g, muteX(), ry + 4, 20, "M", mute, mx, my);
            btn(g, previewX(), ry + 4, 20, ">", false, mx, my);
            // The button reads X for a sound that already has a custom file; clicking it removes
            // that file.
            btn(g, customX(), ry + 4, 34, custom ? "X" : "FILE", custom, mx, my);
        }
        if (shown.isEmpty()) {
            g.text(font, chip.equals("RECENT")
                            ? "Nothing played yet. Play a bit, then come back: the sounds you heard are listed here."
                            : "No sound matches.",
                    x + PAD + 4, top + 8, 0x99F5F5F7, false);
        }
        if (maxScroll() > 0) {
            int trackH = listBottom() - top;
            // The bar length is proportional to the visible share, with at least 10 pixels. For
            // example, a 286-pixel track, 11 rows and 50 entries give 62, and pos then moves
            // across the remaining 224 pixels.
            int bar = Math.max(10, trackH * n / shown.size());
            int pos = (trackH - bar) * scroll / maxScroll();
            GlassKit.scrollbar(g, x + w - 7, top, trackH, pos, bar);
        }

        // status + hint
        int by = y + h - 40;
        GlassKit.line(g, x + PAD, by - 4, w - PAD * 2);
        g.text(font, font.plainSubstrByWidth(status, w - PAD * 2 - 80), x + PAD, by + 2, 0xFFE4E4EA, false);
        g.text(font, font.plainSubstrByWidth(selected == null
                ? "Click a sound, then FILE (or drop an mp3/ogg/wav onto this window). Click the % to reset."
                : "Drop a file for: " + selected + "  -  > plays it", w - PAD * 2 - 80),
                x + PAD, by + 14, 0x77FFFFFF, false);

        // super draws the registered widgets (search box and DONE) on top of the panel.
        super.extractRenderState(g, mx, my, dt);
    }

    // ------------------------------------------------------------------ input

    private int rowAt(double mx, double my) {
        // Returns -1 outside the list band or the panel's inner horizontal bounds.
        if (my < listTop() || my >= listBottom() || mx < px() + PAD || mx > px() + pw() - PAD) {
            return -1;
        }
        // For example, a click 60 pixels below listTop falls in visible row 60 / 26 = 2.
        int r = (int) ((my - listTop()) / ROW);
        if (r >= rows()) {
            return -1;
        }
        int i = scroll + r;
        // Empty slots below the last entry on a short page give -1.
        return i < shown.size() ? i : -1;
    }

    private static float sliderValue(double mx, int sx) {
        // Maps the cursor onto the 124-pixel track to a value from 0 to 2. A cursor 62 pixels past
        // the track start gives 62 / 124 * 2 = 1.0, and points outside the track are clamped.
        return (float) Math.max(0, Math.min(2, (mx - sx - 3) / (SLIDER_W - 6.0) * 2.0));
    }

    private void preview(String id) {
        try {
            // Builds a sound event straight from the id and plays it as a UI sound at full volume.
            // A bad id or failure shows a status message instead of throwing.
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(Identifier.parse(id)), 1f));
        } catch (Exception e) {
            status = "Could not play " + id;
        }
    }

    /** Native OS file dialog, run off the render thread. */
    private void pickFile(Entry e) {
        // Selecting the row here also makes it the target for a file dropped on the window.
        selected = e.id();
        status = "Choose a file ...";
        new Thread(() -> {
            String r = null;
            // The stack frame owns the filter strings and releases them when the try block ends,
            // after the dialog has returned.
            try (MemoryStack st = MemoryStack.stackPush()) {
                PointerBuffer f = st.mallocPointer(3);
                // flip sets the limit to the three pattern pointers so the dialog reads exactly
                // those.
                f.put(st.UTF8("*.mp3")).put(st.UTF8("*.ogg")).put(st.UTF8("*.wav")).flip();
                r = TinyFileDialogs.tinyfd_openFileDialog("Sound for " + e.name(), "", f, "Audio (mp3, ogg, wav)", false);
            } catch (Throwable t) {
                // Catches Throwable so that native loading errors are reported too; the status
                // change is posted to the client thread.
                minecraft.execute(() -> status = "The file dialog did not open: drop the file onto this window instead.");
            }
            // r is null when the dialog is cancelled or failed.
            if (r != null) {
                // Called from the picker thread; importFile posts its own status updates through
                // execute.
                importFile(e.id(), Path.of(r));
            } else {
                minecraft.execute(() -> status = "");
            }
        }, "noway-sound-pick").start();
    }

    private void importFile(String id, Path file) {
        // Posted through execute because this method can be called from the picker thread.
        minecraft.execute(() -> status = "Converting " + file.getFileName() + " ...");
        new Thread(() -> {
            // Conversion runs on its own thread. The string it returns becomes the status line.
            String r = SoundMixer.importCustom(minecraft, Identifier.parse(id), file);
            minecraft.execute(() -> {
                status = r;
                // Re-filtering updates the CUSTOM and CHANGED views and the FILE or X labels.
                refilter();
            });
        }, "noway-sound-import").start();
    }

    // Files dropped onto the window: the first one becomes the selected sound.
    public void onFilesDrop(List<Path> files) {
        if (files.isEmpty()) {
            return;
        }
        if (selected == null) {
            status = "Click the sound first, then drop the file.";
            return;
        }
        // Only the first dropped file is used; any others are ignored.
        importFile(selected, files.get(0));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent ev, boolean dbl) {
        double mx = ev.x();
        double my = ev.y();
        // Only the left button is handled here; other buttons go to the superclass.
        if (ev.button() == 0) {
            int cx = px() + PAD;
            for (String c : CHIPS) {
                int cw = font.width(c) + 10;
                if (mx >= cx && mx < cx + cw && my >= chipY() && my < chipY() + CHIP_H - 2) {
                    // The scroll resets because the new filter produces a different list.
                    chip = c;
                    scroll = 0;
                    refilter();
                    return true;
                }
                cx += cw + 4;
            }
            int masterY = masterY();
            // Master row band: the slider sets every shown sound to one value, and M toggles mute
            // for all of them.
            if (my >= masterY && my < masterY + 26 - 2) {
                if (mx >= sliderX() - 2 && mx < sliderX() + SLIDER_W + 2) {
                    dragMaster = true;
                    float v = sliderValue(mx, sliderX());
                    for (Entry e : shown) {
                        SoundMixer.setVol(e.id(), v);
                    }
                    return true;
                }
                if (mx >= muteX() && mx < muteX() + 20) {
                    // If every shown sound is already muted, the click unmutes them all. Otherwise
                    // it mutes them all, including when only some were muted.
                    boolean all = !shown.isEmpty() && shown.stream().allMatch(e -> SoundMixer.MUTED.contains(e.id()));
                    for (Entry e : shown) {
                        if (all) {
                            SoundMixer.MUTED.remove(e.id());
                        } else {
                            SoundMixer.MUTED.add(e.id());
                        }
                    }
                    SoundMixer.save();
                    return true;
                }
            }
            int i = rowAt(mx, my);
            if (i >= 0) {
                Entry e = shown.get(i);
                // Starts a row drag. Later moves are handled in mouseDragged, and the save happens
                // on release.
                if (mx >= sliderX() - 2 && mx < sliderX() + SLIDER_W + 2) {
                    drag = e.id();
                    SoundMixer.setVol(e.id(), sliderValue(mx, sliderX()));
                    return true;
                }
                // Clicking the percent label resets that sound to 100%.
                if (mx >= labelX() && mx < labelX() + 34) {
                    SoundMixer.setVol(e.id(), 1f);
                    SoundMixer.save();
                    return true;
                }
                if (mx >= muteX() && mx < muteX() + 20) {
                    // remove returns false when the id was not muted, so this one call toggles the
                    // mute state.
                    if (!SoundMixer.MUTED.remove(e.id())) {
                        SoundMixer.MUTED.add(e.id());
                    }
                    SoundMixer.save();
                    return true;
                }
                // Preview also selects the row, so the hint then names it as the drop target.
                if (mx >= previewX() && mx < previewX() + 20) {
                    selected = e.id();
                    preview(e.id());
                    return true;
                }
                if (mx >= customX() && mx < customX() + 34) {
                    if (SoundMixer.CUSTOM.containsKey(e.id())) {
                        SoundMixer.removeCustom(e.id());
                        status = "Back to the game's own sound: " + e.id();
                        refilter();
                    } else {
                        pickFile(e);
                    }
                    return true;
                }
                // A click anywhere else on the row just selects it for a file drop.
                selected = e.id();
                return true;
            }
        }
        return super.mouseClicked(ev, dbl);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent ev, double dx, double dy) {
        // Only the cursor's x is used, so a drag keeps working after the pointer leaves its row
        // vertically.
        if (dragMaster) {
            float v = sliderValue(ev.x(), sliderX());
            for (Entry e : shown) {
                SoundMixer.setVol(e.id(), v);
            }
            return true;
        }
        if (drag != null) {
            SoundMixer.setVol(drag, sliderValue(ev.x(), sliderX()));
            return true;
        }
        return super.mouseDragged(ev, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent ev) {
        // Saving once on release avoids writing on every drag step.
        if (drag != null || dragMaster) {
            drag = null;
            dragMaster = false;
            SoundMixer.save();
            return true;
        }
        return super.mouseReleased(ev);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (my >= listTop() && my < listBottom()) {
            // Each wheel notch moves 3 rows whatever its magnitude, because of signum. Scrolling
            // up (positive sy) moves toward the top, and the result is clamped to 0..maxScroll().
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(sy) * 3));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onClose() {
        // Persists the settings before returning to the parent screen.
        SoundMixer.save();
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the mixer is open, so sounds can still play and show up
        // under RECENT.
        return false;
    }
}
