// Stand-in for the game: only what the mod calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component shows itself, before its siblings (literal text, a translation, ...). */
public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
