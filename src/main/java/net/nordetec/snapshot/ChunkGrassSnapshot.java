package net.nordetec.snapshot;

import net.nordetec.config.GrassConfig;
import net.nordetec.render.ObstructionCheck;
import net.nordetec.util.GrassBlockDetector;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Per-chunk list of top-surface grass blocks with their colors, plus the
 * average height and average color of those blocks.
 *
 * <p>Encoding: each block is a single int with {@code xLocal} in bits 0..3,
 * {@code zLocal} in bits 4..7 and {@code yWorld + 2048} from bit 8 upward.
 *
 * <p>These snapshots are saved and loaded by {@link SnapshotPersistence}.
 */
public final class ChunkGrassSnapshot {
    // Packed entries: bits[0..3] xLocal, bits[4..7] zLocal, bits[8..27] (yWorld + 2048).
    public final int chunkX;
    public final int chunkZ;
    public final int[] packed;
    public final int[] biomeColors;     // parallel to packed; RGB without alpha (24-bit)
    public final AABB bounds;           // full-height box of the chunk column
    public final float avgY;            // average grass y
    public final int avgColor;          // average grass color, RGB without alpha
    public final int yRange;            // max - min y in this chunk
    /** {@code System.currentTimeMillis()} when the snapshot was built. */
    public long lastUsedMs;

    /**
     * Arrays are stored as given, not copied; packed and biomeColors must be the same length,
     * since save writes both and load reads n of each.
     */
    public ChunkGrassSnapshot(int chunkX, int chunkZ, int[] packed, int[] biomeColors, float avgY, int avgColor) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.packed = packed;
        this.biomeColors = biomeColors;
        this.avgY = avgY;
        this.avgColor = avgColor;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int p : packed) {
            int y = unpackY(p);
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        // With no entries the min/max sentinels are never replaced, so the range is forced to 0
        // instead of MIN_VALUE - MAX_VALUE.
        this.yRange = packed.length == 0 ? 0 : (maxY - minY);
        // The column box spans y -64 to 320 regardless of where grass was found, so culling never
        // depends on avgY or yRange.
        this.bounds = new AABB(chunkX * 16.0, -64.0, chunkZ * 16.0, chunkX * 16.0 + 16.0, 320.0, chunkZ * 16.0 + 16.0);
        this.lastUsedMs = System.currentTimeMillis();
    }

    public static int packLocal(int xLocal, int yWorld, int zLocal) {
        // Adding 2048 keeps y non-negative for world heights down to -2048; unpackY masks 20 bits,
        // so y + 2048 must stay below 2^20. Example: x=3, z=5, y=70 gives 3 | 5<<4 | 2118<<8 =
        // 542291.
        return (xLocal & 0xF) | ((zLocal & 0xF) << 4) | ((yWorld + 2048) << 8);
    }

    public static int unpackXLocal(int v) { return v & 0xF; }
    public static int unpackZLocal(int v) { return (v >>> 4) & 0xF; }
    public static int unpackY(int v) { return ((v >>> 8) & 0xFFFFF) - 2048; }

    public static long packKey(int chunkX, int chunkZ) {
        // chunkZ is masked to its low 32 bits so a negative z cannot sign-extend over the chunkX
        // half; (-1, -1) gives 0xFFFFFFFFFFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public int size() { return packed.length; }

    /** Scan the top surface block of each column for grass blocks that pass the obstruction check. */
    public static ChunkGrassSnapshot scan(ClientLevel world, LevelChunk chunk, GrassConfig cfg) {
        int chunkX = chunk.getPos().x();
        int chunkZ = chunk.getPos().z();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        // At most one entry per column, so 256 slots always suffice; the arrays are trimmed to n
        // afterwards.
        int[] packedTmp = new int[16 * 16];
        int[] colorsTmp = new int[16 * 16];
        int n = 0;
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // LevelChunk.getHeight gives the top block's y; a column with no blocks yields a
                // value below the world's minimum y and is skipped.
                int yTop = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                if (yTop < world.getMinY()) continue;
                scratch.set(baseX + x, yTop, baseZ + z);
                BlockState state = chunk.getBlockState(scratch);
                if (!GrassBlockDetector.isGrassTop(state)) continue;
                if (!ObstructionCheck.shouldRender(world, scratch, cfg)) continue;
                // Look up the biome color only if tinting is on; the default avoids the per-block lookup.
                int color = cfg.biomeTint ? BiomeColors.getAverageGrassColor(world, scratch)
                        : 0x79C05A;
                packedTmp[n] = packLocal(x, yTop, z);
                colorsTmp[n] = color;
                n++;
            }
        }
        if (n == 0) {
            // An empty chunk still gets a snapshot, with placeholder average y 64 and the default
            // color, so it counts as scanned.
            return new ChunkGrassSnapshot(chunkX, chunkZ, new int[0], new int[0], 64.0f, 0x79C05A);
        }
        int[] packed = new int[n];
        int[] colors = new int[n];
        System.arraycopy(packedTmp, 0, packed, 0, n);
        System.arraycopy(colorsTmp, 0, colors, 0, n);

        // Snapshot-level average color and y.
        long ySum = 0;
        long rSum = 0, gSum = 0, bSum = 0;
        for (int i = 0; i < n; i++) {
            ySum += unpackY(packed[i]);
            // Channels are summed separately because averaging packed ints would carry between
            // channels; long sums cannot overflow at 256 entries.
            rSum += (colors[i] >> 16) & 0xFF;
            gSum += (colors[i] >> 8) & 0xFF;
            bSum += colors[i] & 0xFF;
        }
        float avgY = ySum / (float) n;
        // Integer division truncates each channel average, e.g. red sums of 255 and 254 average to
        // 254.
        int avgColor = (int) (rSum / n) << 16 | (int) (gSum / n) << 8 | (int) (bSum / n);
        return new ChunkGrassSnapshot(chunkX, chunkZ, packed, colors, avgY, avgColor);
    }
}
