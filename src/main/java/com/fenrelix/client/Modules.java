package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/** Registry, HUD rendering and persistence of all No Way modules. */
public final class Modules {
	// shared text colours (ARGB)
	public static int WHITE = -657929;
	public static int DIM = -1191840265;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway.json");
	// Modules that start enabled; every other module starts off.
	static final Set<String> KEEP_ON = Set.of(
			"scoreboard", "theme", "inventory", "chat", "nametag", "nametagfx",
			"cosmetics", "talkmouth", "skineyes", "zoom",
			"duraalert", "potionalert", "clearchat", "clearnametag", ""
	);
	// Modules switched on once when an existing noway.json does not carry MARK yet.
	static final String[] DEFAULT_ON = {
			"reconnect", "crosshair", "makeroom", "borderless", "scoreboard",
			"duraalert", "potionalert", "toolrescue", "grasshit",
			"soundmixer", "messages", "fastGlass", "noLightning", "noMenuBlur",
			"lockslots", "chestsearch", "helditem", "itemchanges", "chathistory",
			"chatwin", "cursor", "inventory", "chat"
	};
	// Marker key written into noway.json once DEFAULT_ON has been applied.
	private static final String MARK = "_defaults2";
	// Further marker key, always written next to MARK.
	private static JsonObject extra = new JsonObject(); // unknown _-keys, saved verbatim

	private static final String MARK_COSM = "_cosmetics1";
	public static final List<Module> ALL = new ArrayList<>();
	public static int fov = 0;
	public static boolean ownNametag() { return byId("nametag").active(); }

	/** Draws a module at (px, py) with its own scale multiplied by k, e.g. for previews. */
	public static void drawScaled(GuiGraphicsExtractor g, Minecraft mc, Module m, float px, float py, float k) {
		if (m.hud == null) return;
		Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		pose.translate(px, py);
		float s = k * m.o.scale / 100f; // the module's own scale nested into the preview scale
		pose.scale(s, s);
		m.hud.draw(g, mc, hudFont(m), m);
		pose.popMatrix();
	}

	public static boolean layoutMode = false;
	// combo
	public static int combo = 0;
	public static long lastHit = 0L;

	/** A HUD element. draw() paints at (0,0) in scaled coordinates. */
	public interface Hud {
		int[] size(Minecraft mc, Font f, Module m); // {w,h} at scale 100%

		void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Module m);

