/*
 * Builds the chat tab: new chat modules are added with their options, and some existing top-level
 * modules are moved into it by id. init hooks the join event and, for each chat screen as it
 * finishes setting up, its click, scroll, key, render and close events. Input hooks chain the chat
 * tools with short-circuit OR, so the first tool that claims an event stops the later ones and
 * cancels the screen's own handling. tick forwards to the chat modules, and dev runs test
 * commands.
 */
package com.fenrelix.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;

import org.slf4j.LoggerFactory;

// Pack D: chat modules. Registration, setup, ticking and dev commands live here.
final class PackD {
    private PackD() {}

    /**
     * Every module added here lands in the chat tab, is flagged as new and gets the category label
     * "Chat", whatever its section.
     */
    private static void add(Modules.Module m, String section) {
        Modules.ALL.add(m.in("chat").section(section).isNew());
        Modules.cat(m.id, "Chat");
    }

    // Moves an existing top-level module into the chat tab under the given section.
    private static void attach(String id, String section) {
        // Only the first top-level module with that id is moved; an unknown id leaves everything
        // unchanged.
        for (Modules.Module m : Modules.ALL)
            if (m.id.equals(id) && m.parent == null) { m.in("chat").section(section); return; }
    }

    static void register() {
        attach("chatwin", "APPEARANCE");
        // The number after a choice label is the starting index into its options, the kind of
        // value dchoice writes, so Position starts at BEFORE NAME and Speed below at NORMAL.
        add(new Modules.Module("chatheads", "Chat Heads",
            "Player heads next to their chat messages", true)
            .choice("Position", 0, "BEFORE NAME", "LINE START")
            .flag("hat", true, "Hat layer"), "APPEARANCE");
        add(new Modules.Module("smoothchat", "Smooth Chat",
            "New chat messages slide and fade in", true)
            .choice("Speed", 1, "FAST", "NORMAL", "SLOW")
            .flag("fadein", true, "Fade in")
            .flag("inputbar", true, "Input bar slides in"), "APPEARANCE");
        attach("highlights", "MESSAGES");
        add(new Modules.Module("stackdupes", "Stack Duplicates",
            "Repeated chat messages show once with a counter", false)
            .choice("Compare last", 1, "1", "5", "10", "25")
            .flag("bottom", false, "Move to bottom")
            .flag("own", true, "Stack own messages"), "MESSAGES");
        add(new Modules.Module("chathistory", "Longer History",
            "Keep more chat messages to scroll back to, even after leaving a server", true)
            .choice("Messages", 1, "500", "1K", "5K", "10K")
            .flag("keep", false, "Keep when leaving")
            .flag("divider", true, "Server divider"), "MESSAGES");
        add(new Modules.Module("chatsearch", "Chat Search",
            "Find any message in your chat (Ctrl+F)", true)
            .flag("icon", true, "Show search icon"), "TOOLS");
        attach("chatcopy", "TOOLS");
        add(new Modules.Module("msgmenu", "Message Menu",
            "Hover a message and click the dots for quick actions", true)
            .choice("Msg command", 0, "/msg", "/tell", "/w", "/r")
            .flag("dots", true, "Show dots")
            .flag("rightclick", false, "Right click opens the menu"), "TOOLS");
        // The -1 passed for the key is the same value dkey falls back to when its number does not
        // parse.
        add(new Modules.Module("peekchat", "Peek Chat",
            "Hold a key to see the full chat while playing", false)
            .key("Peek key", -1)
            .flag("toggle", false, "Toggle instead of hold")
            .flag("scroll", true, "Scroll while peeking"), "TOOLS");
        add(new Modules.Module("textselect", "Text Selection",
            "Drag over chat messages to select and copy text", true)
            .flag("popup", true, "Show actions")
            .flag("autocopy", false, "Copy on release")
            // Translucent fill (the alpha is baked in).
            .colorVal("Selection color", 1724435668), "TOOLS");
        attach("ignore", "TOOLS");
        add(ChatExtras.mentionModule(), "MESSAGES");
    }

