package com.fenrelix.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.fenrelix.client.mixin.ChatComponentAccessor;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * One server message through the whole incoming pipeline: ignore filters, the screenshot
 * prefix, copy decoration, highlights (which may swallow the message outright), nametag
 * visuals, dupe collapse, chat heads, the tab-window store, forwarding the line to vanilla,
 * and smooth-scroll bookkeeping.
 */
public final class ChatIncoming {
	private ChatIncoming() {}

	public static void handle(ChatComponent chat, Component c,
							  MessageSignature sig, GuiMessageSource src,
							  GuiMessageTag tag, Operation<Void> original) {
		try {
			// Ignored and filtered messages stop here, before the store, the dupe state or vanilla
			// ever sees them.
			if (ChatExtras.ignored(c)) return;
		} catch (Exception ignored) {}
		try {
			if (PackNC.filtered(c)) return;
		} catch (Exception ignored) {}
		// prefix the screenshot message, keeping the original component intact
		Component out = c;
		try {
			if (c.getContents() instanceof TranslatableContents tc
					&& tc.getKey().equals("screenshot.success"))
				out = Messages.format(Messages.TEXT.getOrDefault("prefix", ""), null).append(c);
		} catch (Exception ignored) {}
		// copy decoration
		try { out = ChatCopy.process(out); } catch (Exception ignored) {}
		// the mention marker goes in front, so the plain text and the copy see it at the start
		try { out = ChatExtras.mention(out, out.getString()); } catch (Exception ignored) {}
		// The plain text is taken after the prefix and copy decoration, so sender parsing,
		// highlights and dupe keys all see that text.
		String plain = out.getString();
		ChatSender.Who who = null;
		try { who = ChatSender.of(plain); } catch (Exception ignored) {}
		Highlights.Result hl = null;
		try { hl = Highlights.check(plain, who); } catch (Exception ignored) {}
		if (hl != null && hl.hide()) return; // hidden by highlights - no record, no plain chat
		try { out = NametagFxDraw.chat(out, plain, who); } catch (Exception ignored) {}
		// collapse repeats: at the bottom the old line is replaced by one with a counter,
		// scrolled up the existing entry is bumped in place
		String key = StackDupes.key(plain);
		Component base = out;
		int count = 1;
		boolean countUnread = true;
		try {
			StackDupes.Entry dup = StackDupes.find(chat, key, who);
			if (dup != null) {
				// While scrolled up, the existing entry is bumped and nothing new is stored or
				// shown.
				if (!StackDupes.bottom()) {
					StackDupes.bumpInPlace(chat, dup, plain);
					return;
				}
				// At the bottom, the repeat reuses the first occurrence's base. A third repeat
				// shows that base with counter(3), and the old line is removed first.
				count = dup.count + 1;
				base = dup.base;
				StackDupes.removeOld(chat, dup);
				out = base.copy().append(StackDupes.counter(count));
				countUnread = false; // a repeat is not new to the player
			}
		} catch (Exception ignored) {}
		// chat heads decorate every line that lands, tabs included
		Component shown = ChatHeads.decorate(out, plain, who);
		// always into the store (tab windows + the seen record), with the plain base alongside
		ChatWindows.Msg msg = ChatWindows.add(shown, plain, who, base, countUnread);
		if (hl != null && hl.color() != -1) Highlights.markWin(msg, hl.color());
		// when a tab window takes this message and not main chat, keep it out of main chat
		try { if (onlyInWindows(plain, who)) return; } catch (Exception ignored) {}
		original.call(shown, sig, src, tag);
		try {
			ChatComponentAccessor acc = (ChatComponentAccessor) chat;
			java.util.List<GuiMessage> all = acc.noway$all();
			// Vanilla puts the newest message at index 0. If that is not this component, nothing
			// landed and the bookkeeping is skipped.
			if (all.isEmpty() || all.get(0).content() != shown) return;
			GuiMessage gm = all.get(0);
			if (hl != null && hl.color() != -1) Highlights.markLine(gm, hl.color());
			StackDupes.record(gm, base, key, who, msg, count);
			int lines = 0;
			java.util.List<GuiMessage.Line> trimmed = acc.noway$trimmed();
			// Counts the leading trimmed lines that belong to this message, which are its wrapped
			// rows, for the smooth-scroll offset.
			for (int i = 0; i < trimmed.size() && McCompat.parent(trimmed.get(i)) == gm; i++) lines++;
			if (lines > 0) SmoothChat.arrived(gm, lines);
		} catch (Exception ignored) {}
	}

	/** true when a message would be visible in some open tab window but not main chat */
	private static boolean onlyInWindows(String plain, ChatSender.Who who) {
		if (!Modules.byId("chatwin").active()) return false;
		String name = who == null ? null : who.name();
		for (ChatWindows.Win w : ChatWindows.WINS) {
			if (!w.show) continue;
			for (ChatWindows.Tab t : w.tabList)
				if (!t.alsoMain && ChatWindows.matchesText(t, plain, name)) return true;
		}
		return false;
	}
}