		/** Optional custom placement {x,y}; null = default anchor placement. */
		default int[] place(Module m, int sw, int sh, int w, int h) {
			return null;
		}
	}

	public static final class Opts {
		public int scale = 100; // percent, clamped 30..300
		public int bg = 40; // background opacity 0..100
		public int val = 0; // module-specific numeric value
		public int key = -1; // GLFW key code, -1 = none
		public double x = 0, y = 0; // anchor position, 0..100 of screen
		public CompassConfig.Accent color = CompassConfig.Accent.WHITE; // hud tint (WHITE = theme text)
		public boolean shadow = true; // text shadow
		public int round = 0; // box corner radius 0..10 px
		public int boxColor = 0; // box tint 0xRRGGBB (0 = black)
		public int textColor = -1; // text tint 0xRRGGBB, overrides color (-1 = default/theme)
		public boolean smooth = false; // smooth font instead of the pixel-sharp font
		public final Map<String, Boolean> flags = new LinkedHashMap<>();
		public final Map<String, Integer> nums = new LinkedHashMap<>(); // numeric settings
		public final Map<String, Integer> choices = new LinkedHashMap<>(); // index into the labels' value list
		public final Map<String, Integer> colors = new LinkedHashMap<>(); // ARGB per label (-1 = theme default)

		void copyFrom(Opts o) {
			scale = o.scale;
			x = o.x;
			y = o.y;
			bg = o.bg;
			val = o.val;
			key = o.key;
			color = o.color;
			shadow = o.shadow;
			round = o.round;
			boxColor = o.boxColor;
			textColor = o.textColor;
			smooth = o.smooth;
			flags.clear();
			flags.putAll(o.flags);
			nums.clear();
			nums.putAll(o.nums);
			choices.clear();
			choices.putAll(o.choices);
			colors.clear();
			colors.putAll(o.colors);
		}
	}

	public static final class Module {
		public final String id, name, desc;
		public boolean enabled, plus;
		public final Opts o = new Opts();
		final Opts defaults = new Opts();
		Hud hud; // null = no HUD element
		Runnable custom; // settings override
		// slider for a single integer value
		public String valName, valUnit = "", keyLabel = "Toggle key";
		public boolean color; // show the element colour row
		public int valMin, valMax;
		public final boolean defOn; // default enabled state
		public boolean size, vanilla; // size picker; vanilla option
		Module(String id, String name, String desc, boolean on) {
			this.id = id;
			this.name = name;
			this.desc = desc;
			on = KEEP_ON.contains(id);
			this.enabled = on;
			this.defOn = on;
		}

		Module plus() {
			plus = true;
			return this;
		}

		Module colorOpt() {
			color = true;
			return this;
		}

		Module sizeOpt() {
			size = true;
			return this;
		}

		Module vanilla() {
			vanilla = true;
			return this;
		}

		public boolean locked() {
			return plus && !plusActive() || blocked(id) != null;
		}

		Module key(String label, int def) {
			this.keyLabel = label;
			o.key = def;
			return this;
		}

		Module pos(double x, double y) {
			o.x = x;
			o.y = y;
			return this;
		}

		Module flag(String key, boolean def) {
			o.flags.put(key, def);
			return this;
		}

		/** flag with a readable settings label */
		Module flag(String key, boolean def, String label) {
			labels.put(key, label);
			return flag(key, def);
		}

		public final Map<String, String> labels = new LinkedHashMap<>();
		public String extraLabel;
		public Function<Screen, Screen> extraScreen; // extra settings screen behind a button in the panel

		Module val(String label, int def, int min, int max, String unit) {
			this.valName = label;
			o.val = def;
			this.valMin = min;
			this.valMax = max;
			this.valUnit = unit;
			return this;
		}

		public boolean flag(String key) {
			return o.flags.getOrDefault(key, false);
		}

		public boolean isHud() {
			return hud != null;
		}

		public void openSettings(Screen parent) {
			Minecraft mc = Minecraft.getInstance();
			if (custom != null) custom.run();
			else mc.setScreen(new ModuleSettingsScreen(this, parent));
		}

		public void reset() {
			o.copyFrom(defaults);
		}

		Module extra(String label, Function<Screen, Screen> screen) {
			this.extraLabel = label;
			this.extraScreen = screen;
			return this;
		}

		public boolean group;
		public final List<Module> children = new ArrayList<>();
		public String section; // panel sub-heading inside this category
		public boolean isNew; // shows a NEW sticker
		public boolean seenNew; // the sticker was seen (persisted)
		public net.minecraft.world.item.Item icon; // card icon override (vanilla item)

		/** Group header for settings: children listed indented below it. */
		Module group() {
			group = true;
			return this;
		}

		/** This module is shown inside a group card, not on its own. */
		Module in(String groupId) {
			parent = byId(groupId);
			parent.children.add(this);
			return this;
		}

		public Module parent;

		/** Start a sub-section inside this module's panel. */
		Module section(String s) {
			section = s;
			return this;
		}

		Module isNew() {
			isNew = true;
			return this;
		}

		Module icon(net.minecraft.world.item.Item i) {
			icon = i;
			return this;
		}

		public final Map<String, int[]> numRange = new LinkedHashMap<>();
		public final Map<String, String> numUnit = new LinkedHashMap<>();
		public final Map<String, String[]> choiceValues = new LinkedHashMap<>();

		/** Numeric setting rendered as a slider row. */
		Module num(String label, int def, int min, int max, String unit) {
			o.nums.put(label, def);
			numRange.put(label, new int[]{min, max});
			numUnit.put(label, unit);
			return this;
		}

		/** Cycling setting rendered as a tap-through row. */
		Module choice(String label, int def, String... values) {
			o.choices.put(label, def);
			choiceValues.put(label, values);
			return this;
		}

		/** Stored colour setting with its own picker. */
		Module colorVal(String label, int argb) {
			o.colors.put(label, argb);
			return this;
		}

		public int num(String label) {
			return o.nums.getOrDefault(label, 0);
		}

		public int choice(String label) {
			return o.choices.getOrDefault(label, 0);
		}

		public String choiceName(String label) {
			String[] v = choiceValues.get(label);
			int i = choice(label);
			return v == null || v.length == 0 ? "" : v[Math.max(0, Math.min(v.length - 1, i))];
		}

		public int colorVal(String label) {
			return o.colors.getOrDefault(label, 0xFFFFFFFF);
		}

		/** Forced on, or enabled, not locked and inside an active group (if any). */
		public boolean active() {
			return forced(id) != null || enabled && !locked() && blocked(id) == null
					&& (parent == null || parent.active());
		}
	}

	private static Map<String, String> BLOCKED = Map.of();

	/** Server-side lock reason for this module, null if it is not locked. */
	public static String blocked(String id) {
		return BLOCKED.get(id);
	}

	public static void setBlocked(Map<String, String> m) {
		BLOCKED = m == null ? Map.of() : Map.copyOf(m);
	}

	/** Reason text if the module is forced on, else null. */
	public static String forced(String id) {
		String k = forcedKind(id);
		if (k == null) return null;
		return k.equals("always") ? "Always on" : onXyntrix() ? "Always on at beta-server.example" : null;
	}

	static String forcedKind(String id) {
		return "cursor".equals(id) ? "always" : "server".equals(id) ? "xyntrix" : null;
	}

	static boolean onXyntrix() {
		Minecraft mc = Minecraft.getInstance();
		ServerData sd = devServer != null ? devServer : mc == null ? null : mc.getCurrentServer();
		if (sd == null || sd.ip == null) return false;
		String h = ServerLocks.cleanHost(sd.ip);
		return h.equals("alpha-server.example") || h.endsWith(".alpha-server.example")
				|| h.equals("beta-server.example") || h.endsWith(".beta-server.example");
	}

	private static String srvText(Module m, ServerData sd) {
		if (onXyntrix()) return "BETA-SERVER.EXAMPLE";
		return (srvFlag(m, "listname") && sd.name != null && !sd.name.isEmpty() ? sd.name : sd.ip).toUpperCase();
	}

	private static boolean srvFlag(Module m, String key) {
		return key.equals("icon") || forced(m.id) == null && m.flag(key);
	}

	private static final Path PLUS_FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-plus.json");
	private static long plusCheck, plusUntil;
	private static final String PLUS_PUBLIC_KEY = "";

	private static long readPass() {
		try {
			JsonObject j = GSON.fromJson(Files.readString(PLUS_FILE), JsonObject.class);
			String uuid = j.get("uuid").getAsString(), sg = j.get("").getAsString();
			long until = j.get("until").getAsLong();
			if (!uuid.equals(Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "").toLowerCase()))
				return 0;
			java.security.Signature v = java.security.Signature.getInstance("");
			v.initVerify(KeyFactory.getInstance("")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(""))));
			v.update((uuid + "." + until).getBytes(StandardCharsets.UTF_8));
			return v.verify(Base64.getDecoder().decode(sg)) ? until : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Plus is always active. */
	public static boolean plusActive() {
		return true;
	}

	// Signed Plus pass from noway-plus.json, re-read at most every 3 s.
	private static boolean passActive() {
		long now = System.currentTimeMillis();
		if (now - plusCheck > 3000) {
			plusCheck = now;
			plusUntil = readPass();
		}
		return plusUntil > now;
	}

	private static final List<Long> clicksL = new ArrayList<>(), clicksR = new ArrayList<>();
	private static boolean downL, downR;
	private static double lastX, lastZ, speed;

	public static boolean zoomHeld; // Zoom module: override the FOV while the key is held

	// developer test hook: forces the zoom on
	static boolean devZoom;

	static ServerData devServer; // developer server-icon test: shown instead of the live server

	static void devClick(boolean right) {
		(right ? clicksR : clicksL).add(System.currentTimeMillis());
	}

	static double speed() {
		return speed;
	}

	private static final Map<String, Boolean> keyWas = new HashMap<>();

	// Smooth zoom: the FOV divisor eases towards its target instead of snapping.
	private static float zoomCur = 1f;
	private static long zoomT = System.nanoTime();

	public static float zoomNow() {
		return zoomCur;
	}

	/** FOV divisor for the Zoom module this frame: eases towards the target when smooth is on. */
	public static float zoomFactor() {
		Module z = byId("zoom");
		long t = System.nanoTime();
		float dt = Math.min(0.1f, (t - zoomT) / 1e9f);
		zoomT = t;
		float target = z.active() && zoomHeld ? Math.max(1.1f, z.o.val) : 1f;
		zoomCur = z.flag("smooth") ? zoomCur + (target - zoomCur) * Math.min(1f, dt * 14f) : target;
		if (Math.abs(zoomCur - target) < 0.005f) zoomCur = target;
		return zoomCur;
	}

	/** The Zoom module owns the wheel while the key is held: returns true = consumed. */
	public static boolean zoomScroll(double dy) {
		Module z = byId("zoom");
		if (!z.active() || !zoomHeld || !z.flag("scroll") || dy == 0) return false;
		z.o.val = Math.max(2, Math.min(20, z.o.val + (dy > 0 ? 1 : -1)));
		return true;
	}

	/** Effective HUD colour: own colour or the current Theme. */
	static int tint(Module m) {
		return m.o.color == CompassConfig.Accent.WHITE ? Theme.hud : rgb(m);
	}

	/** Packs an alpha and a 0xRRGGBB colour into ARGB. */
	static int argb(int alpha, int rgb) {
		return (alpha & 255) << 24 | (rgb & 0xFFFFFF);
	}

	/** Convenience for simple multi-line text modules. */
	static Module text(String id, String name, String desc, boolean on,
					   BiFunction<Minecraft, Module, List<String>> lines) {
		Module m = new Module(id, name, desc, on);
		m.hud = new Hud() {
			public int[] size(Minecraft mc, Font f, Module mod) {
				List<String> l = lines.apply(mc, mod);
				if (l.isEmpty()) return new int[]{0, 0};
				int w = 0;
				for (String s : l) w = Math.max(w, f.width(s));
				return new int[]{w + 10, l.size() * 10 + 6};
			}

			public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Module mod) {
				List<String> l = lines.apply(mc, mod);
				int[] sz = size(mc, f, mod);
				if (mod.o.bg > 0) hudBox(g, 0, 0, sz[0], sz[1], mod);
				int rgb = rgb(mod);
				for (int i = 0; i < l.size(); i++)
					g.text(f, l.get(i), 5, 4 + i * 10, argb(255, rgb), mod.o.shadow);
			}
		};
		return m;
	}

	public static final String[] CATEGORIES = {"All", "Info", "Combat", "World", "Visuals", "Performance", "Controls", "Chat", "Sound"};
	// module id -> category for built-in modules
	private static final Map<String, String> CAT = new HashMap<>();
	private static final String SC = "";

	/** category for the module list - ids set via cat() win over the built-in table */
	public static String category(Module m) {
		String c = ExtraCat.M.get(m.id);
		return c != null ? c : CAT.getOrDefault(m.id, "Info");
	}

	static void cat(String id, String category) {
		ExtraCat.M.put(id, category);
	}

	private static final class ExtraCat {
		static final Map<String, String> M = new HashMap<>(); // categories set via cat()
	}

	static {
		ALL.add(text("coords", "Coordinates", "XYZ, biome, facing, optional decimals and the position in the other dimension", true, (mc, m) -> {
			LocalPlayer p = mc.player;
			List<String> l = new ArrayList<>();
			boolean dec = m.flag("decimals");
			java.util.function.DoubleFunction<String> n = v -> dec
					? String.format(java.util.Locale.ROOT, "", Math.floor(v * 10) / 10)
					: String.valueOf((int) Math.floor(v));
			l.add("" + n.apply(p.getX()));
			l.add("" + n.apply(p.getY()));
			l.add("" + n.apply(p.getZ()));
			if (m.flag("nether")) {
				String d = mc.level.dimension().identifier().getPath();
				if (d.equals("the_nether")) l.add("Overworld: " + n.apply(p.getX() * 8) + "  " + n.apply(p.getZ() * 8));
				else if (d.equals("overworld")) l.add("Nether: " + n.apply(p.getX() / 8) + "  " + n.apply(p.getZ() / 8));
			}
			if (m.flag("biome"))
				l.add("Biome: " + mc.level.getBiome(p.blockPosition()).unwrapKey()
						.map(k -> k.identifier().getPath()).orElse("?").replace('_', ' '));
			if (m.flag("facing")) l.add("Facing: " + p.getDirection());
			return l;
		}).flag("biome", true).flag("facing", true).flag("decimals", false, "One decimal")
				.flag("nether", false, "Other dimension").pos(0, 0));
		ALL.add(text("fps", "FPS", "Frames per second", true, (mc, m) -> List.of(mc.getFps() + " FPS"))
				.pos(0, 20));
		ALL.add(text("", "", "Clicks per second", false, (mc, m) -> List.of(m.flag("right")
				? clicksL.size() + " | " + clicksR.size() + ""
				: clicksL.size() + "")).flag("right", false).pos(0, 27));
		ALL.add(text("ping", "Ping", "Latency to the server", false, (mc, m) -> {
			ClientPacketListener c = mc.getConnection();
			PlayerInfo info = c == null ? null : c.getPlayerInfo(mc.player.getUUID());
			return List.of(info == null ? "" : info.getLatency() + "");
		}).pos(0, 34));
		ALL.add(text("clock", "Clock", "Real time", false, (mc, m) -> {
			String pat = (m.flag("") ? "" : "")
					+ (m.flag("seconds") ? m.flag("") ? "" : "" : "");
			return List.of(LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern(pat)));
		}).flag("", true).flag("seconds", false).pos(100, 0));
		ALL.add(text("memory", "Memory", "Java memory in use", false, (mc, m) -> {
			Runtime r = Runtime.getRuntime();
			long used = (r.totalMemory() - r.freeMemory()) >> 20, max = r.maxMemory() >> 20;
			return List.of(used + " / " + max + "");
		}).pos(100, 8));
		ALL.add(text("effects", "Potion Effects", "Active effects with time left", false, (mc, m) -> {
			List<String> l = new ArrayList<>();
			for (MobEffectInstance e : mc.player.getActiveEffects()) {
				String n = e.getEffect().value().getDisplayName().getString()
						+ (e.getAmplifier() > 0 ? " " + (e.getAmplifier() + 1) : "");
				int s = e.getDuration() / 20;
				l.add(n + (e.isInfiniteDuration() ? "  **"
						: String.format("", s / 60, s % 60)));
			}
			return l;
		}).pos(100, 30));
		// armor status: one row per worn piece and the held item
		Module armor = new Module("armor", "Armor Status", "Armor and held item durability", false).flag("percent", false).pos(100, 55);
		armor.hud = new Hud() {
			final EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND};

			List<ItemStack> stacks(Minecraft mc) {
				List<ItemStack> l = new ArrayList<>();
				for (EquipmentSlot s : slots) {
					ItemStack st = mc.player.getItemBySlot(s);
					if (!st.isEmpty()) l.add(st);
				}
				return l;
			}

			public int[] size(Minecraft mc, Font f, Module m) {
				int n = stacks(mc).size();
				return n == 0 ? new int[]{0, 0} : new int[]{54, n * 18};
			}

			public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Module m) {
				int y = 0;
				for (ItemStack st : stacks(mc)) {
					if (m.o.bg > 0) hudBox(g, 0, y, 54, y + 18, m);
					g.item(st, 1, y + 1);
					if (st.isDamageableItem()) {
						int left = st.getMaxDamage() - st.getDamageValue();
						String t = m.flag("percent")
								? Math.round(left * 100f / st.getMaxDamage()) + "%" : String.valueOf(left);
						g.text(f, t, 21, y + 5, argb(255, rgb(m)), m.o.shadow);
					}
					y += 18;
				}
			}
		};
		ALL.add(armor);

		// resources: stackable inventory items with their count, most first,
		// or a fixed list of tracked items
		Module res = new Module("resources", "Resources", "Shows the resources in your inventory with their count, most first", false)
				.choice("Items", 0, "All", "")
				.flag("totem", true, "Totems").flag("gapple", true, "Golden apples")
				.flag("pearl", true, "Ender pearls").flag("", true, "XP bottles")
				.pos(100, 140).isNew();
		res.hud = new Hud() {
			static final int MAX = 8;
			final Set<net.minecraft.world.item.Item> pvpZero = new java.util.HashSet<>();

			List<ItemStack> list(Minecraft mc) {
				LinkedHashMap<net.minecraft.world.item.Item, Integer> m = new LinkedHashMap<>();
				Inventory inv = mc.player.getInventory();
				Module rm = byId("resources");
				if (rm.choice("Items") == 1) {
					if (rm.flag("totem")) m.put(Items.TOTEM_OF_UNDYING, 0);
					if (rm.flag("gapple")) {
						m.put(Items.GOLDEN_APPLE, 0);
						m.put(Items.ENCHANTED_GOLDEN_APPLE, 0);
					}
					if (rm.flag("pearl")) m.put(Items.ENDER_PEARL, 0);
					if (rm.flag("")) m.put(Items.EXPERIENCE_BOTTLE, 0);
					for (int i = 0; i < inv.getContainerSize(); i++) {
						ItemStack s = inv.getItem(i);
						if (m.containsKey(s.getItem())) m.merge(s.getItem(), s.getCount(), Integer::sum);
					}
					// fixed list: every tracked item shown, missing ones marked as zero
					List<ItemStack> out = new ArrayList<>();
					for (var e : m.entrySet()) out.add(new ItemStack(e.getKey(), Math.max(1, e.getValue())));
					pvpZero.clear();
					for (var e : m.entrySet()) if (e.getValue() == 0) pvpZero.add(e.getKey());
					return out;
				}
				pvpZero.clear();
				for (int i = 0; i < inv.getContainerSize(); i++) {
					ItemStack s = inv.getItem(i);
					if (s.isEmpty() || s.isDamageableItem()
							|| s.getMaxStackSize() == 1 && !s.is(Items.TOTEM_OF_UNDYING)) continue; // gear out
					m.merge(s.getItem(), s.getCount(), Integer::sum);
				}
				List<ItemStack> l = new ArrayList<>();
				m.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(MAX).forEach(e -> l.add(new ItemStack(e.getKey(), e.getValue())));
				return l;
			}

			public int[] size(Minecraft mc, Font f, Module m) {
				return new int[]{8 * 8, 14 + Math.max(1, list(mc).size()) * 18};
			}

			public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Module m) {
				List<ItemStack> l = list(mc);
				int h = 14 + Math.max(1, l.size()) * 18;
				if (m.o.bg > 0) hudBox(g, 0, 0, 8 * 8, h, m);
				g.text(f, toSmallCaps("resources"), 4, 3, argb(170, rgb(m)), false);
				g.fill(4, 12, 56 + 4, 13, 0x33FFFFFF);
				int y = 14;
				if (l.isEmpty()) g.text(f, "empty", 4, y + 5, 0xFFFF5555, m.o.shadow);
				for (ItemStack st : l) {
					boolean zero = pvpZero.contains(st.getItem());
					g.item(new ItemStack(st.getItem()), 3, y);
					g.text(f, zero ? "0" : String.valueOf(st.getCount()), 23, y + 5,
							zero ? 0xFFFF5555 : argb(255, rgb(m)), m.o.shadow);
					y += 18;
				}
			}
		};
		ALL.add(res);

		// keystrokes: full QWERTZ keyboard (TKL) with Tab/Caps/Shift rows + WASD/mouse/SPACE,
		// or a compact WASD cross. Filled keys = held.
		Module keys = new Module("keys", "Keystrokes", "Full keyboard (QWERTZ) or just WASD, with mouse buttons", false)
				.flag("full", true).flag("numbers", true).flag("mouse", true).flag("space", true)
				.pos(0, 20);
		keys.hud = new Hud() {
			static final int U = 22; // px per key unit
			final Object[][][] ROWS = {
					{{"1", GLFW.GLFW_KEY_1, 1f}, {"2", GLFW.GLFW_KEY_2, 1f}, {"3", GLFW.GLFW_KEY_3, 1f},
							{"4", GLFW.GLFW_KEY_4, 1f}, {"5", GLFW.GLFW_KEY_5, 1f}, {"6", GLFW.GLFW_KEY_6, 1f},
							{"7", GLFW.GLFW_KEY_7, 1f}, {"8", GLFW.GLFW_KEY_8, 1f}, {"9", GLFW.GLFW_KEY_9, 1f},
							{"0", GLFW.GLFW_KEY_0, 1f}},
					{{"TAB", GLFW.GLFW_KEY_TAB, 1.5f}, {"", GLFW.GLFW_KEY_Q, 1f}, {"", GLFW.GLFW_KEY_W, 1f},
							{"", GLFW.GLFW_KEY_E, 1f}, {"", GLFW.GLFW_KEY_R, 1f}, {"", GLFW.GLFW_KEY_T, 1f},
							{"", GLFW.GLFW_KEY_Y, 1f},
							{"", GLFW.GLFW_KEY_U, 1f}},
					{{"CAPS", GLFW.GLFW_KEY_CAPS_LOCK, 1.75f}, {"", GLFW.GLFW_KEY_A, 1f},
							{"", GLFW.GLFW_KEY_S, 1f}, {"", GLFW.GLFW_KEY_D, 1f},
							{"", GLFW.GLFW_KEY_F, 1f}, {"", GLFW.GLFW_KEY_G, 1f},
							{"", GLFW.GLFW_KEY_H, 1f}},
					{{"SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT, 2.25f}, {"", GLFW.GLFW_KEY_Z, 1f},
							{"", GLFW.GLFW_KEY_X, 1f}, {"", GLFW.GLFW_KEY_C, 1f},
							{"", GLFW.GLFW_KEY_V, 1f}, {"", GLFW.GLFW_KEY_B, 1f},
							{"", GLFW.GLFW_KEY_N, 1f}, {"", GLFW.GLFW_KEY_M, 1f}},
					{{"", GLFW.GLFW_KEY_LEFT_CONTROL, 1.5f}, {"", GLFW.GLFW_KEY_LEFT_ALT, 1.5f},
							{"", GLFW.GLFW_KEY_SPACE, 5f}}
			};

			float rowW(Object[][] r) {
				float w = 0;
				for (Object[] k : r) w += (float) k[2] * U;
				return w;
			}

			public int[] size(Minecraft mc, Font f, Module m) {
				if (!m.flag("full"))
					return new int[]{3 * (U + 2) - 2,
							70 + (m.flag("mouse") ? 24 : 0) - (m.flag("mouse") ? 0 : 24) + (m.flag("space") ? 24 : 0)};
				int rows = 3 + (m.flag("numbers") ? 1 : 0) + (m.flag("space") ? 1 : 0);
				// The widest row: the shift row, or the numbers row with its indent.
				float wide = Math.max(rowW(ROWS[3]), m.flag("numbers") ? U * 1.5f + rowW(ROWS[0]) : 0);
				return new int[]{(int) (wide + 4), rows * U + (m.flag("mouse") ? 24 : 0)};
			}

			void key(GuiGraphicsExtractor g, Font f, Module m, int x, int y, int w, String label, boolean down) {
				int a = Math.round(m.o.bg * 2.55f);
				g.fill(x, y, x + w, y + 20, down ? argb(230, 0xF5F5F7) : argb(a, 0));
				if (!label.isEmpty()) g.centeredText(f, label, x + w / 2, y + 6,
						down ? 0xFF000000 : argb(255, rgb(m)));
				else g.fill(x + w / 2 - 14, y + 9, x + w / 2 + 14, y + 11,
						down ? 0xFF000000 : argb(255, rgb(m)));
			}

			public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Module m) {
				Options o = mc.options;
				mc.getWindow().handle();
				if (!m.flag("full")) {
					// classic cross: W top, ASD below
					key(g, f, m, 24, 0, 20, "", o.keyUp.isDown() || PackE.devKey(GLFW.GLFW_KEY_W));
					key(g, f, m, 0, 22, 20, "", o.keyLeft.isDown() || PackE.devKey(GLFW.GLFW_KEY_A));
					key(g, f, m, 24, 22, 20, "", o.keyDown.isDown() || PackE.devKey(GLFW.GLFW_KEY_S));
					key(g, f, m, 48, 22, 20, "", o.keyRight.isDown() || PackE.devKey(GLFW.GLFW_KEY_D));
					int y = 44;
					if (m.flag("mouse")) {
						key(g, f, m, 0, y, 33, "", o.keyAttack.isDown() || PackE.devKey(-1));
						key(g, f, m, 35, y, 33, "", o.keyUse.isDown() || PackE.devKey(-2));
						y += 22;
					}
					if (m.flag("space")) key(g, f, m, 0, y, 68, "", o.keyJump.isDown() || PackE.devKey(GLFW.GLFW_KEY_SPACE));
					return;
				}
				int y = 0;
				for (int r = 0; r < ROWS.length; r++) {
					if (r == 0 && !m.flag("numbers")) continue;
					if (r == 4 && !m.flag("space")) continue;
					float x = r == 0 ? U * 1.5f : 0; // numbers row indented like TKL
					for (Object[] k : ROWS[r]) {
						int w = Math.round((float) k[2] * U) - 2;
						key(g, f, m, Math.round(x), y, w, (String) k[0],
								InputConstants.isKeyDown(mc.getWindow(), (int) k[1]) || PackE.devKey((int) k[1]));
						x += (float) k[2] * U;
					}
					y += U;
				}
				if (m.flag("mouse")) {
					int w = (int) (rowW(ROWS[1]) / 2) - 2;
					key(g, f, m, 0, y + 2, w, "", o.keyAttack.isDown() || PackE.devKey(-1));
					key(g, f, m, w + 4, y + 2, w, "", o.keyUse.isDown() || PackE.devKey(-2));
				}
			}
			// full keyboard (QWERTZ) + optional numbers row, Tab/Caps/Shift row, mouse row, SPACE
		};
		ALL.add(keys);

		// combo: consecutive hits, resets after 3 s without a hit or when taking damage
		ALL.add(text("combo", "Combo", "Hits in a row", false, (mc, m) -> List.of(combo + " COMBO")).pos(0, 45));
		// tps: server ticks per second from TpsTracker
		ALL.add(text("", "", "Server ticks per second", false,
				(mc, m) -> List.of(String.format("", TpsTracker.tps()))).pos(0, 55));

		// server: icon + address of the current server
		Module server = new Module("server", "Server", "Icon and address of the current server (the name from your server list is optional)", false)
				.flag("listname", false).pos(40, 95);
		server.hud = new Hud() {
			public int[] size(Minecraft mc, Font f, Module m) {
				ServerData sd = devServer != null ? devServer : mc.getCurrentServer();
				if (sd == null) return new int[]{0, 0};
				String t = srvText(m, sd);
				return new int[]{32 + 5 + f.width(t) + 8, 32};
			}
			public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Module m) {
				ServerData sd = devServer != null ? devServer : mc.getCurrentServer();
				if (sd == null) return;
				int[] s = size(mc, f, m);
				if (m.o.bg > 0) hudBox(g, 0, 0, s[0], s[1], m);
				int tx = 4;
				if (srvFlag(m, "icon")) {
					org.joml.Matrix3x2fStack p = g.pose();
					int px = Math.round(28 * (float) Math.hypot(p.m00(), p.m01())
							* mc.getWindow().getGuiScale());
					Identifier id = com.fenrelix.client.ServerIcon.texture(sd, px);
					int in = Math.max(2, Math.min(m.o.round, 10) / 2 + 2);
					if (id != null) g.blit(id, in, in, 32 - in, 32 - in, 0, 1, 0, 1);
					tx = 32 + 5 + 2;
				}
				String t = srvText(m, sd);
				g.text(f, t, tx, (s[1] - 8) / 2, argb(255, rgb(m)), m.o.shadow);
			}
		};
		ALL.add(server);
		// chatwin: editor for the custom chat windows
		Module chat = new Module("chatwin", "Chat Windows", "Own chat windows with tabs and filters (gear = editor)", true);
		chat.hud = null;
		chat.custom = () -> {
			Minecraft mc = Minecraft.getInstance();
			mc.setScreen(new ChatWindowsScreen(mc.screen));
		};
		ALL.add(chat);

		// compass (custom render, edit via its own screen: gear icon)
		Module compass = new Module("compass", "Compass Bar", "Heading bar with needle, degrees and waypoint markers", true);
		compass.hud = null;
		compass.custom = () -> {
			Minecraft mc = Minecraft.getInstance();
			mc.setScreen(new CompassSettingsScreen(mc.screen));
		};
		ALL.add(compass);

		// nametag: your own name + the logo above your head in F5
		ALL.add(new Module("nametag", "Own Nametag", "Your name with the No Way logo above you in F5", true));

		// nametagfx: name effects for your own tag, edited in its own screen
		Module nametagFx = new Module("nametagfx", "Name Effects", "Your name moves and shines above your head (OUT): 16 effects, two colours, also in chat and tab; off = plain names of other players", true);
		nametagFx.custom = () -> {
			Minecraft mc = Minecraft.getInstance();
			mc.setScreen(new NametagFxScreen(mc.screen));
		};
		ALL.add(nametagFx);

		// cosmetics: hats, wings, auras and trails for noway players
		ALL.add(new Module("cosmetics", "Cosmetics", "Hats, wings, auras and trails of noway players, yours in F5", true)
				.flag("hideOthers", false, "Hide others"));

		// skineyes: blinking eyes on the skin, edited in its own screen
		Module skinEyes = new Module("skineyes", "Skin Eyes", "Mark the eyes on your skin: they blink every few seconds and stay shut while you sleep; Glowing Eyes from the shop make them shine", true);
		skinEyes.custom = () -> {
			Minecraft mc = Minecraft.getInstance();
			mc.setScreen(new SkinEyesScreen(mc.screen));
		};
		ALL.add(skinEyes);

		// talkmouth: the skin mouth of players opens while they talk in Simple Voice Chat
		ALL.add(new Module("talkmouth", "Talking Mouth", "The skin mouth of players opens while they talk in Simple Voice Chat", true));

		// days (PLUS)
		ALL.add(text("days", "Day Counter", "Days the world has been running", false, (mc, m) ->
				List.of("Day " + (mc.level.getGameTime() / 24000 + 1))).pos(100, 90).plus());

		// zoom: hold a key, the FOV is divided by the zoom level
		ALL.add(new Module("zoom", "Zoom", "Hold the zoom key (default C), scroll to change", true)
				.val("Zoom level", 4, 2, 10, "").flag("smooth", true).flag("scroll", true)
				.key("Zoom key (hold)", GLFW.GLFW_KEY_C));

		ALL.add(new Module("sprint", "Toggle Sprint", "Sprint automatically while moving forward", false));
		// theme: recolour of all No Way client UI
		ALL.add(new Module("theme", "Theme", "The colours of No Way: accent, ON, OFF, HUD text, menu text (set in the NO WAY CLIENT tab)", true));

		// qol (all client-side)
		Module chunks = new Module("chunks", "Chunk Borders", "Chunk borders, nicer than F3+G (give it a key in the gear menu)", false)
				.val("Radius", 2, 1, 6, " chunks").flag("walls", true).flag("levels", true).flag("always", false).colorOpt();
		chunks.o.color = CompassConfig.Accent.PURPLE;
		ALL.add(chunks);
		// spawnlight: mob-spawn-light overlay around the player
		ALL.add(new Module("spawnlight", "Mob Spawn Light", "Red = mobs can spawn here, green = lit, nothing spawns (give it a key in the gear menu)", false)
				.val("Radius", 10, 4, 24, " blocks").flag("green", true).flag("night", true).flag("always", false)
				.flag("numbers", true, "Light level numbers").flag("", false, "Sky light too (small, above)")
				.num("Numbers range", 8, 2, 16, " blocks"));
		// treeplace: while holding a sapling, tiles show where planting is fine
		ALL.add(new Module("treeplace", "Tree Place", "Hold a sapling: green = fine to plant, red = within 3 blocks of another sapling (4 in a square would grow a giant tree)", false)
				.val("Radius", 6, 2, 16, " blocks").flag("holding", true).flag("wide", false).flag("always", false));
		// chatcopy: hold a key and click any chat line to copy it to the clipboard
		ALL.add(new Module("chatcopy", "Click To Copy", "Hold a key and click a chat message to copy it (codes copy with one click)", true)
				.flag("codes", true, "Codes with one click")
				.flag("message", false, "Whole message with one click")
				.flag("insert", false, "Insert into input")
				.choice("Copy key", 0, "", ""));
		// tabclear: settings of the tab list editor
		ALL.add(new Module("tabclear", "Tab Editor", "Customize the tab list: toggle it, hide parts, highlight yourself and your clan, show ping as a number", true)
				.flag("clear box", true, "No grey box behind the list")
				.flag("toggle tab", false, "Tab opens and closes the list instead of holding")
				.flag("disable header", false, "Hide the header")
				.flag("disable footer", false, "Hide the footer")
				.flag("disable player head", false, "Hide the player heads")
				.flag("noway logo", true, "Noway logo in front of Noway players")
				.flag("name shadow", true, "Names with shadow")
				.flag("move self to top", false, "Your own entry first")
				.flag("highlight self", false, "Highlight your own row")
				.colorVal("Self Color", 0x55C0C0C0)
				.flag("highlight friends", true, "Highlight your clan list")
				.colorVal("Friends Color", 0x5534D96B)
				.flag("hide ping", false, "No ping bars")
				.flag("ping as number", false, "Ping as a number (ms)")
				.isNew());
		ALL.add(new Module("fullbright", "Fullbright", "Everything is bright, also in caves and at night", false));
		ALL.add(new Module("nofog", "", "Removes the fog in the distance", false)
				.flag("everywhere", false));
		// hitbox: entity bounding boxes, like F3+B
		ALL.add(new Module("hitbox", "Hitboxes", "Shows the hitboxes of all entities (like F3+B)", false));
		ALL.add(new Module("reconnect", "Auto Reconnect", "Joins the server again after a kick or a connection loss", true)
				.val("Wait", 5, 1, 30, ""));
		ALL.add(new Module("shulker", "Shulker Preview", "Hover a shulker box to see what is inside. Mouse wheel scrolls, hold CTRL to lock it and hover the items", true).val("Rows", 3, 1, 6, ""));
		// speech bubbles: text appears above the head of whoever chats
		ALL.add(new Module("bubbles", "Speech Bubbles", "A bubble above the head of a player when they write in chat", true)
				.val("Visible", 6, 2, 20, "").flag("", true).sizeOpt());
		// crosshair: edited in its own screen
		Module cross = new Module("crosshair", "Custom Crosshair", "Paint your own crosshair pixel by pixel", true);
		cross.hud = null;
		cross.o.scale = 100;
		cross.flag("dynamic", true).flag("", false);
		cross.custom = () -> { // editor takes over the settings
			Minecraft mc = Minecraft.getInstance();
			mc.setScreen(new CrosshairScreen(mc.screen));
		};
		ALL.add(cross);
		// mousetrack: a dot following the mouse movement; sensitivity (%), trail, optional buttons
		Module mt = new Module("mousetrack", "Mouse Tracker", "A dot that follows your mouse movement, smooth with a trail, optional mouse buttons", false)
				.pos(50, 60).flag("buttons", false, "Mouse buttons")
				.num("Sensitivity", 100, 10, 200, "%").num("Trail", 20, 0, 40, "");
		mt.hud = new Hud() {
			public int[] size(Minecraft mc, Font f, Module m) { return MouseTracker.size(m); }
			public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Module m) { MouseTracker.draw(g, mc, f, m); }
		};
		ALL.add(mt);
		// afk: live pictures of the AFK accounts
		Module afk = new Module("", "", "Small live pictures of your AFK accounts. F9: jump into the next AFK game to steer it, F9 there brings you back", true).pos(100, 0);
		afk.hud = new Hud() {
			public int[] size(Minecraft mc, Font f, Module m) { return AfkView.size(mc); }
			
			public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Module m) { AfkView.draw(g, mc); }
		};
		ALL.add(afk);
		// afkcinema: away for a while - the game turns into a film about your player
		ALL.add(new Module("afkcinema", "AFK Cinema", "Away for a while? The game turns into a film about your player: slow camera shots, cinema bars, your player breathes and looks around. Only you see it", true)
				.val("Start after", 5, 1, 30, "min")
				.flag("poses", true, "Breathing + look around").flag("bars", true, "Cinema bars").flag("name", true, "Name + AFK time")
				.isNew());
		// cinerespawn: a camera shot around your death and a flight back down on respawn
		ALL.add(new Module("cinerespawn", "Cinematic Respawn", "When you die the camera circles your body; on respawn it flies down from high above back to you", false)
				.val("Flight", 4, 1, 10, " s").flag("deathcam", true, "Camera around the body").flag("hud", true, "Hide the HUD in flight")
				.flag("bars", true, "Cinema bars").isNew());
		cat("cinerespawn", "Visuals");
		ALL.add(PackFolders.module());
		cat("packfolders", "Visuals"); // listed with the theming modules

		// titlescreen/pausemenu: own main and pause menus (off = vanilla menus)
		ALL.add(new Module("titlescreen", "No Way Main Menu", "Own main menu: liquid glass in front of a turning galaxy (off = vanilla menu)", true));
		ALL.add(new Module("pausemenu", "No Way Pause Menu", "Esc menu in liquid glass: bar on top (menu, multiplayer, mods, options, shop, chat), buttons in the middle (off = vanilla menu)", true)
				.isNew());
		ALL.add(GlassUi.module());
		ALL.add(LoadingVortex.module());
		ALL.add(GroundItemHover.module());
		ALL.add(EntityScan.module());
		ALL.add(BlockScan.module());
		ALL.add(ChestPeek.module());
		ALL.add(WaypointHolo.module());
		ALL.add(new Module("borderless", "Borderless Window", "No title bar above the game: the window fills the screen, the taskbar stays (off = normal window)", true));
		// makeroom: hide HUD elements while something would sit on top of them
		ALL.add(com.fenrelix.client.MakeRoom.module());
		ALL.add(SizeCobweb.sizeModule());
		ALL.add(com.fenrelix.client.BlockTint.module());
		ALL.add(SizeCobweb.cobwebModule());
		ALL.add(com.fenrelix.client.ZoomOut.module());
		ALL.add(com.fenrelix.client.SpearDash.module());
		ALL.add(SpearHud.module());
		ALL.add(com.fenrelix.client.ScoreboardBox.module());
		MoreModules.init();
		com.fenrelix.client.OptionMods.init();
		// group cards: one module bundles the modules it owns
		ALL.add(new Module("inventory", "Inventory", "Everything for inventories and chests: search, lock slots, item changes, held item, cursor", true).group().isNew().icon(Items.CHEST));
		ALL.add(new Module("chat", "Chat", "Everything for the chat: windows, highlights, heads, history, search, copy", true).group().isNew().icon(Items.WRITABLE_BOOK));
		cat("inventory", "Controls");
		cat("chat", "Chat");
		cat("scoreboard", "Visuals");
		PackA.register();
		PackB.register();
		VisualPack.register();
		PackC.register();
		PackD.register();
		ModsD.register();
		PackNC.register();
		PackHud.register();
		SellPack.register();
		WavyCapes.register();
		CorzPack.register();
		// every module must describe itself (shown under the setting name)
		for (Module m : ALL) {
			m.defaults.copyFrom(m.o); // snapshot for the reset button (registration-time defaults)
			if (m.desc == null || m.desc.isBlank())
				org.slf4j.LoggerFactory.getLogger("Noway").warn("[Noway] module {} has no description", m.id);
		}
		// typo guard: every id in DEFAULT_ON must resolve
		for (String id : DEFAULT_ON)
			if (find(id) == null)
				org.slf4j.LoggerFactory.getLogger("Noway").warn("[Noway] default-on module {} does not exist", id);
		load();
		// built-in category table: first entry is the category, the rest are module ids
		String[][] sets = {
				{"Combat", "", "combo", "keys", "armor", "resources", "speardash", "effects", "totalhits",
						"hitbox", "duraalert", "hitcolor", "targetentity", "nearbyplayers", "grasshit", "noHurtTilt",
						"boldOutline", "outlinecolor", "mousetrack", "crosshair"},
				{"World", "chunks", "spawnlight", "treeplace", "inspiration", "waypoints", "whereis", "chestsearch",
						"sortitem", "fullbright", "nofog", "daytime", "dayphase", "nighttimer", "moonphase", "weather", "biome",
						"netherpos", "targetblock", "coords", "compass", "days", "heading", "lastdeath"},
				{"Visuals", "theme", "itemglow", "nametag", "nametagfx", "cosmetics", "talkmouth", "skineyes",
						"perspective", "freecam", "clanhighlight", "noBobbing", "noVignette", "noNausea", "",
						"noGlint", "noLightning", "noClouds", "cinematic", "afkcinema", "titlescreen", "pausemenu",
						"loadingvortex", "glassui", "grounditem", "entityscan", "blockscan", "chestpeek", "waypointholo",
						"borderless", "makeroom", "hidehud", "shulker", "hover", "zoom", "subtitlesOpt", "tabclear"},
				{"Performance", "fps", "memory", "", "unlimitedFps", "noMenuBlur", "noShadows", "flatLight",
						"fastLeaves", "fastGlass", "lightWeather", "instantChunks", "reducedF3"},
				{"Controls", "sprint", "toggleCrouch", "autoJumpOpt", "rawMouse", "discreteScroll", "autowalk",
						"automine", "autorefill", "elytraswitch", "fastvillager", "autotool", "toolrescue", "coordscopy",
						"reconnect"},
				{"Chat", "chatwin", "chatcopy", "bubbles", "clearchat", "clearnametag", "tabclear", "highlights",
						"ignore", "messages"},
				{"Sound", "soundmixer"}};
		for (String[] set : sets)
			for (int i = 1; i < set.length; i++) CAT.put(set[i], set[0]);
		writeCatalog();
	}

	public static void tick(Minecraft mc) {
		Features.tick(mc);
		WorldOverlays.tick(mc);
		MoreModules.tick(mc);
		com.fenrelix.client.OptionMods.tick(mc);
		PackA.tick(mc);
		PackB.tick(mc);
		PackC.tick(mc);
		PackD.tick(mc);
		ModsD.tick(mc);
		PackNC.tick(mc);
		PackHud.tick(mc);
		SellPack.tick(mc);
		CinematicRespawn.tick(mc);
		com.fenrelix.client.AfkCinema.tick(mc);
		com.fenrelix.client.BorderlessWindow.tick(mc);
		com.fenrelix.client.SizeCobweb.tick(mc);
		com.fenrelix.client.BlockTint.tick(mc);
		long now = System.currentTimeMillis();
		boolean l = mc.options.keyAttack.isDown(), r = mc.options.keyUse.isDown();
		if (l && !downL) clicksL.add(now);
		if (r && !downR) clicksR.add(now);
		downL = l;
		downR = r;
		clicksL.removeIf(t -> t < now - 1000);
		clicksR.removeIf(t -> t < now - 1000);

		LocalPlayer p = mc.player;
		boolean free = p != null && mc.screen == null;
		zoomHeld = false;
		// hotkeys: only when no menu is open (else typing would toggle modules)
		for (Module m : ALL) {
			if (m.o.key < 0) continue;
			boolean down = free && InputConstants.isKeyDown(mc.getWindow(), m.o.key);
			if (forced(m.id) != null) { // forced-on: a bound key warns instead of toggling
				Boolean was = keyWas.put(m.id, down);
				if (down && !Boolean.TRUE.equals(was)) ServerLocks.tellLocked(m);
				continue;
			}
			if (m.locked()) { // server lock: a bound key warns instead of toggling
				if (down && blocked(m.id) != null) ServerLocks.tellLocked(m);
				continue;
			}
			if (m.id.equals("zoom")) { // hold-to-zoom instead of edge detection
				zoomHeld = m.enabled && (down || devZoom);
				continue;
			}
			// speardash follows the held key, only while the module is active
			if (m.id.equals("speardash")) { SpearDash.tick(mc, down && m.active()); continue; }
			if (m.id.equals("blocktint")) { Boolean w = keyWas.put(m.id, down);
				if (down && !Boolean.TRUE.equals(w) && m.active()) com.fenrelix.client.BlockTint.toggleLooked(mc); continue; }
			if (m.id.equals("sizeswitch")) { Boolean w = keyWas.put(m.id, down);
				if (down && !Boolean.TRUE.equals(w) && m.active()) com.fenrelix.client.SizeCobweb.cycle(); continue; }
			// rising edge toggles the module
			Boolean was = keyWas.put(m.id, down);
			if (down && !Boolean.TRUE.equals(was)) { m.enabled = !m.enabled; save(); CorzPack.moduleToggled(m); }
		}
		if (p == null) {
			combo = 0;
			return;
		}
		// combo: reset when taking damage or after 3 s without a hit
		if (p.hurtTime > 0 || combo > 0 && now - lastHit > 3000) combo = 0;

		// speed measurement (blocks/s on the ground plane)
		double s = Math.hypot(p.getX() - lastX, p.getZ() - lastZ) * 20;
		speed = speed * 0.7 + s * 0.3; // smoothed
		lastX = p.getX();
		lastZ = p.getZ();

		// toggle sprint: hold sprint while moving forward with no menu open
		if (byId("sprint").active() && mc.screen == null && mc.options.keyUp.isDown())
			mc.options.keySprint.setDown(true);
	}

	static int rgb(Module m) { // 0xRRGGBB
		return m.o.textColor >= 0 ? m.o.textColor & 0xFFFFFF
				: (m.o.color == CompassConfig.Accent.WHITE ? Theme.hud : m.o.color.rgb);
	}

	static void hudBox(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, Module m) {
		int a = Math.round(m.o.bg * 2.55f);
		int r = Math.min(m.o.round, Math.min(x1 - x0, y1 - y0) / 2);
		if (r <= 0) g.fill(x0, y0, x1, y1, argb(a, m.o.boxColor));
		else Glass.tint(g, x0, y0, x1 - x0, y1 - y0, r, argb(a, m.o.boxColor));
	}

	/** The font a module draws with: pixel-sharp by default, the smooth one when smooth is set. */
	static Font hudFont(Module m) {
		return m.o.smooth ? com.fenrelix.client.PlainFont.ui() : com.fenrelix.client.PlainFont.get();
	}

	/** Bounding box {x,y,w,h} in screen pixels for hit-testing. */
	public static int[] bounds(Module m, Minecraft mc, int sw, int sh) {
		if (m.hud == null) return new int[]{0, 0, 0, 0};
		int[] s = m.hud.size(mc, hudFont(m), m);
		if (s[0] == 0 && layoutMode) s = new int[]{60, 20}; // draggable placeholder if empty
		float k = m.o.scale / 100f;
		int w = Math.round(s[0] * k), h = Math.round(s[1] * k);
		int[] p = place(m, sw, sh, w, h);
		return new int[]{p[0], p[1], w, h};
	}

	/** Draws a module at its placed position and scale. */
	public static void drawModule(GuiGraphicsExtractor g, Minecraft mc, Module m) {
		int[] b = bounds(m, mc, g.guiWidth(), g.guiHeight());
		if (b[2] == 0) return;
		Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		pose.translate(b[0], b[1]);
		pose.scale(m.o.scale / 100f, m.o.scale / 100f);
		m.hud.draw(g, mc, hudFont(m), m);
		pose.popMatrix();
	}

	/** Renders all active HUD modules, the compass and the chat windows. */
	public static void render(GuiGraphicsExtractor g) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || mc.options.hideGui) return;
		Screen s = mc.screen;
		Features.renderBubbles(g, mc);
		Waypoints.draw(g, mc);
		WhereIs.draw(g, mc);
		PackHud.render(g, mc);
		for (Module m : ALL) {
			// the module being edited is drawn by its settings screen; chat windows render below
			if (!m.active() || s instanceof ModuleSettingsScreen ms && ms.module == m || m.id.equals("chatwin")) continue;
			if (m.id.equals("compass")) {
				if (s instanceof CompassSettingsScreen) continue;
				CompassRenderer.Bounds cb = CompassRenderer.bounds(CompassConfig.get(), g.guiWidth(), g.guiHeight());
				if (!layoutMode && MakeRoom.covered(cb.x(), cb.y(), cb.width(), cb.height())) continue;
				CompassRenderer.extract(g, mc, mc.getDeltaTracker().getGameTimeDeltaPartialTick(true));
				continue;
			}
			if (m.hud == null) continue;
			if (!layoutMode) {
				int[] b = bounds(m, mc, g.guiWidth(), g.guiHeight());
				if (MakeRoom.covered(b[0], b[1], b[2], b[3])) continue;
			}
			drawModule(g, mc, m);
		}
		if (byId("chatwin").active()) ChatWindows.render(g, mc, s instanceof ChatScreen);
	}

	/** Where a module renders: its anchor, or a module-specific rule. */
	public static int[] place(Module m, int sw, int sh, int w, int h) {
		// The Server module is pushed out of fixed screen zones.
		if ("server".equals(m.id)) return srvPlace(m, sw, sh, w, h);
		return place0(m, sw, sh, w, h);
	}

	private static int[] srvPlace(Module m, int sw, int sh, int w, int h) {
		int[] p = place0(m, sw, sh, w, h);
		int x = p[0], y = p[1];
		int[][] zones = {
				{sw / 2 - 180, 0, sw / 2 + 180, 130},
				{sw - 160, sh / 2 - 110, sw, sh / 2 + 110},
				{0, sh - 200, 340, sh},
				{sw / 2 - 100, sh - 60, sw / 2 + 100, sh},
		};
		for (int pass = 0; pass < 4; pass++) {
			boolean hit = false;
			for (int[] z : zones) {
				if (x + w <= z[0] || x >= z[2] || y + h <= z[1] || y >= z[3]) continue;
				hit = true;
				// push next to the blocking zone - candidates, nearest free fit wins
				int[][] c = {{z[0] - w, y}, {z[2], y}, {x, z[1] - h}, {x, z[3]}};
				int best = -1, bd = Integer.MAX_VALUE;
				for (int i = 0; i < 4; i++) {
					int cx = c[i][0], cy = c[i][1];
					if (cx < 0 || cy < 0 || cx + w > sw || cy + h > sh) continue;
					int d = Math.abs(cx - x) + Math.abs(cy - y);
					if (d < bd) { bd = d; best = i; }
				}
				if (best >= 0) { x = c[best][0]; y = c[best][1]; }
			}
			if (!hit) return new int[]{Math.max(0, Math.min(sw - w, x)), Math.max(0, Math.min(sh - h, y))};
		}
		// still blocked: fixed safe spots (top-left, top-right, left edge, right side)
		int[][] safe = {{4, 4}, {sw - w - 4, 4}, {4, sh / 2 - h / 2}, {sw - w - 4, 144}};
		for (int[] c : safe) {
			boolean free = true;
			for (int[] z : zones)
				if (!(c[0] + w <= z[0] || c[0] >= z[2] || c[1] + h <= z[1] || c[1] >= z[3])) free = false;
			if (free) return c;
		}
		return new int[]{4, 4}; // last resort
	}

	private static int[] place0(Module m, int sw, int sh, int w, int h) {
		// a HUD may place itself
		if (m.hud != null) {
			int[] own = m.hud.place(m, sw, sh, w, h);
			if (own != null) return own;
		}
		return new int[]{(int) Math.round(Math.max(0, sw - w) * m.o.x / 100.0),
				(int) Math.round(Math.max(0, sh - h) * m.o.y / 100.0)};
	}

	// ---- persistence ----
	public static void load() {
		JsonObject root;
		try {
			root = Files.exists(FILE) ? GSON.fromJson(Files.readString(FILE), JsonObject.class) : null;
		} catch (Exception e) {
			org.slf4j.LoggerFactory.getLogger("Noway").warn("[Noway] noway.json unreadable: {}", e.toString());
			return;
		}
		if (root == null) {
			save();
			return;
		}
		try {
			if (root.has("")) fov = root.get("").getAsInt();
		} catch (Exception e) {
		}
		// migration: the old _ownNametag key becomes the nametag module state
		try {
			if (root.has("_ownNametag") && !root.has("nametag"))
				byId("nametag").enabled = root.get("_ownNametag").getAsBoolean();
		} catch (Exception e) {
		}
		// keep every unknown _-key so it survives load() -> save()
		extra = new JsonObject();
		for (var en : root.entrySet())
			if (en.getKey().startsWith("_") && !List.of("", "_ownNametag", MARK, MARK_COSM).contains(en.getKey()))
				extra.add(en.getKey(), en.getValue());
		for (Module m : ALL) {
			JsonElement e = root.get(m.id);
			if (e == null || e.isJsonNull()) continue;
			try {
			if (e.isJsonPrimitive()) m.enabled = e.getAsBoolean();
			else {
				JsonObject j = e.getAsJsonObject();
				if (j.has("enabled")) m.enabled = j.get("enabled").getAsBoolean();
				if (j.has("scale")) m.o.scale = Math.max(30, Math.min(300, j.get("scale").getAsInt()));
				if (j.has("")) m.o.x = Math.max(0, Math.min(100, j.get("").getAsDouble()));
				if (j.has("")) m.o.y = Math.max(0, Math.min(100, j.get("").getAsDouble()));
				if (j.has("")) m.o.bg = Math.max(0, Math.min(100, j.get("").getAsInt()));
				if (j.has("val")) m.o.val = j.get("val").getAsInt();
				if (j.has("key")) m.o.key = j.get("key").getAsInt();
				if (j.has("shadow")) m.o.shadow = j.get("shadow").getAsBoolean();
				if (j.has("round")) m.o.round = Math.max(0, Math.min(10, j.get("round").getAsInt()));
				if (j.has("boxColor")) m.o.boxColor = j.get("boxColor").getAsInt() & 0xFFFFFF;
				if (j.has("textColor")) m.o.textColor = j.get("textColor").getAsInt();
				if (j.has("smooth")) m.o.smooth = j.get("smooth").getAsBoolean();
				if (j.has("color")) try {
					m.o.color = CompassConfig.Accent.valueOf(j.get("color").getAsString());
				} catch (Exception ex) {
				}
				if (j.has("flags")) for (var en : j.getAsJsonObject("flags").entrySet())
					if (m.o.flags.containsKey(en.getKey())) m.o.flags.put(en.getKey(), en.getValue().getAsBoolean());
				if (j.has("nums")) for (var en : j.getAsJsonObject("nums").entrySet()) {
					var r = m.numRange.get(en.getKey());
					if (r != null) m.o.nums.put(en.getKey(),
							Math.max(r[0], Math.min(r[1], en.getValue().getAsInt())));
				}
				if (j.has("choices")) for (var en : j.getAsJsonObject("choices").entrySet()) {
					var v = m.choiceValues.get(en.getKey());
					if (v != null) m.o.choices.put(en.getKey(),
							Math.max(0, Math.min(v.length - 1, en.getValue().getAsInt())));
				}
				if (j.has("colors")) for (var en : j.getAsJsonObject("colors").entrySet())
					if (m.o.colors.containsKey(en.getKey())) // only colours the module declares
						m.o.colors.put(en.getKey(), (int) en.getValue().getAsLong());
				if (j.has("seenNew")) m.seenNew = j.get("seenNew").getAsBoolean();
			}
			} catch (Exception x) { // corrupt/unknown field: skip ONLY that module so the rest (and the file) survive
				org.slf4j.LoggerFactory.getLogger("Noway").warn("[Noway] noway.json: entry {} partly unreadable: {}", m.id, x.toString());
			}
		}
		// migration: the old global FOV setting moves into the FOV Changer
		// module. Only switches the module on when it is off, so an explicitly
		// configured FOV Changer is never overwritten.
		Module fm = find("");
		if (fov > 0 && fm != null) {
			if (!fm.enabled) {
				fm.o.val = Math.max(30, Math.min(120, fov));
				fm.o.flags.put("nospeed", false);
				fm.enabled = true;
			}
			org.slf4j.LoggerFactory.getLogger("Noway").info("[Noway] noway.json: settings FOV {} moved into the FOV Changer module (now {})", fov, fm.o.val);
			fov = 0;
			save(); // write it back without the legacy key
		}
		// migration: switch the DEFAULT_ON modules on once for files without MARK,
		// then respect the user; the save() writes MARK.
		if (!root.has(MARK) && !root.has("")) save();
		else if (!root.has(MARK)) {
			for (String id : DEFAULT_ON) {
				Module m = find(id); // unknown ids are warned once at registration
				if (m != null) { m.enabled = true; if (m.parent != null) m.parent.enabled = true; }
			}
			org.slf4j.LoggerFactory.getLogger("Noway").info("[Noway] noway.json: new default modules switched on once ({})", MARK);
			save();
		}
	}

	public static void save() {
		try {
			JsonObject root = new JsonObject();
			root.addProperty("", fov);
			root.addProperty(MARK, true); // persist the default catch-up marker
			root.addProperty(MARK_COSM, true);
			// re-emit unknown _-keys so they are not erased by unrelated config edits
			for (var en : extra.entrySet()) root.add(en.getKey(), en.getValue());
			for (Module m : ALL) {
				JsonObject j = new JsonObject();
				j.addProperty("enabled", m.enabled);
				j.addProperty("scale", m.o.scale);
				j.addProperty("", m.o.x);
				j.addProperty("", m.o.y);
				j.addProperty("", m.o.bg);
				j.addProperty("val", m.o.val);
				j.addProperty("key", m.o.key);
				j.addProperty("shadow", m.o.shadow);
				j.addProperty("color", m.o.color.name());
				j.addProperty("round", m.o.round);
				j.addProperty("boxColor", m.o.boxColor);
				j.addProperty("textColor", m.o.textColor);
				j.addProperty("smooth", m.o.smooth);
				JsonObject fl = new JsonObject();
				m.o.flags.forEach(fl::addProperty);
				j.add("flags", fl);
				if (!m.o.nums.isEmpty()) {
					JsonObject x = new JsonObject();
					m.o.nums.forEach(x::addProperty);
					j.add("nums", x);
				}
				if (!m.o.choices.isEmpty()) {
					JsonObject x = new JsonObject();
					m.o.choices.forEach(x::addProperty);
					j.add("choices", x);
				}
				if (!m.o.colors.isEmpty()) {
					JsonObject x = new JsonObject();
					m.o.colors.forEach((k, v) -> x.addProperty(k, v & 0xFFFFFFFFL));
					j.add("colors", x);
				}
				if (m.seenNew) j.addProperty("seenNew", true);
				root.add(m.id, j);
			}
			Files.writeString(FILE, GSON.toJson(root));
		} catch (Exception ignored) {
		}
	}

	/** Title-case: upper-cases the first letter and every letter after '.', ' ', '-' or ':'. */
	static String caps(String s) {
		StringBuilder b = new StringBuilder();
		boolean up = true;
		for (char c : s.toCharArray()) {
			b.append(up ? Character.toUpperCase(c) : c);
			up = c == '.' || c == ' ' || c == '-' || c == ':';
		}
		return b.toString();
	}

	/** Maps a-z to their small-caps forms, other characters stay; results are cached. */
	static String toSmallCaps(String s) {
		String c = SC_CACHE.get(s);
		if (c != null) return c;
		StringBuilder b = new StringBuilder(s.length());
		for (char ch : s.toCharArray()) {
			char l = Character.toLowerCase(ch);
			b.append(l >= 'a' && l <= 'z' ? "".charAt(l - 'a') : ch);
		}
		if (SC_CACHE.size() > 4096) { SC_CACHE.clear(); SC_WIDTH.clear(); }
		SC_CACHE.put(s, c = b.toString());
		return c;
	}
	private static final HashMap<String, String> SC_CACHE = new HashMap<>();
	private static final HashMap<String, Integer> SC_WIDTH = new HashMap<>();
	private static Font scFont; private static long scAt;
	/** memoized width of a SMALL string (words, short labels - not whole messages); avoids re-shaping per frame. */
	static int smallCapsWidth(Font f, String s) {
		long now = System.nanoTime(); // memo is dropped when the font changes or every 2 s
		if (f != scFont || now - scAt > 2_000_000_000L) { scFont = f; scAt = now; SC_WIDTH.clear(); }
		Integer w = SC_WIDTH.get(s);
		if (w == null) SC_WIDTH.put(s, w = f.width(toSmallCaps(s)));
		return w;
	}
	static void smallCaps(GuiGraphicsExtractor g, Font f, String s, int x, int y, int color, boolean shadow) {
		g.text(f, toSmallCaps(s), x, y, color, shadow);
	}

	private static HashMap<String, Module> BY_ID; private static int byIdSize;
	public static Module byId(String id) {
		// cached id map, rebuilt whenever ALL changes size
		if (BY_ID == null || byIdSize != ALL.size()) {
			HashMap<String, Module> m = new HashMap<>();
			for (Module x : ALL) m.putIfAbsent(x.id, x); // first wins, same as the linear scan
			byIdSize = ALL.size(); BY_ID = m;
		}
		Module hit = BY_ID.get(id);
		if (hit != null && hit.id.equals(id)) return hit;
		// cache miss: linear fallback, throws on a missing id
		for (Module m : ALL) if (m.id.equals(id)) return m;
		throw new IllegalArgumentException(id);
	}

	/** Non-throwing module lookup - a missing id is a typo, warned once at startup (see the DEFAULT_ON check). */
	static Module find(String id) {
		try { return byId(id); } catch (IllegalArgumentException e) { return null; }
	}

	/** Never throws: a missing module reads as off. */
	public static boolean pauseMenu() { try { return byId("pausemenu").active(); } catch (RuntimeException e) { return false; } }
	// never throws either (byId throws on a missing id)
	public static boolean titleScreen() { try { return byId("titlescreen").active(); } catch (RuntimeException e) { return false; } }
	public static boolean compassOn() { return byId("compass").active(); }
	public static void setCompass(boolean on) { byId("compass").enabled = on; save(); }

	/** Writes noway-modules.json: the categories and every module with its id, texts, state and category. */
	static void writeCatalog() {
		try {
			JsonObject root = new JsonObject();
			root.addProperty("", 1);
			root.addProperty("mod", FabricLoader.getInstance().getModContainer("noway")
					.map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse(""));
			JsonArray cats = new JsonArray();
			for (String c : CATEGORIES) {
				if (c.equals("All")) continue; // catalog the real sidebar groups only
				JsonObject o = new JsonObject();
				o.addProperty("", c.toLowerCase(java.util.Locale.ROOT));
				o.addProperty("name", c);
				cats.add(o);
			}
			root.add("cats", cats);
			JsonArray mods = new JsonArray();
			for (Module m : ALL) {
				JsonObject o = new JsonObject();
				String cat = category(m);
				String kind = forcedKind(m.id);
				o.addProperty("", m.id);
				o.addProperty("name", m.name);
				o.addProperty("desc", m.desc);
				o.addProperty("", cat == null ? null : cat.toLowerCase(java.util.Locale.ROOT));
				o.addProperty("group", m.parent == null ? null : m.parent.id);
				o.addProperty("", m.defOn);
				o.addProperty("", m.enabled || "always".equals(kind));
				o.addProperty("plus", m.plus);
				o.addProperty("isNew", m.isNew);
				o.addProperty("forced", kind);
				mods.add(o);
			}
			root.add("modules", mods);
			// write to a temp file and move it over, so readers never see a half-written file
			java.nio.file.Path out = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("noway-modules.json");
			java.nio.file.Path tmp = out.resolveSibling("noway-modules.json.tmp");
			java.nio.file.Files.writeString(tmp,
					new com.google.gson.GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(root));
			try {
				java.nio.file.Files.move(tmp, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
						java.nio.file.StandardCopyOption.ATOMIC_MOVE);
			} catch (java.nio.file.AtomicMoveNotSupportedException x) { // atomic move unsupported: plain replace
				java.nio.file.Files.move(tmp, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			org.slf4j.LoggerFactory.getLogger("Noway").warn("[Noway] noway-modules.json not written: {}", e.toString());
		}
	}
}
