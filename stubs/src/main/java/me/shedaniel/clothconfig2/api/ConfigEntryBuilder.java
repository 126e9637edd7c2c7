package me.shedaniel.clothconfig2.api;

import java.util.List;

import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;
import net.minecraft.network.chat.Component;

/** Stand-in for Cloth Config's entry builder: one generic field builder for every kind of entry. */
public class ConfigEntryBuilder {
    /**
     * Unlike Cloth Config's description entry, this one uses the text as its label and holds null
     * as its value.
     */
    public FieldBuilder<Component> startTextDescription(Component text) { return new FieldBuilder<>(text, null, null); }

    public <E extends Enum<E>> FieldBuilder<E> startEnumSelector(Component label, Class<E> type, E value) {
        return new FieldBuilder<>(label, value, List.of(type.getEnumConstants()));
    }

    public FieldBuilder<Boolean> startBooleanToggle(Component label, boolean value) {
        return new FieldBuilder<>(label, value, List.of(true, false));
    }

    public <T> FieldBuilder<T> startSelector(Component label, T[] options, T value) {
        return new FieldBuilder<>(label, value, List.of(options));
    }

    public FieldBuilder<Float> startFloatField(Component label, float value) { return new FieldBuilder<>(label, value, null); }

    public FieldBuilder<Integer> startIntField(Component label, int value) { return new FieldBuilder<>(label, value, null); }
}
