/*
 * Lists the PNG files in the game's screenshots folder on a background I/O thread and shows them
 * as a scrolling thumbnail grid, or one at a time in a fullscreen viewer. Each frame,
 * extractRenderState first adopts a finished listing through loading(), which calls refilter() to
 * rebuild the shown list and its tallies. It then runs layout() and draws either the viewer or the
 * grid. Drawing registers Hit rectangles that mouseClicked tests in reverse order and routes
 * through action(), so clicks act on what the previous frame drew. Decoding, caching and trimming
 * of textures go through the one ShotTextures instance, which init() reopens and removed() closes.
 */
package com.fenrelix.client;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

/**
 * A gallery for the vanilla screenshot folder: a thumbnail grid with filters
 * and a two-week activity strip, and a fullscreen viewer that steps through
 * the filtered files with copy, open, and a double-confirm delete that moves
 * files into a .trash folder rather than destroying them.
 */
public class ScreenshotsScreen extends Screen {

    /**
     * PAD is the inset of the outer panel from the window edge. HEAD is the height reserved above
     * the grid for the title, filter row and sparkline, so the grid starts at PAD + HEAD = 54.
     */
    private static final int PAD = 8;
    private static final int HEAD = 46;
    private static final int GAP = 6;
    private static final int RADIUS = 5;
    /**
     * Upper bound, in device pixels, on a thumbnail's decode width; requestRows clamps the width
     * to 64..256.
     */
    private static final int THUMB_MAX = 256;

    /**
     * Colours are ARGB ints with the alpha in the top byte.
     */
    private static final int TEXT = 0xFFF4F5F8;
    private static final int DIM = 0x99E8ECF2;
    private static final int FAINT = 0x66E8ECF2;

    /**
     * DATE formats the hover card's date row and DAY labels a day in the sparkline tooltip. Both
     * are fixed to English, so month and weekday names don't follow the system locale.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("d MMM yyyy  HH:mm", Locale.ENGLISH);
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH);

    /** 0 = all, 1 = today, 2 = this week. */
    private static final String[] FILTERS = { "All", "Today", "This week" };
    /**
     * Index into FILTERS, read by refilter(). It is set by the filter buttons and by the
     * shotsfilter dev command.
     */
    private int filter;

    private final Screen parent;
    /**
     * Holds every decoded thumbnail and full image for this screen; its caches are trimmed each
     * frame to the entries the current view keeps.
     */
    private final ShotTextures tex = new ShotTextures();

    /**
     * One screenshot file. key joins the absolute path and the modification time, so a file
     * rewritten under the same name gets a new key and never reuses a texture decoded from its old
     * contents. time and size are read once, at scan time.
     */
    private record Entry(File file, String key, long time, long size) {}

