// Stand-in for the game: only what the mod calls.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.chat.contents.objects.PlayerSprite;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** A mutable copy with the same contents and style, without siblings. */
    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents()).setStyle(getStyle());
    }

    /** A mutable copy with the same contents, style and siblings. */
    default MutableComponent copy() {
        MutableComponent c = plainCopy();
        for (Component s : getSiblings()) c.append(s);
        return c;
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return visit((style, text) -> consumer.accept(text), Style.EMPTY);
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component s : getSiblings()) {
            r = s.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    default FormattedCharSequence getVisualOrderText() {
        return Language.getInstance().getVisualOrder(this);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new MutableComponent.Literal(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    /** An inline object (e.g. a player head) shown as the fallback text where objects can't be drawn. */
    static MutableComponent object(PlayerSprite sprite, Component fallback) {
        return MutableComponent.create(new MutableComponent.ObjectContents(sprite, fallback));
    }
}
