package com.fenrelix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.ChatVisiblity;

/** PeekChat—hold a key to read the whole chat log, without waiting for the timer. */
public final class ChatPeek {
    private ChatPeek() {}

    private static boolean was;
    private static boolean toggled;
    private static boolean showing;
    private static boolean devOn;
    private static Modules.Module mod;

    static Modules.Module module() {
        // Looked up once, then cached.
        if (mod == null) mod = Modules.byId("peekchat");
        return mod;
    }

    public static boolean peeking() { return showing; }

    /** Mouse wheel scrolls the enlarged log while it's open. */
    public static boolean scrolls() { return showing && module().flag("scroll"); }

    static void tick(Minecraft mc) {
        Modules.Module m = module();
        int key = m.o.key;
        boolean free = mc.player != null && mc.screen == null;
        // key < 0 means unbound. The key is read only in a world with no screen open.
        boolean down = free && key >= 0 && InputConstants.isKeyDown(mc.getWindow(), key);
        // Only the press transition counts, so a held key does not repeat.
        boolean edge = down && !was;
        was = down;
        boolean on = m.active() && key >= 0;
        // A key press flips the module unless it is locked or forced.
        if (edge && !m.locked() && Modules.forced(m.id) == null) m.enabled = !m.enabled;
        if (!on) toggled = false;              // inactive or unbound: no toggle state
        else if (m.flag("toggle")) {           // press to open and leave open; press again to close
            if (edge) toggled = !toggled;
        } else toggled = false;
        // Dev mode needs only a player and ignores the key, the HUD and chat visibility.
        boolean now = (devOn && mc.player != null)
                || (on && free && !mc.options.hideGui
                    && mc.options.chatVisibility().get() != ChatVisiblity.HIDDEN
                    && (m.flag("toggle") ? toggled : down));
        // On close, the main chat and every window go back to their newest lines.
        if (showing && !now) {
            mc.gui.getChat().resetChatScroll();
            ChatWindows.resetScroll();
        }
        showing = now;
    }

    /** Dev panel: keeps the log open while in a world. */
    static void dev(boolean on) { devOn = on; }

    /** Wheel over the open log: vanilla scroll for the main chat, matched
     *  scroll for every chat window. */
    public static void scroll(Minecraft mc, double dy) {
        // Only the sign of dy is used, giving a fixed 3 lines per notch.
        int d = dy > 0 ? 3 : -3;
        mc.gui.getChat().scrollChat(d);
        for (ChatWindows.Win w : ChatWindows.WINS) {
            // Kept within 0..MSGS.size().
            w.scroll = Math.max(0, Math.min(ChatWindows.MSGS.size(), w.scroll + d));
        }
    }
}