    /** A clickable rectangle registered while drawing, tested on click. */
    private record Hit(String id, int x, int y, int w, int h) {
        /**
         * Half-open bounds: a point on the right or bottom edge belongs to the next rectangle, so
         * two adjacent tiles never both claim it.
         */
        boolean in(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Rebuilt from scratch every frame in drawing order. mouseClicked scans it from the end, so
     * the last-drawn, topmost rectangle wins.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Null before the first scan, a pending future while scanning, then a completed future holding
     * null once loading() has taken the result. That last state is what keeps init() from
     * rescanning on a resize.
     */
    private CompletableFuture<List<Entry>> listing;
    /** Every file, newest first; {@link #shown} is this after the active filter. */
    private List<Entry> all = new ArrayList<>();
    /**
     * view, the shot: hit ids and the grid positions are all indices into this list. Any change to
     * it must go through refilter(), or keep those indices in range.
     */
    private final List<Entry> shown = new ArrayList<>();
    /** Files per filter option, matching {@link #shown} as it would be after selecting it. */
    private final int[] filterCount = new int[3];
    /** Screenshots per day over the last two weeks, oldest first. */
    private static final int DAYS = 14;
    private final int[] perDay = new int[DAYS];
    /**
     * totalSize counts every file whatever the filter. maxSize starts at 1, not 0, so the size bar
     * in tip() never divides by zero.
     */
    private long totalSize;
    private long maxSize = 1;

    /**
     * scroll is the drawn offset in GUI pixels. scrollTarget is where input wants it, and scroll
     * eases toward it each frame.
     */
    private double scroll;
    private double scrollTarget;
    /**
     * True from a press in the scrollbar lane until any mouse release. While it is set, grid hover
     * is off and drags move the scroll.
     */
    private boolean dragBar;

    /** Index into {@link #shown} of the open image, or -1 for the grid. */
    private int view = -1;
    /** Opened right after the listing lands — dev helpers use this. */
    private int pendingView = -1;
    /**
     * 0 when disarmed, otherwise the wall-clock millisecond time of the first delete press. A
     * second press within 3000 ms carries out the move.
     */
    private long deleteArmed;
    /**
     * Wall-clock time the toast was set; drawToast shows it for 1800 ms from then.
     */
    private long toastAt;
    private String toast = "";
    /**
     * nanoTime of the previous frame. It is used only for the frame delta that paces the scroll
     * easing.
     */
    private long lastFrame = System.nanoTime();

    /** A tooltip staged during the frame, drawn last so it sits above the grid. */
    private Runnable lateTip;

    /**
     * Set by init() and cleared in removed() only while it still points at this instance, so an
     * older screen closing doesn't wipe a newer one's entry.
     */
    private static ScreenshotsScreen current;

    // --- cached layout, recomputed by layout() each frame ---
    private int gx, gw, gTop, gBottom;
    /**
     * Starting values only; layout() overwrites all of these before anything reads them in a
     * frame.
     */
    private int cols = 1, cellW = 100, cellH = 56, rowH = 62;

    public ScreenshotsScreen(Screen parent) {
        super(Component.literal("Screenshots"));
        this.parent = parent;
    }

    /**
     * Resolved fresh from the game directory on every call, never cached.
     */
    private File dir() { return new File(Minecraft.getInstance().gameDirectory, "screenshots"); }

    @Override
    protected void init() {
        // reopen pairs with tex.close() in removed(), so textures are available again when the
        // screen is shown after being removed.
        current = this;
        tex.reopen();
        // Only the first init scans. Later inits, such as after a window resize, keep the existing
        // listing and its results.
        if (listing == null) rescan();
    }

    private void rescan() {
        File d = dir();
        // The folder is resolved on the calling thread; only the scan itself runs on the I/O pool.
        listing = CompletableFuture.supplyAsync(() -> scan(d), Util.ioPool());
    }

    private static List<Entry> scan(File d) {
        List<Entry> l = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, as on a fresh install,
        // and that just yields an empty list. The suffix test ignores case, so .PNG files are
        // included.
        File[] fs = d.listFiles((x, n) -> n.toLowerCase(Locale.ROOT).endsWith(".png"));
        if (fs != null) {
            // Directories whose names end in .png are skipped.
            for (File f : fs) if (f.isFile()) {
                long t = f.lastModified();
                l.add(new Entry(f, f.getAbsolutePath() + "@" + t, t, f.length()));
            }
        }
        // newest first
        l.sort(Comparator.comparingLong(Entry::time).reversed());
        return l;
    }

    /** True while the listing is still loading; once it lands, takes it over and refilters. */
    private boolean loading() {
        // Returns true while the listing is null or unfinished, so the grid shows "loading".
        if (listing == null) return true;
        if (!listing.isDone()) return true;
        List<Entry> l = listing.getNow(List.of());
        // Replacing the future with a completed null one means the result is adopted exactly once.
        // Every later call gets null from getNow and returns false without refiltering.
        listing = CompletableFuture.completedFuture(null);
        if (l != null) {
            // Copied into a mutable list because delete() removes from it.
            all = new ArrayList<>(l);
            refilter();
        }
        return false;
    }

    /**
     * Filters {@link #all} into {@link #shown}, and tallies the per-filter
     * counts, the per-day counts and the folder size.
     */
    private void refilter() {
        // Both cut-offs use the system time zone. weekStart is midnight of this week's Monday, or
        // of today when today is a Monday.
        ZoneId z = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(z);
        long dayStart = today.atStartOfDay(z).toInstant().toEpochMilli();
        long weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(z).toInstant().toEpochMilli();
        shown.clear();
        int[] filterCount = this.filterCount;
        filterCount[0] = filterCount[1] = filterCount[2] = 0;
        Arrays.fill(perDay, 0);
        totalSize = 0;
        maxSize = 1;
        for (Entry e : all) {
            totalSize += e.size();
            maxSize = Math.max(maxSize, e.size());
            // An entry counts for Today if its time is at or after today's midnight, and for This
            // week if at or after Monday's midnight. Every entry counts for All, so filterCount[0]
            // always ends equal to all.size().
            boolean d = e.time() >= dayStart;
            boolean w = e.time() >= weekStart;
            filterCount[0]++;
            if (d) filterCount[1]++;
            if (w) filterCount[2]++;
            // ago counts calendar days back from today in local time. Today maps to perDay[13] and
            // yesterday to perDay[12]. Anything 14 or more days old, or dated after today
            // (negative ago), is left out of the strip.
            long ago = today.toEpochDay() - Instant.ofEpochMilli(e.time())
                    .atZone(z).toLocalDate().toEpochDay();
            if (ago >= 0 && ago < DAYS) perDay[DAYS - 1 - (int) ago]++;
            if (filter == 0 || (filter == 1 && d) || (filter == 2 && w)) shown.add(e);
        }
        // If the list shrank under the open image, the viewer moves to the last remaining image,
        // or back to the grid when nothing is left.
        if (view >= shown.size()) view = shown.isEmpty() ? -1 : shown.size() - 1;
        // rows() uses cols from the last layout() call, so this clamp follows the previous frame's
        // layout.
        scrollTarget = Math.min(scrollTarget, maxScroll());
    }

    /**
     * Example at width 854: gw = 854 - 16 - 24 - 6 = 808, cols = 814 / 122 = 6, cellW = (808 - 30)
     * / 6 = 129, cellH = round(1161 / 16f) = 73 and rowH = 79.
     */
    private void layout() {
        gx = PAD + 12;
        gw = width - PAD * 2 - 24 - GAP;     // right reserves the scrollbar lane
        gTop = PAD + HEAD;
        gBottom = height - PAD - 8;
        // As many columns as fit at the target cell width; smaller cells on narrow windows.
        int min = width < 420 ? 90 : 116;
        // The + GAP in the numerator allows for one gap fewer than columns. The result is never
        // below one column.
        cols = Math.max(1, (gw + GAP) / (min + GAP));
        cellW = (gw - GAP * (cols - 1)) / cols;
        // cellW * 9 is an int product, then divided as a float, which gives a 16:9 cell.
        cellH = Math.round(cellW * 9 / 16f);
        rowH = cellH + GAP;
    }

    /**
     * Ceiling division: 13 shots in 6 columns need 3 rows.
     */
    private int rows() { return (shown.size() + cols - 1) / cols; }

    private double maxScroll() {
        // The trailing gap below the last row is never scrolled into view. Example: 10 rows of 79
        // in a 400-pixel area give 790 - 6 - 400 = 384, and a list that fits gives 0.
        return Math.max(0, rows() * rowH - GAP - (gBottom - gTop));
    }

    /** GUI scale, for pixel-correct blits. */
    private static int gs() {
        // Clamped to 1, so the scale in drawTex and the sizes in requestRows never see 0.
        return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
    }

    /**
     * The surface base, brightened a touch in chrome mode so the lighter space
     * backdrop still reads through.
     */
    private static int base(int alpha, float fade) {
        // Chrome mode lifts alpha two fifths of the way to opaque, so 90 becomes 90 + 165 * 2 / 5
        // = 156. fade then scales the result, which is how disabled arrows dim.
        int a = Theme.chrome() ? alpha + ((255 - alpha) * 2 / 5) : alpha;
        return SpaceBackground.argb(Math.round(a * fade), GlassKit.dark());
    }

    private static int base(int alpha) { return base(alpha, 1f); }

    // --- render ---

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Out of a world the space backdrop; in a world the usual background.
        if (minecraft.level == null) SpaceBackground.draw(g, width, height, mx, my);
        else super.extractBackground(g, mx, my, dt);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        long now = System.nanoTime();
        // Frame delta in seconds, capped at 0.1 so a stall can't make the scroll easing overshoot.
        float fdt = Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;

        // Hits and the staged tooltip are reset before drawing, so nothing from the last frame can
        // be clicked or shown.
        this.hits.clear();
        lateTip = null;

        // Must run before layout and the pending view, because it is what fills shown on the frame
        // the scan finishes.
        boolean loading = loading();
        tex.pump(3);
        layout();
        // A pending view from the dev command waits for the listing, then is clamped to the last
        // image. With no images the index is -1, openView rejects it and the grid stays.
        if (pendingView >= 0 && !loading) {
            openView(Math.min(pendingView, shown.size() - 1));
            pendingView = -1;
        }
        // The viewer replaces the grid and returns early, so no grid or header hits exist while it
        // is open. Its toast sits higher to clear the button strip.
        if (view >= 0 && view < shown.size()) {
            drawViewer(g, mx, my);
            drawToast(g, height - 44);
            return;
        }

        GlassKit.panel(g, PAD, PAD, width - PAD * 2, height - PAD * 2);
        drawHeader(g, mx, my, loading);
        // While loading, only the header is drawn, and the header hides its counts and the
        // sparkline.
        if (loading) {
            centered(g, "loading", gTop + 30, DIM);
            return;
        }
        if (shown.isEmpty()) {
            drawEmpty(g);
            // The sparkline tooltip can still be staged over an empty grid.
            if (lateTip != null) lateTip.run();
        } else {
            double max = maxScroll();
            // Clamped every frame because a resize or a refilter can shrink the range.
            scrollTarget = Math.max(0, Math.min(max, scrollTarget));
            // Exponential easing: at 60 fps, fdt * 14 is about 0.23, so each frame closes roughly
            // a quarter of the remaining distance. After a stall the factor caps at 1 and the grid
            // jumps.
            scroll += (scrollTarget - scroll) * Math.min(1f, fdt * 14f);
            // Snaps once within a quarter pixel, so the easing finishes instead of creeping
            // forever.
            if (Math.abs(scrollTarget - scroll) < 0.25) scroll = scrollTarget;

            int areaH = gBottom - gTop;
            int rows = rows();
            // Only rows that meet the viewport are drawn. With scroll 100, rowH 79 and areaH 400,
            // first is 1 and last is min(rows - 1, 6).
            int first = Math.max(0, (int) (scroll / rowH));
            int last = Math.min(rows - 1, (int) ((scroll + areaH) / rowH));

            // Thumbnails to keep cached this frame: every visible one, plus the ring below.
            Set<String> keep = new HashSet<>();
            Entry hovered = null;
            int hx = 0, hy = 0;
            // Hover is limited to the grid area, so a tile scrolled under the header isn't
            // highlighted, and it is off while the scrollbar is dragged.
            boolean inGrid = mx >= gx && mx < gx + gw && my >= gTop && my < gBottom && !dragBar;
            // The scissor clips tiles that are partly scrolled past the top or bottom; it starts 2
            // pixels above gTop.
            g.enableScissor(PAD + 1, gTop - 2, width - PAD - 1, gBottom);
            for (int r = first; r <= last; r++) {
                for (int c = 0; c < cols; c++) {
                    // Row-major index into shown. The last row may be partial, hence the break.
                    int i = r * cols + c;
                    if (i >= shown.size()) break;
                    Entry e = shown.get(i);
                    int x = gx + c * (cellW + GAP);
                    // The row's content position shifted up by the rounded scroll offset.
                    int y = gTop + r * rowH - (int) Math.round(scroll);
                    boolean hov = inGrid && mx >= x && mx < x + cellW && my >= y && my < y + cellH;
                    if (hov) {
                        hovered = e;
                        hx = x;
                        hy = y;
                    }
                    drawThumb(g, e, i, x, y, hov);
                    // Marks this thumbnail as in use for trimThumbs. The hit registered next is
                    // cut to the viewport, so a tile half under the header is clickable only on
                    // its visible part. A tile outside the viewport gets a zero or negative
                    // height, which mouseClicked skips.
                    keep.add(e.key());
                    // The click target is clamped to the grid viewport.
                    this.hits.add(new Hit("shot:" + i, x, Math.max(y, gTop), cellW,
                            Math.min(y + cellH, gBottom) - Math.max(y, gTop)));
                }
            }
            g.disableScissor();
            // Visible rows first, then one row below and one above, so scrolling
            // reveals a thumbnail rather than a hole.
            requestRows(first, last);
            // Requested only after the visible rows, because requestRows stops at the first
            // refused request, so the ring never crowds out visible thumbs.
            requestRows(last + 1, last + 1);
            requestRows(first - 1, first - 1);
            // The prefetched ring rows go into keep too, so trimming doesn't evict what was just
            // requested; row -1 fails the r >= 0 test.
            for (int r : new int[] { last + 1, first - 1 }) {
                for (int c = 0; c < cols; c++) {
                    int i = r * cols + c;
                    if (r >= 0 && i < shown.size()) keep.add(shown.get(i).key());
                }
            }
            // The cache budget is twice the thumbs in the visible rows plus two more rows, never
            // under 48: rows 0..5 in 6 columns give (5 - 0 + 3) * 6 * 2 = 96.
            tex.trimThumbs(Math.max(48, (last - first + 3) * cols * 2), keep);

            if (max > 0) { // own lane, right of the grid
                int track = areaH;
                // The thumb's length is the visible share of the content, at least 16: areaH 400
                // and max 800 give 400 * 400 / 1200 = 133.
                int bar = Math.max(16, (int) (track * (areaH / (areaH + max))));
                // Maps scroll 0..max onto 0..track - bar, so at scroll 400 of 800 the thumb's top
                // sits at 133.
                int pos = (int) Math.round((track - bar) * scroll / max);
                GlassKit.scrollbar(g, width - PAD - 9, gTop, track, pos, bar);
            }

            // A staged sparkline tooltip takes the place of the tile hover card, so the two never
            // stack.
            if (lateTip != null) lateTip.run();
            else if (hovered != null) tip(g, hovered, mx, my);
        }
        drawToast(g, height - 26);
    }

