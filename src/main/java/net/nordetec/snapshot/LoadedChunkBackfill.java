package net.nordetec.snapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.nordetec.GrasslandsClient;
import net.nordetec.config.GrassConfig;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Gives snapshots to loaded chunks that have none: chunks loaded while the mod was disabled, and
 * chunks whose snapshot a block change dropped. Runs from the client tick.
 */
public final class LoadedChunkBackfill {
    private LoadedChunkBackfill() {}

    /**
     * Scans at most maxPerTick of the loaded chunks within radiusBlocks of the player that have no
     * snapshot, nearest first, then evicts around the player as a chunk load does. Scans nothing
     * while the cache already holds snapshotMemoryChunks snapshots, which eviction would drop again.
     */
    public static void tick(ClientLevel level, double playerX, double playerZ, int radiusBlocks, int maxPerTick, GrassConfig config) {
        GrassSnapshotCache cache = GrasslandsClient.SNAPSHOTS;
        // Checked before scanning so that a full cache does not scan chunks that eviction would
        // drop straight away.
        if (cache.size() >= config.snapshotMemoryChunks) return;
        // Same floor-then-shift as onChunkLoad, so negative coordinates land in the right chunk.
        int pcx = ((int) Math.floor(playerX)) >> 4;
        int pcz = ((int) Math.floor(playerZ)) >> 4;
        // Rounds the radius up to whole chunks, so 32 blocks gives r = 2 and 33 gives r = 3.
        int r = (radiusBlocks + 15) >> 4;
        List<LevelChunk> missing = new ArrayList<>();
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                // Keeps a disc of chunks, so the corners of the square past r are never scanned.
                if (dx * dx + dz * dz > r * r) continue;
                if (cache.has(pcx + dx, pcz + dz)) continue;
                LevelChunk chunk = level.getChunk(pcx + dx, pcz + dz);
                // A null chunk is skipped. It is tried again on a later tick while it still has no
                // snapshot.
                if (chunk != null) missing.add(chunk);
            }
        }
        if (missing.isEmpty()) return;
        // Sorts by squared chunk distance. List.sort is stable, so ties keep the scan order from
        // (-r, -r).
        missing.sort(Comparator.comparingInt(c -> (c.getPos().x() - pcx) * (c.getPos().x() - pcx)
                + (c.getPos().z() - pcz) * (c.getPos().z() - pcz)));
        for (int i = 0; i < Math.min(maxPerTick, missing.size()); i++) {
            cache.put(ChunkGrassSnapshot.scan(level, missing.get(i), config));
        }
        // Runs after the puts, so a tick that starts just under the cap can add up to maxPerTick
        // and pass it.
        cache.evictIfOver(pcx, pcz);
    }
}
