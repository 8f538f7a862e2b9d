package com.fenrelix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

/**
Animated capes: extra cape designs the player can buy and wear.

Each design is a PNG sheet of cape frames stacked top to bottom; capes.json lists the designs.
 */
public final class AnimatedCape {
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("noway");
	private static final String RES = "/assets/noway/textures/cape/";
	private static final java.nio.file.Path SEL = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
			.resolve("noway-anicape.json");
	private static final java.nio.file.Path WALLET = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
			.resolve("noway-emotes.json");

	private AnimatedCape() {
	}

	/** One animated cape. pingpong plays 0..last..0 and skips both endpoint doubles, so the loop has no stall. */
	public record Def(String id, String label, int frames, int fps, boolean pingpong, int price) {
		/** Shop id in the wallet. */
		public String shopId() {
			return "cape-" + id;
		}

		/** Length of one loop, in frames. */
		public int cycle() {
			// In pingpong a loop walks up and back down without repeating either end. For example,
			// 5 frames give 8 steps: 0,1,2,3,4,3,2,1.
			return pingpong && frames > 1 ? frames * 2 - 2 : frames;
		}

		/** Which frame is on screen at this moment (from the wall clock). */
		public int at(long nowMs) {
			if (frames <= 1) return 0;
			// The step comes from the wall clock, not a per-cape timer. For example, at 12 fps,
			// 1000 ms is step 12.
			int i = (int) (nowMs * fps / 1000 % cycle());
			// Steps past the last frame mirror back. For example, with 5 frames (cycle 8), step 6
			// shows frame 8-6=2.
			return i < frames ? i : cycle() - i;
		}

		/** Length of one loop, in seconds. */
		public float seconds() {
			// The guard keeps a directly built Def with fps 0 from dividing by zero.
			return (float) cycle() / Math.max(1, fps);
		}
	}

	private static List<Def> all;

