package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for a Cloth Config tab: its entries in order. */
public class ConfigCategory {
    private final Component name;
    private final List<AbstractConfigListEntry<?>> entries = new ArrayList<>();

    ConfigCategory(Component name) { this.name = name; }

    public ConfigCategory addEntry(AbstractConfigListEntry<?> entry) {
        entries.add(entry);
        return this;
    }

    public Component getName() { return name; }

    public List<AbstractConfigListEntry<?>> getEntries() { return entries; }
}
