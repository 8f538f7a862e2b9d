/*
 * Registers a set of text readouts into Modules.ALL and keeps the tracker state several of them
 * read. tick must run each client tick to feed the FPS ring, the vertical speed, the walked
 * distance and the death count, while init builds every readout through one, which wraps a
 * single-string function into the line-list form that readout hands to Modules.text. Each readout
 * function runs later with the current Minecraft instance, and a null result becomes an empty list
 * of lines. all returns a fresh empty list, apart from Modules.ALL.
 */
package com.fenrelix.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Honest extras: time, position, combat and inventory readouts. */
public final class MoreModules {

	private MoreModules() {}

	/**
	 * Taken when the class loads, so the Session Time readout counts from then.
	 */
	private static final long START = System.currentTimeMillis();

	// Track state for the combat and movement readouts in one place.
	private static double lastX, lastY, lastZ, vSpeed, walked;
	private static int deaths;
	private static boolean wasDead;
	private static String lastDeath = "-";

    /** Dev hook: sets the death readout, or clears it with null. */
    static void devDeath(String pos) {
        // A null position resets the count to zero, which hides Last Death; any other value forces
        // the count to at least 1 so the readout shows.
        deaths = pos == null ? 0 : Math.max(1, deaths);
        lastDeath = pos == null ? "-" : pos;
    }
	/**
	 * Ring of the last 120 FPS samples, one per tick, indexed by fpsPos modulo the length.
	 */
	private static final int[] FPS_RING = new int[120];
	private static int fpsPos;
	public static int totalHits;

	/** Feeds the trackers. */
	public static void tick(Minecraft mc) {
		// The index moves before the write, so fpsPos always points at the newest sample.
		fpsPos = (fpsPos + 1) % FPS_RING.length;
		FPS_RING[fpsPos] = mc.getFps();

		LocalPlayer p = mc.player;
		if (p == null) return;
		// Exponential smoothing in blocks per second, taking the Y change per tick times 20 ticks:
		// 60% old value, 40% new. Example: from 0, a rise of 0.5 gives 0.5 * 20 * 0.4 = 4.
		vSpeed = vSpeed * 0.6 + (p.getY() - lastY) * 20 * 0.4;
		double dx = p.getX() - lastX;
		double dz = p.getZ() - lastZ;
		// A step of 8 or more blocks on either axis, such as a teleport or the first tick after
		// lastX starts at 0, is not added; only horizontal distance counts.
		if (Math.abs(dx) < 8 && Math.abs(dz) < 8) walked += Math.hypot(dx, dz);
		lastX = p.getX();
		lastY = p.getY();
		lastZ = p.getZ();
		boolean dead = p.isDeadOrDying();
		// Only the change from alive to dead counts, so a player who stays dead for many ticks
		// adds one death.
		if (dead && !wasDead) {
			deaths++;
			// floor rounds negative coordinates down, so -0.5 becomes -1 rather than 0.
			lastDeath = (int) Math.floor(p.getX()) + " " + (int) Math.floor(p.getY())
					+ " " + (int) Math.floor(p.getZ());
		}
		wasDead = dead;
	}

	/**
	 * Counts readouts registered so far; each new one takes the next grid position.
	 */
	private static int n; // for automatic row stacking

	private static void readout(String id, String name, String desc,
			java.util.function.BiFunction<Minecraft, Modules.Module, java.util.List<String>> lines) {
		Modules.Module m = Modules.text(id, name, desc, false, lines);
		int i = n++;
		// Even indexes go in the column at x 0 and odd ones at x 100, with y stepping by 6 and
		// wrapping at 92. Example: i = 3 gives (100, 18), and i = 16 gives y = 96 % 92 = 4.
		m.pos(i % 2 == 0 ? 0 : 100, (i * 6) % 92);
		Modules.ALL.add(m);
	}

	private static void one(String id, String name, String desc,
			java.util.function.Function<Minecraft, String> f) {
		readout(id, name, desc, (mc, m) -> {
			String s = f.apply(mc);
			// A null string becomes an empty list, so a readout can hide itself by returning null.
			return s == null ? java.util.List.of() : java.util.List.of(s);
		});
	}