	/** Read capes.json once. <id>.json carries the timing; without it a cape loads as a single frame. */
	public static synchronized List<Def> all() {
		// The result is cached even when reading failed, so a broken registry stays empty (or
		// partial) for the rest of the run.
		if (all != null) return all;
		List<Def> out = new ArrayList<>();
		try (java.io.InputStream in = AnimatedCape.class.getResourceAsStream(RES + "capes.json")) {
			// Thrown into the catch below. Defs added before any failing entry are kept.
			if (in == null) throw new IllegalStateException("capes.json missing");
			JsonArray arr = JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
					.getAsJsonArray();
			for (JsonElement e : arr) {
				JsonObject o = e.getAsJsonObject();
				String id = o.get("id").getAsString();
				// These defaults apply when <id>.json is absent: one still frame at 12 fps.
				int frames = 1, fps = 12;
				boolean pingpong = false;
				try (java.io.InputStream m = AnimatedCape.class.getResourceAsStream(RES + id + ".json")) {
					if (m != null) {
						JsonObject meta = JsonParser.parseString(new String(m.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
								.getAsJsonObject();
						// frames is at least 1 and fps is clamped to 1..60, so at() and seconds()
						// never divide by zero.
						if (meta.has("frames")) frames = Math.max(1, meta.get("frames").getAsInt());
						if (meta.has("fps")) fps = Math.max(1, Math.min(60, meta.get("fps").getAsInt()));
						if (meta.has("pingpong")) pingpong = meta.get("pingpong").getAsBoolean();
					}
				}
				// A missing label falls back to the id, and a missing price to 0.
				out.add(new Def(id, o.has("label") ? o.get("label").getAsString() : id, frames, fps, pingpong,
						o.has("price") ? o.get("price").getAsInt() : 0));
			}
		} catch (Exception e) {
			LOG.warn("[Noway] animated capes: could not read the registry", e);
		}
		return all = Collections.unmodifiableList(out);
	}

	public static Def byId(String id) {
		if (id == null) return null;
		for (Def d : all())
			if (d.id.equals(id)) return d;
		return null;
	}

	/** Tolerant reader: a missing or unreadable file reads as nothing worn. */
	private static long selStamp = -2, selCheck;
	private static String selected;

	public static String selectedId() {
		long now = System.currentTimeMillis();
		// The file is checked at most every 500 ms. In between, the cached choice is returned.
		if (now < selCheck) return selected;
		selCheck = now + 500;
		try {
			// A stamp of -1 means the file is absent. -2 (initial, or set by select) never
			// matches, which forces a read.
			long stamp = Files.exists(SEL) ? Files.getLastModifiedTime(SEL).toMillis() : -1;
			// The file is parsed again only when its modification time changes.
			if (stamp == selStamp) return selected;
			selStamp = stamp;
			// Cleared first, so a missing file, a bad parse or a missing id all read as nothing
			// worn.
			selected = null;
			if (stamp >= 0) {
				JsonObject o = JsonParser.parseString(Files.readString(SEL)).getAsJsonObject();
				// select(null) stores a JSON null id, which reads back as none.
				if (o.has("id") && !o.get("id").isJsonNull()) selected = o.get("id").getAsString();
			}
		} catch (Exception e) {
			// selStamp is already updated, so a broken file is not parsed again until it changes.
			selected = null;
		}
		return selected;
	}

	/** The definition to animate locally (ownership is judged separately, see worn()). */
	public static Def selected() {
		return byId(selectedId());
	}

	/** Save the wearer's choice (null = none) and reset the cache so the file is read again. */
	public static void select(String id) {
		try {
			JsonObject o = new JsonObject();
			o.addProperty("id", id);
			// The file is written beside the target and moved over it, so selectedId() never
			// parses a half-written file.
			java.nio.file.Path tmp = SEL.resolveSibling("noway-anicape.json.tmp");
			Files.writeString(tmp, o.toString());
			Files.move(tmp, SEL, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
					java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			LOG.warn("[Noway] animated cape: could not save the choice", e);
		}
		// Takes effect at once. The stamp reset and zero check time force the next selectedId() to
		// read the file.
		selected = id;
		selStamp = -2;
		selCheck = 0;
	}

	private static long ownedCheck;
	private static java.util.Set<String> ownedIds = Collections.emptySet();

	/** Did the wearer buy it? Same wallet the emote shop uses, refreshed every half second. */
	public static boolean owned(Def d) {
		long now = System.currentTimeMillis();
		// The wallet is asked at most every 500 ms.
		if (now >= ownedCheck) {
			ownedCheck = now + 500;
			ownedIds = Emotes.ownedIds();
		}
		// A null Def is never owned. Ownership is keyed by shopId(), "cape-<id>".
		return d != null && ownedIds.contains(d.shopId());
	}

	/** The design we wear and own, else nothing. */
	public static Def worn() {
		Def d = selected();
		return d != null && owned(d) ? d : null;
	}

	/** The texture for a moment from the cached frames (clamped to the loaded frames). */
	public static ClientAsset.Texture frame(Def d, long nowMs) {
		ClientAsset.Texture[] f = frames(d);
		// The index is clamped because the sheet can hold fewer frames than d.frames. An empty
		// array means the load failed, and gives null.
		return f.length == 0 ? null : f[Math.min(f.length - 1, d.at(nowMs))];
	}

	/** The registered texture id for a moment, or null when the sheet did not load. */
	public static Identifier frameId(Def d, long nowMs) {
		// Called only to load the sheet and fill IDS.
		frames(d);
		Identifier[] ids = IDS.get(d.id);
		return ids != null && ids.length != 0 ? ids[Math.min(ids.length - 1, d.at(nowMs))] : null;
	}

	/** The owned frame that is on screen RIGHT NOW. */
	public static ClientAsset.Texture ownFrame() {
		Def d = worn();
		return d == null ? null : frame(d, System.currentTimeMillis());
	}

	/** Cached frame textures per design. */
	private static final Map<String, ClientAsset.Texture[]> FRAMES = new HashMap<>();
	private static final Map<String, Identifier[]> IDS = new HashMap<>();

	/**
	 * Loads once per design id. A failure is cached as empty arrays and not retried.
	 */
	private static synchronized ClientAsset.Texture[] frames(Def d) {
		ClientAsset.Texture[] have = FRAMES.get(d.id);
		if (have != null) return have;
		ClientAsset.Texture[] out = new ClientAsset.Texture[0];
		net.minecraft.resources.Identifier[] ids = new net.minecraft.resources.Identifier[0];
		try (java.io.InputStream in = AnimatedCape.class.getResourceAsStream(RES + d.id + ".png")) {
			if (in == null) throw new IllegalStateException("sheet missing");
			com.mojang.blaze3d.platform.NativeImage img = com.mojang.blaze3d.platform.NativeImage.read(in);
			// Each frame is twice as wide as it is tall. For example, a 128-wide sheet has 128x64
			// frames.
			int fw = img.getWidth(), fh = fw / 2;
			if (fw < 64 || fw % 64 != 0) {
				// Closed by hand: the try only closes the stream, not the native image.
				img.close();
				throw new IllegalArgumentException("cape sheet width " + fw);
			}
			// The frame count is the smaller of the declared count and what the height holds, and
			// at least 1. For example, a 64x160 sheet with fh 32 fits 5.
			int n = Math.max(1, Math.min(d.frames, img.getHeight() / fh));
			out = new ClientAsset.Texture[n];
			ids = new net.minecraft.resources.Identifier[n];
			for (int i = 0; i < n; i++) {
				com.mojang.blaze3d.platform.NativeImage part = new com.mojang.blaze3d.platform.NativeImage(fw, fh, true);
				int oy = fh * i;
				for (int y = 0; y < fh; y++)
					for (int x = 0; x < fw; x++)
						part.setPixel(x, y, img.getPixel(x, oy + y));
				net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier
						.fromNamespaceAndPath("noway", "cape_ani_" + d.id + "_" + i);
				Minecraft.getInstance().getTextureManager().register(id,
						new DynamicTexture(() -> "noway animated cape", part));
				out[i] = new ClientAsset.ResourceTexture(id, id);
				ids[i] = id;
			}
			img.close();
		} catch (Exception e) {
			LOG.warn("[Noway] animated cape {}: could not load", d.id, e);
			out = new ClientAsset.Texture[0];
			ids = new net.minecraft.resources.Identifier[0];
		}
		FRAMES.put(d.id, out);
		IDS.put(d.id, ids);
		return out;
	}

	/** The wearer's own baked cape bytes (null when not worn or not owned). Baked once and cached. */
	public static byte[] ownBytes() {
		Def d = worn();
		return d == null ? null : baked(d);
	}

	/** Version number for the own bytes: moves only when the worn cape changes. */
	public static long ownStamp() {
		Def d = worn();
		// 0 means nothing worn. The hash is masked to 31 bits, so the stamp stays positive and
		// above the offset, and it changes only with the worn id.
		return d == null ? 0 : 7_000_000_000_000L + (d.id.hashCode() & 0x7FFFFFFFL);
	}

	/** Frame rate of the baked sync sheet. */
	public static final int SYNC_FPS = 12;
	/** Longest baked reel, in frames. */
	public static final int SYNC_MAX = 32;

	private static final Map<String, byte[]> BAKED = new HashMap<>();

	/** The animation resampled to SYNC_FPS as a PNG sheet, or null when the sheet cannot be read. */
	private static synchronized byte[] baked(Def d) {
		byte[] have = BAKED.get(d.id);
		// An empty array marks a failed bake. It returns null and is never retried.
		if (have != null) return have.length == 0 ? null : have;
		byte[] out = new byte[0];
		try (java.io.InputStream in = AnimatedCape.class.getResourceAsStream(RES + d.id + ".png")) {
			if (in == null) throw new IllegalStateException("sheet missing");
			java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(in);
			// Frames are cut the same way as in frames(): frame height is half the width.
			int fw = src.getWidth(), fh = fw / 2;
			int n = Math.max(1, Math.min(d.frames, src.getHeight() / fh));
			// One loop at SYNC_FPS, at most SYNC_MAX frames; a single-frame sheet stays one frame.
			int len = n == 1 ? 1 : Math.max(1, Math.min(SYNC_MAX, Math.round(d.cycle() * SYNC_FPS / (float) d.fps)));
			java.awt.image.BufferedImage dst = new java.awt.image.BufferedImage(
					fw, fh * len, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < len; i++) {
				// Each baked frame samples the source at i/12 s. For example, i=3 is 250 ms, which
				// at 10 fps is frame 2.
				int f = Math.min(n - 1, d.at(i * 1000L / SYNC_FPS));
				for (int y = 0; y < fh; y++)
					for (int x = 0; x < fw; x++)
						dst.setRGB(x, i * fh + y, src.getRGB(x, f * fh + y));
			}
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(dst, "png", bos);
			out = bos.toByteArray();
		} catch (Exception e) {
			LOG.warn("[Noway] animated cape {}: could not bake the sync sheet", d.id, e);
		}
		BAKED.put(d.id, out);
		return out.length == 0 ? null : out;
	}

	// === dev commands (capes opens the selection screen; unlock/lock only in dev runs) ===

	/** Returns true when it handled the command. Unlock/lock edit the wallet directly. */
	static boolean dev(net.minecraft.client.Minecraft mc, String c) {
		if (c.equals("capes")) {
			mc.setScreen(new CapeScreen(mc.screen));
			return true;
		}
		// "anicape" alone falls through to list.
		if (!c.equals("anicape") && !c.startsWith("anicape ")) return false;
		String[] parts = c.split("\\s+");
		String sub = parts.length > 1 ? parts[1] : "list";
		switch (sub) {
			case "list" -> {
				for (Def d : all())
					LOG.info("[Noway] anicape {} ({}): {} frames @ {} fps{} {} coins{}{}", d.id, d.label,
							d.frames, d.fps, d.pingpong ? " pingpong" : "", d.price, owned(d) ? " owned" : "",
							d.id.equals(selectedId()) ? " WORN" : "");
			}
			case "off" -> select(null);
			case "unlock", "lock" -> {
				// Wallet edits are refused outside a development environment.
				if (!net.fabricmc.loader.api.FabricLoader.getInstance().isDevelopmentEnvironment()) {
					LOG.warn("[Noway] anicape {}: dev runs only", sub);
					return true;
				}
				String which = parts.length > 2 ? parts[2] : "all";
				try {
					JsonObject w;
					try {
						w = JsonParser.parseString(Files.readString(WALLET)).getAsJsonObject();
					} catch (Exception e) {
						w = new JsonObject();
					}
					// Makes sure the saved wallet always has an owned array and a coins key.
					if (!w.has("owned") || !w.get("owned").isJsonArray()) w.add("owned", new JsonArray());
					if (!w.has("coins")) w.addProperty("coins", 0);
					JsonArray arr = w.getAsJsonArray("owned");
					JsonArray next = new JsonArray();
					List<String> keep = new ArrayList<>();
					// A non-string entry throws here. The catch below then leaves the wallet file
					// untouched.
					for (JsonElement e : arr) keep.add(e.getAsString());
					for (Def d : all()) {
						// Matches "all" or one id. An unknown id changes nothing, but the file is
						// still rewritten.
						boolean hit = which.equals("all") || which.equals(d.id);
						if (!hit) continue;
						// Never adds a duplicate. Lock removes one occurrence.
						if (sub.equals("unlock") && !keep.contains(d.shopId())) keep.add(d.shopId());
						if (sub.equals("lock")) keep.remove(d.shopId());
					}
					for (String s : keep) next.add(s);
					w.add("owned", next);
					java.nio.file.Path tmp = WALLET.resolveSibling("noway-emotes.json.tmp");
					Files.writeString(tmp, w.toString());
					java.nio.file.Files.move(tmp, WALLET, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
							java.nio.file.StandardCopyOption.ATOMIC_MOVE);
					// Forces owned() to read the wallet on its next call.
					ownedCheck = 0;
					LOG.info("[Noway] anicape {} {}: owned = {}", sub, which, keep);
				} catch (Exception e) {
					LOG.warn("[Noway] anicape {}: wallet", sub, e);
				}
			}
			default -> {
				// Any other word is taken as a cape id.
				Def d = byId(sub);
				if (d == null) {
					LOG.warn("[Noway] anicape: no cape '{}' (anicape list)", sub);
					return true;
				}
				// The choice is saved even when not owned. worn() hides it until it is bought.
				select(d.id);
				LOG.info("[Noway] anicape: wearing {}{}", d.id,
						owned(d) ? "" : " (not owned: shows only after anicape unlock " + d.id + ")");
			}
		}
		return true;
	}
}
