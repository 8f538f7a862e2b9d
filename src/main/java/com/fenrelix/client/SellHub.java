/*
 * Draws a five-tab overlay panel for a selling macro: picking which items to sell, tuning macro
 * timings, session earnings stats, one-minute earnings tests, a market price list with a per-item
 * detail chart, and price alarms. Each frame, extractRenderState clears HITS and the tooltip,
 * draws the header and tab buttons, then draws the active tab. Every drawing helper registers its
 * clickable rectangles in HITS together with a Runnable, so clicks act on whatever the last frame
 * drew. mouseClicked walks HITS and runs the first match; a slider rectangle sets drag, which
 * mouseDragged feeds into slide and mouseReleased ends with a save. init rebuilds the text fields
 * for the current tab, so any change of tab or detail must be followed by rebuildWidgets; most
 * state lives in static fields of SellMacro, SellPack and SellMarket.
 */
package com.fenrelix.client;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class SellHub extends Screen {
	/**
	 * The array index is the tab number used by the switch in extractRenderState: indexes 0 to 3
	 * pick their own tab, and any other value falls through to the alarm tab.
	 */
	static final String[] TABS = {"ꜱᴇʟʟ", "ꜱᴛᴀᴛꜱ", "ᴍɪɴᴜᴛᴇ ᴛᴇꜱᴛ", "ᴍᴀʀᴋᴇᴛ", "ᴀʟᴀʀᴍ"};
	/**
	 * Panel size in pixels; L and T centre the panel on the screen from these values.
	 */
	private static final int PW = 340, PH = 246;
	private final Screen parent;
	int tab;
	String detail;                       // key of the entry shown in the market detail panel
	private EditBox search, name, alarmMat, alarmPrice;
	/**
	 * Counts rows, not pixels, for both the sell grid and the market list; only the lower bound is
	 * enforced on scroll, and each tab clamps the upper bound when it draws.
	 */
	private int scroll;
	private int sort = 1;                // 0 name, 1 price, 2 |7d change|
	/**
	 * Switches the market list between spawner entries and ordinary item entries.
	 */
	private boolean spawners;
	/**
	 * Each entry is {x, y, w, h, Runnable}, rebuilt every frame; the click handler scans from the
	 * end, so a later-registered rectangle wins where two overlap.
	 */
	private final java.util.List<Object[]> HITS = new java.util.ArrayList<>();
	/**
	 * Index into RANGE/SL of the slider being dragged, or -1 when no drag is active.
	 */
	private int drag = -1;
	/**
	 * Only the last tip call in a frame survives, and the tooltip is drawn after the widgets so it
	 * sits on top.
	 */
	private java.util.List<String> tipL;

	public SellHub(Screen parent) { this(parent, 0); }

	public SellHub(Screen parent, int tab) {
		super(Component.literal("Sell hub"));
		this.parent = parent;
		this.tab = tab;
		// Runs on every construction, before any tab is drawn.
		SellMarket.loadIfOld();
	}

	private int L() { return (width - PW) / 2; }
	/**
	 * Keeps the panel at least 4 px below the top edge when the window is shorter than PH; L has
	 * no such floor.
	 */
	private int T() { return Math.max(4, (height - PH) / 2); }

	@Override
	protected void init() {
		clearWidgets();
		// All four fields are nulled first so that sellItems and rows see null on tabs without a
		// search box and fall back to an empty query.
		name = null; alarmMat = null; alarmPrice = null; search = null;
		int x = L() + 12, y = T() + 40;
		// The market tab gets a search box only in list mode; on the sell tab the box is narrower
		// (120) so it ends before the ALL/FARM/× buttons at x+136.
		if (tab == 0 || (tab == 3 && detail == null)) {
			search = new EditBox(font, x, y, tab == 0 ? 120 : 150, 14, Component.literal("search"));
			search.setHint(Component.literal("search"));
			// Any edit jumps back to the first row, so a narrowed result list is never scrolled
			// past its end.
			search.setResponder(s -> scroll = 0);
			addRenderableWidget(search);
		} else if (tab == 2) {
			name = new EditBox(font, x, y, 170, 14, Component.literal("name"));
			name.setHint(Component.literal("name, e.g. cactus farm"));
			name.setMaxLength(32);
			addRenderableWidget(name);
		} else if (tab == 4) {
			alarmMat = new EditBox(font, x, y, 140, 14, Component.literal("item"));
			alarmMat.setHint(Component.literal("diamond"));
			alarmMat.setMaxLength(48);
			alarmPrice = new EditBox(font, x + 144, y, 80, 14, Component.literal("max"));
			alarmPrice.setHint(Component.literal("max $"));
			alarmPrice.setMaxLength(12);
			addRenderableWidget(alarmMat);
			addRenderableWidget(alarmPrice);
		}
	}

	/**
	 * Clears the detail view and the scroll, then rebuilds the widgets so init creates the text
	 * fields for the new tab.
	 */
	void setTab(int t) {
		tab = t;
		detail = null;
		scroll = 0;
		rebuildWidgets();
	}

	/**
	 * Leaves scroll untouched, so pressing back returns the market list to the same position;
	 * market() re-clamps it anyway.
	 */
	void openDetail(String key) {
		tab = 3;
		detail = key;
		rebuildWidgets();
	}

	// ── drawing ──────────────────────────────────────────────────────────────
	private boolean in(int mx, int my, int x, int y, int w, int h) {
		// Half-open test: a point on the right or bottom edge counts as outside.
		return mx >= x && my >= y && mx < x + w && my < y + h;
	}

	/**
	 * Draws a button and registers its rectangle in the same call, so whatever is visible is also
	 * what can be clicked.
	 */
	private void btn(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
	                 String s, boolean on, Runnable r) {
		GlassKit.button(g, x, y, w, h, in(mx, my, x, y, w, h), on);
		// Vertical centring assumes glyphs are 8 px tall.
		g.text(font, s, x + (w - font.width(s)) / 2, y + (h - 8) / 2, on ? -1 : -1776406, false);
		HITS.add(new Object[]{x, y, w, h, r});
	}

	private void tip(String... l) { tipL = java.util.Arrays.asList(l); }

	/**
	 * Material names are lower-cased into default-namespace ids, so "SPAWNER" resolves to the
	 * spawner item; unknown ids or air show a barrier instead.
	 */
	private static ItemStack icon(String mat) {
		Item it = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(mat.toLowerCase(Locale.ROOT)));
		return new ItemStack(it == null || it == Items.AIR ? Items.BARRIER : it);
	}

	/**
	 * Turns a material key into display text, e.g. IRON_INGOT becomes "iron ingot".
	 */
	private static String nice(String m) { return m.toLowerCase(Locale.ROOT).replace('_', ' '); }

	/**
	 * A null change prints a dash. Otherwise an arrow plus the magnitude to one decimal: 3.14
	 * gives ▲3.1%, -2 gives ▼2.0%, and exactly 0 shows ▲0.0%.
	 */
	private static String pct(Double d) {
		return d == null ? "–" : (d >= 0 ? "▲" : "▼") + String.format(Locale.ROOT, "%.1f%%", Math.abs(d));
	}

	private static int pctCol(Double d) {
		// Changes smaller than 0.05 in magnitude share the neutral colour with null, matching the
		// values that pct prints as 0.0%.
		return d == null || Math.abs(d) < 0.05 ? -5196612 : d > 0 ? -1511192 : -6380886;
	}

	/** Dotted progress ring, filled clockwise from the top. */
	private void ring(GuiGraphicsExtractor g, int cx, int cy, int r, float frac) {
		// The ring has 48 dots; dot i is lit when i < frac*48, so frac 0.5 lights dots 0 to 23.
		// Angles start at -π/2 (the top), and because screen y points down, increasing angle runs
		// clockwise.
		for (int i = 0; i < 48; i++) {
			double a = -Math.PI / 2 + (i / 48.0) * Math.PI * 2;
			int px = cx + (int) Math.round(Math.cos(a) * r);
			int py = cy + (int) Math.round(Math.sin(a) * r);
			g.fill(px - 1, py - 1, px + 2, py + 2, i < frac * 48 ? -1775892 : 0x30FFFFFF);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		// Both are reset before any drawing, so clicks and the tooltip only ever reflect this
		// frame.
		HITS.clear();
		tipL = null;
		GlassKit.dim(g, width, height);
		int x = L(), t = T();
		GlassKit.panel(g, x, t, PW, PH);

		// header
		g.text(font, "ꜱᴇʟʟ ʜᴜʙ", x + 12, t + 9, -657929, false);
		// The same host check picks both the label and its colour on the right of the header.
		String host = Modules.onXyntrix() ? "ʀᴇᴛʀɪx ✓" : "ᴏɴʟʏ ᴏɴ ʀᴇᴛʀɪx";
		g.text(font, host, x + PW - 12 - font.width(host), t + 9,
				Modules.onXyntrix() ? -3617580 : -6380886, false);

		// tabs
		int tx = x + 12;
		for (int i = 0; i < TABS.length; i++) {
			// Each tab button is as wide as its text plus 12 px; ii is a copy because the lambda
			// needs an effectively final index.
			int w = font.width(TABS[i]) + 12, ii = i;
			btn(g, mx, my, tx, t + 21, w, 14, TABS[i], tab == i, () -> setTab(ii));
			tx += w + 3;
		}

		switch (tab) {
			case 0 -> sell(g, mx, my, x, t);
			case 1 -> stats(g, mx, my, x, t);
			case 2 -> test(g, mx, my, x, t);
			case 3 -> {
				if (detail != null) detail(g, mx, my, x, t);
				else market(g, mx, my, x, t);
			}
			default -> alarm(g, mx, my, x, t);
		}

		// The superclass draws the edit boxes on top of the panel; the tooltip comes after so it
		// covers everything.
		super.extractRenderState(g, mx, my, dt);
		if (tipL != null) {
			int w = 0;
			for (String s : tipL) w = Math.max(w, font.width(s));
			// The tooltip box is pushed left or up when it would leave the screen; each line takes
			// 11 px.
			int px = Math.min(mx + 10, width - w - 14), py = Math.min(my + 8, height - tipL.size() * 11 - 10);
			GlassKit.tip(g, px, py, w + 12, tipL.size() * 11 + 8);
			for (int i = 0; i < tipL.size(); i++)
				g.text(font, tipL.get(i), px + 6, py + 5 + i * 11, i == 0 ? -657929 : -3617580, false);
		}
	}

	// ── Sell tab ─────────────────────────────────────────────────────────────
	private static final String[] SL = {"ɪᴛᴇᴍ ᴅᴇʟᴀʏ", "ꜱᴛᴀᴄᴋꜱ / ꜱᴛᴇᴘ", "ꜱᴇʟʟ ᴅᴇʟᴀʏ", "ʀᴇᴏᴘᴇɴ ᴅᴇʟᴀʏ"};
	/**
	 * Min and max per slider, using the same index as SL, sv and sset.
	 */
	private static final int[][] RANGE = {{0, 500}, {1, 9}, {0, 2000}, {200, 5000}};

	/**
	 * sv and sset map a slider index to its SellMacro field; index 3 and anything above it go to
	 * reopenDelay.
	 */
	private static int sv(int i) {
		return switch (i) {
			case 0 -> SellMacro.itemDelay;
			case 1 -> SellMacro.perTick;
			case 2 -> SellMacro.sellDelay;
			default -> SellMacro.reopenDelay;
		};
	}

	private static void sset(int i, int v) {
		switch (i) {
			case 0 -> SellMacro.itemDelay = v;
			case 1 -> SellMacro.perTick = v;
			case 2 -> SellMacro.sellDelay = v;
			default -> SellMacro.reopenDelay = v;
		}
	}

	/**
	 * Merges priced items, FARM and PICK into a sorted set, which drops duplicates. The query is
	 * upper-cased with spaces turned into underscores and matched as a substring.
	 */
	private java.util.List<String> sellItems() {
		java.util.Set<String> s = new java.util.TreeSet<>(SellPack.PRICE.keySet());
		s.addAll(java.util.Arrays.asList(SellMacro.FARM));
		s.addAll(SellMacro.PICK);
		String q = search == null ? "" : search.getValue().trim().toUpperCase(Locale.ROOT).replace(' ', '_');
		java.util.List<String> out = new java.util.ArrayList<>();
		for (String m : s) if (q.isEmpty() || m.contains(q)) out.add(m);
		// Boolean ordering puts false first, so picked items (where !contains is false) lead the
		// list, then come the rest; both groups are alphabetical.
		out.sort(Comparator.comparing((String m) -> !SellMacro.PICK.contains(m)).thenComparing(m -> m));
		return out;
	}

	private void sell(GuiGraphicsExtractor g, int mx, int my, int x, int t) {
		int px = x + 136, y = t + 40;
		// ALL adds every priced item to the current picks without clearing them; FARM replaces the
		// picks; × empties them. Each saves right away.
		btn(g, mx, my, px, y, 22, 14, "ᴀʟʟ", false,
				() -> {
					SellMacro.PICK.addAll(SellPack.PRICE.keySet());
					SellMacro.save();
				});
		btn(g, mx, my, px + 24, y, 22, 14, "ꜰᴀʀᴍ", false,
				() -> {
					SellMacro.PICK.clear();
					SellMacro.PICK.addAll(java.util.Arrays.asList(SellMacro.FARM));
					SellMacro.save();
				});
		btn(g, mx, my, px + 48, y, 14, 14, "×", false,
				() -> {
					SellMacro.PICK.clear();
					SellMacro.save();
				});
		if (in(mx, my, px, y, 22, 14))
			tip("ᴇᴠᴇʀʏᴛʜɪɴɢ", "ᴇᴠᴇʀʏ ɪᴛᴇᴍ ᴡɪᴛʜ ᴀ ꜱʜᴏᴘ ᴘʀɪᴄᴇ");
		if (in(mx, my, px + 24, y, 22, 14))
			tip("ꜰᴀʀᴍ ʟᴏᴏᴛ", "ᴄʀᴏᴘꜱ, ᴍᴏʙ ᴅʀᴏᴘꜱ, ꜰɪꜱʜ");
		if (in(mx, my, px + 48, y, 14, 14))
			tip("ᴄʟᴇᴀʀ", "ɴᴏᴛʜɪɴɢ ᴘɪᴄᴋᴇᴅ");

		java.util.List<String> items = sellItems();
		int gx = x + 12, gy = t + 60, cols = 9, rows = 8, cs = 20;
		// Number of grid rows beyond the 8 visible ones: 100 items make ceil(100/9) = 12 rows, so
		// maxScroll is 4.
		int maxScroll = Math.max(0, (items.size() + cols - 1) / cols - rows);
		// The clamp happens here because mouseScrolled only stops at 0.
		scroll = Math.min(scroll, maxScroll);
		for (int i = 0; i < cols * rows; i++) {
			int idx = scroll * cols + i;
			if (idx >= items.size()) break;
			String m = items.get(idx);
			boolean on = SellMacro.PICK.contains(m);
			int cx = gx + (i % cols) * cs, cy = gy + (i / cols) * cs;
			boolean h = in(mx, my, cx, cy, cs - 2, cs - 2);
			GlassKit.card(g, cx, cy, cs - 2, cs - 2, h, on);
			g.item(icon(m), cx + 1, cy + 1);
			// Dims unpicked cells so the picked ones stand out.
			if (!on) g.fill(cx, cy, cx + cs - 2, cy + cs - 2, -1727000556);
			HITS.add(new Object[]{cx, cy, cs - 2, cs - 2, (Runnable) () -> {
				// remove returns false when the item was absent, so one click toggles the item
				// either way.
				if (!SellMacro.PICK.remove(m)) SellMacro.PICK.add(m);
				SellMacro.save();
			}});
			if (h) {
				Double p = SellPack.PRICE.get(m);
				tip(nice(m),
						p == null ? "ɴᴏ ꜱʜᴏᴘ ᴘʀɪᴄᴇ" : "ꜱʜᴏᴘ $" + SellPack.compact(p)
								+ " · ꜱᴛᴀᴄᴋ $" + SellPack.compact(p * 64),
						on ? "ᴄʟɪᴄᴋ: ᴋᴇᴇᴘ ɪᴛ" : "ᴄʟɪᴄᴋ: ꜱᴇʟʟ ɪᴛ");
			}
		}
		if (maxScroll > 0) {
			// The thumb shows the visible share of the rows, at least 12 px: 12 rows give 158*8/12 = 105.
			int track = rows * cs - 2, bar = Math.max(12, track * rows / (rows + maxScroll));
			// The thumb offset is (track - bar) * scroll / maxScroll: with track 158, bar 105 and
			// maxScroll 4, scroll 2 puts it 26 px down, and scroll 4 puts it at the bottom.
			GlassKit.scrollbar(g, gx + cols * cs + 1, gy, track, (track - bar) * scroll / maxScroll, bar);
		}
		g.text(font, SellMacro.PICK.size() + " ᴘɪᴄᴋᴇᴅ · " + SellMacro.count(minecraft)
						+ " ꜱᴛᴀᴄᴋꜱ ɪɴ ɪɴᴠᴇɴᴛᴏʀʏ",
				gx, gy + rows * cs + 4, -6380886, false);

		// ── right column: the start/stop button and its sliders ──────────────
		int rx = x + 210, rw = 118, cx = rx + rw / 2, cy = t + 84;
		boolean run = SellMacro.running();
		boolean h = in(mx, my, cx - 28, cy - 28, 56, 56);
		GlassKit.card(g, cx - 24, cy - 24, 48, 48, h, run);
		// While running the ring is full; otherwise it shows the share of 200 items sold in the
		// last minute, so 50 sold lights 12 of the 48 dots.
		float frac = run ? 1 : (float) Math.min(1, SellMacro.soldLastMinute() / 200.0);
		ring(g, cx, cy, 29, frac);
		String s = run ? "ꜱᴛᴏᴘ" : "ꜱᴛᴀʀᴛ";
		g.text(font, s, cx - font.width(s) / 2, cy - 4, -1, false);
		// The click and hover square is 56 px, a little larger than the 48 px card, and matches
		// the h test above.
		HITS.add(new Object[]{cx - 28, cy - 28, 56, 56, (Runnable) SellMacro::toggle});
		if (h) tip(run ? "ʀᴜɴɴɪɴɢ · " + SellMacro.st.name().toLowerCase(Locale.ROOT)
						: "ꜱᴛᴀʀᴛ ᴛʜᴇ ᴍᴀᴄʀᴏ",
				SellMacro.soldLastMinute() + " / 200 ɪᴛᴇᴍꜱ ᴛʜɪꜱ ᴍɪɴᴜᴛᴇ",
				"ᴋᴇʏ: " + (SellMacro.key == null ? "-" : SellMacro.key.getTranslatedKeyMessage().getString()),
				"ᴀɴʏ ᴋᴇʏ ᴏʀ ᴄʟɪᴄᴋ ꜱᴛᴏᴘꜱ ɪᴛ");
		String st = run
				? SellMacro.cycles + " ʀᴏᴜɴᴅꜱ · " + SellMacro.moved + " ɪᴛᴇᴍꜱ"
				: SellMacro.lastStop.isEmpty() ? "ʀᴇᴀᴅʏ" : SellMacro.lastStop;
		// Trims the status text to the column width so it never spills past the panel.
		st = font.plainSubstrByWidth(st, rw);
		g.text(font, st, rx + (rw - font.width(st)) / 2, cy + 34, -3617580, false);

		int sy = t + 134;
		for (int i = 0; i < 4; i++) {
			// One row every 18 px: a label line, with the slider track 9 px below it.
			int yy = sy + i * 18, r[] = RANGE[i];
			g.text(font, SL[i], rx, yy, -5196612, false);
			// Slider 1 is a plain count; the others are milliseconds.
			String v = i == 1 ? String.valueOf(sv(i)) : sv(i) + "ᴍꜱ";
			g.text(font, v, rx + rw - font.width(v), yy, -657929, false);
			// Position along the range: an itemDelay of 250 on the 0 to 500 range gives 0.5.
			float f = (float) (sv(i) - r[0]) / (r[1] - r[0]);
			GlassKit.slider(g, rx, yy + 9, rw, f, in(mx, my, rx, yy + 6, rw, 10) || drag == i);
			int ii = i;
			// Clicking here only sets drag; mouseClicked then calls slide at once, so the value
			// jumps to the click point.
			HITS.add(new Object[]{rx, yy + 6, rw, 10, (Runnable) () -> drag = ii});
		}
		// presets: optimal timings and the per-minute limit
		btn(g, mx, my, rx, sy + 76, rw / 2 - 2, 14, "ᴏᴘᴛɪᴍᴀʟ", SellMacro.isOptimal(), SellMacro::optimal);
		// Toggles respectLimit and saves it; the button is lit while the limit is on.
		btn(g, mx, my, rx + rw / 2 + 2, sy + 76, rw / 2 - 2, 14, "200/ᴍɪɴ", SellMacro.respectLimit,
				() -> {
					SellMacro.respectLimit = !SellMacro.respectLimit;
					SellMacro.save();
				});
		if (in(mx, my, rx, sy + 76, rw / 2 - 2, 14))
			tip("ᴏᴘᴛɪᴍᴀʟ", "60 / 2 / 300 / 1200 ᴍꜱ", "ꜰᴀꜱᴛ, ᴜɴᴅᴇʀ ᴛʜᴇ ʟɪᴍɪᴛ");
		if (in(mx, my, rx + rw / 2 + 2, sy + 76, rw / 2 - 2, 14))
			tip("ʀᴇᴛʀɪx ʟɪᴍɪᴛ", "200 ɪᴛᴇᴍꜱ / ᴍɪɴᴜᴛᴇ", "ᴏɴ = ᴍᴀᴄʀᴏ ᴡᴀɪᴛꜱ ɪɴꜱᴛᴇᴀᴅ ᴏꜰ ꜰᴀɪʟɪɴɢ");
	}

	// ── Stats tab ────────────────────────────────────────────────────────────
	private void stats(GuiGraphicsExtractor g, int mx, int my, int x, int t) {
		int y = t + 44;
		double ph = SellPack.perHour();
		// Ring fraction is the hourly rate over 1,000,000, capped at a full ring.
		ring(g, x + 52, y + 40, 34, (float) Math.min(1, ph / 1_000_000.0));
		String a = "$" + SellPack.compact(ph);
		g.text(font, a, x + 52 - font.width(a) / 2, y + 32, -1, false);
		g.text(font, "ᴘᴇʀ ʜᴏᴜʀ", x + 52 - font.width("ᴘᴇʀ ʜᴏᴜʀ") / 2, y + 43, -6380886, false);
		if (in(mx, my, x + 16, y + 4, 72, 72))
			tip("$/ʜ", "ꜰᴜʟʟ ʀɪɴɢ = $1ᴍ/ʜ", "ꜰʀᴏᴍ ᴛʜɪꜱ ꜱᴇꜱꜱɪᴏɴ");

		// A single timestamp is shared by the 1 h and 24 h sums and the minute buckets, so all of
		// them use the same instant.
		long now = System.currentTimeMillis();
		String[][] kv = {
				{"ꜱᴇꜱꜱɪᴏɴ", "$" + SellPack.compact(SellPack.sesMoney) + " · " + SellPack.sesItems + " ɪᴛᴇᴍꜱ"},
				{"ʟᴀꜱᴛ 1ʜ", "$" + SellPack.compact(SellPack.sum(now - 3_600_000L))},
				{"ʟᴀꜱᴛ 24ʜ", "$" + SellPack.compact(SellPack.sum(now - 86_400_000L))},
				{"ᴀʟʟ ᴛɪᴍᴇ", "$" + SellPack.compact(SellPack.allMoney) + " · " + SellPack.allItems + " ɪᴛᴇᴍꜱ"},
				{"ᴀʜ ꜱᴇʟʟ", "$" + SellPack.compact(SellPack.ahSes) + " · ᴀʟʟ $" + SellPack.compact(SellPack.ahAll)},
				{"ᴍᴀᴄʀᴏ", SellMacro.cycles + " ʀᴏᴜɴᴅꜱ · " + SellMacro.moved + " ɪᴛᴇᴍꜱ · "
				                + SellPack.time(SellMacro.runMs)},
				{"ᴍᴜʟᴛɪ", String.format(Locale.ROOT, "%.1fx", SellPack.multi)},
		};
		for (int i = 0; i < kv.length; i++) {
			g.text(font, kv[i][0], x + 104, y + 6 + i * 12, -6380886, false);
			g.text(font, kv[i][1], x + 170, y + 6 + i * 12, -657929, false);
		}

		int by = t + 144, bx = x + 16, bw = 25, bh = 72;
		double[] m = new double[12];
		// Starting max at 1 avoids a division by zero and leaves all bars empty when nothing sold.
		double max = 1;
		// Each event is [timestamp ms, money]. It is bucketed by whole minutes ago into m[11 - k],
		// so the newest minute is on the right: an event 90 s old gives k = 1 and lands in m[10].
		for (double[] e : SellPack.EVENTS) {
			int k = (int) ((now - (long) e[0]) / 60000L);
			if (k >= 0 && k < 12) m[11 - k] += e[1];
		}
		for (double v : m) max = Math.max(max, v);
		g.text(font, "ʟᴀꜱᴛ 12 ᴍɪɴᴜᴛᴇꜱ", bx, by - 12, -5196612, false);
		for (int i = 0; i < 12; i++) {
			// Bar height is proportional to the largest bucket, which reaches the full 72 px.
			int hh = (int) (bh * m[i] / max), xx = bx + i * bw;
			g.fill(xx + 2, by, xx + bw - 2, by + bh, 0x14FFFFFF);
			g.fill(xx + 2, by + bh - hh, xx + bw - 2, by + bh, -3617580);
			// A 1 px bright cap marks the top of any bar that is not empty.
			if (hh > 0) g.fill(xx + 2, by + bh - hh, xx + bw - 2, by + bh - hh + 1, -1);
			if (in(mx, my, xx, by, bw, bh))
				tip((11 - i) + " ᴍɪɴ ᴀɢᴏ", "$" + SellPack.compact(m[i]), "= $" + SellPack.compact(m[i] * 60) + "/ʜ");
		}
	}

	// ── Minute test tab ──────────────────────────────────────────────────────
	private void test(GuiGraphicsExtractor g, int mx, int my, int x, int t) {
		// The name field is never null here because init creates it whenever tab 2 is shown.
		btn(g, mx, my, x + 186, t + 40, 60, 14, "ꜱᴛᴀʀᴛ", SellPack.testStart > 0, () -> SellPack.startTest(name.getValue()));
		btn(g, mx, my, x + 250, t + 40, 78, 14, "ᴍᴀᴄʀᴏ ᴏɴʟʏ", SellPack.testMacroOnly,
				() -> SellPack.testMacroOnly = !SellPack.testMacroOnly);
		if (in(mx, my, x + 250, t + 40, 78, 14))
			tip("ᴍᴀᴄʀᴏ ᴏɴʟʏ", "ᴄʟᴏᴄᴋ ʀᴜɴꜱ ᴏɴʟʏ ᴡʜɪʟᴇ",
					"ᴛʜᴇ ꜱᴇʟʟ ᴍᴀᴄʀᴏ ꜱᴇʟʟꜱ");
		int by = t + 62;
		// The value is read as the share of 60 s still left: 0.25 fills 237 of 316 px and prints
		// 15s.
		float left = SellPack.testLeft();
		if (left > 0f) {
			g.fill(x + 12, by, x + PW - 12, by + 4, 0x33FFFFFF);
			g.fill(x + 12, by, x + 12 + (int) (316 * (1f - left)), by + 4, -1775892);
			g.text(font, SellPack.testName + "  $" + SellPack.compact(SellPack.testMoney)
							+ "  " + (int) (left * 60) + "s", x + 12, by + 7, -1776406, false);
		}
		by += 22;
		double max = 1;
		// Bars are scaled to the largest stored "money" value, with a floor of 1.
		for (JsonObject o : SellPack.TESTS) max = Math.max(max, o.get("money").getAsDouble());
		int row = 0;
		// Shows at most 10 results; row counts what has been drawn so far.
		for (int i = 0; i < SellPack.TESTS.size() && row < 10; i++, row++) {
			JsonObject o = SellPack.TESTS.get(i);
			double v = o.get("money").getAsDouble();
			int ry = by + row * 14, bx = x + 110, bw = 168;
			String n = o.get("name").getAsString();
			g.text(font, font.plainSubstrByWidth(n, 94), x + 12, ry + 2, -1776406, false);
			g.fill(bx, ry + 3, bx + bw, ry + 9, 0x22FFFFFF);
			// Every result gets at least a 1 px bar, even a tiny one.
			g.fill(bx, ry + 3, bx + Math.max(1, (int) (bw * v / max)), ry + 9, -3617580);
			g.text(font, "$" + SellPack.compact(v), bx + bw + 4, ry + 2, -657929, false);
			if (in(mx, my, x + 12, ry, 316, 13)) {
				double hm = o.has("multi") ? o.get("multi").getAsDouble() : 1;
				double base = hm > 0 ? v / hm : v;
				tip(n, "ᴘᴇʀ ʜᴏᴜʀ  $" + SellPack.compact(v * 60),
						"+ʙᴏᴏꜱᴛᴇʀ ×1.5  $" + SellPack.compact(base * (hm + 0.5) * 60) + "/ʜ",
						"ᴀᴛ ᴍᴜʟᴛɪ 3.0x  $" + SellPack.compact(base * 3 * 60) + "/ʜ");
			}
		}
		// row stays 0 only when TESTS is empty.
		if (row == 0)
			g.text(font, "ɴᴏ ʀᴇꜱᴜʟᴛꜱ ʏᴇᴛ · ꜱᴛᴀʀᴛ, ᴛʜᴇɴ ꜱᴇʟʟ ꜰᴏʀ 60 ꜱ", x + 12, by + 2, 0x77FFFFFF, false);
	}

	// ── Market tab ───────────────────────────────────────────────────────────
	private java.util.List<SellMarket.Entry> rows() {
		// Uses the same query normalisation as sellItems.
		String q = search == null ? "" : search.getValue().trim().toUpperCase(Locale.ROOT).replace(' ', '_');
		java.util.List<SellMarket.Entry> l = new java.util.ArrayList<>();
		for (SellMarket.Entry e : SellMarket.list()) {
			// Keeps only the selected kind, spawners only when current, entries with a positive
			// sell price, and entries whose key holds the query.
			if (e.spawner != spawners) continue;
			if (e.spawner && !e.current()) continue;        // only current spawner entries
			if (e.sell() <= 0) continue;
			if (!q.isEmpty() && !e.key.contains(q)) continue;
			l.add(e);
		}
		// 0: by name, 1: highest 7d average first, 2: largest 7d change first
		Comparator<SellMarket.Entry> c = switch (sort) {
			case 0 -> Comparator.comparing(e -> e.key);
			// The values are negated for descending order; in mode 2 a null change counts as 0 and
			// sorts after every non-zero change.
			case 1 -> Comparator.comparingDouble(e -> -e.avg(7));
			default -> Comparator.comparingDouble(e -> {
				Double d = e.change(7);
				return d == null ? 0.0 : -Math.abs(d);
			});
		};
		l.sort(c);
		return l;
	}

	private void market(GuiGraphicsExtractor g, int mx, int my, int x, int t) {
		int y = t + 40;
		String[] so = {"ɴᴀᴍᴇ", "ᴘʀɪᴄᴇ", "7ᴅ ±"};
		int bx = x + 166;
		for (int i = 0; i < 3; i++) {
			int ii = i;
			// A new sort order also resets the scroll to the top.
			btn(g, mx, my, bx, y, 34, 14, so[i], sort == i, () -> {
				sort = ii;
				scroll = 0;
			});
			bx += 36;
		}
		// The spawner/items toggle stretches from the last sort button to the right edge of the
		// panel.
		btn(g, mx, my, bx + 2, y, x + PW - 12 - bx - 2, 14,
				spawners ? "ꜱᴘᴀᴡɴᴇʀ" : "ɪᴛᴇᴍꜱ", spawners,
				() -> {
					spawners = !spawners;
					scroll = 0;
				});

		java.util.List<SellMarket.Entry> l = rows();
		int ry0 = t + 60, rh = 18, n = 9;
		// Clamps so the last page is full: 20 entries allow scroll up to 11, and fewer than 9
		// entries force 0.
		scroll = Math.max(0, Math.min(scroll, l.size() - n));
		// Starting at 1 keeps changes under 1 from being stretched to a full-width bar.
		double maxCh = 1;
		for (SellMarket.Entry e : l) {
			Double d = e.change(7);
			if (d != null) maxCh = Math.max(maxCh, Math.abs(d));
		}
		for (int i = 0; i < n && scroll + i < l.size(); i++) {
			SellMarket.Entry e = l.get(scroll + i);
			int ry = ry0 + i * rh;
			boolean h = in(mx, my, x + 12, ry, 310, rh - 1);
			GlassKit.row(g, x + 12, ry, 310, rh - 1, false, h);
			g.item(icon(e.spawner ? "SPAWNER" : e.mat()), x + 14, ry);
			g.text(font, font.plainSubstrByWidth(nice(e.mat()), 100), x + 34, ry + 5, -657929, false);
			if (e.order > 0) g.text(font, "●", x + 138, ry + 5, -1, false);
			g.text(font, "$" + SellPack.compact(e.avg(7)), x + 150, ry + 5, -1776406, false);

			// 7d change bar: right of the axis when up, left when down, scaled to the largest change
			Double d = e.change(7);
			int cx = x + 236, half = 34;
			g.fill(cx, ry + 4, cx + 1, ry + 13, 0x40FFFFFF);        // centre axis
			if (d != null) {
				// Bar width is the change relative to the largest one: -12 with maxCh 24 draws 17
				// px to the left of the axis.
				int w = (int) (half * Math.min(1, Math.abs(d) / maxCh));
				if (d >= 0) g.fill(cx + 1, ry + 6, cx + 1 + w, ry + 11, -1775892);
				else g.fill(cx - w, ry + 6, cx, ry + 11, -7696746);
			}
			String p = pct(d);
			g.text(font, p, x + PW - 20 - font.width(p), ry + 5, pctCol(d), false);

			// The key is copied so the lambda captures a final value.
			String key = e.key;
			HITS.add(new Object[]{x + 12, ry, 310, rh - 1, (Runnable) () -> openDetail(key)});
			if (h) tip(nice(e.mat()),
					"ø7ᴅ $" + SellPack.compact(e.avg(7)) + " · ɴᴏᴡ $" + SellPack.compact(e.sell()),
					"7ᴅ " + pct(d),
					e.order > 0 ? "ʙᴜʏ ᴏʀᴅᴇʀ $" + SellPack.compact(e.order) + "/ᴘᴄ"
							: "ᴄʟɪᴄᴋ ꜰᴏʀ ᴅᴇᴛᴀɪʟꜱ");
		}
		if (l.size() > n) {
			// Same thumb math as the sell grid, with the overflow l.size() - n as the maximum
			// scroll.
			int track = n * rh - 1, bar = Math.max(12, track * n / l.size());
			GlassKit.scrollbar(g, x + PW - 16, ry0, track, (track - bar) * scroll / (l.size() - n), bar);
		}
		// With nothing to list, the data status is shown in place of the rows.
		if (l.isEmpty()) g.text(font, SellMarket.status, x + 12, ry0 + 4, 0x99FFFFFF, false);
		g.text(font, l.size() + " · " + SellMarket.status + " · ʀᴇᴛʀɪx ᴅᴀɪʟʏ ᴅᴀᴛᴀ · ● = ʙᴜʏ ᴏʀᴅᴇʀ",
				x + 12, t + PH - 14, -8486262, false);
	}

	// ── Detail panel: price curve + AH + buy order ───────────────────────────
	private void detail(GuiGraphicsExtractor g, int mx, int my, int x, int t) {
		// The back button is registered before the null check, so the user can still leave when no
		// entry is found.
		SellMarket.Entry e = SellMarket.get(detail);
		btn(g, mx, my, x + 12, t + 40, 40, 14, "‹ ʙᴀᴄᴋ", false, () -> {
			detail = null;
			rebuildWidgets();
		});
		if (e == null) {
			g.text(font, "ɴᴏ ᴅᴀᴛᴀ · " + SellMarket.status, x + 60, t + 43, 0x99FFFFFF, false);
			return;
		}
		g.item(icon(e.spawner ? "SPAWNER" : e.mat()), x + 58, t + 39);
		g.text(font, nice(e.mat()) + (e.spawner ? " ꜱᴘᴀᴡɴᴇʀ" : ""), x + 78, t + 44, -657929, false);
		String now = "ꜱᴇʟʟ $" + SellPack.compact(e.sell()) + " · ʙᴜʏ $" + SellPack.compact(e.buy());
		g.text(font, now, x + PW - 12 - font.width(now), t + 44, -3617580, false);

		// change cards: 1h from own snapshots, the rest from daily data
		int[] per = {1, 1, 7, 14, 30};
		Object[][] ch = {
				{"1ʜ", SellMarket.change1h(e)},
				{"1ᴅ", e.change(1)}, {"7ᴅ", e.change(7)},
				{"14ᴅ", e.change(14)}, {"31ᴅ", e.change(30)}};
		int cw = 60;
		for (int i = 0; i < 5; i++) {
			int cx = x + 12 + i * (cw + 4), cy = t + 60;
			Double d = (Double) ch[i][1];
			boolean h = in(mx, my, cx, cy, cw, 26);
			GlassKit.card(g, cx, cy, cw, 26, h, false);
			g.text(font, (String) ch[i][0], cx + 5, cy + 4, -6380886, false);
			g.text(font, pct(d), cx + 5, cy + 15, pctCol(d), false);
			if (h) tip((String) ch[i][0],
					i == 0 ? (d == null ? "ɴᴏ ᴏᴡɴ ꜱɴᴀᴘꜱʜᴏᴛ ≥ 1ʜ ʏᴇᴛ"
							: "ꜰʀᴏᴍ ʏᴏᴜʀ ᴏᴡɴ ꜱɴᴀᴘꜱʜᴏᴛꜱ") : "ʀᴇᴛʀɪx ᴅᴀɪʟʏ ᴅᴀᴛᴀ",
					i == 0 ? "ʀᴇᴛʀɪx ᴏɴʟʏ ʜᴀꜱ ᴅᴀɪʟʏ ᴘʀɪᴄᴇꜱ" : "ø $" + SellPack.compact(e.avg(per[i])));
		}

		// sell-price line chart over the last (up to) 30 days
		int gx = x + 12, gy = t + 96, gw = PW - 24, gh = 92;
		GlassKit.card(g, gx, gy, gw, gh, false, false);
		// Uses only the newest 30 samples; off skips the older ones. Each sb element is [sell,
		// buy], and days holds the matching labels.
		int n = Math.min(30, e.sb.size());
		int off = e.sb.size() - n;
		double lo = Double.MAX_VALUE, hi = 0;
		for (int i = 0; i < n; i++) {
			double v = e.sb.get(off + i)[0];
			lo = Math.min(lo, v);
			hi = Math.max(hi, v);
		}
		// A flat series is padded by 1 each way, with lo kept at or above 0, so hi - lo is never
		// zero in the divisions below.
		if (hi - lo < 1e-9) {
			hi += 1;
			lo = Math.max(0, lo - 1);
		} // flat line still draws
		int px = -1, py = -1, hov = -1;
		for (int i = 0; i < n; i++) {
			// Points are spread evenly over gw - 12 px; a single point sits at the left edge.
			int xx = gx + 6 + (n == 1 ? 0 : (i * (gw - 12)) / (n - 1));
			// Maps lo to 8 px above the card bottom and hi to 74 px (gh - 18) higher.
			int yy = gy + gh - 8 - (int) ((e.sb.get(off + i)[0] - lo) / (hi - lo) * (gh - 18));
			if (px >= 0) {
				// Each segment is drawn as single-pixel dots, stepping along the longer axis so
				// there are no gaps.
				int steps = Math.max(Math.abs(xx - px), Math.abs(yy - py));
				for (int k = 0; k <= steps; k++) {
					int ax = px + (xx - px) * k / Math.max(1, steps);
					int ay = py + (yy - py) * k / Math.max(1, steps);
					g.fill(ax, ay, ax + 1, ay + 1, -1775892);
				}
				// fill to the bottom
				for (int ax = px; ax < xx; ax++) {
					int ay = py + (yy - py) * (ax - px) / Math.max(1, xx - px);
					g.fill(ax, ay + 1, ax + 1, gy + gh - 4, 0x10FFFFFF);
				}
			}
			px = xx;
			py = yy;
			// A point counts as hovered when the mouse is within half the point spacing (at least
			// 2 px) of it; if two qualify, the later one wins.
			if (Math.abs(mx - xx) <= Math.max(2, (gw - 12) / Math.max(1, n - 1) / 2)
					&& my >= gy && my < gy + gh) hov = i;
		}
		g.text(font, "$" + SellPack.compact(hi), gx + 4, gy + 3, -8486262, false);
		g.text(font, "$" + SellPack.compact(lo), gx + 4, gy + gh - 11, -8486262, false);
		String nd = n + " ᴅᴀʏꜱ";
		g.text(font, nd, gx + gw - 4 - font.width(nd), gy + 3, -8486262, false);
		if (hov >= 0) {
			// Recomputes the hovered point's position with the same formulas as the loop above.
			int xx = gx + 6 + (n == 1 ? 0 : (hov * (gw - 12)) / (n - 1));
			int yy = gy + gh - 8 - (int) ((e.sb.get(off + hov)[0] - lo) / (hi - lo) * (gh - 18));
			g.fill(xx, gy + 2, xx + 1, gy + gh - 2, 0x40FFFFFF);
			g.fill(xx - 2, yy - 2, xx + 3, yy + 3, -1);
			tip(e.days.get(off + hov), "ꜱᴇʟʟ $" + SellPack.compact(e.sb.get(off + hov)[0]),
					"ʙᴜʏ $" + SellPack.compact(e.sb.get(off + hov)[1]));
		}

		// info rows - AH average + buy order
		int iy = t + 196;
		// ah holds [average price, number sold]; null means no auction sales.
		g.text(font, "ᴀʜ ø7ᴅ: " + (e.ah == null ? "ɴᴏ ꜱᴀʟᴇꜱ"
				: "$" + SellPack.compact(e.ah[0]) + " · " + (int) e.ah[1] + " ꜱᴏʟᴅ"), x + 12, iy, -1776406, false);
		g.text(font, "ʙᴜʏ ᴏʀᴅᴇʀ: " + (e.order > 0
				? "$" + SellPack.compact(e.order) + "/ᴘᴄ · " + e.orderLeft + " ᴡᴀɴᴛᴇᴅ" : "ɴᴏɴᴇ"),
				x + 12, iy + 12, -1776406, false);
		g.text(font, "ʀᴇᴛʀɪx ᴅᴀɪʟʏ ᴅᴀᴛᴀ · 1ʜ = ʏᴏᴜʀ ᴏᴡɴ ꜱɴᴀᴘꜱʜᴏᴛꜱ ("
				+ SellMarket.SNAPS.size() + ")", x + 12, t + PH - 14, -8486262, false);
	}

	// ── Alarm tab ────────────────────────────────────────────────────────────
	private void alarm(GuiGraphicsExtractor g, int mx, int my, int x, int t) {
		btn(g, mx, my, x + 240, t + 40, 88, 14, "ᴀᴅᴅ", false,
				() -> {
					// Accepts input such as "minecraft:diamond ore": it is upper-cased, spaces
					// become underscores, and the namespace prefix is removed, giving DIAMOND_ORE.
					String m = alarmMat.getValue().trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace("MINECRAFT:", "");
					double p = SellPack.money(alarmPrice.getValue());
					// An alarm is added only with a non-empty item, a positive amount from
					// SellPack.money and fewer than 10 alarms; it is stored as a pair of strings.
					if (!m.isEmpty() && p > 0 && SellPack.ALARMS.size() < 10) {
						SellPack.ALARMS.add(new String[]{m, String.valueOf(p)});
						SellPack.save();
						SellPack.devPoll();
						// The fields are cleared only on success, so rejected input stays for
						// editing.
						alarmMat.setValue("");
						alarmPrice.setValue("");
					}
				});
		for (int i = 0; i < SellPack.ALARMS.size(); i++) {
			String[] a = SellPack.ALARMS.get(i);
			// Rows are 18 px apart; idx is copied for the remove lambda.
			int ry = t + 62 + i * 18, idx = i;
			GlassKit.row(g, x + 12, ry, 316, 17, false, in(mx, my, x + 12, ry, 316, 17));
			g.item(icon(a[0]), x + 14, ry);
			g.text(font, nice(a[0]), x + 34, ry + 5, -657929, false);
			// The stored price string is parsed back for display.
			g.text(font, "≤ $" + SellPack.compact(Double.parseDouble(a[1])), x + 170, ry + 5, -3617580, false);
			SellMarket.Entry en = SellMarket.get(a[0]);
			if (en != null && en.ah != null)
				g.text(font, "ᴀʜ ø $" + SellPack.compact(en.ah[0]), x + 230, ry + 5, -8486262, false);
			btn(g, mx, my, x + PW - 30, ry + 2, 14, 13, "×", false,
					() -> {
						// Removes by the index captured in the frame that drew the row.
						SellPack.ALARMS.remove(idx);
						SellPack.save();
					});
		}
		if (SellPack.ALARMS.isEmpty())
			g.text(font, "ɴᴏ ɪᴛᴇᴍꜱ · ᴛᴏᴀꜱᴛ ᴡʜᴇɴ ᴀ ᴄʜᴇᴀᴘ ᴀʜ ʟɪꜱᴛɪɴɢ ᴀᴘᴘᴇᴀʀꜱ", x + 12, t + 66, 0x77FFFFFF, false);
		if (!SellPack.alarmStatus.isEmpty())
			g.text(font, SellPack.alarmStatus, x + 12, t + PH - 14, 0x99FFFFFF, false);
	}

	// ── mouse handling ───────────────────────────────────────────────────────
	@Override
	public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
		// The edit boxes get the click first.
		if (super.mouseClicked(e, dbl)) return true;
		// Scans from the end so the last-registered rectangle wins; mouse coordinates are
		// truncated to int.
		for (int i = HITS.size() - 1; i >= 0; i--) {
			Object[] h = HITS.get(i);
			if (in((int) e.x(), (int) e.y(), (int) h[0], (int) h[1], (int) h[2], (int) h[3])) {
				((Runnable) h[4]).run();
				// When the action just started a slider drag, the click position is applied at
				// once.
				if (drag >= 0) slide(e.x());
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
		// Once a drag starts, it follows the mouse even outside the slider rectangle.
		if (drag >= 0) {
			slide(e.x());
			return true;
		}
		return super.mouseDragged(e, dx, dy);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent e) {
		// Saves once on release instead of on every drag step.
		if (drag >= 0) {
			drag = -1;
			SellMacro.save();
		}
		return super.mouseReleased(e);
	}

	private void slide(double mx) {
		// rx and rw must match the slider column laid out in sell().
		int rx = L() + 210, rw = 118, r[] = RANGE[drag];
		// Example: slider 2 (0 to 2000) with the mouse 59 px into the 118 px track gives f 0.5 and
		// a value of 1000.
		double f = Math.max(0, Math.min(1, (mx - rx) / rw));
		int v = (int) Math.round(r[0] + f * (r[1] - r[0]));
		// Values other than the stack count snap down to a multiple of 10, so 1237 becomes 1230;
		// the clamped f keeps v inside the range.
		if (drag != 1) v = (v / 10) * 10;
		sset(drag, v);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		// Moves one row per notch, with wheel-up decreasing the scroll; only 0 is enforced here.
		scroll = Math.max(0, scroll - (int) Math.signum(sy));
		return true;
	}

	@Override
	public void onClose() {
		// Saves macro settings before going back to the screen that opened this one.
		SellMacro.save();
		minecraft.setScreen(parent);
	}

	/**
	 * Returning false keeps the game from pausing while the screen is open.
	 */
	@Override
	public boolean isPauseScreen() { return false; }
}
