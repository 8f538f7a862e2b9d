package com.fenrelix.client;

import com.fenrelix.client.mixin.ChatComponentAccessor;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;

/**
 * Long chat history (500-10000 messages) plus "keep on leave" - the chat need not lose its
 * contents when you change servers.
 */
public final class ChatHistory {
	private ChatHistory() {}

	// the limit choice picks one of these line counts
	private static final int[] STEPS = {500, 1000, 5000, 10000};
	private static String server = null;      // last server name we connected to
	private static String leftName = null;    // remembered when we detach
	private static String leftAt = null;      // HH:MM of that detach, for the divider label
	private static int lastLimit = -1;        // to catch the limit shrinking under us

	private static Modules.Module mod;

	static Modules.Module module() {
		if (mod == null) mod = Modules.byId("chathistory");
		return mod;
	}

	private static int steps() {
		// Clamped to 0..3, so a saved choice outside the table cannot index past STEPS.
		return STEPS[Math.max(0, Math.min(STEPS.length - 1, module().choice("Messages")))];
	}

	/** vanilla keeps 100 - grown while the module is active */
	public static int limit() {
		return module().active() ? steps() : 100;
	}

	/** total buffer size: the chosen step while active, 1000 otherwise */
	public static int windowLimit() {
		// Unlike limit(), the inactive fallback here is 1000, not 100.
		return module().active() ? steps() : 1000;
	}

	public static boolean keepOnLeave() {
		return module().active() && module().flag("keep");
	}

	/** remember the server we're leaving and when */
	public static void left() {
		// Falls back to "server" when no join was seen before this leave.
		leftName = server != null ? server : "server";
		java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("HH:mm");
		leftAt = java.time.LocalTime.now().format(f);
	}

	static void joined(Minecraft mc) {
		String name = mc.isSingleplayer() || mc.getCurrentServer() == null
				? "Singleplayer" : mc.getCurrentServer().name;
		try {
			// No divider goes into an empty chat, so a first join or a cleared history shows no
			// stray separator.
			if (leftName != null && module().active() && module().flag("divider")
					&& !((ChatComponentAccessor) mc.gui.getChat()).noway$all().isEmpty()) {
				mc.gui.getChat().addClientSystemMessage(Component.literal(
						"── left " + leftName + " · " + leftAt + " ──").withStyle(ChatFormatting.DARK_GRAY));
			}
		} catch (Exception ignored) {}
		// Cleared so each leave produces at most one divider.
		leftName = null;
		server = name;
		// forget stacked duplicates from the previous server
		StackDupes.reset();
	}

	/** simulate leaving and rejoining */
	static void devLeave(Minecraft mc) { left(); joined(mc); }

	/** catch the limit shrinking under us */
	static void tick(Minecraft mc) {
		// one-time carry-over of the old history settings
		migrate();
		int l = limit();
		// Only a shrink trims. The first tick just records the limit, because lastLimit starts at
		// -1.
		if (lastLimit >= 0 && l < lastLimit) trim(mc, l);
		lastLimit = l;
	}

	private static void trim(Minecraft mc, int l) {
		try {
			ChatComponentAccessor acc = (ChatComponentAccessor) mc.gui.getChat();
			java.util.List<GuiMessage> all = acc.noway$all();
			java.util.List<GuiMessage.Line> lines = acc.noway$trimmed();
			while (all.size() > l) all.removeLast();
			while (lines.size() > l) lines.removeLast();
			// A scroll offset past the last remaining line would point at nothing, so it resets to
			// the bottom.
			if (acc.noway$scroll() > Math.max(0, lines.size() - 1))
				acc.noway$setScroll(0);
		} catch (Exception ignored) {}
		// a tab window is its own bounded copy - vanilla's trim can't see it
		ChatWindows.trim();
	}

	/** one-time: move the old history length and keep flag into the module's options */
	private static void migrate() {
		if (ChatWindows.historyMigrated) return;
		ChatWindows.historyMigrated = true;
		if (ChatWindows.hadHistoryKeys) {
			Modules.Module m = module();
			// snap the old length to the smallest step that holds it, else the largest
			int len = ChatWindows.historyLength; int step = 3;
			for (int i = 0; i < STEPS.length; i++) if (len <= STEPS[i]) { step = i; break; }
			m.o.choices.put("Messages", step);
			m.o.flags.put("keep", ChatWindows.keepHistory);
			Modules.save();
		}
		// Saved even without old keys, so the migrated flag persists and this runs only once.
		ChatWindows.save();
	}
}
