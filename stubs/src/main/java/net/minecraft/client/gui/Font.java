// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text measuring with a simple fixed measure: every character is CHAR_WIDTH pixels wide and a line
 * is lineHeight high. Splitting and cutting work on that measure.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    private final Provider provider;

    public Font(Provider provider) {
        this.provider = provider;
    }

    /** Where the glyphs of each font description come from. */
    public interface Provider {
        GlyphSource glyphs(FontDescription description);

        EffectGlyph effect();
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH
    }

    // ---- measuring ----

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((index, style, codepoint) -> { n[0]++; return true; });
        return n[0] * CHAR_WIDTH;
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth) / CHAR_WIDTH;
        int n = text.codePointCount(0, text.length());
        return n <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** The longest start of the text (styles kept) that fits in maxWidth. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        MutableComponent out = Component.empty();
        int[] left = {Math.max(0, maxWidth) / CHAR_WIDTH};
        text.visit((style, s) -> {
            int n = s.codePointCount(0, s.length());
            if (n >= left[0]) {
                if (left[0] > 0) out.append(Component.literal(s.substring(0, s.offsetByCodePoints(0, left[0]))).withStyle(style));
                left[0] = 0;
                return Optional.of(Boolean.TRUE);
            }
            out.append(Component.literal(s).withStyle(style));
            left[0] -= n;
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    // ---- wrapping ----

    /**
     * Word-wraps the text to lines of at most maxWidth (breaking at the last space that fits, or
     * mid-word when a word alone is too long; '\n' always breaks). Styles are kept per character.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((style, s) -> {
            s.codePoints().forEach(cp -> { cps.add(cp); styles.add(style); });
            return Optional.empty();
        }, Style.EMPTY);

        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0, n = cps.size();
        while (start < n) {
            int end = start, lastSpace = -1;
            while (end < n && cps.get(end) != '\n' && end - start < perLine) {
                if (cps.get(end) == ' ') lastSpace = end;
                end++;
            }
            int next;
            if (end < n && cps.get(end) == '\n') {
                next = end + 1;
            } else if (end < n && cps.get(end) != ' ' && lastSpace > start) {
                end = lastSpace;          // break at the space, which is dropped
                next = lastSpace + 1;
            } else if (end < n && cps.get(end) == ' ') {
                next = end + 1;
            } else {
                next = end;
            }
            lines.add(sequence(cps.subList(start, end), styles.subList(start, end)));
            start = next;
        }
        if (lines.isEmpty()) lines.add(sequence(List.of(), List.of()));
        return lines;
    }

    private static FormattedCharSequence sequence(List<Integer> cps, List<Style> styles) {
        int[] c = cps.stream().mapToInt(Integer::intValue).toArray();
        Style[] s = styles.toArray(new Style[0]);
        return sink -> {
            for (int i = 0; i < c.length; i++)
                if (!sink.accept(i, s[i], c[i])) return false;
            return true;
        };
    }
}
