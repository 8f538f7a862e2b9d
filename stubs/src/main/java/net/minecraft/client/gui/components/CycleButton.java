// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** A button that steps through a list of values; its label reads "name: value". */
public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, T initialValue,
                        Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.index = Math.max(0, values.indexOf(initialValue));
        this.value = initialValue;
        this.message = label(initialValue);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        // The game labels these with its translated on/off texts; this stub uses fixed literals.
        return new Builder<Boolean>(b -> Component.literal(b ? "ON" : "OFF"), initialValue)
                .withValues(Boolean.TRUE, Boolean.FALSE);
    }

    private Component label(T v) {
        return Component.empty().append(name).append(Component.literal(": ")).append(valueStringifier.apply(v));
    }

    /** Steps to the next value (shift = previous) and reports it. */
    @Override
    public void onPress(InputWithModifiers input) {
        if (values.isEmpty()) return;
        index = Math.floorMod(index + (input.hasShiftDown() ? -1 : 1), values.size());
        setValue(values.get(index));
        onValueChange.onValueChange(this, value);
    }

    public void setValue(T value) {
        this.value = value;
        int i = values.indexOf(value);
        if (i >= 0) index = i;
        this.message = label(value);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        if (font != null)
            graphics.centeredText(font, message, getX() + width / 2, getY() + (height - 8) / 2,
                    active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private List<T> values = new ArrayList<>();

        public Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            // With no values the game's builder throws; this stub falls back to a one-value list
            // holding the initial value.
            List<T> list = values.isEmpty() ? List.of(initialValue) : values;
            return new CycleButton<>(x, y, width, height, name, list, initialValue, valueStringifier, onValueChange);
        }
    }
}
