package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Screen: a title and a widget list rebuilt on every init. */
public class Screen {
    private final Component title;
    private final List<Button> widgets = new ArrayList<>();

    public Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Widgets the screen shows; Fabric's Screens.getWidgets hands this list out. */
    public List<Button> widgets() { return widgets; }

    /** Called by Minecraft.setScreen: rebuilds the widgets, then fires ScreenEvents.AFTER_INIT. */
    public void init(Minecraft minecraft, int width, int height) {
        // Width and height are not stored here, unlike Minecraft's Screen, which keeps them.
        widgets.clear();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }
}
