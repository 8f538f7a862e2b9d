// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Receives lines of text with their screen position instead of drawing them (e.g. to find what is under the mouse). */
public interface ActiveTextCollector {
    void accept(int x, int y, FormattedCharSequence text);

    /** Finds the style with a click action of the character at (testX, testY). */
    public static class ClickableStyleFinder implements ActiveTextCollector {
        private final Font font;
        private final int testX;
        private final int testY;
        private Style result;

        public ClickableStyleFinder(Font font, int testX, int testY) {
            this.font = font;
            this.testX = testX;
            this.testY = testY;
        }

        @Override
        public void accept(int x, int y, FormattedCharSequence text) {
            if (testY < y || testY >= y + font.lineHeight || testX < x) return;
            int[] left = {x};
            text.accept((index, style, codepoint) -> {
                int w = font.width(Character.toString(codepoint));
                if (testX < left[0] + w) {
                    if (style.getClickEvent() != null) result = style;
                    return false;
                }
                left[0] += w;
                return true;
            });
        }

        public Style result() {
            return result;
        }
    }
}
