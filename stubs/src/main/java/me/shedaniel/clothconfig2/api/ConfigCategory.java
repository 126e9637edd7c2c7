package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a Cloth Config tab: its entries in order. */
public class ConfigCategory {
    private final List<AbstractConfigListEntry<?>> entries = new ArrayList<>();

    public ConfigCategory addEntry(AbstractConfigListEntry<?> entry) {
        entries.add(entry);
        return this;
    }

    public List<AbstractConfigListEntry<?>> getEntries() { return entries; }
}
