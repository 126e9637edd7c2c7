package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Fabric's screen helpers. */
public final class Screens {
    private Screens() {}

    public static List<Button> getWidgets(Screen screen) { return screen.widgets(); }
}
