// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;

/**
 * The chat HUD: every message (allMessages, newest first, at most 100) and the wrapped lines shown
 * (trimmedMessages, bottom line first, at most 100), scrolled by chatScrollbarPos lines.
 */
public class ChatComponent {
    /** Height of the unfocused chat as a fraction, as the game's default. */
    private static final double UNFOCUSED_HEIGHT = 0.44366196;
    /** Ticks a line stays fully visible in the HUD before fading out over the next 20. */
    private static final int FADE_START = 180;

    private final Minecraft minecraft;
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;
    private boolean newMessageSinceScroll;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public enum DisplayMode {
        /** Chat screen open (or peeking): every line fully visible. */
        FOREGROUND,
        /** Plain HUD: lines fade out with age. */
        BACKGROUND
    }

    /** Where chat lines and their backgrounds go: the screen, or a collector of text positions. */
    public interface ChatGraphicsAccess {
        void fill(int x0, int y0, int x1, int y1, int color);

        void text(int x, int y, FormattedCharSequence text, int color);
    }

    private interface LineConsumer {
        void accept(GuiMessage.Line line, int index, float alpha);
    }

    private interface AlphaCalculator {
        AlphaCalculator FULLY_VISIBLE = line -> 1.0F;

        float alpha(GuiMessage.Line line);
    }

