package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Stand-in for Fabric's client tick events. */
public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(ls -> client -> ls.forEach(l -> l.onEndTick(client)));

    private ClientTickEvents() {}

    public interface EndTick { void onEndTick(Minecraft client); }
}
