package me.shedaniel.clothconfig2.api;

import java.util.LinkedHashMap;
import java.util.Map;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for Cloth Config's ConfigBuilder: collects categories, then builds the config screen. */
public class ConfigBuilder {
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();
    private Component title = Component.literal("");
    private Runnable savingRunnable = () -> { };

    public static ConfigBuilder create() { return new ConfigBuilder(); }

    /**
     * The parent screen is ignored in this stub, while Cloth Config shows it again when the config
     * screen closes.
     */
    public ConfigBuilder setParentScreen(Screen parent) { return this; }

    public ConfigBuilder setTitle(Component title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    public ConfigEntryBuilder entryBuilder() { return new ConfigEntryBuilder(); }

    public ConfigCategory getOrCreateCategory(Component name) {
        return categories.computeIfAbsent(name.getString(), n -> new ConfigCategory());
    }

    public Screen build() { return new ClothConfigScreen(title, categories.values(), savingRunnable); }
}
