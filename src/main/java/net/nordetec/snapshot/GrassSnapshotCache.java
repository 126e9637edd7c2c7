package net.nordetec.snapshot;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent store of {@link ChunkGrassSnapshot}s keyed by packed chunk
 * coordinates.
 *
 * <p>Bounded by a configurable max chunk count. When over budget, the
 * snapshots farthest from a given center chunk are evicted.
 */
public final class GrassSnapshotCache {
    private final Map<Long, ChunkGrassSnapshot> snapshots = new ConcurrentHashMap<>();
    private volatile int maxChunks;

    public GrassSnapshotCache(int maxChunks) {
        this.maxChunks = maxChunks;
    }

    public void setMaxChunks(int maxChunks) {
        // Only this setter enforces the floor of 64; the constructor takes its value as given.
        this.maxChunks = Math.max(64, maxChunks);
    }

    public void put(ChunkGrassSnapshot s) {
        snapshots.put(ChunkGrassSnapshot.packKey(s.chunkX, s.chunkZ), s);
    }

    public ChunkGrassSnapshot get(int chunkX, int chunkZ) {
        return snapshots.get(ChunkGrassSnapshot.packKey(chunkX, chunkZ));
    }

    public boolean has(int chunkX, int chunkZ) {
        return snapshots.containsKey(ChunkGrassSnapshot.packKey(chunkX, chunkZ));
    }

    public Collection<ChunkGrassSnapshot> all() {
        return snapshots.values();
    }

    public int size() {
        return snapshots.size();
    }

    public void clear() {
        snapshots.clear();
    }

    public void invalidate(int chunkX, int chunkZ) {
        snapshots.remove(ChunkGrassSnapshot.packKey(chunkX, chunkZ));
    }

    /** If over budget, evict the snapshots farthest from the given center chunk. */
    public void evictIfOver(int centerChunkX, int centerChunkZ) {
        // Read once so a concurrent setMaxChunks cannot change the cap between the size check and
        // the eviction count.
        int cap = maxChunks;
        int over = snapshots.size() - cap;
        if (over <= 0) return;
        // Sort by descending squared distance (farthest first) and
        // drop the `over` farthest ones.
        snapshots.values().stream()
                .sorted(Comparator.comparingInt(
                        s -> -((s.chunkX - centerChunkX) * (s.chunkX - centerChunkX)
                                + (s.chunkZ - centerChunkZ) * (s.chunkZ - centerChunkZ))))
                .limit(over)
                .forEach(s -> snapshots.remove(ChunkGrassSnapshot.packKey(s.chunkX, s.chunkZ)));
    }
}