	/** Number of items in the player's inventory matching a predicate. */
	private static int count(Minecraft mc, java.util.function.Predicate<ItemStack> test) {
		// Sums the item counts of matching stacks, not the number of slots; mc.player must be
		// present.
		int c = 0;
		var inv = mc.player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack s = inv.getItem(i);
			if (!s.isEmpty() && test.test(s)) c += s.getCount();
		}
		return c;
	}

	/** Compass as eight directions: N, NE, E, SE, S, SW, W, NW. */
	private static String dir8(float yaw) {
		String[] d = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Minecraft yaw: 0 = south. Turn it so that 0 = north.
		float f = Mth.wrapDegrees(yaw) + 180; // 0 = north, clockwise
		// Adding 22.5 centres each 45 degree sector on its direction, and floorMod folds 360 and
		// above back to N. Example: yaw -90 gives 90, then (90 + 22.5) / 45 = 2.5, floored to 2,
		// which is E.
		return d[Math.floorMod((int) Math.floor((f + 22.5) / 45.0), 8)];
	}

	public static void init() {
		// World and position
		one("daytime", "In-Game Time", "The time of the minecraft day (06:00 = sunrise)",
				mc -> { // day starts at 06:00 like real minecraft
					// A day is 24000 ticks and tick 0 shows as 06:00. The hour is t / 1000 + 6
					// wrapped at 24, and the minute comes from the remainder. Example: t = 500
					// gives 06:30, and t = 18000 gives 00:00.
					long t = mc.level.getOverworldClockTime() % 24000;
					return String.format("%02d:%02d", (t / 1000 + 6) % 24, (t % 1000) * 60 / 1000);
				});
		one("dayphase", "Day Phase", "Dawn, day, dusk or night", mc -> {
			long t = mc.level.getOverworldClockTime() % 24000;
			// Tick bounds: Dawn is below 1000, Day below 12000, Dusk below 13000, and Night for
			// the rest.
			return t < 1000 ? "Dawn" : t < 12000 ? "Day" : t < 13000 ? "Dusk" : "Night";
		});
		one("nighttimer", "Time To Night/Day", "Seconds until it gets dark or light", mc -> {
			long t = mc.level.getOverworldClockTime() % 24000;
			// Ticks divided by 20 give seconds. Example: t = 12000 gives "Night in 25s", and t =
			// 20000 gives "Day in 200s".
			return t < 12500 ? "Night in " + ((12500 - t) / 20) + "s"
					: "Day in " + ((24000 - t) / 20) + "s";
		});
		one("weather", "Weather", "Clear, rain or thunder",
				mc -> mc.level.isThundering() ? "Thunder" : mc.level.isRaining() ? "Rain" : "Clear");
		one("biome", "Biome", "The biome you stand in", mc -> "Biome: "
				+ mc.level.getBiome(mc.player.blockPosition()).unwrapKey().map(k -> k.identifier().getPath())
						.orElse("?").replace('_', ' '));
		one("netherpos", "Nether Position", "Where your position is in the other dimension (x8 / x1/8)",
				mc -> {
					String d = mc.level.dimension().identifier().getPath();
					double x = mc.player.getX(), z = mc.player.getZ();
					// Nether coordinates map to Overworld ones times 8 and back divided by 8,
					// floored to block coordinates.
					if (d.equals("the_nether"))
						return "Overworld: " + (int) Math.floor(x * 8) + "  " + (int) Math.floor(z * 8);
					if (d.equals("overworld"))
						return "Nether: " + (int) Math.floor(x / 8) + "  " + (int) Math.floor(z / 8);
					// In any other dimension the readout is hidden.
					return null;
				});
		one("heading", "Heading", "Direction as N, NE, E ... and degrees", mc ->
				dir8(mc.player.getYRot()) + "  "
						+ (int) Math.floor(Mth.wrapDegrees(mc.player.getYRot()) + 180) + "°");
		one("lastdeath", "Last Death", "Where you died the last time",
				mc -> deaths == 0 ? null : "Death: " + lastDeath);
		one("distwalked", "Distance Walked", "Blocks you walked in this session",
				mc -> String.format(Locale.ROOT, "Walked: %.0f m", walked));
		one("falldamage", "Fall Damage", "How many hearts the fall would take right now", mc -> {
			// Damage points are the fall distance minus 3, rounded up, and two points make one
			// heart. Example: 7.2 gives ceil(4.2) = 5, which is 2.5 hearts; 3 or less shows
			// nothing.
			double d = Math.ceil(mc.player.fallDistance - 3);
			return d > 0 ? "Fall damage: " + (int) d / 2.0 + " hearts" : null;
		});
		one("xplevel", "XP Level", "Your level and the progress to the next", mc -> String.format(Locale.ROOT,
				"Level %d  (%.0f%%)", mc.player.experienceLevel, mc.player.experienceProgress * 100));

		// --- Combat and inventory additions ---
		one("totalhits", "Hit Counter", "Hits on living things in this session",
				mc -> "Hits: " + totalHits);
		one("helddura", "Item Durability", "What is left of the held tool", mc -> {
			ItemStack s = mc.player.getMainHandItem();
			return s.isDamageableItem() ? (s.getMaxDamage() - s.getDamageValue()) + " / "
					+ s.getMaxDamage() : null;
		});
		one("freeslots", "Free Slots", "Empty slots in your inventory", mc -> {
			int f = 0;
			var inv = mc.player.getInventory();
			// Only inventory slots 0 to 35 count, so slots from index 36 on are skipped.
			for (int i = 0; i < 36 && i < inv.getContainerSize(); i++)
				if (inv.getItem(i).isEmpty()) f++;
			return "Free slots: " + f;
		});
		one("itemcount", "Item Count", "How many items you carry", mc -> "Items: " + count(mc, s -> true));
		one("arrows", "Arrows", "Arrows in your inventory", mc -> {
			int c = count(mc, s -> s.is(net.minecraft.world.item.Items.ARROW)
					|| s.is(net.minecraft.world.item.Items.TIPPED_ARROW)
					|| s.is(net.minecraft.world.item.Items.SPECTRAL_ARROW));
			return c == 0 ? null : "Arrows: " + c;
		});
		one("foodcount", "Food Items", "Eatable items you carry",
				mc -> "Food: " + count(mc, s -> s.has(net.minecraft.core.component.DataComponents.FOOD)));
		one("totems", "Totems", "Totems of undying in your inventory", mc -> {
			int c = count(mc, s -> s.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING));
			return c == 0 ? null : "Totems: " + c;
		});
		one("pearls", "Ender Pearls", "Ender pearls in your inventory", mc -> {
			int c = count(mc, s -> s.is(net.minecraft.world.item.Items.ENDER_PEARL));
			return c == 0 ? null : "Pearls: " + c;
		});
		one("elytradura", "Elytra Durability", "What is left of your elytra", mc -> {
			ItemStack s = mc.player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST);
			return s.is(net.minecraft.world.item.Items.ELYTRA)
					? "Elytra " + (s.getMaxDamage() - s.getDamageValue()) + " / " + s.getMaxDamage() : null;
		});
		one("targetblock", "Target Block", "The block you look at", mc -> {
			var r = mc.hitResult;
			// The type check is also needed because a BlockHitResult can report a miss.
			return r instanceof net.minecraft.world.phys.BlockHitResult b
					&& r.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
							? mc.level.getBlockState(b.getBlockPos()).getBlock().getName().getString() : null;
		});
		one("targetentity", "Target Entity", "Name and health of what you look at", mc -> {
			var r = mc.hitResult;
			if (!(r instanceof net.minecraft.world.phys.EntityHitResult e)) return null;
			String s = e.getEntity().getName().getString();
			if (e.getEntity() instanceof net.minecraft.world.entity.LivingEntity le)
				s += String.format(Locale.ROOT, "  %.0f/%.0f", le.getHealth(), le.getMaxHealth());
			return s;
		});

		one("nearbyplayers", "Nearby Players",
				"How many other real players are within 64 blocks (server NPCs do not count)", mc -> {
					int c = 0;
					// Only players from the server tab list with a v4 UUID
					// count as real, so NPCs drop out.
					var conn = mc.getConnection();
					if (conn != null) {
						// Tab-list profile IDs go into a set, so each player in the level is
						// checked with one lookup.
						java.util.HashSet<java.util.UUID> listed = new java.util.HashSet<>();
						for (var pi : conn.getListedOnlinePlayers())
							listed.add(pi.getProfile().id());
						// A player counts only if it is someone else, not a spectator, within 64
						// blocks, has a version 4 UUID and is in the tab list.
						for (var o : mc.level.players())
							if (o != mc.player && !o.isSpectator()
									&& o.distanceTo(mc.player) < 64
									&& o.getUUID().version() == 4
									&& listed.contains(o.getUUID())) c++;
					}
					// Without a connection the loop is skipped and 0 is shown.
					return "Players near: " + c;
				});
		one("nowayver", "No Way Version", "The version of the No Way mod",
				mc -> net.fabricmc.loader.api.FabricLoader.getInstance()
						.getModContainer("noway")
						.map(x -> "No Way " + x.getMetadata().getVersion().getFriendlyString())
						.orElse(null));
		one("playercount", "Players Online", "How many players are on the server", mc -> {
			var conn = mc.getConnection();
			return conn == null ? null : conn.getOnlinePlayers().size() + " online";
		});
		one("playtime", "Session Time", "How long you play in this session", mc -> {
			long s = (System.currentTimeMillis() - START) / 1000;
			// Whole seconds are split into h:mm:ss. Example: 3725 s gives 1:02:05.
			return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		});
		one("realdate", "Date", "Today's date",
				mc -> java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")));
		// Weekday names use the German locale whatever the game language is.
		one("weekday", "Weekday", "The day of the week", mc -> java.time.LocalDate.now().getDayOfWeek()
				.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.GERMAN));
	}

	public static java.util.List<Modules.Module> all() {
		return new java.util.ArrayList<>();
	}
}