    /** Requests the decode of every thumb on grid rows {@code r0..r1}. */
    private void requestRows(int r0, int r1) {
        int gsc = gs();
        // The thumbnail decode size follows the cell in device pixels, clamped to 64..256 wide.
        // cellW 129 at GUI scale 2 gives 258, so the decode is 256 by round(256 * 9 / 16f) = 144.
        int tw = Math.max(64, Math.min(THUMB_MAX, cellW * gsc)); // device pixels
        int th = Math.max(36, Math.round(tw * 9 / 16f));
        // Corner radius scaled from GUI pixels to decode pixels: round(5 * 256 / 129f) = 10.
        int rad = Math.round(RADIUS * tw / (float) cellW);
        // Negative start rows are clamped to 0, so requestRows(first - 1, first - 1) on the top
        // row does nothing.
        for (int r = Math.max(0, r0); r <= r1; r++) {
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                if (i >= shown.size()) return; // later rows are empty too
                Entry e = shown.get(i);
                // Stop once a request is refused; the rest are asked for again next frame.
                if (!tex.wantThumb(e.key(), e.file().toPath(), tw, th, rad)) return;
            }
        }
    }

    private void drawHeader(GuiGraphicsExtractor g, int mx, int my, boolean loading) {
        int x = PAD + 12, y = PAD + 10;
        Modules.smallCaps(g, font, "Screenshots", x, y, TEXT, false);
        if (!loading) { // no totals until the listing is in
            // The totals cover the whole folder, not the active filter.
            String stats = all.size() + "  ·  " + size(totalSize);
            Modules.smallCaps(g, font, stats, x + Modules.smallCapsWidth(font, "Screenshots") + 10,
                    y, DIM, false);
        }

        int s = 16;
        // The close button is a 16-pixel square 10 pixels in from the panel's right edge; the
        // open-folder button sits to its left.
        int cx = width - PAD - 10 - s;
        boolean hc = mx >= cx && mx < cx + s && my >= y - 4 && my < y - 4 + s;
        Glass.tint(g, cx, y - 4, s, s, s / 2f, base(90));
        Glass.draw(g, cx, y - 4, s, s, s / 2f, GlassKit.hover(cx, y - 4, hc),
                -1f, 1f, 1f);
        icon(g, CROSS, cx + 6, y - 4 + 6, hc ? TEXT : 0xDDE8ECF2);
        hits.add(new Hit("close", cx, y - 4, s, s));

        String fl = "open folder";
        int fw = Modules.smallCapsWidth(font, fl) + 14;
        int fx = cx - 6 - fw;
        // "folder" is the same id the viewer's folder button uses, so both go to the same action.
        button(g, "folder", fl, fx, y - 4, fw, s, mx, my, false);

        // Filter row — each option carries its count, hidden while loading.
        int cy = y + 16, chx = x;
        for (int i = 0; i < FILTERS.length; i++) {
            String label = FILTERS[i] + (loading ? "" : "  " + filterCount[i]);
            int w = Modules.smallCapsWidth(font, label) + 16;
            button(g, "filter:" + i, label, chx, cy, w, 14, mx, my, filter == i);
            // After the loop, chx is the right edge of the last filter button plus 5, which the
            // sparkline's fit test uses.
            chx += w + 5;
        }

        if (loading) return; // the sparkline has no data yet

        // --- sparkline: the last two weeks of captures, today last ---
        // It sits in the spare width right of the filter row.
        int bw = 4, bg = 2;
        // 14 bars of 4 pixels with 2-pixel gaps: 14 * 6 - 2 = 82 pixels.
        int stripW = DAYS * (bw + bg) - bg;
        int sx = width - PAD - 12 - stripW;
        int sh = 14;
        if (sx < chx + 12) return; // not enough spare width on a compact window
        // peak starts at 1, so a fortnight with no shots doesn't divide by zero.
        int peak = 1;
        for (int v : perDay) peak = Math.max(peak, v);
        int hoverDay = -1;
        for (int i = 0; i < DAYS; i++) {
            int bx = sx + i * (bw + bg);
            // Bars scale to the busiest day: with peak 5, a 2-shot day is round(14 * 2 / 5) = 6
            // pixels tall. Any nonzero day is at least 2, and an empty day is a 1-pixel stub.
            int h = perDay[i] == 0 ? 1 : Math.max(2, Math.round(sh * (float) perDay[i] / peak));
            // The hover zone reaches a pixel past each side of the bar, so only a narrow strip of
            // each 2-pixel gap is dead.
            boolean hv = mx >= bx - 1 && mx < bx + bw + 1 && my >= cy - 1 && my < cy + sh + 2;
            if (hv) hoverDay = i;
            // Empty days are faint, today's bar stands out from older ones, and the hovered bar is
            // fully opaque.
            int a = perDay[i] == 0 ? 40 : (hv ? 255 : (i == DAYS - 1 ? 220 : 150));
            if (Theme.chrome()) {
                Glass.metal(g, bx, cy + sh - h, bw, h, 0f,
                        SpaceBackground.argb(a, 0xE4E4E8));
            } else {
                g.fill(bx, cy + sh - h, bx + bw, cy + sh,
                        SpaceBackground.argb(a, 0xE8ECF2));
            }
        }
        Glass.line(g, sx - 2, cy + sh + 1, stripW + 4, 0.35f);
        if (hoverDay >= 0) {
            // Same index mapping as refilter(): bar 13 is today and bar 0 is 13 days ago.
            LocalDate d = LocalDate.now().minusDays(DAYS - 1 - hoverDay);
            String l1 = Modules.toSmallCaps(d.format(DAY));
            String l2 = perDay[hoverDay] + " " + Modules.toSmallCaps(perDay[hoverDay] == 1 ? "shot" : "shots");
            int tw = Math.max(font.width(l1), font.width(l2)) + 12;
            // Pushed left if it would run past the window's right edge.
            int tx = Math.min(mx + 8, width - tw - 4), ty = cy + sh + 6;
            // Deferred so it draws after the grid, above it; extractRenderState runs it at the end
            // of the frame.
            lateTip = () -> {
                g.nextStratum();
                GlassKit.tip(g, tx, ty, tw, 28);
                g.text(font, l1, tx + 6, ty + 5, DIM, false);
                g.text(font, l2, tx + 6, ty + 16, TEXT, false);
            };
        }
    }

