package com.fenrelix.client;

import com.fenrelix.client.mixin.ChatComponentAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.util.Mth;

/** Resolves a chat pixel to the message under it - floating tab-window lines first, the
 *  main chat only when no window owns the pixel. */
public final class ChatHit {
    private ChatHit() {}

    /** screen bounds of one chat message, whichever surface is showing it */
    public record Hit(ChatWindows.Msg msg, GuiMessage gm, ChatWindows.Win win,
                      int x, int y, int w, int h, int firstY, int lineH) {}

    /** topmost chat message under (mx, my) - windows before main chat */
    public static Hit at(Minecraft mc, double mx, double my) {
        Hit h = window(mx, my);
        return h != null ? h : vanilla(mc, mx, my);
    }

    private static Hit window(double mx, double my) {
        if (!Modules.byId("chatwin").active()) return null;
        java.util.List<ChatWindows.Hit> hits = ChatWindows.HITS;
        // Walked newest-first, so the row drawn last, which is on top, wins an overlap.
        for (int i = hits.size() - 1; i >= 0; i--) {
            ChatWindows.Hit h = hits.get(i);
            if (mx < h.rowX() || mx >= h.rowX() + h.rowW()) continue;
            // The vertical band is shifted up one pixel, matching the top - 1 used in the returned
            // Hit.
            if (my < h.sy() - 1 || my >= h.sy() + h.sh() - 1) continue;
            // grow the box over the whole message so a click anywhere on a wrapped
            // block targets the same message
            int top = h.sy(), bottom = h.sy() + h.sh();
            // Rows belong to the same message only when both the window and the message record are
            // the same instance.
            for (ChatWindows.Hit o : hits) if (o.win() == h.win() && o.msg() == h.msg()) {
                top = Math.min(top, o.sy()); bottom = Math.max(bottom, o.sy() + o.sh());
            }
            return new Hit(h.msg(), null, h.win(), h.rowX(), top - 1, h.rowW(), bottom - top, top - 1, h.sh());
        }
        return null;
    }

    /** vanilla chat's hover box in gui pixels: x, bottom y, width, line height */
    static double[] vanillaBox(Minecraft mc) {
        ChatComponentAccessor a = (ChatComponentAccessor) mc.gui.getChat();
        double s = a.noway$scale();
        int guiH = mc.getWindow().getGuiScaledHeight();
        // Keeps 40 gui pixels free at the bottom, in chat-local units. At guiH 240 and scale 0.5
        // this gives 400 local, which is 200 gui once scaled back.
        int bottomLocal = Mth.floor((float) (guiH - 40) / (float) s);
        int wLocal = Mth.ceil(a.noway$width() / (float) s);
        double vx = ChatWindows.vx, vy = ChatWindows.vy;
        // All four values are gui pixels. The width gets 12 local pixels of padding before
        // scaling.
        return new double[]{vx, vy + bottomLocal * s, (wLocal + 12) * s, a.noway$lineHeight() * s};
    }

    /** the main chat message under the pixel */
    private static Hit vanilla(Minecraft mc, double mx, double my) {
        if (mc.gui == null || ChatSearch.active()) return null;
        ChatComponent chat = mc.gui.getChat();
        ChatComponentAccessor a = (ChatComponentAccessor) chat;
        java.util.List<GuiMessage.Line> tr = a.noway$trimmed();
        if (tr.isEmpty()) return null;
        double[] b = vanillaBox(mc);
        if (mx < b[0] || mx >= b[0] + b[2]) return null;
        // k counts lines upward from the bottom. With bottom 200, line height 9 and my 190,
        // floor(10 / 9) = 1, the second visible line.
        int k = (int) Math.floor((b[1] - my) / b[3]);
        int scroll = a.noway$scroll();
        int visible = Math.min(tr.size() - scroll, chat.getLinesPerPage());
        if (k < 0 || k >= visible) return null;
        GuiMessage gm = McCompat.parent(tr.get(k + scroll));
        int lo = k + scroll, hi = k + scroll;
        while (lo - 1 >= 0 && McCompat.parent(tr.get(lo - 1)) == gm) lo--;
        while (hi + 1 < tr.size() && McCompat.parent(tr.get(hi + 1)) == gm) hi++;
        int vb = Math.max(lo - scroll, 0), vt = Math.min(hi - scroll, visible - 1);
        int top = (int) Math.floor(b[1] - (vt + 1) * b[3]);
        int bottom = (int) Math.ceil(b[1] - vb * b[3]);
        return new Hit(msgOf(gm), gm, null, (int) b[0], top, (int) Math.ceil(b[2]), bottom - top, top, (int) Math.round(b[3]));
    }

    /** the windows' record for a main-chat message: same component = same record; a message
     *  vanilla holds alone gets a transient record */
    static ChatWindows.Msg msgOf(GuiMessage gm) {
        java.util.List<ChatWindows.Msg> l = ChatWindows.MSGS;
        // Matched by component identity, newest first.
        for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).c() == gm.content()) return l.get(i);
        String plain = gm.content().getString();
        ChatSender.Who who; try { who = ChatSender.of(plain); } catch (RuntimeException e) { who = null; }
        // This record is built on each call and never stored in MSGS.
        return new ChatWindows.Msg(gm.content(), plain, 0L,
            who == null ? null : who.id(), who == null ? null : who.name(), gm.content(), 1);
    }

    /** visible-line bounds of this message inside vanilla chat;
     *  null when none of it is on screen */
    static int[] rectOf(Minecraft mc, GuiMessage gm) {
        if (gm == null) return null;
        ChatComponent chat = mc.gui.getChat();
        ChatComponentAccessor a = (ChatComponentAccessor) chat;
        java.util.List<GuiMessage.Line> tr = a.noway$trimmed();
        int scroll = a.noway$scroll();
        int end = Math.min(tr.size(), scroll + chat.getLinesPerPage());
        int lo = -1, hi = -1;
        // Only on-screen lines are scanned, so a message partly scrolled away gets just its
        // visible part.
        for (int i = Math.max(0, scroll); i < end; i++)
            if (McCompat.parent(tr.get(i)) == gm) { if (lo < 0) lo = i; hi = i; }
        if (lo < 0) return null;
        double[] b = vanillaBox(mc);
        int top = (int) Math.floor(b[1] - ((hi - scroll + 1) * b[3]));
        int bottom = (int) Math.ceil(b[1] - ((lo - scroll) * b[3]));
        return new int[]{(int) b[0], top, (int) Math.ceil(b[2]), bottom - top};
    }

    /** vanilla's GuiMessage twin of a windows Msg (the inverse of msgOf);
     *  null once vanilla has trimmed the message away */
    static GuiMessage guiOf(Minecraft mc, ChatWindows.Msg m) {
        // Identity match on the component, the same link msgOf follows the other way.
        for (GuiMessage gm : ((ChatComponentAccessor) mc.gui.getChat()).noway$all())
            if (gm.content() == m.c()) return gm;
        return null;
    }
}
