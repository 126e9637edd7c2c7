package me.shedaniel.clothconfig2.api;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Stand-in for a Cloth Config entry: the value a user edits, checked against its choices and bounds. */
public class AbstractConfigListEntry<T> {
    private final Component label;
    private final List<T> options;
    private final T min, max;
    private final Consumer<T> saveConsumer;
    private T value;

    public AbstractConfigListEntry(Component label, T value, List<T> options, T min, T max, Consumer<T> saveConsumer) {
        this.label = label;
        this.value = value;
        this.options = options;
        this.min = min;
        this.max = max;
        this.saveConsumer = saveConsumer;
    }

    public Component getFieldName() { return label; }

    /** A user's edit; a selector takes only one of its choices. */
    public void setValue(T value) {
        if (options != null && !options.contains(value)) throw new IllegalArgumentException(value + " is not a choice of " + label);
        this.value = value;
    }

    /** Null when the value may be saved, else what the screen shows as the error. */
    @SuppressWarnings("unchecked")
    public String getError() {
        if (min != null && ((Comparable<T>) value).compareTo(min) < 0) return label + " must be at least " + min;
        if (max != null && ((Comparable<T>) value).compareTo(max) > 0) return label + " must be at most " + max;
        return null;
    }

    public void save() {
        if (saveConsumer != null) saveConsumer.accept(value);
    }
}
