/*
 * Handles text commands that drive the chat window screens and data without the mouse. dev splits
 * off the first word, matches it against the known commands and returns true only when it handled
 * one, so the caller can try other commands on false. The wizard commands forward to methods of
 * the ChatWizardScreen that is currently open and do nothing else if another screen is showing.
 * chatdel remembers the last window in delWin while opening its delete dialog, and chatdelok later
 * confirms that dialog, using delWin only when the dialog offers no confirm method. The remaining
 * commands clear every window, log all windows and tabs, or open the game chat.
 */
package com.fenrelix.client;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Dev-tunnel commands for the wizard, the delete dialog and the chat windows.
 *  The wizard commands act on the wizard screen that is already open. */
final class ChatWizardDev {
    private ChatWizardDev() {}
    private static final Logger LOG = LoggerFactory.getLogger("Noway");
    /** The window the last chatdel opened a dialog for; chatdelok removes that one
     *  directly when the dialog has no confirm method. */
    private static ChatWindows.Win delWin;

    /** @return true if the command was one of these dev commands */
    static boolean dev(Minecraft mc, String c) {
        String t = c.trim();
        // Splits at most once on whitespace: "chatwizname  My Win" gives p[0] "chatwizname" and
        // rest "My Win". An empty command yields p[0] "", which no case matches.
        String[] p = t.split("\\s+", 2);
        String rest = p.length > 1 ? p[1].trim() : "";
        switch (p[0]) {
            case "chatwiz" -> {
                ChatWindows.Win target = null;
                // Only the exact argument "tab" targets a window (the first one); anything else
                // leaves target null, which the wizard treats as a new window.
                if (rest.equals("tab")) {
                    if (ChatWindows.WINS.isEmpty()) { LOG.warn("[Noway] dev chatwiz tab: no window"); return true; }
                    target = ChatWindows.WINS.get(0);
                }
                mc.setScreen(new ChatWizardScreen(mc.screen, target));
                LOG.info("[Noway] dev chatwiz {}", target == null ? "new window" : "tab in " + target.name);
                return true;
            }
            case "chatwizpick", "chatwizvalue", "chatwiznext", "chatwizname", "chatwizcolor",
                 "chatwizsound", "chatwizmain", "chatwizcreate" -> {
                // The pattern variable s is the open wizard; the dev methods below act on its
                // current step.
                if (!(mc.screen instanceof ChatWizardScreen s)) {
                    LOG.warn("[Noway] dev {}: the wizard is not open ({})", p[0],
                            mc.screen == null ? "no screen" : mc.screen.getClass().getSimpleName());
                    return true;
                }
                switch (p[0]) {
                    case "chatwizpick" -> s.devPick(rest);
                    case "chatwizvalue" -> s.devValue(rest);
                    case "chatwiznext" -> s.devNext();
                    case "chatwizname" -> s.devName(rest);
                    // "#FF7AC8" loses its '#', is read as hex and masked to 24 bits; an empty
                    // argument or "none" means no colour (-1).
                    case "chatwizcolor" -> s.devColor(rest.isEmpty() || rest.equals("none") ? -1
                            : Integer.parseInt(rest.replace("#", ""), 16) & 0xFFFFFF);
                    case "chatwizsound" -> s.devSound(rest.equals("off") ? "" : rest);
                    // Any argument other than "off", including none at all, turns "also show in
                    // main chat" on.
                    case "chatwizmain" -> s.devAlsoMain(!rest.equals("off"));
                    default -> s.devCreate();
                }
                // devNext or devCreate may have closed or replaced the wizard, so the step is read
                // again and logged as 0 once it is gone.
                LOG.info("[Noway] dev {} {} -> step {}", p[0], rest,
                        mc.screen instanceof ChatWizardScreen w ? w.step() : 0);
                return true;
            }
            case "chatdel" -> {
                if (ChatWindows.WINS.isEmpty()) { LOG.warn("[Noway] dev chatdel: no window"); return true; }
                // Always the last window in the list, which chatdelok later falls back to.
                delWin = ChatWindows.WINS.get(ChatWindows.WINS.size() - 1);
                mc.setScreen(new ChatDeleteScreen(mc.screen, delWin));
                LOG.info("[Noway] dev chatdel {}", delWin.name);
                return true;
            }
            case "chatdelok" -> { confirmDelete(mc); return true; }
            // Removes every window at once with no dialog, then saves the empty list.
            case "chatwinclear" -> {
                int n = ChatWindows.WINS.size();
                ChatWindows.WINS.clear();
                ChatWindows.save();
                LOG.info("[Noway] dev chatwinclear: {} windows removed", n);
                return true;
            }
            case "chatwinlog" -> { log(); return true; }
            case "openchat" -> {
                mc.setScreen(new ChatScreen("", false));
                return true;
            }
        }
        // Unknown command: false lets the caller handle it elsewhere.
        return false;
    }

    private static void confirmDelete(Minecraft mc) {
        if (!(mc.screen instanceof ChatDeleteScreen s)) {
            LOG.warn("[Noway] dev chatdelok: the delete dialog is not open");
            return;
        }
        // Prefer a confirm method of the dialog itself; only if none exists does the
        // tunnel remove the window directly and say so.
        for (String name : new String[]{"devConfirm", "devDelete", "confirm"}) {
            // getMethod only finds public methods with no parameters. The first name found is
            // used, and a failure inside it is logged and ends the attempt without trying later
            // names or the direct removal.
            try {
                Method m = s.getClass().getMethod(name);
                m.invoke(s);
                LOG.info("[Noway] dev chatdelok via {}: {} windows left", name, ChatWindows.WINS.size());
                return;
            } catch (NoSuchMethodException ignored) {
                // try the next name
            } catch (Exception e) {
                LOG.warn("[Noway] dev chatdelok: {} failed", name, e);
                return;
            }
        }
        // delWin is null until a chatdel has run, so removed can be false; the save and closing
        // the dialog happen either way.
        boolean removed = delWin != null && ChatWindows.WINS.remove(delWin);
        ChatWindows.save();
        mc.setScreen(null);
        LOG.info("[Noway] dev chatdelok (no confirm method, removed directly: {}): {} windows left",
                removed, ChatWindows.WINS.size());
    }

    private static void log() {
        LOG.info("[Noway] dev chatwinlog: {} windows, {} messages, chatwin active {}",
                ChatWindows.WINS.size(), ChatWindows.MSGS.size(), Modules.byId("chatwin").active());
        for (int i = 0; i < ChatWindows.WINS.size(); i++) {
            var w = ChatWindows.WINS.get(i);
            LOG.info("[Noway] dev chatwinlog window {} '{}' show={} tabs={} active={}",
                    i, w.name, w.show, w.tabList.size(), w.active);
            for (var t : w.tabList) {
                int n = 0;
                // Counts, for each tab, how many stored messages ChatWindows.matches accepts; the
                // colour is printed as six hex digits, or "none" when it is negative.
                for (var m : ChatWindows.MSGS) if (ChatWindows.matches(t, m)) n++;
                LOG.info("[Noway] dev chatwinlog   tab '{}' include='{}' exclude='{}' color={} sound='{}' alsoMain={} matches={}",
                        t.name, t.include, t.exclude,
                        t.color < 0 ? "none" : String.format("%06x", t.color),
                        t.sound, t.alsoMain, n);
            }
        }
    }
}
