package me.shedaniel.clothconfig2.impl.builders;

import java.util.List;
import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

/** Stand-in for Cloth Config's field builders: label, value, choices, bounds and save consumer. */
public class FieldBuilder<T> {
    private final Component label;
    private final T value;
    private final List<T> options;
    private T min, max;
    private Consumer<T> saveConsumer;

    public FieldBuilder(Component label, T value, List<T> options) {
        this.label = label;
        this.value = value;
        this.options = options;
    }

    /**
     * The default is dropped here, while Cloth Config keeps it for the entry's reset button.
     */
    public FieldBuilder<T> setDefaultValue(T defaultValue) { return this; }

    /**
     * Tooltips are dropped in this stub.
     */
    public FieldBuilder<T> setTooltip(Component... tooltip) { return this; }

    public FieldBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return this;
    }

    public FieldBuilder<T> setMin(T min) {
        this.min = min;
        return this;
    }

    public FieldBuilder<T> setMax(T max) {
        this.max = max;
        return this;
    }

    public AbstractConfigListEntry<T> build() {
        return new AbstractConfigListEntry<>(label, value, options, min, max, saveConsumer);
    }
}
