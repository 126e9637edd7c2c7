package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Options screen. */
public class OptionsScreen extends Screen {
    /**
     * Takes no parent screen or options and adds no buttons, unlike Minecraft's OptionsScreen.
     */
    public OptionsScreen() { super(Component.literal("Options")); }
}