    private void drawEmpty(GuiGraphicsExtractor g) {
        // The placeholder sits near the vertical middle of the grid area, but never closer than 20
        // pixels to its top.
        int y = gTop + Math.max(20, (gBottom - gTop) / 2 - 24);
        int fw = 64, fh = 36, fx = (width - fw) / 2;
        Glass.tint(g, fx, y, fw, fh, RADIUS, base(110));
        Glass.draw(g, fx, y, fw, fh, RADIUS, 0f, -1f, 1f, 0.7f);
        String msg = filter == 0 ? "No screenshots yet"
                : "No screenshots " + (filter == 1 ? "today" : "this week");
        centered(g, msg, y + fh + 10, TEXT);
        // Names whatever key the player has bound to screenshots.
        String key = minecraft.options.keyScreenshot.getTranslatedKeyMessage().getString();
        centered(g, "press " + key + " in game", y + fh + 22, DIM);
    }

    private void centered(GuiGraphicsExtractor g, String s, int y, int c) {
        Modules.smallCaps(g, font, s, (width - Modules.smallCapsWidth(font, s)) / 2, y, c, false);
    }

    private void drawThumb(GuiGraphicsExtractor g, Entry e, int i, int x, int y, boolean hov) {
        // The first pair passed to hover depends only on the tile's index, not on its position, so
        // the value stays tied to one tile as the grid scrolls.
        float hv = GlassKit.hover(-1 - i, -1_000_000, hov);
        Glass.tint(g, x, y, cellW, cellH, RADIUS, base(150));

        ShotTextures.Tex t = tex.thumb(e.key());
        if (t != null) {
            // Fade in over the placeholder so a thumb doesn't pop in while scrolling.
            float a = Math.min(1f, (System.currentTimeMillis() - t.at()) / 180f);
            drawTex(g, t, x, y, cellW, cellH, Math.round(255 * a));
        } else if (tex.broken.contains(e.key())) {
            centeredIn(g, "?", x, y, cellW, cellH, FAINT);
        }
        // The rim strength follows the hover value, from 0.55 at rest to 1.05 when fully hovered.
        Glass.draw(g, x, y, cellW, cellH, RADIUS, hv, -1f, 1f,
                0.55f + 0.5f * hv);
    }

