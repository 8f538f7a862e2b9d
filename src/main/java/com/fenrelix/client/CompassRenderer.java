package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;

/** Draws the compass strip: glass box, fading ticks, floating readouts. */
public final class CompassRenderer {

	/**
	 * The needle code assumes this height: its bottom rows are drawn at y 11, 10 and 9.
	 */
	private static final int BAR_HEIGHT = 12;
	/** Vertical stride per extra row (markers/heading) stacked around the strip. */
	private static final int BAND = 11;
	private static final int INFO_HEIGHT = 13; // height of the coordinates row
	/** Cursor/player within this many degrees of a marker triggers the focus strip. */
	private static final float FOCUS_DEG = 4f;
	private static final String[] LABELS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	private static final int GREY = 0xA8A8A8; // coordinate axis labels
	private static final int DIM = 0x6E6E6E;  // minor ticks
	/** Marker for a death waypoint. */
	private static final String DEATH = "☠";

	/** A timed ping marker on the strip. */
	public record Marker(String abbr, double x, double z, int rgb, long until) {}

	private static final List<Marker> EXTRA = new ArrayList<>();
	private static float focusAmt;      // eased 0..1 amount of details shown
	private static long focusLast;
	private static String focusText = "";
	private static int focusRgb = 0xFFFFFF;

	private CompassRenderer() {
	}

	/** Add a timed ping marker; at most 32 are kept at once. */
	public static void addMarker(String abbr, double x, double z, int rgb, int seconds) {
		// Expired pings are pruned first so they don't count toward the cap. Once 32 live pings
		// exist, new ones are dropped.
		EXTRA.removeIf(m -> m.until() < Util.getMillis());
		if (EXTRA.size() < 32) {
			EXTRA.add(new Marker(abbr, x, z, rgb, Util.getMillis() + seconds * 1000L));
		}
	}

