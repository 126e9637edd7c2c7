package me.shedaniel.clothconfig2.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for Cloth Config's screen: lists its entries and saves them all, or none on an error. */
public class ClothConfigScreen extends Screen {
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    public ClothConfigScreen(Component title, Collection<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.categories = new ArrayList<>(categories);
        this.savingRunnable = savingRunnable;
    }

    public List<ConfigCategory> getCategories() { return categories; }

    /** The first entry with that label, or null. */
    public AbstractConfigListEntry<?> entry(String label) {
        for (ConfigCategory c : categories) {
            for (AbstractConfigListEntry<?> e : c.getEntries()) if (e.getFieldName().getString().equals(label)) return e;
        }
        return null;
    }

    /** The Save button: null when saved, else the first entry error, and then nothing is saved. */
    public String save() {
        for (ConfigCategory c : categories) {
            for (AbstractConfigListEntry<?> e : c.getEntries()) if (e.getError() != null) return e.getError();
        }
        for (ConfigCategory c : categories) c.getEntries().forEach(AbstractConfigListEntry::save);
        savingRunnable.run();
        return null;
    }
}