    private void centeredIn(GuiGraphicsExtractor g, String s, int x, int y, int w, int h, int c) {
        // 8 is taken as the text height for vertical centring.
        g.text(font, s, x + (w - font.width(s)) / 2, y + (h - 8) / 2, c, false);
    }

    /**
     * Draws a texture through {@code GUI_TEXTURED} at device-pixel resolution:
     * the pose is scaled back by the GUI scale and the blit rectangle is given
     * in device pixels.
     */
    private static void drawTex(GuiGraphicsExtractor g, ShotTextures.Tex t,
                                float x, float y, float w, float h, int alpha) {
        int gsc = gs();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Scaling by 1 / gsc makes one unit one device pixel, so the blit coordinates below are
        // the GUI ones times gsc.
        pose.scale(1f / gsc, 1f / gsc); // back to device pixels
        // Example at scale 2: a tile at x 20.5 with width 129 blits at 41 with width 258.
        int X = Math.round(x * gsc), Y = Math.round(y * gsc);
        int W = Math.round(w * gsc), H = Math.round(h * gsc);
        // The whole texture is stretched into the W by H rectangle, and alpha goes in through the
        // colour argument.
        g.blit(RenderPipelines.GUI_TEXTURED, t.id(), X, Y, 0f, 0f, W, H,
                t.w(), t.h(), t.w(), t.h(), SpaceBackground.argb(alpha, 0xFFFFFF));
        // Popped so later drawing is back in GUI units.
        pose.popMatrix();
    }

    /**
     * Hover card with date, resolution and size, drawn in its own stratum above
     * the tiles, with a size bar against the largest file in the folder.
     */
    private void tip(GuiGraphicsExtractor g, Entry e, int mx, int my) {
        // Resolution shows only once tex has recorded it; until then the row shows an ellipsis.
        int[] res = tex.sizes.get(e.key());
        String sz = size(e.size());
        String[][] rows = {
                { "date", DATE.format(Instant.ofEpochMilli(e.time())
                        .atZone(ZoneId.systemDefault())) },
                { "resolution", res == null ? "…" : res[0] + " x " + res[1] },
                { "size", sz },
        };
        String name = e.file().getName();
        // The value column starts at 60 wide, so the card never shrinks to a sliver for short
        // values.
        int lw = 0, vw = 60;
        for (String[] r : rows) {
            lw = Math.max(lw, Modules.smallCapsWidth(font, r[0]));
            vw = Math.max(vw, font.width(r[1]));
        }
        int w = Math.max(font.width(name), lw + 8 + vw) + 12;
        // Name line, three 10-pixel rows and the size bar: 10 + 9 + 30 + 7 = 56 pixels.
        int h = 10 + 9 + rows.length * 10 + 7;
        // Clamped to the right and bottom window edges; near the right border, tx becomes width -
        // w - 4.
        int tx = Math.min(mx + 10, width - w - 4), ty = Math.min(my + 12, height - h - 4);
        g.nextStratum();
        GlassKit.tip(g, tx, ty, w, h);
        g.text(font, name, tx + 6, ty + 5, TEXT, false);
        for (int i = 0; i < rows.length; i++) {
            int ry = ty + 17 + i * 10;
            Modules.smallCaps(g, font, rows[i][0], tx + 6, ry, DIM, false);
            g.text(font, rows[i][1], tx + 6 + lw + 8, ry, TEXT, false);
        }
        // The bar sits 4 pixels above the card's bottom and its track spans the card's inner
        // width.
        int by = ty + h - 4, bx = tx + 6, bw = w - 12;
        boolean chrome = Theme.chrome();
        g.fill(bx, by, bx + bw, by + 1,
                SpaceBackground.argb(40, chrome ? 0xC8C8CC : 0xE8ECF2));
        // The fill is the file's share of the largest file, at least 1 pixel: a 2 MB shot against
        // a 4 MB maximum fills half.
        g.fill(bx, by, bx + Math.max(1, Math.round(bw * (float) e.size() / maxSize)), by + 1,
                SpaceBackground.argb(210, chrome ? 0xE4E4E8 : 0xF4F5F8));
    }

    // --- viewer ---

    private void openView(int i) {
        // Out-of-range indices are ignored, which covers openView(-1) on an empty list.
        if (i < 0 || i >= shown.size()) return;
        view = i;
        // Opening any image disarms a pending delete, so the confirm never carries over to another
        // file.
        deleteArmed = 0;
    }

    private void step(int d) {
        if (view < 0 || shown.isEmpty()) return;
        // Clamped at both ends: stepping past the first or last image changes nothing and plays no
        // sound.
        int n = Math.max(0, Math.min(shown.size() - 1, view + d));
        if (n != view) { view = n; deleteArmed = 0; click(); }
    }

