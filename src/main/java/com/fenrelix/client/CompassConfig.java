package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.LoggerFactory;

/** The compass's persisted settings, kept in {@code config/compassbar.json}. */
public final class CompassConfig {

	/**
	 * Pretty printing keeps the file readable for hand edits.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("compassbar.json");

	/** Accent colour of the needle, the cardinal letters and the heading readout. */
	public enum Accent {
		WHITE("White", 0xFFFFFF), GREEN("Green", 0x55FF55), AQUA("Aqua", 0x55FFFF),
		GOLD("Gold", 0xFFAA00), RED("Red", 0xFF5555), PINK("Pink", 0xFF77CC),
		PURPLE("Purple", 0xB48CFF);

		public final String label;
		public final int rgb;

		Accent(String label, int rgb) {
			this.label = label;
			this.rgb = rgb;
		}
	}

	public boolean enabled = true;
	public int scale = 100;            // % of normal strip size
	public int width = 180;            // gui px at scale 100
	public double posX = 0;            // -100 (left) .. 100 (right), percent of free space
	public double posY = 1;            // 0 (top) .. 100 (bottom), percent of free space
	public int background = 40;        // box fill opacity, 0..100, when bgStyle is 2
	public Accent accent = Accent.WHITE;
	public boolean showCoords = true;   // live X/Y/Z under the strip
	public boolean showDegrees = true;  // default for the numeric heading readout
	public boolean showTicks = true;    // minor ticks
	// Visual tuning
	public int fov = 120;               // degrees visible across the strip
	public boolean intercardinal = true; // NE/SE/SW/NW labels
	public boolean fadeEdges = true;     // ends fade out like a real compass
	public boolean degreeNumbers = false; // small degree numbers at wider zoom
	public Boolean heading = null;        // numeric heading readout
	public boolean degreeSign = false;   // "45° NE" instead of "45"
	// Extra readouts
	public int needlePos = 0;           // needle triangle: 0 = top, 1 = bottom of the strip
	public int headingPos = 0;          // numeric heading: 0 = above, 1 = below the strip
	public int markerPos = 1;           // waypoint/ping label column: 0 = above, 1 = below the strip
	public boolean showWaypoints = true; // draw saved waypoints on the strip
	public boolean showPings = true;     // draw pings on the strip
	// Details
	public boolean detailsOnFocus = true; // cursor/proximity-only waypoint info strip
	public boolean pinOffscreen = true;   // off-view waypoints stay pinned at the strip edge
	public boolean crossDim = false;      // project other-dimension waypoints to your-world position
	public int cornerRadius = 2;         // rounded corners of the strip box
	public boolean smoothFont = false;   // anti-aliased text across the HUD
	public int boxColor = 0x000000;      // strip box fill colour (hex per channel)
	public int bgStyle = 1;              // 0 none, 1 glass, 2 colour
	public int colorArgb = 0xFFD8DEE6;   // theme base colour
	public int accentArgb = 0;           // explicit accent; 0 = follow the enum accent above

	/**
	 * Starts clamped so that accentArgb and heading are already resolved before load runs, or if
	 * the file cannot be read.
	 */
	private static CompassConfig instance = new CompassConfig().clamp();

	public static CompassConfig get() {
		return instance;
	}

	/**
	 * A missing file is written out with the current settings. A read error, or a file Gson parses
	 * to null, leaves the current instance unchanged.
	 */
	public static void load() {
		if (!Files.exists(FILE)) {
			save();
			return;
		}
		try (Reader reader = Files.newBufferedReader(FILE)) {
			CompassConfig loaded = GSON.fromJson(reader, CompassConfig.class);
			if (loaded != null) {
				instance = loaded.clamp();
			}
		} catch (Exception e) {
			LoggerFactory.getLogger("Noway").warn("Could not read {}, using defaults", FILE, e);
		}
	}

	public static void save() {
		try {
			Files.createDirectories(FILE.getParent());
			try (Writer writer = Files.newBufferedWriter(FILE)) {
				GSON.toJson(instance, writer);
			}
		} catch (IOException e) {
			LoggerFactory.getLogger("Noway").warn("Could not write {}", FILE, e);
		}
	}

	/**
	 * Only replaces the in-memory settings; the file is unchanged until save is called.
	 */
	public static void reset() {
		instance = new CompassConfig().clamp();
	}

	/**
	 * Run after every construction or load. Renderer code relies on these ranges, and on heading
	 * being non-null.
	 */
	private CompassConfig clamp() {
		scale = Math.clamp(scale, 50, 200);
		width = Math.clamp(width, 100, 360);
		posX = Math.clamp(posX, -100.0, 100.0);
		posY = Math.clamp(posY, 0.0, 100.0);
		background = Math.clamp(background, 0, 100);
		// Must come before the accentArgb step, which reads accent.rgb.
		if (accent == null) {
			accent = Accent.WHITE;
		}
		// Zero means "follow the enum", so it is resolved to an opaque colour, e.g. GOLD gives
		// 0xFFFFAA00. Because of the line below, it never stays zero after clamp.
		if (accentArgb == 0) {
			accentArgb = 0xFF000000 | accent.rgb;
		}
		// Older files without heading take their value from showDegrees. The renderer unboxes
		// heading directly, so it must not stay null.
		if (heading == null) {
			heading = showDegrees;
		}
		fov = Math.clamp(fov, 60, 360);
		needlePos = Math.clamp(needlePos, 0, 1);
		headingPos = Math.clamp(headingPos, 0, 1);
		markerPos = Math.clamp(markerPos, 0, 1);
		cornerRadius = Math.clamp(cornerRadius, 0, 10);
		boxColor &= 0xFFFFFF;
		bgStyle = Math.clamp(bgStyle, 0, 2);
		// Both theme colours are forced fully opaque; only their RGB is used when drawing.
		colorArgb |= 0xFF000000;
		accentArgb |= 0xFF000000;
		return this;
	}
}