    // ---- drawing ----

    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, int tickCount,
                                   DisplayMode mode, boolean focused) {
        // Unlike the game, this stub ignores focused and the mouse position, draws no scrollbar or
        // message-tag indicators, and draws even when the chat visibility option hides chat.
        float scale = (float) getScale();
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
        graphics.pose().translate(4.0F, 0.0F);
        extractRenderState(new DrawingGraphicsAccess(graphics, font), graphics.guiHeight(), tickCount, mode);
        graphics.pose().popMatrix();
    }

    /** Feeds the visible lines (screen positions, unscrolled by any pose) to the collector. */
    public void captureClickableText(ActiveTextCollector collector, int screenHeight, int tickCount, DisplayMode mode) {
        extractRenderState(new ClickableTextOnlyGraphicsAccess(collector, getScale()), screenHeight, tickCount, mode);
    }

    private void extractRenderState(ChatGraphicsAccess gfx, int screenHeight, int tickCount, DisplayMode mode) {
        if (trimmedMessages.isEmpty()) return;
        double scale = getScale();
        int width = (int) Math.ceil(getWidth() / scale);
        int bottom = (int) Math.floor((screenHeight - 40) / scale);
        int entryH = getLineHeight();
        float bg = minecraft.options.getBackgroundOpacity(0.5F);
        AlphaCalculator alphas = mode == DisplayMode.FOREGROUND
                ? AlphaCalculator.FULLY_VISIBLE
                : line -> fadeAlpha(tickCount - line.parent().addedTime());
        // backgrounds first, then the text on top
        forEachLine(alphas, (line, i, alpha) -> {
            int y1 = bottom - i * entryH;
            gfx.fill(-4, y1 - entryH, width + 8, y1, (Math.round(bg * alpha * 255) & 0xFF) << 24);
        });
        forEachLine(alphas, new LineConsumer() {
            @Override
            public void accept(GuiMessage.Line line, int index, float alpha) {
                int top = bottom - (index + 1) * entryH;
                gfx.text(0, top + (entryH - 8) / 2, line.content(), (Math.round(alpha * 255) & 0xFF) << 24 | 0xFFFFFF);
            }
        });
    }

    /**
     * The game fades over the same last 20 of 200 ticks but squares the falloff and also scales it
     * by the chat text opacity setting; this stub fades linearly.
     */
    private static float fadeAlpha(int age) {
        if (age < FADE_START) return 1.0F;
        return Math.max(0.0F, 1.0F - (age - FADE_START) / 20.0F);
    }

    /** Visits the lines on the page (scroll applied), index 0 at the bottom; invisible lines are skipped. */
    private void forEachLine(AlphaCalculator alphas, LineConsumer consumer) {
        int perPage = getLinesPerPage();
        for (int i = 0; i + chatScrollbarPos < trimmedMessages.size() && i < perPage; i++) {
            GuiMessage.Line line = trimmedMessages.get(i + chatScrollbarPos);
            float alpha = alphas.alpha(line);
            if (alpha > 1.0E-5F) consumer.accept(line, i, alpha);
        }
    }

    private static final class DrawingGraphicsAccess implements ChatGraphicsAccess {
        private final GuiGraphicsExtractor graphics;
        private final Font font;

        DrawingGraphicsAccess(GuiGraphicsExtractor graphics, Font font) {
            this.graphics = graphics;
            this.font = font;
        }

        @Override
        public void fill(int x0, int y0, int x1, int y1, int color) {
            graphics.fill(x0, y0, x1, y1, color);
        }

        @Override
        public void text(int x, int y, FormattedCharSequence text, int color) {
            graphics.text(font, text, x, y, color, true);
        }
    }

    private static final class ClickableTextOnlyGraphicsAccess implements ChatGraphicsAccess {
        private final ActiveTextCollector collector;
        private final double scale;

        ClickableTextOnlyGraphicsAccess(ActiveTextCollector collector, double scale) {
            this.collector = collector;
            this.scale = scale;
        }

        @Override
        public void fill(int x0, int y0, int x1, int y1, int color) {
        }

        @Override
        public void text(int x, int y, FormattedCharSequence text, int color) {
            collector.accept((int) Math.round((x + 4) * scale), (int) Math.round(y * scale), text);
        }
    }

    // ---- messages ----

    public void addClientSystemMessage(Component message) {
        addMessage(message, null, null, null);
    }

    public void addMessage(Component content, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        GuiMessage message = new GuiMessage(minecraft.gui.getGuiTicks(), content, signature, source, tag);
        addMessageToDisplayQueue(message);
        addMessageToQueue(message);
    }

    private void addMessageToQueue(GuiMessage message) {
        allMessages.add(0, message);
        while (allMessages.size() > 100) allMessages.remove(allMessages.size() - 1);
    }

    /** Wraps the message to the chat width and puts its lines at the bottom (last line first). */
    private void addMessageToDisplayQueue(GuiMessage message) {
        int width = (int) Math.floor(getWidth() / getScale());
        List<FormattedCharSequence> lines = message.splitLines(minecraft.font, width);
        boolean focused = isChatFocused();
        for (int i = 0; i < lines.size(); i++) {
            if (focused && chatScrollbarPos > 0) {
                newMessageSinceScroll = true;
                scrollChat(1);
            }
            trimmedMessages.add(0, new GuiMessage.Line(message, lines.get(i), i == lines.size() - 1));
        }
        while (trimmedMessages.size() > 100) trimmedMessages.remove(trimmedMessages.size() - 1);
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        // The argument is ignored in this stub; the game also clears the sent-message history when
        // it is true.
        trimmedMessages.clear();
        allMessages.clear();
        resetChatScroll();
    }

    /** Re-wraps every stored message (e.g. after a width change). */
    private void refreshTrimmedMessages() {
        trimmedMessages.clear();
        resetChatScroll();
        for (int i = allMessages.size() - 1; i >= 0; i--) addMessageToDisplayQueue(allMessages.get(i));
    }

    // ---- scrolling ----

    public void resetChatScroll() {
        chatScrollbarPos = 0;
        newMessageSinceScroll = false;
    }

    public void scrollChat(int lines) {
        chatScrollbarPos += lines;
        int max = trimmedMessages.size() - getLinesPerPage();
        if (chatScrollbarPos > max) chatScrollbarPos = max;
        if (chatScrollbarPos <= 0) {
            chatScrollbarPos = 0;
            newMessageSinceScroll = false;
        }
    }

    // ---- size ----

    private boolean isChatFocused() {
        return minecraft.screen instanceof ChatScreen;
    }

    public int getWidth() {
        return getWidth(((Number) minecraft.options.chatWidth().get()).doubleValue());
    }

    public int getHeight() {
        // The unfocused height is a fixed default here, where the game reads its own
        // unfocused-height setting.
        return getHeight(isChatFocused() ? ((Number) minecraft.options.chatHeightFocused().get()).doubleValue() : UNFOCUSED_HEIGHT);
    }

    public double getScale() {
        return ((Number) minecraft.options.chatScale().get()).doubleValue();
    }

    /** Pixel width for a chat-width setting (0..1 maps to 40..320). */
    public static int getWidth(double setting) {
        return (int) Math.floor(setting * 280.0 + 40.0);
    }

    /** Pixel height for a chat-height setting (0..1 maps to 20..180). */
    public static int getHeight(double setting) {
        return (int) Math.floor(setting * 160.0 + 20.0);
    }

    public int getLinesPerPage() {
        return getHeight() / getLineHeight();
    }

    private int getLineHeight() {
        // Fixed at 9 in this stub; the game scales 9 by the chat line spacing setting.
        return 9;
    }
}