    private void drawViewer(GuiGraphicsExtractor g, int mx, int my) {
        // Dims the whole screen behind the viewer.
        g.fill(0, 0, width, height, Theme.chrome() ? 0xC8030304 : 0xB005060A);

        Entry e = shown.get(view);
        // --- the image, fitted ---
        int ax = 40, ay = 28, aw = width - ax * 2, ah = height - ay - 44;
        int gsc = gs();
        // Prefer the recorded dimensions, so the frame doesn't jump once the
        // full image lands.
        int[] res = tex.sizes.get(e.key());
        ShotTextures.Tex full = tex.full(e.key());
        ShotTextures.Tex th = tex.thumb(e.key());
        // Falls back to the loaded texture's size, then to a 16:9 shape, so there is always a
        // frame to draw.
        float sw = res != null ? res[0] : full != null ? full.w() : 16;
        float sh = res != null ? res[1] : full != null ? full.h() : 9;
        // Fit-inside scale: 1920x1080 in a 774 by 408 area gives min(0.403, 0.378) = 0.378, so the
        // image is about 725 by 408, centred at x about 64.
        float s = Math.min(aw / sw, ah / sh);
        float iw = sw * s, ih = sh * s;
        float ix = ax + (aw - iw) / 2, iy = ay + (ah - ih) / 2;

        Glass.tint(g, ix - 1, iy - 1, iw + 2, ih + 2, 3f, base(170));
        if (full != null) {
            // Ramps to opaque over 160 ms.
            float a = Math.min(1f, (System.currentTimeMillis() - full.at()) / 160f);
            // Under a still-fading full, the thumb underneath anchors the frame,
            // so the full-res upload crossfades in on the same footprint.
            if (a < 1f && th != null) drawTex(g, th, ix, iy, iw, ih, 255);
            drawTex(g, full, ix, iy, iw, ih, Math.round(255 * a));
        } else if (th != null) {
            drawTex(g, th, ix, iy, iw, ih, 255);
            Modules.smallCaps(g, font, "loading", Math.round(ix + 6), Math.round(iy + ih - 14),
                    DIM, true);
        } else if (tex.broken.contains(e.key())) {
            centeredIn(g, Modules.toSmallCaps("cannot read this file"),
                    ax, ay, aw, ah, DIM);
        }
        Glass.draw(g, ix - 1, iy - 1, iw + 2, ih + 2, 3f, 0f, -1f,
                1f, 0.8f);

        // Decode at the frame's size in device pixels.
        int maxW = Math.round(aw * gsc), maxH = Math.round(ah * gsc);
        tex.wantFull(e.key(), e.file().toPath(), maxW, maxH);
        Set<String> keep = new HashSet<>();
        keep.add(e.key());
        if (full != null) {
            // neighbours only if the current one rendered: a decode burst must
            // not open every image in the folder at once
            for (int d : new int[] { 1, -1 }) {
                int n = view + d;
                if (n < 0 || n >= shown.size()) continue;
                Entry ne = shown.get(n);
                keep.add(ne.key());
                tex.wantFull(ne.key(), ne.file().toPath(), maxW, maxH);
            }
        }
        // Drops full images other than the current one and any neighbours just requested.
        tex.trimFull(keep);
        // The grid isn't drawn while viewing, so the thumbnail cache is trimmed here.
        // The thumbnail cache is trimmed to 96 and keeps the current image and its prefetched
        // neighbours.
        tex.trimThumbs(96, new HashSet<>(keep));

        // --- chrome above ---
        String top = (view + 1) + " / " + shown.size();
        // The counter is 1-based: view 0 of 12 shows "1 / 12".
        Modules.smallCaps(g, font, top, (width - Modules.smallCapsWidth(font, top)) / 2,
                PAD + 2, TEXT, false);
        String nm = e.file().getName();
        g.text(font, nm, (width - font.width(nm)) / 2, PAD + 12, FAINT, false);

        // prev / next, vertically centred
        arrow(g, "prev", LEFT, PAD + 2, height / 2 - 11, mx, my, view > 0);
        // Each arrow is disabled at its end of the list, and a disabled arrow registers no hit.
        arrow(g, "next", RIGHT, width - PAD - 24, height / 2 - 11, mx, my, view < shown.size() - 1);

        // The button strip's packed width, centred as one unit.
        String delLabel = (deleteArmed != 0 && System.currentTimeMillis() - deleteArmed < 3000)
                ? "sure?" : "delete";
        // Ids are kept apart from labels, so the delete button keeps its "delete" id while it
        // reads "sure?" during the 3-second confirm window.
        String[][] bs = { { "back", "back" }, { "copy", "copy" },
                { "open", "open file" }, { "folder", "folder" }, { "delete", delLabel } };
        // total starts at -gap so that n buttons add n - 1 gaps; each button is at least 52 wide.
        int bh = 18, gap = 6, total = -gap;
        int[] ws = new int[bs.length];
        for (int i = 0; i < bs.length; i++) {
            ws[i] = Math.max(52, Modules.smallCapsWidth(font, bs[i][1]) + 18);
            total += ws[i] + gap;
        }
        int bx = (width - total) / 2, by = height - bh - 12;
        for (int i = 0; i < bs.length; i++) {
            button(g, bs[i][0], bs[i][1], bx, by, ws[i], bh, mx, my,
                    bs[i][0].equals("delete") && delLabel.equals("sure?"));
            bx += ws[i] + gap;
        }
        // The tip follows the cursor while it is over the image itself.
        boolean overImg = mx >= ix && mx < ix + iw && my >= iy && my < iy + ih;
        // The hover card is drawn last, so it sits above the buttons.
        if (overImg) tip(g, e, mx, my);
    }

    // --- buttons ---

    private static final String[] LEFT = {
            "...XX", "..XX.", ".XX..", "XX...", ".XX..", "..XX.", "...XX" };
    /**
     * The bitmaps are 5 columns wide; the arrows have 7 rows and the cross 5, matching the offsets
     * arrow() and drawHeader() use to centre them.
     */
    private static final String[] RIGHT = {
            "XX...", ".XX..", "..XX.", "...XX", "..XX.", ".XX..", "XX..." };
    private static final String[] CROSS = {
            "X...X", ".X.X.", "..X..", ".X.X.", "X...X" };

    private void arrow(GuiGraphicsExtractor g, String id, String[] ic, int x, int y, int mx, int my, boolean enabled) {
        int s = 22;
        boolean hv = enabled && mx >= x && mx < x + s && my >= y && my < y + s;
        // Disabled arrows draw at 35% strength, through base's fade and through the icon alpha.
        float a = enabled ? 1f : 0.35f;
        Glass.tint(g, x, y, s, s, s / 2f, base(110, a));
        Glass.draw(g, x, y, s, s, s / 2f, GlassKit.hover(x, y, hv), -1f, a, 1f);
        // (22 - 5) / 2 = 8 and (22 - 7) / 2 = 7 centre a 5 by 7 bitmap in the 22-pixel circle.
        icon(g, ic, x + (s - 5) / 2, y + (s - 7) / 2,
                SpaceBackground.argb(Math.round((hv ? 255 : 215) * a), 0xF4F5F8));
        if (enabled) hits.add(new Hit(id, x, y, s, s));
    }