	/** Entry point for HUD rendering. */
	static void extractHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.options.hideGui || mc.screen instanceof CompassSettingsScreen) {
			return;
		}
		extract(graphics, mc, deltaTracker.getGameTimeDeltaPartialTick(true));
	}

	/** Whether saved-waypoint dots are on. */
	private static boolean markersOn(CompassConfig cfg) {
		Modules.Module m = Modules.byId("waypoints");
		return cfg.showWaypoints && m.active() && m.flag("dots");
	}

	/** Height of the rows stacked above the bar (label column + heading). */
	private static int above(CompassConfig cfg) {
		// Must match the rows that extract stacks upward, or bounds will not fit what is drawn.
		return (cfg.markerPos == 0 && (cfg.showWaypoints || cfg.showPings) ? BAND : 0)
				+ (cfg.heading && cfg.headingPos == 0 ? BAND : 0);
	}

	/** Height of the rows stacked below the bar (label column + heading + coords). */
	private static int below(CompassConfig cfg) {
		// Must match the rows that extract stacks downward, including the coordinates row.
		return (cfg.markerPos == 1 && (cfg.showWaypoints || cfg.showPings) ? BAND : 0)
				+ (cfg.heading && cfg.headingPos == 1 ? BAND : 0)
				+ (cfg.showCoords ? INFO_HEIGHT : 0);
	}

	/** Draws the strip, using partialTick so panning is smooth between ticks. */
	static void extract(GuiGraphicsExtractor graphics, Minecraft mc, float partialTick) {
		CompassConfig cfg = CompassConfig.get();
		LocalPlayer player = mc.player;
		if (player == null) {
			return;
		}
		// bearing in [0, 360) with 0 = north, rounded to hundredths of a degree
		float bearing = Math.floorMod(Math.round((player.getViewYRot(partialTick) + 180f) * 100f), 36000) / 100f;
		float scale = cfg.scale / 100f;
		float half = cfg.width / 2f;
		// Default width 180 over fov 120 gives 1.5 px per degree.
		float ppd = cfg.width / (float) cfg.fov; // pixels per degree
		// Maps the 0..100 percentage to 0..255, e.g. 40 gives 102.
		int bgAlpha = Math.round(cfg.background * 2.55f);
		// Text gets a shadow when there is no box behind it, or when the colour box is under 25%
		// opaque.
		boolean shadow = cfg.bgStyle == 0 || (cfg.bgStyle == 2 && cfg.background < 25);
		int color = cfg.colorArgb & 0xFFFFFF;
		int accent = cfg.accentArgb & 0xFFFFFF;
		Font font = cfg.smoothFont ? PlainFont.ui() : PlainFont.get();
		Bounds bounds = bounds(cfg, graphics.guiWidth(), graphics.guiHeight());

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		pose.translate(bounds.x() + bounds.width() / 2f, bounds.y());
		pose.scale(scale, scale);
		// Shifts the origin past the rows stacked above, so the bar top is y 0 and those rows sit
		// at negative y.
		pose.translate(0, above(cfg));
		int left = -Math.round(half);
		int right = Math.round(half);
		int barTop = 0;

		background(graphics, cfg, left, barTop, right - left, BAR_HEIGHT, bgAlpha);

		// Readability-driven label tiers: draw a tier only when its labels are spaced widely enough.
		boolean every15 = ppd * 15 >= 22;
		boolean interFits = ppd * 45 >= font.width("NW") + 6;
		boolean every30 = ppd * (cfg.intercardinal && interFits ? 15 : 30) >= 16;
		for (int deg = 0; deg < 360; deg += 15) {
			boolean cardinal = deg % 90 == 0;
			boolean inter = deg % 45 == 0 && !cardinal;
			boolean labelled = cardinal || (inter && cfg.intercardinal && interFits);
			boolean number = !labelled && cfg.degreeNumbers && (every15 || (every30 && deg % 30 == 0));
			if (!labelled && !number && !cfg.showTicks) {
				continue;
			}
			float x = wrap(deg - bearing) * ppd;
			int alpha = edgeAlpha(cfg, x, half);
			// Nearly invisible marks are skipped entirely.
			if (alpha < 8) {
				continue;
			}
			pose.pushMatrix();
			pose.translate(x, barTop);
			if (labelled) {
				// Only reached for multiples of 45, so the index is 0..7.
				String label = LABELS[deg / 45];
				int rgb = deg == 0 ? accent : color;
				// Intercardinals are drawn at 60% of the cardinal alpha.
				int a = cardinal ? alpha : alpha * 6 / 10;
				graphics.text(font, label, -font.width(label) / 2, 2, argb(a, rgb), shadow);
			} else if (number) {
				String s = Integer.toString(deg);
				pose.pushMatrix();
				pose.translate(0, 3);
				pose.scale(0.75f, 0.75f);
				graphics.text(font, s, -font.width(s) / 2, 0, argb(alpha * 7 / 10, color), shadow);
				pose.popMatrix();
			} else {
				graphics.fill(0, 4, 1, 8, argb(alpha, DIM));
			}
			pose.popMatrix();
		}

		// Needle triangle at the top or bottom edge
		needle(graphics, cfg.needlePos == 0, accent);

		// Waypoint / ping labels column — above or below the bar as configured
		int up = 0;
		int down = BAR_HEIGHT;
		if (cfg.markerPos == 0 && (cfg.showWaypoints || cfg.showPings)) {
			up -= BAND;
			markers(graphics, mc, font, player, cfg, bearing, ppd, half, up + 2, shadow);
		} else if (cfg.showWaypoints || cfg.showPings) {
			markers(graphics, mc, font, player, cfg, bearing, ppd, half, down + 2, shadow);
			down += BAND;
		}

		// Numeric heading — above or below the bar
		if (cfg.heading) {
			if (cfg.headingPos == 0) {
				up -= BAND;
				heading(graphics, font, cfg, bearing, up + 2, accent, color, shadow);
			} else {
				heading(graphics, font, cfg, bearing, down + 2, accent, color, shadow);
				down += BAND;
			}
		}

		// Coordinates
		if (cfg.showCoords) {
			coords(graphics, font, player, cfg, down + 1, bgAlpha, color, shadow);
		}
		pose.popMatrix();
	}

	private static void background(GuiGraphicsExtractor g, CompassConfig cfg,
			int x, int y, int w, int h, int bgAlpha) {
		if (cfg.bgStyle == 1) {
			Glass.tint(g, x, y, w, h, cfg.cornerRadius, SpaceBackground.argb(110, 0x0A0F0F));
			Glass.draw(g, x, y, w, h, cfg.cornerRadius, 0f, -1f, 1f, 0.7f);
		} else if (cfg.bgStyle == 2 && bgAlpha > 0) {
			Glass.tint(g, x, y, w, h, cfg.cornerRadius, argb(bgAlpha, cfg.boxColor));
		}
	}

	private static int edgeAlpha(CompassConfig cfg, float x, float half) {
		float edge = Math.abs(x) / half;
		if (edge > 1f) {
			return 0;
		}
		if (!cfg.fadeEdges) {
			return 255;
		}
		if (edge > 0.96f) {
			return 0;
		}
		return Math.round(255f * (1f - edge * edge));
	}

	/** Three-row triangle at the bar's top or bottom edge, pointing into the bar. */
	private static void needle(GuiGraphicsExtractor g, boolean top, int accent) {
		int c = argb(255, accent);
		for (int i = 0; i < 3; i++) {
			// The top needle uses rows 0..2 and the bottom needle uses rows 11..9. Row widths are
			// 7, 5 and 3 px.
			int y = top ? i : 11 - i;
			g.fill(-3 + i, y, 4 - i, y + 1, c);
		}
	}

	/** Numeric heading centred above (0) or below (1) the bar. */
	private static void heading(GuiGraphicsExtractor g, Font font, CompassConfig cfg, float bearing, int y,
			int accent, int color, boolean shadow) {
		// Rounding can give 360, e.g. 359.6, so % 360 turns that into 0.
		int deg = Math.round(bearing) % 360;
		String s = cfg.degreeSign
				? deg + "° " + LABELS[Math.round(deg / 45f) % 8]
				: Integer.toString(deg);
		g.text(font, s, -font.width(s) / 2, y, argb(255, accent), shadow);
	}

	/**
	 * Waypoints and pings on the strip: off-view ones pin to the edges (when
	 * enabled), other-dimension ones project to your-world position (when
	 * enabled). The saved waypoint nearest the view centre triggers the
	 * cursor/proximity details strip.
	 */
	private static void markers(GuiGraphicsExtractor g, Minecraft mc, Font font, LocalPlayer player,
			CompassConfig cfg, float bearing, float ppd, float half, int y, boolean shadow) {
		String here = Waypoints.dim(mc);
		// Starting at FOCUS_DEG means only a waypoint within 4° of centre can become the focus.
		float bestDelta = FOCUS_DEG;
		String best = null;
		int bestRgb = 0xFFFFFF;
		// Saved waypoints honour the dots flag; pings below have their own flag.
		if (markersOn(cfg)) {
			for (Waypoints.Wp w : Waypoints.LIST) {
				if (w.noDot || w.hidden) {
					continue; // waypoints without a dot, or hidden ones, stay off the strip
				}
				// Aims at the centre of the block.
				double wx = w.x + 0.5;
				double wz = w.z + 0.5;
				boolean other = !here.equals(w.dim);
				if (other) {
					double f = factor(w.dim, here);
					if (!cfg.crossDim || f == 0) {
						continue;
					}
					wx *= f;
					wz *= f;
				} else if (!Waypoints.visible(mc, w)) {
					continue; // same-dimension waypoint that isn't visible stays hidden
				}
				double dx = wx - player.getX();
				double dz = wz - player.getZ();
				double dist = Math.sqrt(dx * dx + dz * dz);
				// Standing on the waypoint leaves no meaningful bearing.
				if (dist < 1) {
					continue;
				}
				boolean death = w.name.startsWith("Death ");
				String abbr = death ? DEATH : abbr(w.name);
				float delta = delta(dx, dz, bearing);
				int a = other ? 150 : 255;
				if (draw(g, font, cfg, abbr, delta * ppd, half, y, argb(a, w.rgb), shadow)
						&& Math.abs(delta) < bestDelta) {
					bestDelta = Math.abs(delta);
					best = (death ? DEATH + " " : "") + w.name + " "
							+ Waypoints.distText(other ? dist : Waypoints.distance(mc, w));
					bestRgb = w.rgb;
				}
			}
		}
		if (cfg.showPings && !EXTRA.isEmpty()) {
			long now = Util.getMillis();
			EXTRA.removeIf(m -> m.until() < now);
			for (Marker m : EXTRA) {
				float delta = delta(m.x() - player.getX(), m.z() - player.getZ(), bearing);
				draw(g, font, cfg, m.abbr(), delta * ppd, half, y, argb(255, m.rgb()), shadow);
			}
		}
		// Called even with no candidate, so the strip can fade out.
		focus(g, font, cfg.detailsOnFocus ? best : null, bestRgb, y);
	}

	/**
	 * Draw one label: in view it fades like everything else and reports 'centred
	 * enough' for the proximity check; off view it pins to the bar edge in dim
	 * text with an arrow (when enabled) and reports false.
	 */
	private static boolean draw(GuiGraphicsExtractor g, Font font, CompassConfig cfg, String abbr,
			float x, float half, int y, int col, boolean shadow) {
		// A marker counts as in view only inside 92% of the half width. The tick fade reaches zero
		// at 96%.
		if (Math.abs(x) <= half * 0.92f) {
			int a = edgeAlpha(cfg, x, half);
			if (a < 8) {
				return false;
			}
			// Takes the lower of the fade alpha and the colour's own alpha, so other-dimension
			// markers stay at 150.
			int c = (col & 0xFFFFFF) | (Math.min(a, col >>> 24) << 24);
			g.text(font, abbr, Math.round(x) - font.width(abbr) / 2, y, c, shadow);
			return true;
		}
		if (!cfg.pinOffscreen) {
			return false;
		}
		boolean rightSide = x > 0;
		String s = rightSide ? abbr + "▸" : "◂" + abbr;
		int px = rightSide ? Math.round(half) - font.width(s) : -Math.round(half);
		// Pinned labels use a fixed alpha of 0x8C.
		g.text(font, s, px, y, (col & 0xFFFFFF) | 0x8C000000, shadow);
		return false;
	}

	/** Eased cursor-details strip: holo chrome, fades in over 0.15s and out over 0.2s. */
	private static void focus(GuiGraphicsExtractor g, Font font, String text, int rgb, int y) {
		long now = Util.getMillis();
		// The first frame has no time step. Later steps are capped at 0.1 s, so a stall does not
		// jump the fade.
		float dt = focusLast == 0 ? 0 : Math.min(0.1f, (now - focusLast) / 1000f);
		focusLast = now;
		if (text != null) {
			focusText = text;
			focusRgb = rgb;
		}
		focusAmt = text != null
				? Math.min(1f, focusAmt + dt / 0.15f)
				: Math.max(0f, focusAmt - dt / 0.20f);
		// focusText keeps the last text, so it stays readable while fading out.
		if (focusAmt <= 0.02f || focusText.isEmpty()) {
			return;
		}
		float a = focusAmt * focusAmt * (3 - 2 * focusAmt); // smoothstep
		int w = font.width(focusText) + 8;
		int x = -w / 2;
		Holo.glass(g, x, y - 2, w, 11, a);
		Holo.frame(g, x, y - 2, x + w, y + 9, 0f, a);
		g.text(font, focusText, x + 4, y, Holo.argb(a, focusRgb), false);
	}

	/** Signed bearing delta from the view direction to a world delta, in (-180, 180]. */
	private static float delta(double dx, double dz, float bearing) {
		// atan2 measures from +X (east) toward +Z (south). Adding 90 puts north at 0, e.g. dx 1
		// and dz 0 gives 90 (E).
		float wpBearing = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f + 180f;
		return wrap(wpBearing - bearing);
	}

	/** Factor mapping a waypoint's dimension coords onto the current dimension's, or 0 if incomparable. */
	private static double factor(String from, String here) {
		// Dimensions are matched by id suffix. Only the overworld and the nether map to each
		// other.
		boolean fo = from.endsWith(":overworld");
		boolean fn = from.endsWith(":the_nether");
		boolean ho = here.endsWith(":overworld");
		boolean hn = here.endsWith(":the_nether");
		// An overworld x of 800 shows at 100 in the nether.
		if (fo && hn) {
			return 0.125;
		}
		if (fn && ho) {
			return 8;
		}
		return 0;
	}

	/**
	 * Up to two characters of a waypoint or ping name for the strip: the first
	 * upper-cased, then the second lower-cased unless it is whitespace; "?" for
	 * an empty name.
	 */
	static String abbr(String name) {
		String n = name == null ? "" : name.trim();
		if (n.isEmpty()) {
			return "?";
		}
		int cp0 = n.codePointAt(0);
		int i1 = Character.charCount(cp0);
		String first = new String(Character.toChars(Character.toUpperCase(cp0)));
		// The name is a single code point.
		if (i1 >= n.length()) {
			return first;
		}
		int cp1 = n.codePointAt(i1);
		return Character.isWhitespace(cp1) ? first
				: first + new String(Character.toChars(Character.toLowerCase(cp1)));
	}

	/** Live coordinates strip with grey axis labels. */
	private static void coords(GuiGraphicsExtractor graphics, Font font, LocalPlayer player,
			CompassConfig cfg, int y, int bgAlpha, int color, boolean shadow) {
		String[] pieces = {"X ", Integer.toString(player.getBlockX()),
				"  Y ", Integer.toString(player.getBlockY()),
				"  Z ", Integer.toString(player.getBlockZ())};
		int width = 0;
		for (String piece : pieces) {
			width += font.width(piece);
		}
		int x = -width / 2;
		background(graphics, cfg, x - 3, y, width + 6, INFO_HEIGHT - 2, bgAlpha);
		y += 2;
		for (int i = 0; i < pieces.length; i++) {
			graphics.text(font, pieces[i], x, y, argb(255, i % 2 == 0 ? GREY : color), shadow);
			x += font.width(pieces[i]);
		}
	}

	/** GUI-space bounds of the assembled widget (bar plus any rows) for the given scaled canvas. */
	static Bounds bounds(CompassConfig cfg, int screenWidth, int screenHeight) {
		float scale = cfg.scale / 100f;
		int w = Math.round(cfg.width * scale);
		int h = Math.round((above(cfg) + BAR_HEIGHT + below(cfg)) * scale);
		// posX maps -100..100 onto the free width. For example, a screen 480 wide and a widget 180
		// wide leave 300 free, so posX 0 gives x 150.
		int x = (int) Math.round(Math.max(0, screenWidth - w) * (cfg.posX + 100) / 200.0);
		int y = (int) Math.round(Math.max(0, screenHeight - h) * cfg.posY / 100.0);
		return new Bounds(x, y, w, h);
	}

	/** Wraps an angle into (-180, 180]. */
	private static float wrap(float degrees) {
		// Java % keeps the sign, e.g. -190 stays -190 and then becomes 170.
		float d = degrees % 360f;
		if (d > 180f) {
			d -= 360f;
		} else if (d <= -180f) {
			d += 360f;
		}
		return d;
	}

	private static int argb(int alpha, int rgb) {
		// Alpha is masked so that values above 255 cannot spill into other bits.
		return (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF);
	}

	/** GUI-space bounding box of the widget. */
	record Bounds(int x, int y, int width, int height) {
		boolean contains(double px, double py) {
			// Right and bottom edges are exclusive.
			return px >= x && px < x + width && py >= y && py < y + height;
		}
	}
}
