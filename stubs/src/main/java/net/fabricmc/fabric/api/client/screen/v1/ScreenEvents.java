package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Fabric's screen events. */
public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, w, h) -> ls.forEach(l -> l.afterInit(client, screen, w, h)));

    private ScreenEvents() {}

    public interface AfterInit { void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }
}