    private void button(GuiGraphicsExtractor g, String id, String label, int x, int y,
                        int w, int h, int mx, int my, boolean on) {
        boolean hv = mx >= x && mx < x + w && my >= y && my < y + h;
        GlassKit.button(g, x, y, w, h, hv, on);
        int lw = Modules.smallCapsWidth(font, label);
        Modules.smallCaps(g, font, label, x + (w - lw) / 2, y + (h - 8) / 2 + 1,
                hv || on ? TEXT : 0xDDE8ECF2, false);
        // Every button registers a hit, even the active filter, so clicking it again re-runs
        // refilter.
        hits.add(new Hit(id, x, y, w, h));
    }

    private void drawToast(GuiGraphicsExtractor g, int y) {
        long age = System.currentTimeMillis() - toastAt;
        // Nothing is drawn for an empty toast, or once it is older than 1800 ms.
        if (toast.isEmpty() || age > 1800) return;
        // Full strength until 1400 ms, then a linear fade: at 1600 ms the alpha factor is 0.5.
        float a = age > 1400 ? (1800 - age) / 400f : 1f;
        int w = Modules.smallCapsWidth(font, toast) + 16;
        int x = (width - w) / 2;
        int yy = y - 18;
        GlassKit.tip(g, x, yy, w, 14);
        Modules.smallCaps(g, font, toast, x + 8, yy + 3,
                SpaceBackground.argb(Math.round(240 * a), 0xF4F5F8), false);
    }

    /**
     * Setting a toast restarts the timer, so a new message replaces the old one at once.
     */
    private void toast(String s) { toast = s; toastAt = System.currentTimeMillis(); }

    /** Draws a {@code String[]} bitmap, {@code X} cells only. */
    private static void icon(GuiGraphicsExtractor g, String[] rows, int x, int y, int c) {
        // Only X cells are filled, one GUI pixel each; any other character is left empty.
        for (int r = 0; r < rows.length; r++) {
            for (int i = 0; i < rows[r].length(); i++) {
                if (rows[r].charAt(i) == 'X') g.fill(x + i, y + r, x + i + 1, y + r + 1, c);
            }
        }
    }

    /**
     * Binary units with Locale.ROOT, so the decimal mark is always a dot: 1536 gives "2 KB" and
     * 5242880 gives "5.0 MB".
     */
    private static String size(long b) {
        if (b < 1024) return b + " B";
        if (b < 1_048_576) return String.format(Locale.ROOT, "%.0f KB", b / 1024.0);
        if (b < 1_073_741_824) return String.format(Locale.ROOT, "%.1f MB", b / 1_048_576.0);
        return String.format(Locale.ROOT, "%.2f GB", b / 1_073_741_824.0);
    }

    // --- actions ---

    private void click() {
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    private void action(String id) {
        // Null when the grid is showing, so copy, open and delete do nothing from there.
        Entry e = view >= 0 && view < shown.size() ? shown.get(view) : null;
        switch (id) {
            case "close" -> onClose();
            case "back" -> view = -1;
            case "prev" -> step(-1);
            case "next" -> step(1);
            case "folder" -> {
                File d = dir();
                d.mkdirs(); // a fresh install has none until a screenshot is taken
                Util.getPlatform().openPath(d.toPath());
            }
            case "open" -> { if (e != null) Util.getPlatform().openFile(e.file()); }
            case "copy" -> { if (e != null) copy(e.file()); }
            case "delete" -> { if (e != null) delete(e); }
            default -> {
                if (id.startsWith("filter:")) {
                    // "filter:" is 7 characters, so the rest is the option index; switching
                    // filters also resets the scroll to the top.
                    filter = Integer.parseInt(id.substring(7));
                    scroll = scrollTarget = 0;
                    refilter();
                } else if (id.startsWith("shot:")) openView(Integer.parseInt(id.substring(5)));
            }
        }
    }

    /** Copies the image to the clipboard off the render thread and reports the result. */
    private void copy(File f) {
        // The toast shows at once, and the result replaces it when the copy finishes.
        toast("copying");
        Minecraft mc = minecraft;
        // Runs on the I/O pool because copyImage waits for an external process.
        Util.ioPool().execute(() -> {
            boolean ok = copyImage(f);
            // Posted back to the client thread, where the render code reads the toast fields.
            mc.execute(() -> toast(ok ? "copied to clipboard" : "copy failed"));
        });
    }

    /**
     * Puts the PNG on the system clipboard through the platform's own tool:
     * PowerShell on Windows, osascript on macOS, xclip elsewhere.
     */
    static boolean copyImage(File f) {
        // A missing os.name falls back to an empty string, which takes the xclip branch.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String p = f.getAbsolutePath();
        ProcessBuilder pb;
        if (os.contains("win")) {
            // The path goes in through the environment, never into the script text.
            pb = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-STA", "-Command",
                    "Add-Type -AssemblyName System.Windows.Forms,System.Drawing; "
                            + "$i=[System.Drawing.Image]::FromFile($env:NOWAY_SHOT)"
                            + "; [System.Windows.Forms.Clipboard]::SetImage($i); $i.Dispose()");
            // PowerShell reads the path from this environment variable, so characters in the path
            // are never parsed as script.
            pb.environment().put("NOWAY_SHOT", p);
        } else if (os.contains("mac")) {
            // Backslashes and quotes in the path are escaped, so it stays inside the AppleScript
            // string literal.
            pb = new ProcessBuilder("osascript", "-e",
                    "set the clipboard to (read (POSIX file \""
                            + p.replace("\\", "\\\\").replace("\"", "\\\"") + "\") as «class PNGf»)");
        } else {
            // The path is passed as its own argument, with no shell involved.
            pb = new ProcessBuilder("xclip", "-selection", "clipboard", "-t", "image/png", "-i", p);
        }
        try {
            // Merged output is discarded so the child can't block on a full pipe, and success
            // means exit status 0.
            return pb.redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (Exception ex) {
            // A missing tool, an interrupt or any other failure to start or wait counts as a
            // failed copy.
            return false;
        }
    }

    private void delete(Entry e) {
        long now = System.currentTimeMillis();
        // A first press, or a press after the 3-second window has lapsed, only arms and returns;
        // the viewer then labels the button "sure?".
        if (deleteArmed == 0 || now - deleteArmed > 3000) { deleteArmed = now; return; }
        deleteArmed = 0;
        // The trash folder sits beside the file, inside the screenshots folder.
        File trash = new File(e.file().getParentFile(), ".trash");
        try {
            Files.createDirectories(trash.toPath());
            String n = e.file().getName();
            // Drops the four-character extension, which the .png filter in scan guarantees.
            String base = n.substring(0, n.length() - 4);
            File dst = new File(trash, n);
            // On a name clash, the target becomes name_2.png, then name_3.png and so on, until a
            // free name is found.
            for (int i = 2; dst.exists(); i++) dst = new File(trash, base + "_" + i + ".png");
            // A move rather than a delete, so the file can be restored by hand. If it fails,
            // nothing else changes and the listing keeps the entry.
            Files.move(e.file().toPath(), dst.toPath());
        } catch (Exception ex) {
            toast("could not move the file");
            return;
        }
        // Removed from the texture caches before the list changes, so nothing goes on drawing it.
        tex.forget(e.key());
        // Record equality matches on file, key, time and size together.
        all.remove(e);
        int keepView = view;
        refilter();
        // Keeps the same index, which now holds the next image, or the new last one if the deleted
        // image was last.
        view = shown.isEmpty() ? -1 : Math.min(keepView, shown.size() - 1);
        toast("moved to .trash");
    }

    // --- input ---

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // A right click closes the viewer back to the grid.
        if (e.button() == 1 && view >= 0) { view = -1; return true; }
        if (e.button() != 0) return super.mouseClicked(e, dbl);
        for (int i = hits.size() - 1; i >= 0; i--) { // topmost surface gets it first
            Hit h = hits.get(i);
            // Zero- and negative-height hits are skipped; those are tiles scrolled fully outside
            // the viewport.
            if (h.h() > 0 && h.in(e.x(), e.y())) { click(); action(h.id()); return true; }
        }
        // Grab anywhere in the scrollbar lane.
        if (view < 0 && maxScroll() > 0 && e.x() >= width - PAD - 13 && e.x() < width - PAD - 2
                && e.y() >= gTop && e.y() < gBottom) {
            dragBar = true;
            // A click jumps straight to that position rather than easing.
            dragTo(e.y());
            return true;
        }
        return super.mouseClicked(e, dbl);
    }

