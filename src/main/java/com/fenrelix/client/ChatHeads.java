package com.fenrelix.client;

/**
 * Player render heads inline in chat - an opt-in module.
 *
 * Each message from a known player gets a small skin render drawn in front of it, so a busy
 * chat shows at a glance who said what.
 */
public final class ChatHeads {
	private ChatHeads() {}

	private static Modules.Module mod;

	static Modules.Module module() {
		if (mod == null) mod = Modules.byId("chatheads");
		return mod;
	}

	/** Prepend each message with the sender's render head. Hats on or off per module flag. */
	public static net.minecraft.network.chat.Component decorate(net.minecraft.network.chat.Component c,
			String plain, ChatSender.Who who) {
		try {
			Modules.Module m = module();
			// An inactive module, an unknown sender, no connection or no matching player entry all
			// return the message unchanged.
			if (!m.active() || who == null) return c;
			net.minecraft.client.multiplayer.ClientPacketListener con =
					net.minecraft.client.Minecraft.getInstance().getConnection();
			if (con == null) return c;
			net.minecraft.client.multiplayer.PlayerInfo info =
					who.id() != null ? con.getPlayerInfo(who.id()) : null;
			if (info == null && who.name() != null) info = con.getPlayerInfoIgnoreCase(who.name());
			if (info == null) return c;
			net.minecraft.network.chat.Component head = net.minecraft.network.chat.Component.object(
					new net.minecraft.network.chat.contents.objects.PlayerSprite(
							net.minecraft.world.item.component.ResolvableProfile.createResolved(info.getProfile()),
							m.flag("hat")),
					net.minecraft.network.chat.Component.literal("☺"));
			// head goes before the name: splice it into the original component where
			// the sender name appears so every style survives untouched
			String name = info.getProfile().name();
			// Only choice 0 tries the splice; any other choice, or a failed split, puts the head
			// in front of the whole line.
			if (m.choice("Position") == 0 && name != null) {
				net.minecraft.network.chat.Component split = beforeName(c, plain, name, head);
				if (split != null) return split;
			}
			return net.minecraft.network.chat.Component.empty().append(head).append(" ").append(c);
		} catch (Exception e) { return c; }
	}

	/** Rebuild a component with the head spliced in just before the sender's name - only
	 *  leaf pieces are copied, each keeping its own style, so nothing else changes color.
	 *  Returns null when the name can't be found or the component can't be split there. */
	private static net.minecraft.network.chat.Component beforeName(
			net.minecraft.network.chat.Component c, String plain, String name,
			net.minecraft.network.chat.Component head) {
		// The name is matched case-insensitively against the folded plain text, and the index
		// found is later reused as a character offset into the component's own pieces.
		String folded = ChatSender.fold(plain).toLowerCase(java.util.Locale.ROOT);
		String n = name.toLowerCase(java.util.Locale.ROOT);
		int at = -1, from = 0;
		while (true) {
			int i = folded.indexOf(n, from);
			// Only matches starting within the first 80 characters count, so a name mentioned
			// later in the message body is not taken for the sender.
			if (i < 0 || i > 80) break;
			// Letters, digits and underscore count as name characters on both sides, so "bob" does
			// not match inside "bobby" or "x_bob".
			boolean l = i == 0 || !(Character.isLetterOrDigit(folded.charAt(i - 1)) || folded.charAt(i - 1) == '_');
			int e = i + n.length();
			boolean r = e >= folded.length() || !(Character.isLetterOrDigit(folded.charAt(e)) || folded.charAt(e) == '_');
			if (l && r) { at = i; break; }
			// Steps one character past the rejected match, so a valid later occurrence is still
			// found.
			from = i + 1;
		}
		if (at < 0) return null;
		if (at == 0) // name starts the message - head just leads it
			return net.minecraft.network.chat.Component.empty().append(head).append(" ").append(c);
		java.util.List<String> texts = new java.util.ArrayList<>();
		java.util.List<net.minecraft.network.chat.Style> styles = new java.util.ArrayList<>();
		c.visit((style, text) -> { texts.add(text); styles.add(style); return java.util.Optional.empty(); },
				net.minecraft.network.chat.Style.EMPTY);
		net.minecraft.network.chat.MutableComponent out = net.minecraft.network.chat.Component.empty();
		int pos = 0;
		boolean done = false;
		for (int k = 0; k < texts.size(); k++) {
			String t = texts.get(k);
			net.minecraft.network.chat.Style s = styles.get(k);
			// The cut uses the visited pieces' own lengths. With pieces "<", "Bob", "> hi" and at
			// = 1, the first piece (pos 0, length 1) is passed over, and the second gets cut = 0:
			// the head goes straight before "Bob" with no empty prefix.
			if (!done && pos + t.length() > at) {
				int cut = at - pos;
				if (cut > 0) out.append(net.minecraft.network.chat.Component.literal(t.substring(0, cut)).withStyle(s));
				out.append(head).append(" ");
				out.append(net.minecraft.network.chat.Component.literal(t.substring(cut)).withStyle(s));
				done = true;
			} else {
				out.append(net.minecraft.network.chat.Component.literal(t).withStyle(s));
			}
			pos += t.length();
		}
		// Null when at lies past the end of all visited text, so the caller falls back to leading
		// with the head.
		return done ? out : null;
	}
}
