/*
 * Sends saved chat lines or commands when their bound key is pressed. The static block loads the
 * entries from the config file, and tick() polls every bound key each client tick. On a fresh
 * press with matching modifiers and server, it resolves placeholders with fill() and hands the
 * text to send(); save() writes the list back.
 */
package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
Saved messages or commands behind your own binds, sent on key press.
Binds and texts are stored in the config folder.
 */
final class AutoText {
	private AutoText() {
	}
	/**
	 * Modifier bit flags, combined with OR, so Ctrl+Alt is 5.
	 */
	static final int CTRL = 1, SHIFT = 2, ALT = 4;
	static final int MAX = 24;

	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-autotext.json");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	static final class Entry {
		int key = -1;
		int mods = 0;
		int cooldown = 2;
		String text = "";
		String server = ""; // substring of the join address, blank = everywhere
		/**
		 * Transient, so press state and last send time are not saved and start fresh each session.
		 */
		transient boolean down;
		transient long last;
	}

	static final List<Entry> ENTRIES = new ArrayList<>();

	static {
		// Null text or server from the file become empty so tick() can call isBlank() on them; any
		// read or parse failure leaves the list empty.
		try {
			if (Files.exists(FILE)) {
				List<Entry> l = GSON.fromJson(Files.readString(FILE), new TypeToken<List<Entry>>() {}.getType());
				if (l != null) for (Entry e : l) if (e != null) {
					if (e.text == null) e.text = "";
					if (e.server == null) e.server = "";
					ENTRIES.add(e);
				}
			}
		} catch (Exception ignored) {
		}
	}

	static void save() {
		try {
			// Overwrites the file with the whole list; a write failure is dropped silently.
			Files.writeString(FILE, GSON.toJson(ENTRIES));
		} catch (Exception ignored) {
		}
	}

	static Modules.Module module() {
		Modules.Module m = new Modules.Module("autotext", "Auto Text",
				"Send saved messages or commands with one key (gear = the list)", false)
				.isNew()
				.icon(net.minecraft.world.item.Items.WRITABLE_BOOK);
		m.custom = () -> {
			Minecraft mc = Minecraft.getInstance();
			mc.setScreen(new AutoTextScreen(mc.screen));
		};
		return m;
	}

	static void tick(Minecraft mc) {
		Modules.Module m = Modules.byId("autotext");
		boolean live = m != null && m.active() && mc.player != null && mc.screen == null && !ENTRIES.isEmpty();
		Window win = mc.getWindow();
		int mods = 0;
		if (live) {
			if (InputConstants.isKeyDown(win, GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.isKeyDown(win, GLFW.GLFW_KEY_RIGHT_CONTROL)) mods |= CTRL;
			if (InputConstants.isKeyDown(win, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(win, GLFW.GLFW_KEY_RIGHT_SHIFT)) mods |= SHIFT;
			if (InputConstants.isKeyDown(win, GLFW.GLFW_KEY_LEFT_ALT) || InputConstants.isKeyDown(win, GLFW.GLFW_KEY_RIGHT_ALT)) mods |= ALT;
		}
		long now = System.currentTimeMillis();
		for (Entry e : ENTRIES) {
			// Edge detection fires an entry once per press, and while not live its down flag is
			// cleared, so a key still held when a screen closes counts as a new press.
			boolean d = live && e.key > 0 && InputConstants.isKeyDown(win, e.key);
			boolean edge = d && !e.down;
			e.down = d;
			// Modifiers must match exactly, so holding Ctrl blocks a bind that has no modifiers.
			if (edge && e.mods == mods && !e.text.isBlank() && onServer(mc, e.server)) {
				// cooldown is in seconds; with cooldown 2 and the last send 500 ms ago, the
				// message shows (2000-500)/1000+1 = 2 s.
				if (now - e.last < e.cooldown * 1000L) {
					mc.gui.getChat().addClientSystemMessage(Component.literal("Auto Text: wait "
							+ ((e.cooldown * 1000L - (now - e.last)) / 1000 + 1) + " s")
							.withStyle(s -> s.withColor(0xAAAAAA)));
					continue;
				}
				e.last = now;
				send(mc, fill(mc, e.text));
			}
		}
	}

	private static boolean onServer(Minecraft mc, String server) {
		// Blank matches everywhere; otherwise the filter is a case-insensitive substring of the
		// address, and with no current server data it never matches.
		if (server == null || server.isBlank()) return true;
		net.minecraft.client.multiplayer.ServerData sd = mc.getCurrentServer();
		return sd != null && sd.ip != null
				&& sd.ip.toLowerCase(Locale.ROOT).contains(server.trim().toLowerCase(Locale.ROOT));
	}

	/** Leading slash sends as command (slash stripped), anything else as chat. */
	static void send(Minecraft mc, String text) { // package-visible for the dev command below
		if (mc.player == null) return;
		String t = text.trim();
		// Text is trimmed and cut to 256 characters before sending.
		if (t.length() > 256) t = t.substring(0, 256);
		if (t.startsWith("/")) mc.player.connection.sendCommand(t.substring(1));
		else mc.player.connection.sendChat(t);
	}

	/** Placeholders resolved at send time. */
	static String fill(Minecraft mc, String s) {
		// Without a '{' or a player the text is returned unchanged; {server} falls back to
		// singleplayer and {dim} is the path of the dimension id.
		if (mc.player == null || s.indexOf('{') < 0) return s;
		var p = mc.player.blockPosition();
		net.minecraft.client.multiplayer.ServerData sd = mc.getCurrentServer();
		String dim = mc.level == null ? "" : mc.level.dimension().identifier().getPath();
		return s.replace("{x}", "" + p.getX()).replace("{y}", "" + p.getY()).replace("{z}", "" + p.getZ())
				.replace("{coords}", p.getX() + " " + p.getY() + " " + p.getZ())
				.replace("{name}", mc.player.getName().getString())
				.replace("{server}", sd != null && sd.ip != null ? sd.ip : "singleplayer")
				.replace("{health}", "" + Math.round(mc.player.getHealth()))
				.replace("{dim}", dim);
	}

	static String keyName(Entry e) {
		if (e.key <= 0) return "none";
		StringBuilder b = new StringBuilder();
		if ((e.mods & CTRL) != 0) b.append("Ctrl+");
		if ((e.mods & SHIFT) != 0) b.append("Shift+");
		if ((e.mods & ALT) != 0) b.append("Alt+");
		// Prefix order is always Ctrl, Shift, Alt, then the key's display name.
		return b.append(InputConstants.Type.KEYSYM.getOrCreate(e.key).getDisplayName().getString()).toString();
	}

	/** Dev test hook: a number sends that entry, anything else is sent as the text itself. */
	static void dev(Minecraft mc, String arg) {
		try {
			// An out-of-range index sends nothing; non-numeric text is sent as typed after
			// placeholder filling.
			int i = Integer.parseInt(arg.trim());
			if (i >= 0 && i < ENTRIES.size()) send(mc, fill(mc, ENTRIES.get(i).text));
		} catch (NumberFormatException ignored) {
			if (!arg.isBlank()) send(mc, fill(mc, arg));
		}
	}
}
