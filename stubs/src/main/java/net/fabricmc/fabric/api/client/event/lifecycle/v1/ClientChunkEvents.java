package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Fabric's client chunk events. */
public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(ls -> (level, chunk) -> ls.forEach(l -> l.onChunkLoad(level, chunk)));
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(ls -> (level, chunk) -> ls.forEach(l -> l.onChunkUnload(level, chunk)));

    private ClientChunkEvents() {}

    public interface Load { void onChunkLoad(ClientLevel level, LevelChunk chunk); }

    public interface Unload { void onChunkUnload(ClientLevel level, LevelChunk chunk); }
}