    private void dragTo(double my) {
        // The cursor's fraction of the grid height maps linearly to scroll: halfway down with
        // maxScroll 800 gives 400.
        double f = (my - gTop) / Math.max(1, gBottom - gTop);
        scrollTarget = Math.max(0, Math.min(maxScroll(), f * maxScroll()));
        // Setting both values skips the easing, so the grid follows the cursor exactly.
        scroll = scrollTarget;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (dragBar) { dragTo(e.y()); return true; }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Any button release ends a scrollbar drag.
        dragBar = false;
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (view >= 0) {
            // In the viewer, wheel up goes to the previous image and wheel down to the next.
            if (sy != 0) step(sy > 0 ? -1 : 1);
            return true;
        }
        // One wheel notch moves three quarters of a row: 59.25 pixels when rowH is 79.
        scrollTarget = Math.max(0, Math.min(maxScroll(), scrollTarget - sy * rowH * 0.75));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        int k = e.key();
        // GLFW_MOD_CONTROL: the ctrl state rides in on the event itself.
        boolean ctrl = (e.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0;
        // In the viewer every key is consumed, and Escape returns to the grid instead of closing
        // the screen.
        if (view >= 0) {
            switch (k) {
                case GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_BACKSPACE -> view = -1;
                case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> step(-1);
                case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> step(1);
                case GLFW.GLFW_KEY_ENTER -> action("open");
                case GLFW.GLFW_KEY_DELETE -> action("delete");
                // Home and End jump without the click sound that step plays, but disarm delete as
                // step does.
                case GLFW.GLFW_KEY_HOME -> { view = 0; deleteArmed = 0; }
                case GLFW.GLFW_KEY_END -> { view = shown.size() - 1; deleteArmed = 0; }
                case GLFW.GLFW_KEY_C -> { if (ctrl) action("copy"); }
                default -> { }
            }
            return true;
        }
        // A page scroll keeps one row of overlap, but is never less than one row.
        double page = Math.max(rowH, gBottom - gTop - rowH);
        switch (k) {
            case GLFW.GLFW_KEY_DOWN -> scrollTarget += rowH;
            case GLFW.GLFW_KEY_UP -> scrollTarget -= rowH;
            case GLFW.GLFW_KEY_PAGE_DOWN -> scrollTarget += page;
            case GLFW.GLFW_KEY_PAGE_UP -> scrollTarget -= page;
            case GLFW.GLFW_KEY_HOME -> scrollTarget = 0;
            case GLFW.GLFW_KEY_END -> scrollTarget = maxScroll();
            // Enter opens the first shown image.
            case GLFW.GLFW_KEY_ENTER -> { if (!shown.isEmpty()) openView(0); }
            // Unhandled keys, including Escape, go to the default Screen handling.
            default -> { return super.keyPressed(e); }
        }
        scrollTarget = Math.max(0, Math.min(maxScroll(), scrollTarget));
        return true;
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public void removed() {
        tex.close();
        if (current == this) current = null;
        super.removed();
    }

    /** Developer commands for driving this screen; false for an unknown or malformed command. */
    public static boolean dev(Minecraft mc, String c) {
        // Split on whitespace; the first word selects the command.
        String[] a = c.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "shots" -> open(mc);
                // Takes a 1-based image number, default 1; the view opens once the listing has
                // loaded.
                case "shotsview" -> open(mc).pendingView =
                        Math.max(0, (a.length > 1 ? Integer.parseInt(a[1]) : 1) - 1);
                case "shotsfilter" -> {
                    ScreenshotsScreen s = open(mc);
                    s.filter = a.length < 2 ? 0 : switch (a[1]) {
                        case "today" -> 1; case "week" -> 2; default -> 0; };
                    s.view = -1;
                    s.scrollTarget = s.scroll = 0;
                    s.refilter();
                }
                // Sets only the target; extractRenderState clamps it on the next frame.
                case "shotsscroll" -> open(mc).scrollTarget = Double.parseDouble(a[1]);
                case "shotsnext" -> open(mc).step(1);
                case "shotsprev" -> open(mc).step(-1);
                case "shotsback" -> open(mc).view = -1;
                case "shotsinfo" -> {
                    ScreenshotsScreen s = open(mc);
                    LoggerFactory.getLogger("noway").info(
                            "[Noway] shots: {} files, {} shown, view {}, {} textures, {} decoding",
                            s.all.size(), s.shown.size(), s.view, s.tex.cached(), s.tex.inFlight());
                }
                default -> { return false; }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static ScreenshotsScreen open(Minecraft mc) {
        // Reuses the open gallery if there is one; otherwise the current screen becomes the parent
        // to return to.
        if (mc.screen instanceof ScreenshotsScreen s) return s;
        ScreenshotsScreen s = new ScreenshotsScreen(mc.screen);
        mc.setScreen(s);
        return s;
    }
}
