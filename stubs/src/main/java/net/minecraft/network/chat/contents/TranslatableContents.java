// Stand-in for the game: only what the mod calls.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** A translation key with arguments, resolved through Language when visited. */
public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** Splits the translated pattern into text pieces and arguments ("%s", "%1$s", "%%"). */
    private List<FormattedText> decompose() {
        // The pattern is looked up and split again on every visit; the game caches the split per
        // language.
        Language lang = Language.getInstance();
        String pattern = fallback != null ? lang.getOrDefault(key, fallback) : lang.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                text.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                text.append('%');
                i++;
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            int index;
            int end;
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                end = j + 1;
            } else if (d == 's') {
                index = next++;
                end = i + 1;
            } else {
                // An unknown conversion such as %d, or a trailing %, stays as literal text here;
                // the game treats it as a format error and shows the whole untranslated pattern.
                text.append(c);
                continue;
            }
            if (text.length() > 0) {
                parts.add(FormattedText.of(text.toString()));
                text.setLength(0);
            }
            parts.add(arg(index));
            i = end;
        }
        if (text.length() > 0) parts.add(FormattedText.of(text.toString()));
        return parts;
    }

    private FormattedText arg(int index) {
        // An out-of-range index yields empty text here, while the game treats it as a format error
        // and falls back to the raw pattern.
        if (index < 0 || index >= args.length) return FormattedText.EMPTY;
        Object a = args[index];
        if (a instanceof FormattedText t) return t;
        return FormattedText.of(String.valueOf(a));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t
                && key.equals(t.key) && java.util.Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