    static void init() {
        // On each join, hand the session to the chat history and reset the chat animation.
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> mc.execute(() -> { ChatHistory.joined(mc); SmoothChat.reset(); }));
        // The chat screen's own input and overlays: selection, search, message menu, held-key copy, windows.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, hh) -> {
            // Only chat screens get the hooks, and they are registered on that screen instance.
            if (!(screen instanceof ChatScreen cs)) return;
            // Returning false cancels the click, so any tool that handles it blocks the screen's
            // default click. TextSelect is asked first and wins over search, message menu and
            // copy; ChatWindows is consulted only when the chatwin module is active, because &&
            // binds tighter than ||.
            ScreenMouseEvents.allowMouseClick(cs).register((sc, e) -> !(TextSelect.press(mc, cs, e.x(), e.y(), e.button())
                    || ChatSearch.click(mc, cs, e.x(), e.y(), e.button()) || MessageMenu.click(mc, cs, e.x(), e.y(), e.button())
                    || ChatCopy.click(mc, e.x(), e.y())
                    || Modules.byId("chatwin").active() && ChatWindows.mouseDown(mc, e.x(), e.y(), e.button())));
            ScreenMouseEvents.allowMouseScroll(cs).register((sc, x, y, dx, dy) -> {
                // Runs on every scroll and its result is ignored, so the menu sees the wheel but
                // never consumes it.
                MessageMenu.wheel();
                return !(ChatSearch.wheel(mc, dy) || Modules.byId("chatwin").active() && ChatWindows.wheel(mc, x, y, dy));
            });
            // Search gets keys before the message menu, and the menu before text selection; a
            // claimed key is kept from the chat screen.
            ScreenKeyboardEvents.allowKeyPress(cs).register((sc, e) ->
                    !(ChatSearch.key(mc, cs, e) || MessageMenu.key(e) || TextSelect.key(mc, e)));
            ScreenEvents.afterExtract(cs).register((sc, g, mx, my, dt) -> {
                // Overlays draw in this order, so later ones paint over earlier ones.
                TextSelect.render(g, mc, cs, mx, my);
                ChatSearch.render(g, mc, cs, mx, my);
                MessageMenu.render(g, mc, cs, mx, my);
                ChatCopy.render(g, mc, mx, my);
            });
            ScreenEvents.remove(cs).register(sc -> TextSelect.closed());
        });
    }

    static void tick(Minecraft mc) { ChatHistory.tick(mc); ChatPeek.tick(mc); ChatSearch.tick(mc); Highlights.tick(); }

    static boolean dev(Minecraft mc, String t) {
        // At most three parts, so p[2] keeps the rest of the line with its spaces: "dsay Alex hi
        // there" gives name Alex and text "hi there". dchatn with a bad count falls back to 3.
        String[] p = t.trim().split("\\s+", 3);
        switch (p[0]) {
            // `dchat [text]` — one client system message.
            case "dchat" -> mc.gui.getChat().addClientSystemMessage(net.minecraft.network.chat.Component.literal(t.trim().length() > 6 ? t.trim().substring(6) : "test"));
            // `dchatn N text` — N identical lines.
            case "dchatn" -> { int n = p.length > 1 ? parse(p[1], 3) : 3; String x = p.length > 2 ? p[2] : "same message"; for (int i = 0; i < n; i++) mc.gui.getChat().addClientSystemMessage(net.minecraft.network.chat.Component.literal(x)); }
            // `dsay Name text` — a client-side line in the <Name> text format.
            case "dsay" -> { String n = p.length > 1 ? p[1] : "Steve"; String m = p.length > 2 ? p[2] : "hello"; mc.gui.getChat().addClientSystemMessage(net.minecraft.network.chat.Component.literal("<" + n + "> " + m)); }
            // Any second word other than "off", or none, turns peeking on.
            case "dpeek" -> ChatPeek.dev(p.length < 2 || !p[1].equals("off"));
            // Split without a limit: "dchoice msgmenu Msg_command 3" turns the underscore into a
            // space and sets Msg command to 3, and a bad number sets 0.
            case "dchoice" -> { String[] q = t.trim().split("\\s+"); Modules.byId(q[1]).o.choices.put(q[2].replace('_', ' '), parse(q[3], 0)); }
            // Set a module's bind key (like dchoice, for binds a test needs).
            case "dkey" -> { String[] q = t.trim().split("\\s+"); Modules.byId(q[1]).o.key = parse(q[2], -1); }
            case "dleave" -> ChatHistory.devLeave(mc);
            // Drops "dsearch " (eight characters) and trims, so "dsearch  hello" searches "hello";
            // a bare "dsearch" searches the empty string.
            case "dsearch" -> ChatSearch.dev(mc, p.length > 1 ? t.trim().substring(8).trim() : "");
            // Highlights and TextSelect get the full token array, split without the three-part
            // limit.
            case "dhl" -> Highlights.dev(mc, t.trim().split("\\s+"));
            case "dmenu" -> MessageMenu.dev(mc);
            case "dselect" -> TextSelect.dev(mc, t.trim().split("\\s+"));
            // Prints stack info, history limit and peek state through an SLF4J logger named Noway.
            case "dchatlog" -> LoggerFactory.getLogger("Noway").info("[Noway] dev chat: stack={} history={} peek={}",
                    StackDupes.devInfo(), ChatHistory.limit(), ChatPeek.peeking());
            default -> { return false; }
        }
        return true;
    }

    /**
     * Returns def for anything parseInt rejects, so parse("x", 3) gives 3.
     */
    private static int parse(String s, int def) { try { return Integer.parseInt(s); } catch (Exception e) { return def; } }
}
