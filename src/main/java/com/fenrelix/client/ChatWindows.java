package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenrelix.client.mixin.ScreenInvoker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * Free-placed, tabbed chat-output windows: any number, each with its own tabs
 * (ordered child groups) and a filter per tab. This class owns the window data,
 * storage, matching and rendering; feeding chat in is {@link #add}.
 */
public final class ChatWindows {
	/**
	 * Height in px of the title/tab bar and of each bar button; button hit boxes and tab height
	 * use it too.
	 */
	public static final int HEAD = 14;
	/**
	 * Side in px of the square resize grip, both on these windows and on the vanilla chat frame.
	 */
	private static final int GRIP = 11;

	/** Ein Tab: Filter (Include/Exclude, kommasepariert), optional Label-Farbe. */
	public static final class Tab {
		public String name = "Chat";
		/** Wörter/Terme, kommasepariert. Leer = alles (außer Exclude). */
		public String include = "";
		/** Wirft Treffer dieser Terme raus, kommasepariert. */
		public String exclude = "";
		/** RGB-Farbe des Tab-Labels; -1 = Standardfarbe. */
		public int color = -1;
		/** Sound bei neuer Nachricht für diesen Tab (pling, bell, ...). Leer = stumm. */
		public String sound = "";
		/** Zusätzlich zum Haupt-Chat anzeigen. */
		public boolean alsoMain = true;
		public transient int unread;
		// geparste Listen (gecacht): Pattern bei re:, Term bei p:/s:/me:, sonst String
		transient String cInc, cExc;
		/**
		 * Parsed from cInc/cExc and rebuilt in matchesText as soon as include or exclude no longer
		 * equals the cached text.
		 */
		transient List<Object> pInc, pExc;
	}

	/** Geparster Filter-Term: p:NAME (Sprecher) · s:TEXT (Anfang) · me: (eigener). */
	private record Term(int kind, String v) {}

	/** Ein schwebendes Fenster = eine Tab-Gruppe. */
	public static final class Win {
		public String name = "Chat";
		public boolean show = true;
		/** Tab-Leiste sichtbar (true = Tabs, false = nur Fenstername). */
		public boolean tabs = true;
		/** Rechtsbündig statt linksbündig. */
		public boolean right = false;
		/** Anteile der Bildschirmgröße 0..1 (skalierungsunabhängig). */
		public double x = 0.01, y = 0.55;
		/** Größe in unskalierten GUI-Pixeln. */
		public int w = 320, h = 140;
		/** Hintergrund-Deckkraft 0..255 (0 = klar). */
		public int bg = 0;
		/** Eckenradius des Hintergrunds (0 = eckig). */
		public int round = 2;
		/** Größe in % der GUI-Skala. */
		public int scale = 100;
		/** Sekunden, nach denen Zeilen weggeblendet werden (0 = bleiben). */
		public int fade = 0;
		public List<Tab> tabList = new ArrayList<>();
		public int active = 0;
		public transient int scroll;

		public Win() {
			tabList.add(new Tab());
		}
	}

	/** Eine Chat-Nachricht mit Zeit, Absender, Basis-Text und Anzahl. */
	public record Msg(Component c, String plain, long t,
			UUID sender, String senderName,
			Component base, int count) {
		/**
		 * A plain line has no sender, counts 1 and uses its own component as base.
		 */
		public Msg(Component c, String plain, long t) { this(c, plain, t, null, null, c, 1); }
	}

	public static final List<Win> WINS = new ArrayList<>();
	// Nachrichten der Fenster, älteste zuerst
	public static final List<Msg> MSGS = new ArrayList<>();

	/**
	 * Gezeichnete Zeile in Bildschirmkoordinaten inkl. Fenster-Skalierung,
	 * Besitzer-Nachricht und zugehörigem Fenster.
	 */
	record Hit(int sx, int sy, int sw, int sh, float sc, FormattedCharSequence line, Msg msg, Win win,
	        int rowX, int rowW) {}

	/**
	 * Screen-space hit areas of the last frame drawn with the chat open; clickCopy reads them.
	 */
	static final List<Hit> HITS = new ArrayList<>();

	// Verschiebung der Vanilla-Chat-Leiste (0,0 = Vanilla-Position)
	public static int vx, vy;

	public static boolean hideVanilla = false;

	public static boolean keepHistory = true;
	/** Ob Verlaufs-Schlüssel in der Datei standen bzw. der Verlauf schon migriert wurde. */
	static boolean hadHistoryKeys, historyMigrated;

	public static boolean fontShadow = true;
	public static int historyLength = 1000;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-chat.json");

	/** Verfügbare Sound-Keys. */
	public static final String[] SOUND_KEYS = {"pling", "bell", "chime", "harp", "orb"};

	private static long lastSound;

	static { load(); }

	/** Fügt eine Chat-Zeile hinzu. */
	public static void add(Component c) {
		add(c, c.getString(), null, c, true);
	}

	/** Fügt eine Nachricht hinzu, zählt Ungelesene und spielt ggf. den Tab-Sound. */
	public static Msg add(Component c, String plain, ChatSender.Who who, Component base, boolean countUnread) {
	   // The message is stored and trimmed before unread counting, so the tab filters see it even
	   // if the trim drops it.
	   Msg m = new Msg(c, plain, System.currentTimeMillis(), who == null ? null : who.id(),
	           who == null ? null : who.name(), base, 1);
	   // Appended at the end, so MSGS stays oldest first.
	   MSGS.add(m);
	   Features.chat(plain);
	   trim();
	   // Ungelesen-Zähler der inaktiven Tabs nur bei countUnread
	   if (countUnread) for (Win w : WINS)
	       for (int i = 0; i < w.tabList.size(); i++)
	           if (i != w.active && matches(w.tabList.get(i), m)) w.tabList.get(i).unread++;
	   // Sound nur bei countUnread und nicht für eigene Nachrichten
	   if (countUnread && Modules.byId("chatwin").active()
	           && (who == null || who.name() == null || !who.name().equalsIgnoreCase(myName())))
	       ping(m);
	   return m;
	}

	/** Anzeigename eines Sound-Keys («Off» bei leerem Key). */
	public static String soundLabel(String key) {
	   // "pling" → "Pling"; null or empty → "Off".
	   return key == null || key.isEmpty() ? "Off" : Character.toUpperCase(key.charAt(0)) + key.substring(1);
	}

	/** Spielt den Sound zum Key; null/leer = stumm. */
	public static void playSound(String key) {
	   // Unknown keys fall through the switch and play nothing; any exception from the sound
	   // system is swallowed.
	   if (key == null || key.isEmpty()) return;
	   try {
	       SoundManager sm = Minecraft.getInstance().getSoundManager();
	       switch (key) {
	           case "pling" -> sm.play(SimpleSoundInstance.forUI(
	                   SoundEvents.NOTE_BLOCK_PLING, 1f));
	           case "bell" -> sm.play(SimpleSoundInstance.forUI(
	                   SoundEvents.NOTE_BLOCK_BELL, 1f));
	           case "chime" -> sm.play(SimpleSoundInstance.forUI(
	                   SoundEvents.NOTE_BLOCK_CHIME, 1f));
	           case "harp" -> sm.play(SimpleSoundInstance.forUI(
	                   SoundEvents.NOTE_BLOCK_HARP, 1f));
	           case "orb" -> sm.play(SimpleSoundInstance.forUI(
	                   SoundEvents.EXPERIENCE_ORB_PICKUP, 1f));
	       }
	   } catch (Exception ignored) {
	   }
	}

	/**
	 * Only the first matching tab with a sound plays, in WINS order, and windows with show off are
	 * ignored.
	 */
	private static void ping(Msg m) {
	   long now = System.currentTimeMillis();
	   // A 250 ms throttle across all tabs; lastSound moves only when a sound actually plays.
	   if (now - lastSound < 250) return;   // keine Sound-Flut
	   for (Win w : WINS) {
	       if (!w.show) continue;
	       for (Tab t : w.tabList)
	           if (t.sound != null && !t.sound.isEmpty() && matches(t, m)) {
	               lastSound = now;
	               playSound(t.sound);
	               return;
	           }
	   }
	}

	/** Eigener Spielername (leer bei Fehler). */
	private static String myName() {
	   try {
	       return Minecraft.getInstance().getUser().getName();
	   } catch (Exception e) {
	       // With an empty name the me: filter never matches.
	       return "";
	   }
	}

	/**
	 * Drops the oldest entries so at most the window limit remains, e.g. cap 1000 and 1003
	 * messages removes the first 3.
	 */
	static void trim() {
	   int cap = ChatHistory.windowLimit();
	   if (MSGS.size() <= cap) return;
	   MSGS.subList(0, MSGS.size() - cap).clear();
	}

	/** Zerlegt eine kommaseparierte Filterliste (re:, p:, s:, me: oder Text). */
	private static List<Object> parse(String list) {
		// Terms are lowercased except regex sources, which keep their case and get
		// CASE_INSENSITIVE; "p:" or "s:" without a value is skipped.
		List<Object> out = new ArrayList<>();
		for (String termString : list.split(",")) {
			String t = termString.trim();
			if (t.isEmpty()) continue;
			// An invalid regex throws here and that term is silently left out; the other terms
			// still count.
			try {
				String lower = t.toLowerCase();
				if (lower.startsWith("re:"))
					out.add(Pattern.compile(t.substring(3).trim(),
							Pattern.CASE_INSENSITIVE));
				else if (lower.startsWith("p:")) { if (!lower.substring(2).trim().isEmpty()) out.add(new Term(1, lower.substring(2).trim())); }
				else if (lower.startsWith("s:")) { if (!lower.substring(2).trim().isEmpty()) out.add(new Term(2, lower.substring(2).trim())); }
				else if (lower.equals("me:")) out.add(new Term(3, ""));
				else out.add(lower);
			} catch (Exception ignored) {
			}
		}
		return out;
	}

	/** Erstes Wort ohne führende „<“ und ohne abschließende „>“, „:“ oder „»“. */
	private static String firstWord(String plain) {
		// "<Alex> hi" → "Alex", "Alex: hi" → "Alex"; only the first space-separated word is looked
		// at.
		String s = plain.trim();
		int sp = s.indexOf(' ');
		if (sp >= 0) s = s.substring(0, sp);
		while (s.startsWith("<")) s = s.substring(1);
		while (!s.isEmpty() && ">:»".indexOf(s.charAt(s.length() - 1)) >= 0)
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Any single term that matches makes this true; an empty list is false.
	 */
	private static boolean hit(List<Object> terms, String text, String lower, String sender) {
		for (Object o : terms)
			if (o instanceof Pattern p) {
				// Patterns run on the original text, plain terms on the lowercased one.
				if (p.matcher(text).find()) return true;
			} else if (o instanceof Term tm) {
				if (tm.kind() == 1) { // p: — Absender (Server-Feld oder Prefix „NAME:“)
					// With a known sender only that name counts; without one the first word or
					// "<name>" anywhere in the text is accepted.
					if (sender != null ? sender.equalsIgnoreCase(tm.v())
							: firstWord(text).equalsIgnoreCase(tm.v()) || lower.contains("<" + tm.v() + ">"))
						return true;
				} else if (tm.kind() == 2) { // s: — Nachricht beginnt mit
					if (lower.trim().startsWith(tm.v())) return true;
				} else { // me: — eigener Name kommt vor
					String me = myName();
					// The own name is searched anywhere in the line, not only as a speaker.
					if (!me.isEmpty() && lower.contains(me.toLowerCase())) return true;
				}
			} else if (o.equals("<")) {
				// „<“ allein: Nachricht beginnt mit „<“
				if (text.startsWith("<")) return true;
			} else if (lower.contains((String) o)) return true;
		return false;
	}

	/** Abgleich ohne Absender. */
	public static boolean matches(Tab t, String plain) { return matchesText(t, plain, null); }

	public static boolean matches(Tab t, Msg m) { return matchesText(t, m.plain(), m.senderName()); }

	public static boolean matchesText(Tab t, String plain, String senderName) {
		// cInc starts null, so the first call always parses; editing the include text triggers a
		// reparse on next use.
		if (t.pInc == null || !t.include.equals(t.cInc)) { t.pInc = parse(t.include); t.cInc = t.include; }
		if (t.pExc == null || !t.exclude.equals(t.cExc)) { t.pExc = parse(t.exclude); t.cExc = t.exclude; }
		String lower = plain.toLowerCase();
		// An empty include list lets everything through; exclude is applied after it either way.
		boolean inc = t.pInc.isEmpty() || hit(t.pInc, plain, lower, senderName);   // leer = alles
		return inc && (t.pExc.isEmpty() || !hit(t.pExc, plain, lower, senderName));
	}

	public static void clear() {
		MSGS.clear();
		HITS.clear();
		for (Win w : WINS) {
			w.scroll = 0;
			for (Tab t : w.tabList) t.unread = 0;
		}
	}

	/** Aktiver Tab (abgesichert, falls die Liste kleiner wurde). */
	public static Tab tab(Win w) {
		// Clamps a stale active index; tabList must not be empty, which load and the constructor
		// keep.
		return w.tabList.get(Math.max(0, Math.min(w.active, w.tabList.size() - 1)));
	}

	public static Win newWindow(String name) {
		Win w = new Win();
		w.name = name;
		w.tabs = false;                       // eigenes Fenster → nur leichte Titelzeile
		w.tabList.get(0).name = name;
		w.w = 200;
		w.h = 90;
		w.bg = 102;                         // halbtransparent
		// Staggered by window count: the third window (2 existing) gets 0.18; from 9 existing
		// windows on all sit at 0.5.
		w.y = Math.min(0.5, 0.08 + 0.05 * WINS.size());  // gestaffelt, nicht uebereinander
		// px clamps this to sw minus the scaled width, so the window touches the right edge.
		w.x = 1.0;                        // rechter Rand
		WINS.add(w);
		return w;
	}

	public static float sc(Win w) {
		return w.scale / 100f;
	}

	/** Leisten-Y im Fenster: mit Tabs 0, sonst über dem Inhalt. */
	private static int barY(Win w) {
		// Tabbed windows hold the bar inside their top HEAD px; detached ones draw it above their
		// body, at -HEAD..0.
		return w.tabs ? 0 : -HEAD;
	}

	private static int bodyTop(Win w) {
		return w.tabs ? HEAD : 0;
	}

	/** Fenster-Oben-Links im Bildschirm (Anteil → px, im Bildschirm gehalten). */
	public static int px(Win w, int sw) {
		// Keeps the whole window on screen; if it is wider than the screen the max(0) wins and it
		// sits at 0.
		return Math.max(0, Math.min((int) Math.round(w.x * sw), sw - Math.round(w.w * sc(w))));
	}

	public static int py(Win w, int sh) {
		// A detached window's bar sits above y, so y is kept at least HEAD*scale down for the bar
		// to stay visible.
		return Math.max(w.tabs ? 0 : Math.round(HEAD * sc(w)), Math.min((int) Math.round(w.y * sh), sh - Math.round(w.h * sc(w))));
	}

	/** x-Position + Breite je Tab in der Leiste. */
	public static int[][] tabRects(Win w, Font f) {
		// Widths here must match the drawing in render and the hit test in mouseDown: name + 10,
		// +5 for a color swatch, + badge width + 8 for unread on an inactive tab; 2 px gaps,
		// starting at x 3.
		int[][] r = new int[w.tabList.size()][2];
		int x = 3;
		for (int i = 0; i < r.length; i++) {
			Tab t = w.tabList.get(i);
			int tw = f.width(t.name)
					+ (t.unread > 0 && i != w.active ? f.width(String.valueOf(Math.min(t.unread, 99))) + 8 : 0)
					+ 10 + (t.color != -1 ? 5 : 0);
			r[i][0] = x;
			r[i][1] = tw;
			x += tw + 2;
		}
		return r;
	}

	private static int plusX(Win w) {
		// Buttons are right-aligned; for w = 200: menu at 185, plus at 169, close at 155.
		return w.w - HEAD * 2 - 3;
	}

	private static int closeX(Win w) {
		return plusX(w) - HEAD;
	}

	private static int menuX(Win w) {
		return w.w - HEAD - 1;
	}

	/** Pixel-Einzug am Ecken-Rand (Kreisbogen) für runde Ecken. */
	private static int inset(int r, int d) {
		// Horizontal indent of row d in a corner of radius r; for r = 4 row 0 is indented 2 px and
		// row 3 is indented 0.
		double dy = r - d - 0.5;
		return (int) Math.round(r - Math.sqrt(Math.max(0, (double) r * r - dy * dy)));
	}

	/** Rechteck mit runden Ecken. */
	private static void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
		// The radius is capped at half the shorter side so both corners fit.
		r = Math.min(r, Math.min(w, h) / 2);
		if (r <= 0) {
			g.fill(x, y, x + w, y + h, color);
			return;
		}
		// Full-width middle band first, then the corner rows are filled one px row at a time.
		g.fill(x, y + r, x + w, y + h - r, color);
		for (int d = 0; d < r; d++) {
			int in = inset(r, d);
			g.fill(x + in, y + d, x + w - in, y + d + 1, color);
			g.fill(x + in, y + h - 1 - d, x + w - in, y + h - d, color);
		}
	}

	/** Vanilla-Chat als schwebendes Fenster zeichnen: verschieb-/skalierbarer Rahmen mit Titelleiste. */
	private static void drawVanillaBar(GuiGraphicsExtractor g, Minecraft mc) {
		Font f = mc.font;
		int[] vb = vanillaBar(mc);
		int[] vg = vanillaGrip(mc);
		int bx = vb[0], by = vb[1], bw = vb[2];
		g.fill(bx, by, bx + bw, by + vb[3], 0xCC000000);
		g.fill(bx, by, bx + bw, by + 1, 0x55FFFFFF);
		// Menü-Symbol: drei Striche
		for (int k = 0; k < 3; k++) g.fill(bx + bw - GRIP - 1, by + 3 + k * 3, bx + bw - 3, by + 4 + k * 3, 0xFFFFFFFF);
		g.text(f, "x", bx + bw - 23, by + 2, 0xFFFFFFFF, false);
		g.text(f, "+", bx + bw - 37, by + 2, 0xFFFFFFFF, false);
		// The label only fits from 72 px bar width on.
		if (bw >= 72) g.text(f, "CHAT", bx + 5, by + 2, 0xFFDDDDDD, false);
		int gx = vg[0], gy = vg[1], gs = vg[2];
		g.fill(gx, gy, gx + gs, gy + gs, 0x99000000);
		g.outline(gx, gy, gs, gs, 0x77FFFFFF);
		for (int k = 0; k < 3; k++)
			for (int j = 0; j <= k; j++)
				g.fill(gx + gs - 3 - j * 2, gy + 2 + (k - j) * 2,
						gx + gs - 2 - j * 2, gy + 3 + (k - j) * 2, 0xCCFFFFFF);
	}

	/** Zeichnet alle sichtbaren Fenster; bei offenem Chat mit Leisten und Klickflächen. */
	public static void render(GuiGraphicsExtractor g, Minecraft mc, boolean chatOpen) {
		// Nothing is drawn while the chatwin module is off.
		if (!Modules.byId("chatwin").active()) return;
		if (!chatOpen && ChatSearch.active()) return;   // bei aktiver Suche nur im offenen Chat
		Font f = mc.font;
		if (chatOpen) drawVanillaBar(g, mc);
		boolean full = chatOpen || ChatPeek.peeking();
		int sw = g.guiWidth(), sh = g.guiHeight();
		// Hit areas are rebuilt only on open-chat frames; a closed frame leaves the list as it
		// was.
		if (chatOpen) HITS.clear();
		Matrix3x2fStack pose = g.pose();
		int mx = (int) mc.mouseHandler.getScaledXPos(mc.getWindow());
		int my = (int) mc.mouseHandler.getScaledYPos(mc.getWindow());
		for (Win w : WINS) {
			Win win = w;
			if (!w.show) continue;
			pose.pushMatrix();
			pose.translate(px(w, sw), py(w, sh));
			pose.scale(sc(w), sc(w));
			float s = sc(w);
			// Mouse in the window's own unscaled coordinates, for hover checks against the bar
			// buttons and grip.
			double lmx = (mx - px(w, sw)) / s, lmy = (my - py(w, sh)) / s;
			int head = w.tabs ? HEAD : 0;
			int by = barY(w), top = bodyTop(w);
			// Hintergrund hinter dem Verlauf
			if (w.bg > 0) box(g, 0, top, w.w, w.h - top, w.tabs ? 0 : w.round, (w.bg & 0xFF) << 24);
			// Tabbed windows always show their bar; detached ones only while the chat is open.
			if (w.tabs || chatOpen) {   // gelöst + zu = kein Chrome; gelöst + offen = leichte Leiste
				g.fill(0, by, w.w, by + HEAD, w.tabs ? 0xAA000000 : 0x99000000);
				// The scissor below keeps tab labels out of the rightmost GRIP*4 = 44 px, where
				// close, plus and menu sit while the chat is open.
				int[][] r = tabRects(w, f);
				// Tabs unter den Leisten-Buttons abschneiden statt überzeichnen
				g.enableScissor(0, by, w.w - (chatOpen ? GRIP * 4 : 0), by + HEAD);
				for (int i = 0; i < r.length; i++) {
					Tab t = w.tabList.get(i);
					boolean on = i == w.active;
					// With one tab and no tab bar the window name is drawn once, with the active
					// tab's color swatch.
					if (!w.tabs && w.tabList.size() <= 1) {
						// EIN Tab: nur Titel (kein aktiv-Block, keine ungelesen-Badge)
						int tx = 5;
						int c = tab(w).color;   // Farbe des aktiven Tabs
						if (c != -1) {
							g.fill(tx - 1, by + 5, tx + 2, by + 8, 0xFF000000 | c);
							tx += 5;
						}
						g.text(f, w.name, tx, by + 3, 0xFFDDDDDD, fontShadow);
					} else {
						g.fill(r[i][0], by + 1, r[i][0] + r[i][1], by + HEAD - 1, on ? 0x66FFFFFF : 0x22FFFFFF);
						int tx = r[i][0] + 5;
						if (t.color != -1) {
							g.fill(tx - 1, by + 5, tx + 2, by + 8, 0xFF000000 | t.color);
							tx += 5;
						}
						g.text(f, t.name, tx, by + 3, on ? 0xFFFFFFFF : 0xFFAAAAAA, fontShadow);
						if (t.unread > 0 && !on) {
							// The badge shows at most 99.
							String n = String.valueOf(Math.min(t.unread, 99));
							int bx = tx + f.width(t.name) + 3;
							g.fill(bx - 1, by + 2, bx + f.width(n) + 1, by + HEAD - 2, 0xFFD83A3A);
							g.text(f, n, bx, by + 3, 0xFFFFFFFF, false);
						}
					}
				}
				g.disableScissor();
				if (chatOpen) {   // Schließen, Plus und Menü
					boolean hc = lmx >= closeX(w) && lmx < closeX(w) + HEAD && lmy >= by && lmy < by + HEAD;
					if (hc) g.fill(closeX(w), by, closeX(w) + HEAD, by + HEAD, 0x66D83A3A);
					g.text(f, "x", closeX(w) + 5, by + 3,
							hc ? 0xFFFF8080 : 0xFFFFFFFF, fontShadow);
					boolean hp = lmx >= plusX(w) && lmx < plusX(w) + HEAD && lmy >= by && lmy < by + HEAD;
					boolean hm = lmx >= menuX(w) && lmx < menuX(w) + HEAD && lmy >= by && lmy < by + HEAD;
					if (hp) g.fill(plusX(w), by, plusX(w) + HEAD, by + HEAD, 0x44FFFFFF);
					if (hm) g.fill(menuX(w), by, menuX(w) + HEAD, by + HEAD, 0x44FFFFFF);
					g.text(f, "+", plusX(w) + 4, by + 3, 0xFFFFFFFF, fontShadow);
					// Menü-Button: drei Striche
					for (int k = 0; k < 3; k++) g.fill(menuX(w) + 3, by + 3 + k * 3,
							menuX(w) + HEAD - 3, by + 4 + k * 3, 0xFFFFFFFF);
					// Fensterrahmen + Resize-Griff unten rechts
					int fc = 0x44FFFFFF;
					g.fill(0, top, 1, w.h, fc);
					g.fill(w.w - 1, top, w.w, w.h, fc);
					g.fill(0, w.h - 1, w.w, w.h, fc);
					// Hover test for the grip uses the same GRIP square that mouseDown treats as
					// resize.
					boolean hg = lmx >= w.w - GRIP && lmx < w.w && lmy >= w.h - GRIP && lmy < w.h;
					g.fill(w.w - GRIP, w.h - GRIP, w.w, w.h, hg ? 0xCC000000 : 0x99000000);
					g.fill(w.w - GRIP, w.h - GRIP, w.w, w.h - GRIP + 1, hg ? 0xCCFFFFFF : 0x77FFFFFF);
					g.fill(w.w - GRIP, w.h - GRIP, w.w - GRIP + 1, w.h, hg ? 0xCCFFFFFF : 0x77FFFFFF);
					g.fill(w.w - 1, w.h - GRIP, w.w, w.h, hg ? 0xCCFFFFFF : 0x77FFFFFF);
					g.fill(w.w - GRIP, w.h - 1, w.w, w.h, hg ? 0xCCFFFFFF : 0x77FFFFFF);
					// Griff-Muster unten rechts
					for (int k = 0; k < 3; k++)
						for (int j = 0; j <= k; j++)
							g.fill(w.w - 3 - j * 2 + 0, w.h - 3 - (k - j) * 2,
									w.w - 2 - j * 2 + 0, w.h - 2 - (k - j) * 2,
									hg ? 0xFFFFFFFF : 0xCCFFFFFF);
				}
			}
			Tab at = tab(w);
			int innerW = w.w - 10;
			// Rows are 10 px; e.g. h 140 with tabs gives (140 - 14 - 4) / 10 = 12 lines, and never
			// fewer than 1.
			int linesMax = Math.max(1, (w.h - top - 4) / 10);
			// Scroll applies only in full mode; otherwise the newest lines always show.
			int skipLines = full ? w.scroll : 0;
			// Zeilen von der neuesten Nachricht rückwärts sammeln; Scroll überspringt die neuesten.
			List<FormattedCharSequence> lines = new ArrayList<>();
			List<Msg> owners = new ArrayList<>();   // parallel: welche Message je Zeile (Hover)
			long now = System.currentTimeMillis();
			// Collects newest first, linesMax + skipLines rows, then skips the first skipLines
			// when drawing.
			for (int i = MSGS.size() - 1; i >= 0 && lines.size() < linesMax + skipLines; i--) {
				Msg m = MSGS.get(i);
				// Fading drops a message only in non-full mode; full mode shows expired lines
				// again.
				if (!matches(at, m)) continue;
				// abgelaufene Zeilen nur im vollen Modus zeigen
				if (!full && w.fade > 0 && now - m.t() > w.fade * 1000L) continue;
				var part = f.split(m.c(), innerW);
				// Wrapped parts go in last part first, since the list is built bottom to top.
				for (int k = part.size() - 1; k >= 0 && lines.size() < linesMax + skipLines; k--) {
					lines.add(part.get(k));
					owners.add(m);
				}
			}
			// The first (newest) row sits 12 px above the bottom; each further row moves 10 px up.
			int y = w.h - 12;
			g.enableScissor(0, top, w.w, w.h);   // kein Spilling ueber den Fensterrand
			// Einschub neuer Zeilen, nur ohne Scroll
			float lift = w.scroll > 0 ? 0f : SmoothChat.windowOffset(owners, skipLines);
			// The lift is in rows of 10 px; it is 0 while scrolled back.
			int liftPx = Math.round(lift * 10f);
			for (int li = skipLines; li < lines.size(); li++) {
				var l = lines.get(li);
				Msg owner = owners.get(li);
				long age = now - owner.t();
				float in = SmoothChat.windowAlpha(age);
				// Lines fade out over the last 1200 ms before fade; with fade 10 s a line is full
				// at 8.8 s, half at 9.4 s, gone at 10 s.
				float out = full || w.fade <= 0 ? 1f
						: Math.max(0f, Math.min(1f, (w.fade * 1000L - age) / 1200f));
				int al = Math.max(0, Math.min(255, Math.round(255 * in * out)));
				// A nearly invisible line still takes its row so the others keep their place, but
				// gets no hit area.
				if (al < 6) { y -= 10; continue; }   // völlig weg: nicht zeichnen, keine Klickfläche
				int x = w.right ? w.w - 5 - f.width(l) : 5;
				// The tab-color tint uses at most alpha 56, scaled by the line's own alpha.
				int ly = y + liftPx;
				// Tab-Farbe hinter den Zeilen (Farbcodes der Nachricht bleiben sichtbar)
				if (at.color != -1)
					g.fill(2, ly - 1, w.w - 2, ly + 9, (al * 56 / 255) << 24 | at.color & 0xFFFFFF);
				// Highlights zuerst, Suchtreffer danach — letzterer liegt oben
				int hc = Highlights.winColor(owner, al);
				if (hc != 0) g.fill(2, ly - 1, w.w - 2, ly + 9, hc);
				if (ChatSearch.flashing(owner)) g.fill(2, ly - 1, w.w - 2, ly + 9, ChatSearch.flashColor());
				g.text(f, NametagFxDraw.live(l), x, ly,
						(al << 24) | 0xFFFFFF, fontShadow);
				// rowX and rowW cover the whole window row, while sx and sw cover only the text.
				if (chatOpen) HITS.add(new Hit(px(win, sw) + Math.round(x * sc(win)),
						py(win, sh) + Math.round(ly * sc(win)),
						Math.round(f.width(l) * sc(win)), Math.round(10 * sc(win)), sc(win), l, owner, win,
						px(win, sw), Math.round(w.w * sc(win))));
				y -= 10;
			}
			g.disableScissor();
			// The bar appears only while scrolled back and with the chat open.
			if (chatOpen && w.scroll > 0) {
				// Scrollleiste rechts im Fenster, solange zurückgescrollt ist
				int track = w.h - top - 4;
				g.fill(w.w - 3, top + 2, w.w - 2, top + 2 + track, 0x33FFFFFF);
				// Bar length is a fifth of the track, at least 8 px.
				int bar = Math.max(8, track / 5);
				// Position uses scroll against the total message count, not the filtered line
				// count; scroll equal to MSGS size puts the bar at the top.
				int pos = (int) ((track - bar) * (1.0 - Math.min(1.0, (double) w.scroll / Math.max(1, MSGS.size()))));
				g.fill(w.w - 3, top + 2 + pos, w.w - 2, top + 2 + pos + bar, 0xCCFFFFFF);
			}
			pose.popMatrix();
		}
	}

	private enum Mode { NONE, MOVE, RESIZE, TABPRESS, VANILLA, VRESIZE }

	/**
	 * Laufender Maus-Zug; torn = dieser Zug hat gerade einen Tab herausgelöst.
	 */
	private static final class Drag {
		Mode mode = Mode.NONE;
		Win win;
		double offX, offY, startX, startY;
		int tabIdx, edge;
		boolean torn;
	}

	/**
	 * Set only by mouseDown, cleared by mouseUp and resetScroll.
	 */
	private static Drag press;                 // null = kein Fensterzug

	/**
	 * Topmost window first; with withBar, bars are tested before bodies, since a detached bar lies
	 * outside its body and may cover another window.
	 */
	private static Win windowAt(Minecraft mc, double mx, double my, boolean withBar) {
		int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
		if (withBar) // zuerst die Leisten prüfen
			for (int i = WINS.size() - 1; i >= 0; i--) {
				Win w = WINS.get(i);
				if (!w.show) continue;
				float s = sc(w);
				double lx = (mx - px(w, sw)) / s, ly = (my - py(w, sh)) / s;
				if (lx >= 0 && lx < w.w && ly >= barY(w) && ly < barY(w) + HEAD) return w;
			}
		for (int i = WINS.size() - 1; i >= 0; i--) { // gemalte Reihenfolge = oben zuerst getroffen
			Win w = WINS.get(i);
			if (!w.show) continue;
			float s = sc(w);
			double lx = (mx - px(w, sw)) / s, ly = (my - py(w, sh)) / s;
			if (lx >= 0 && lx < w.w && ly >= bodyTop(w) && ly < w.h) return w;
		}
		return null;
	}

	/** Vanilla-Chat-Leiste [x, y, Breite, Höhe] unskaliert, verschoben um vx/vy. */
	public static int[] vanillaBar(Minecraft mc) {
		int sh = mc.getWindow().getGuiScaledHeight();
		double sc = mc.options.chatScale().get();
		int w = ChatComponent.getWidth(mc.options.chatWidth().get());
		int h = ChatComponent.getHeight(mc.options.chatHeightFocused().get());
		// Example: screen height 270, chat height 90 and scale 1 give a bar y of 270 - 40 - 90 -
		// 12 = 128, before vy.
		int by = (int) Math.round(sh - 40 - h * sc) - 12;
		// The bar is never narrower than 60 px.
		return new int[]{vx, by + vy, Math.max(60, (int) Math.round(w * sc)), 12};
	}

	/** Größe-Griff unten rechts am Vanilla-Fenster. */
	public static int[] vanillaGrip(Minecraft mc) {
		// The grip sits at the bottom right of the scaled chat area below the bar.
		int[] vb = vanillaBar(mc);
		int h = ChatComponent.getHeight(mc.options.chatHeightFocused().get());
		int bottom = vb[1] + vb[3] + (int) Math.round(h * mc.options.chatScale().get().doubleValue());
		return new int[]{vb[0] + vb[2] - GRIP, bottom - GRIP, GRIP};
	}

	private static boolean onWindowBar(Minecraft mc, double mx, double my) {
		int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
		for (Win w : WINS) {
			if (!w.show) continue;
			float s = sc(w);
			double lx = (mx - px(w, sw)) / s, ly = (my - py(w, sh)) / s;
			if (lx >= 0 && lx < w.w && ly >= barY(w) && ly < barY(w) + HEAD) return true;
		}
		return false;
	}

	/** Klick belegt? (consumiert im offenen Chat) */
	public static boolean mouseDown(Minecraft mc, double mx, double my, int button) {
		press = null;
		// Vanilla-Leiste: Menü, Ausblenden, Assistent, Rest verschiebt; Griff unten rechts ändert die Größe.
		int[] vb = vanillaBar(mc);
		// A window bar drawn over the vanilla bar takes the click instead.
		boolean onVb = mx >= vb[0] && mx < vb[0] + vb[2] && my >= vb[1] && my < vb[1] + vb[3]
				&& !onWindowBar(mc, mx, my);
		// Non-left buttons are swallowed on any bar but start nothing.
		if (button != 0) return onVb || windowAt(mc, mx, my, true) != null;
		int[] vg = vanillaGrip(mc);
		// The grip is tested before the bar buttons, so it wins where they overlap.
		if (mx >= vg[0] && mx < vg[0] + vg[2] && my >= vg[1] && my < vg[1] + vg[2]
				&& !onWindowBar(mc, mx, my)) {
			press = new Drag();
			press.mode = Mode.VRESIZE;
			return true;
		}
		// From the right: last HEAD px opens settings, the next toggles hideVanilla, the next
		// opens the wizard, the rest drags.
		if (onVb && mx >= vb[0] + vb[2] - HEAD) {
			mc.setScreen(new ChatWindowsScreen(mc.screen));
			return true;
		}
		if (onVb && mx >= vb[0] + vb[2] - HEAD * 2) {
			hideVanilla = !hideVanilla;
			save();
			return true;
		}
		if (onVb && mx >= vb[0] + vb[2] - HEAD * 3) {
			mc.setScreen(new ChatWizardScreen(mc.screen, null));
			return true;
		}
		if (onVb) {
			press = new Drag();
			press.mode = Mode.VANILLA;   // restliche Leiste verschiebt das ganze Fenster
			press.offX = mx - vx;
			press.offY = my - vy;
			return true;
		}
		Win w = windowAt(mc, mx, my, true);
		if (w == null) return false;
		int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
		float s = sc(w);
		double lx = (mx - px(w, sw)) / s, ly = (my - py(w, sh)) / s;
		int by = barY(w);
		// Moving the window to the end of the list draws it last and tests it first, i.e. brings
		// it to front.
		WINS.remove(w);
		WINS.add(w);                          // nach vorn
		if (ly >= by && ly < by + HEAD) {   // Titel-/Tableiste
			if (lx >= closeX(w) && lx < closeX(w) + HEAD) { // Schließen-Dialog
				mc.setScreen(new ChatDeleteScreen(mc.screen, w));
				return true;
			}
			if (lx >= plusX(w) && lx < plusX(w) + HEAD) { // Assistent
				mc.setScreen(new ChatWizardScreen(mc.screen, w));
				return true;
			}
			if (lx >= menuX(w) && lx < menuX(w) + HEAD) { // Fenster-Einstellungen
				mc.setScreen(new ChatWindowSettingsScreen(mc.screen, w));
				return true;
			}
			int[][] r = tabRects(w, mc.font);
			// Tabs are only clickable when a tab bar is shown or there are several tabs; otherwise
			// the bar moves the window.
			for (int i = 0; i < r.length; i++)       // Tab anklicken, ggf. herausziehen
				if ((w.tabs || w.tabList.size() > 1) && lx >= r[i][0] && lx < r[i][0] + r[i][1]) {
					w.active = i;
					(w.tabList.get(i)).unread = 0;
					w.scroll = 0;
					press = new Drag();
					press.mode = Mode.TABPRESS;
					press.win = w;
					press.tabIdx = i;
					press.startX = mx;
					press.startY = my;
					press.offX = mx - px(w, sw);
					press.offY = my - py(w, sh);
					return true;
				}
			press = new Drag();                  // Fensterleiste → Fenster verschieben
			press.mode = Mode.MOVE;
			press.win = w;
			press.offX = mx - px(w, sw);
			press.offY = my - py(w, sh);
			return true;
		}
		// windowAt already bounds ly below h, so this is the bottom-right GRIP square.
		if (lx >= w.w - GRIP && ly >= w.h - GRIP) {            // Größen-Griff unten rechts
			press = new Drag();
			press.mode = Mode.RESIZE;
			press.win = w;
			press.edge = 3;
			return true;
		}
		// Any other body click is consumed, even when no line is under it.
		clickCopy(mc, mx, my);   // Klick auf Chat-Zeile: Click-Event ausführen
		return true;                  // Klick verbraucht
	}

	public static boolean mouseDrag(Minecraft mc, double mx, double my) {
		if (press == null) return false;
		int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
		// Vanilla resize writes width and focused height into the game options.
		if (press.mode == Mode.VRESIZE) {          // Vanilla-Griff: Chatbreite und -höhe setzen
			double sc = mc.options.chatScale().get();
			int[] vb = vanillaBar(mc);
			int hOld = ChatComponent.getHeight(mc.options.chatHeightFocused().get());
			double topY = vb[1] + vb[3];
			double wpx = (mx - vx) / sc;
			// Height is clamped to 20..180 px and stored as (hpx - 20) / 160, i.e. 0..1.
			double hpx = Math.max(20, Math.min(180, (my - topY) / sc));
			// Width 40..320 px maps to 0..1, e.g. 180 px → 0.5.
			mc.options.chatWidth().set(Math.max(0, Math.min(1, (wpx - 40) / 280)));
			mc.options.chatHeightFocused().set((hpx - 20) / 160);
			// The bar's y depends on chat height, so vy shifts by the height change times scale to
			// keep the bar put; vy stays within -(sh - 60)..40.
			int hNew = ChatComponent.getHeight(mc.options.chatHeightFocused().get());
			// vy so mitziehen, dass die Leiste beim Ändern der Höhe an Ort bleibt
			vy = (int) Math.max(-(sh - 60), Math.min(40, vy + Math.round((hNew - hOld) * sc)));
			return true;
		}
		if (press.mode == Mode.VANILLA) {          // Vanilla-Chat folgt
			int[] vb = vanillaBar(mc);
			// vx keeps the whole bar on screen horizontally.
			vx = (int) Math.max(0, Math.min(sw - vb[2], mx - press.offX));
			// The lower bound is the unshifted bar y, so the bar top cannot go above the screen.
			vy = (int) Math.max(-(vb[1] - vy), Math.min(40, my - press.offY));
			return true;
		}
		Win w = press.win;
		if (press.mode == Mode.TABPRESS) {
			// A move under 7 px from the press is still a click.
			if (Math.hypot(mx - press.startX, my - press.startY) < 7) return true;
			if (w.tabList.size() > 1) {   // Nur bei mehreren Tabs einen Tab herauslösen.
				Tab t = w.tabList.remove(press.tabIdx);
				// Re-clamps the active index after the removal.
				w.active = Math.max(0, Math.min(w.active, w.tabList.size() - 1));
				Win nw = new Win();
				nw.name = t.name;
				nw.tabs = true;
				nw.tabList.clear();
				nw.tabList.add(t);
				nw.bg = w.bg;
				nw.round = w.round;
				nw.right = w.right;
				nw.scale = w.scale;
				nw.fade = w.fade;
				// The new window has no more than 320 px width and copies the old look.
				nw.w = Math.min(w.w, 320);
				nw.h = w.h;
				WINS.add(nw);                    // liegt jetzt oben
				press.win = nw;   // ab jetzt dieses ziehen
				// Puts the cursor near the new window's bar so the drag continues smoothly.
				press.offX = 24;
				press.offY = 7 * sc(nw);   // Cursor auf dem neuen Tab
				press.torn = true;
			}
			press.mode = Mode.MOVE;   // bei einem einzigen Tab: Fenster einfach ziehen
		}
		// After a tear-off press.win is the new window.
		w = press.win;
		if (press.mode == Mode.MOVE) {
			float s = sc(w);
			// Same bounds as px and py, kept as screen fractions.
			w.x = Math.max(0, Math.min(1 - w.w * s / sw, (mx - press.offX) / sw));
			w.y = Math.max(w.tabs ? 0 : HEAD * s / sh, Math.min(1 - w.h * s / sh, (my - press.offY) / sh));
		} else if (press.mode == Mode.RESIZE) {
			float s = sc(w);
			// Edge bit 1 is width and bit 2 is height; mouseDown always sets both.
			if ((press.edge & 1) != 0) w.w = (int) Math.max(80, Math.min(700, (mx - px(w, sw)) / s)); // Breite 80..700
			if ((press.edge & 2) != 0) w.h = (int) Math.max(40, Math.min(400, (my - py(w, sh)) / s)); // Höhe 40..400
		}
		return true;
	}

	public static boolean mouseUp(Minecraft mc, double mx, double my) {
		if (press == null) return false;
		Drag d = press;
		press = null;
		// Only a torn-off window still holding its single tab can be merged.
		if (d.torn && d.win != null && d.win.tabList.size() == 1 && WINS.contains(d.win)) {
			int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
			// The topmost bar under the cursor receives the tab; the target switches to tabbed
			// mode.
			for (int i = WINS.size() - 1; i >= 0; i--) {   // herausgelösten Tab auf einer Leiste ablegen = einfügen
				Win o = WINS.get(i);
				if (o == d.win || !o.show) continue;
				float s = sc(o);
				double lx = (mx - px(o, sw)) / s, ly = (my - py(o, sh)) / s;
				if (lx >= 0 && lx < o.w && ly >= barY(o) && ly < barY(o) + HEAD) {
					o.tabList.add(d.win.tabList.get(0));
					o.active = o.tabList.size() - 1;
					o.tabs = true;
					WINS.remove(d.win);
					break;
				}
			}
		}
		// Every release saves, even a plain click.
		save();
		return true;
	}

	public static boolean wheel(Minecraft mc, double mx, double my, double dy) {
		// über der Vanilla-Leiste: Chatgröße ändern
		int[] vb = vanillaBar(mc);
		if (mx >= vb[0] && mx < vb[0] + vb[2] && my >= vb[1] && my < vb[1] + vb[3]
				&& !onWindowBar(mc, mx, my)) {
			// The wheel over the vanilla bar changes chat scale in steps of 0.05 within 0.3..1.0.
			mc.options.chatScale().set(Math.max(0.3, Math.min(1.0,
					mc.options.chatScale().get().doubleValue() + (dy > 0 ? 0.05 : -0.05))));
			return true;
		}
		Win w = windowAt(mc, mx, my, false);
		if (w == null) return false;
		// Three lines per notch, at most the message count.
		w.scroll = Math.max(0, Math.min(MSGS.size(), w.scroll + (dy > 0 ? 3 : -3)));  // hoch = ältere Zeilen
		return true;
	}

	/** Bricht einen Zug ab und setzt den Scroll aller Fenster zurück. */
	public static void resetScroll() {
		press = null;
		for (Win w : WINS) w.scroll = 0;
	}

	/** Führt das Click-Event der Stelle unter der Maus aus. */
	public static boolean clickCopy(Minecraft mc, double mx, double my) {
		for (Hit h : HITS) {
			// A row under the cursor without a click event lets later rows be checked.
			if (mx < h.sx() || mx > h.sx() + h.sw() || my < h.sy() || my > h.sy() + h.sh()) continue;
			// Style finden, dessen Text unter dem Klick liegt → dessen Click-Event ausführen
			float target = (float) ((mx - h.sx()) / h.sc());
			// The style under the cursor is found by adding code point widths, each measured with
			// its own style, against the unscaled x.
			Style[] hit = {null};
			float[] pos = {0f};
			h.line().accept((i, style, cp) -> {
				float cw = mc.font.width(Component.literal(new String(Character.toChars(cp))).withStyle(style));
				if (hit[0] == null && target >= pos[0] && target < pos[0] + cw) hit[0] = style;
				pos[0] += cw;
				return true;
			});
			// Copy is handled here and never passed on.
			if (hit[0] != null && hit[0].getClickEvent() instanceof ClickEvent.CopyToClipboard cc) {
				mc.keyboardHandler.setClipboard(cc.value());
				ChatCopy.copied(cc.value());
				return true;
			}
			if (hit[0] != null && hit[0].getClickEvent() instanceof ClickEvent.SuggestCommand sg) {
				// Befehl nur einfügen, nicht senden
				if (mc.screen instanceof ChatScreen cs) cs.insertText(sg.command(), true);
				return true;
			}
			if (hit[0] != null && hit[0].getClickEvent() != null
					&& !(hit[0].getClickEvent() instanceof ClickEvent.CopyToClipboard)) {
				ScreenInvoker.noway$handleClick(hit[0].getClickEvent(), mc, mc.screen);
				return true;
			}
		}
		return false;
	}

	public static void load() {
		try {
			// No file keeps the built-in defaults and no windows.
			if (!Files.exists(FILE)) return;
			JsonObject root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
			// Any exception stops the rest of loading; values and windows read so far stay.
			boolean v3 = root.has("v") && root.get("v").getAsInt() >= 3;
			boolean v2 = root.has("v") && root.get("v").getAsInt() >= 2;
			if (v2 && root.has("hideVanilla")) hideVanilla = root.get("hideVanilla").getAsBoolean();
			if (root.has("keepHistory")) keepHistory = root.get("keepHistory").getAsBoolean();
			if (root.has("fontShadow")) fontShadow = root.get("fontShadow").getAsBoolean();
			// The stored length is clamped to 50..5000.
			if (root.has("historyLength"))
				historyLength = Math.max(50, Math.min(5000, root.get("historyLength").getAsInt()));
			hadHistoryKeys = root.has("keepHistory") || root.has("historyLength");
			historyMigrated = root.has("historyMigrated") && root.get("historyMigrated").getAsBoolean();
			if (root.has("windows"))
				for (JsonElement e : root.getAsJsonArray("windows")) {
					Win w = GSON.fromJson(e, Win.class);
					// Every window keeps at least one tab, as tab() requires.
					if (w.tabList == null || w.tabList.isEmpty()) w.tabList = new ArrayList<>(List.of(new Tab()));
					// alte Standard-Fenster (vor v2) verwerfen
					if (!v2 && w.name.equals("Chat") && w.tabList.size() == 2
							&& "Alles".equals(w.tabList.get(0).name) && "Spieler".equals(w.tabList.get(1).name))
						continue;
					// Files before v3 start with a clear background.
					if (!v3) w.bg = 0;   // vor v3: Hintergrund klar
					WINS.add(w);
				}
			if (root.has("vx")) vx = root.get("vx").getAsInt();
			if (root.has("vy")) vy = root.get("vy").getAsInt();
		} catch (Exception ignored) {
		}
	}

	public static void save() {
		try {
			JsonObject root = new JsonObject();
			// Gson skips transient fields, so unread counts, scroll and filter caches are never
			// stored.
			root.addProperty("v", 4);
			root.addProperty("hideVanilla", hideVanilla);
			root.addProperty("vx", vx);
			root.addProperty("vy", vy);
			root.addProperty("keepHistory", keepHistory);
			root.addProperty("fontShadow", fontShadow);
			root.addProperty("historyLength", historyLength);
			root.addProperty("historyMigrated", historyMigrated);
			root.add("windows", GSON.toJsonTree(WINS));
			Files.writeString(FILE, GSON.toJson(root));
		} catch (Exception ignored) {
		}
	}
}
