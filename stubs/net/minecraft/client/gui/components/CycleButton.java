/* Stand-in for the game's CycleButton: shows "name: value" and steps to the next value on each click. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/**
 * Lacks the game's value-only display and per-value tooltips.
 */
public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> toText;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, Builder<T> builder,
                        OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = builder.values;
        this.toText = builder.toText;
        this.onValueChange = onValueChange;
        // With no values this throws IndexOutOfBoundsException, where the game's create throws
        // IllegalStateException.
        setValue(builder.initialValue != null ? builder.initialValue : values.get(0));
    }

    public static <T> Builder<T> builder(Function<T, Component> toText) {
        return new Builder<>(toText);
    }

    public T getValue() {
        return value;
    }

    private void setValue(T value) {
        this.value = value;
        setMessage(Component.literal(name.getString() + ": " + toText.apply(value).getString()));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Always steps forward; the game steps backward while Shift is held.
        setValue(values.get((values.indexOf(value) + 1) % values.size()));
        onValueChange.onValueChange(this, value);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> toText;
        private List<T> values = List.of();
        private T initialValue;

        private Builder(Function<T, Component> toText) {
            this.toText = toText;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            this.initialValue = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, this, onValueChange);
        }
    }
}
