/*
 * Lets the player copy chat lines by clicking while a chosen key is held, and rewrites incoming
 * chat so codes and commands inside it become clickable. click finds the line under the cursor
 * through ChatHit, then takes either the plain text (textOf) or a rebuilt code string (codesOf,
 * used when Shift is also held) and puts it into the chat input or the clipboard. render reads the
 * flashRect and flashAt that click sets to draw a fading flash, then a hover highlight and tip
 * while the key is held. process is a separate filter pass that splits each styled run into tokens
 * and attaches copy or suggest click events. Every setting is read through module(), which caches
 * the lookup.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.lwjgl.glfw.GLFW;

/** Copy chat lines and clickable codes while a key is held. */
public final class ChatCopy {
    private ChatCopy() {}

    /**
     * Stays null until module() first runs; after that the cached module is reused, so
     * Modules.byId is only called while this is null.
     */
    private static Modules.Module mod;

    /** The "chatcopy" module, looked up on first use. */
    static Modules.Module module() {
        if (mod == null) {
            mod = Modules.byId("chatcopy");
        }
        return mod;
    }

    public static boolean on() { return module().active(); }

    /**
     * KEYS and KEY_NAMES are both indexed by keyIdx, so they must keep the same length and order.
     */
    private static final int[] KEYS = {GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_ALT};
    private static final String[] KEY_NAMES = {"", ""};

    private static int keyIdx() {
        // Clamps the stored "Copy key" choice into the index range of KEYS, so a stale setting
        // cannot throw; with two keys a choice of 5 gives 1 and a choice of -1 gives 0.
        return Math.max(0, Math.min(KEYS.length - 1, module().choice("Copy key")));
    }
    static String keyName() { return KEY_NAMES[keyIdx()]; }

    static boolean held(Minecraft mc) {
        // The module must be active as well as the key down, so holding the key does nothing while
        // the module is off.
        return on() && InputConstants.isKeyDown(mc.getWindow(), KEYS[keyIdx()]);
    }

