package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for the client chunk cache: the chunks the host has loaded. */
public class ClientChunkCache {
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    public boolean hasChunk(int x, int z) { return chunks.containsKey(key(x, z)); }

    public LevelChunk getChunk(int x, int z) { return chunks.get(key(x, z)); }

    /** Host: adds or drops a chunk. */
    public void add(LevelChunk chunk) { chunks.put(key(chunk.getPos().x(), chunk.getPos().z()), chunk); }

    public void remove(int x, int z) { chunks.remove(key(x, z)); }
}