    private static boolean shift(Minecraft mc) {
        // Either Shift key counts; Shift switches both the copy and the tip to the colour-code
        // form.
        return InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /** Length of the mention marker at the line's start (0 if absent). */
    private static int markerLen(String plain) {
        try {
            // Builds the marker the same way ChatExtras.mention prepends it, so its length matches
            // what was put in front of the line; any failure while formatting is treated as no
            // marker.
            String mk = Messages.format(Messages.TEXT.getOrDefault("mention", ""), null).getString();
            // An empty marker is never cut, whatever the line starts with.
            return (!mk.isEmpty() && plain.startsWith(mk)) ? mk.length() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The line as plain text, without the mention marker. */
    public static String textOf(ChatWindows.Msg m) {
        String p = m.plain();
        // The marker is removed by length from the front, then surrounding whitespace is stripped.
        return p.substring(markerLen(p)).strip();
    }

    /** The line as Minecraft chat codes. */
    public static String codesOf(ChatWindows.Msg m) {
        StringBuilder b = new StringBuilder();
        // Single-element arrays let the lambda change state across runs. skip counts the marker
        // characters still to drop, because the marker can span several styled runs.
        final int[] skip = {markerLen(m.plain())};
        final Style[] last = {null};
        m.base().visit((style, text) -> {
            String t = text;
            if (skip[0] > 0) {
                // With a 3-character marker and first runs of length 2 and 5, the first run is
                // dropped entirely (skip goes from 3 to 1) and the second loses one character
                // (skip reaches 0).
                int n = Math.min(skip[0], t.length());
                t = t.substring(n);
                skip[0] -= n;
            }
            // A run that skipping emptied adds neither codes nor text.
            if (t.isEmpty()) return java.util.Optional.empty();
            // A style prefix is written only when the style differs from the previous run's, so
            // neighbouring runs with an equal style share one prefix.
            if (!style.equals(last[0])) {
                b.append(codes(style));
                last[0] = style;
            }
            // Escape literal ampersands, or the codes would be garbled on paste.
            b.append(t.replace("&", "&&").replace("", ""));
            return java.util.Optional.empty();
        }, Style.EMPTY);
        String out = b.toString().strip();
        return out.startsWith("") ? out.substring(2) : out;
    }

    private static String codes(Style s) {
        StringBuilder b = new StringBuilder("");
        TextColor c = s.getColor();
        if (c != null) {
            ChatFormatting named = null;
            // Linear search over all ChatFormatting values; the first colour entry whose integer
            // colour equals the style's RGB wins.
            for (ChatFormatting f : ChatFormatting.values()) {
                if (f.isColor() && f.getColor() != null && f.getColor() == c.getValue()) {
                    named = f;
                    break;
                }
            }
            // Drops whatever the builder started with, so when a colour is set the colour code
            // leads the prefix.
            b.setLength(0);
            // The mask keeps only the 24 RGB bits of the colour value.
            b.append(named != null ? "&" + named.getChar() : String.format("", c.getValue() & 0xffffff));
        }
        if (s.isBold()) b.append("");
        if (s.isItalic()) b.append("");
        if (s.isUnderlined()) b.append("");
        if (s.isStrikethrough()) b.append("");
        if (s.isObfuscated()) b.append("");
        return b.toString();
    }

    /** A held-copy click. Returns true when it was ours (the vanilla click is swallowed). */
    public static boolean click(Minecraft mc, double mx, double my) {
        // Returning false lets the normal click go through when the key is not held or no chat
        // line is under the cursor.
        if (!held(mc)) return false;
        ChatHit.Hit h = ChatHit.at(mc, mx, my);
        if (h == null) return false;
        String text = shift(mc) ? codesOf(h.msg()) : textOf(h.msg());
        // A blank result still counts as handled, so the click is swallowed even though nothing is
        // copied.
        if (text.isBlank()) return true;
        // With the "insert" flag on and the chat screen open, the text goes into the input box
        // instead of the clipboard, and the "Copied" confirmation is not shown.
        if (module().flag("insert") && mc.screen instanceof net.minecraft.client.gui.screens.ChatScreen cs)
            cs.insertText(text, false);
        else {
            mc.keyboardHandler.setClipboard(text);
            copied(text);
        }
        // Records the hit line's rectangle and the time for the flash that render draws.
        flashRect = new int[] {h.x(), h.y(), h.w(), h.h()};
        flashAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Written by click and read by render; null until the first successful copy.
     */
    private static int[] flashRect;
    private static long flashAt;

    /** While the key is held: highlight the line under the cursor and show a tip. */
    public static void render(GuiGraphicsExtractor g, Minecraft mc, int mx, int my) {
        // Fading flash over the line that was just copied.
        long since = System.currentTimeMillis() - flashAt;
        // The flash lasts 450 ms, with alpha falling linearly from 70: at 225 ms, a = round(70 *
        // 0.5) = 35. It is drawn before the held check, so it keeps fading after the key is
        // released.
        if (flashRect != null && since < 450) {
            int a = Math.round(70 * (1f - since / 450f));
            g.fill(flashRect[0], flashRect[1], flashRect[0] + flashRect[2],
                    flashRect[1] + flashRect[3], (a << 24) | 0x00ffffff);
        }
        // No hover highlight or tip while the message menu is open or the key is not held.
        if (!held(mc) || MessageMenu.open()) return;
        ChatHit.Hit h = ChatHit.at(mc, mx, my);
        if (h == null) return;
        g.fill(h.x(), h.y(), h.x() + h.w(), h.y() + h.h(), 0x1effffff);
        String tip = shift(mc) ? keyName() + " + Shift + Click: copy with colour codes"
                : keyName() + " + Click to copy" + (module().flag("insert") ? " into the input" : "");
        Font f = PlainFont.get();
        int tw = f.width(tip) + 10;
        int th = 14;
        // The tip sits 10 px right of the cursor, but its right edge is kept 2 px inside the
        // screen; vertically it sits above the cursor and stays at least 2 px below the top edge.
        int tx = Math.min(mx + 10, g.guiWidth() - tw - 2);
        int ty = Math.max(2, my - th - 6);
        GlassKit.tip(g, tx, ty, tw, th);
        g.text(f, tip, tx + 5, ty + 3, 0xffe8e8ec, false);
    }

    /**
     * TOKEN splits each run into the pieces process walks; in codeOf, DASH_CODE and MIXED decide
     * what counts as a code, and in process CMD decides what counts as a command.
     */
    private static final Pattern TOKEN = Pattern.compile("");
    private static final Pattern DASH_CODE = Pattern.compile("");
    private static final Pattern MIXED = Pattern.compile("");
    private static final Pattern CMD = Pattern.compile("");

    /**
     * Cleans the word with two replaceAll passes. It returns the cleaned word only when that word
     * is 6 to 64 characters long, holds no "://" (so links are left alone) and fully matches
     * DASH_CODE or MIXED; otherwise it returns null.
     */
    static String codeOf(String word) {
        String w = word.replaceAll("", "").replaceAll("", "");
        if (w.length() < 6 || w.length() > 64 || w.contains("://")) return null;
        if (!DASH_CODE.matcher(w).matches() && !MIXED.matcher(w).matches()) return null;
        return w;
    }

    /** Chat filter: codes in the line copy on click, commands are suggested on click,
     *  and otherwise the whole message can be copied with a click. */
    public static Component process(Component c) {
        Modules.Module m = module();
        if (!m.active()) return c;
        // If both the "codes" and "message" flags are off, the component passes through untouched.
        boolean codes = m.flag("codes"), whole = m.flag("message");
        if (!codes && !whole) return c;
        // The whole trimmed message; it is the clipboard payload when the entire message is made
        // copyable.
        String plain = c.getString().trim();
        MutableComponent out = Component.empty();
        // found marks at least one clickable code, hasClick marks any click event already in the
        // message, and cmd marks at least one command.
        final boolean[] found = {false}, hasClick = {false}, cmd = {false};
        c.visit((style, text) -> {
            if (style.getClickEvent() != null) hasClick[0] = true;
            Matcher t = TOKEN.matcher(text);
            while (t.find()) {
                String part = t.group();
                String bare = part.replaceAll("", "").replaceAll("", "");
                // A command written in chat: a click only types it into the input, never runs it.
                if (style.getClickEvent() == null && CMD.matcher(bare).matches()) {
                    cmd[0] = true;
                    out.append(Component.literal(part).withStyle(style
                            .withClickEvent(new net.minecraft.network.chat.ClickEvent.SuggestCommand(bare))
                            .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                                    Component.literal("Click to type: " + bare)))
                            .withUnderlined(true)));
                    continue;
                }
                // A token is only checked for a code when the "codes" flag is on, its run has no
                // click event of its own and it does not start with whitespace.
                String code = (codes && style.getClickEvent() == null && !Character.isWhitespace(part.charAt(0)))
                        ? codeOf(part) : null;
                if (code == null) {
                    out.append(Component.literal(part).withStyle(style));
                    continue;
                }
                // The cleaned code can be shorter than the raw token. Its position splits the
                // token into a plain prefix, the clickable code and a plain suffix. If the cleaned
                // text does not occur verbatim in the token, the token is kept as it is.
                int i = part.indexOf(code);
                if (i < 0) { out.append(Component.literal(part).withStyle(style)); continue; }
                found[0] = true;
                // Colour codes riding directly in front of the code (§a CODE) belong to it.
                int from = i;
                while (from >= 2 && part.charAt(from - 2) == '§') from -= 2;
                if (from > 0) out.append(Component.literal(part.substring(0, from)).withStyle(style));
                out.append(Component.literal(part.substring(from, i + code.length())).withStyle(style
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.CopyToClipboard(code))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                                Component.literal("Click to copy: " + code)))
                        .withUnderlined(true)));
                if (i + code.length() < part.length())
                    out.append(Component.literal(part.substring(i + code.length())).withStyle(style));
            }
            return java.util.Optional.empty();
        }, Style.EMPTY);
        // Nothing found: a click on the message copies all of it.
        if (found[0] || cmd[0] || !whole || plain.isEmpty() || hasClick[0]) return found[0] || cmd[0] ? out : c;
        MutableComponent all = Component.empty();
        c.visit((style, text) -> {
            // Runs that already have a click event keep their style, as do runs rejected by the
            // text match; every other run copies the full plain message.
            Style s = style.getClickEvent() == null && !text.matches("") ? style
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent.CopyToClipboard(plain))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                            Component.literal("Click to copy this message"))) : style;
            all.append(Component.literal(text).withStyle(s));
            return java.util.Optional.empty();
        }, Style.EMPTY);
        return all;
    }

    /** A short confirmation on the overlay row. */
    public static void copied(String what) {
        Minecraft mc = Minecraft.getInstance();
        // Anything over 32 characters becomes its first 29 plus "...", so at most 32 characters
        // are shown; a 40-character code shows 29 characters and the dots.
        String w = what.length() > 32 ? what.substring(0, 29) + "..." : what;
        if (mc.gui != null) mc.gui.setOverlayMessage(Component.literal("Copied: " + w), false);
    }
}
