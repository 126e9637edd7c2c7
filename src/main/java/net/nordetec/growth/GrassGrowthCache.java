package net.nordetec.growth;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.nordetec.config.GrassConfig;
import net.minecraft.core.BlockPos;

/**
 * Client-side cache of mow timestamps. Keyed by the grass-top block position long.
 * When a grass block is mowed, its position is stored with the world tick.
 * The elapsed time since the mow is converted to a growth fraction in [0, 1]
 * against {@link GrassConfig#growthDays}; the blade height lerps from
 * {@code 0.25f} up to {@code bladeHeightMultiplier}.
 */
public final class GrassGrowthCache {
    /**
     * Values are world ticks at mow time. A concurrent map, because the persistence threads read
     * and write it alongside render-thread calls.
     */
    private final ConcurrentHashMap<Long, Long> mowTimes = new ConcurrentHashMap<>();

    public void mow(BlockPos pos, long worldTime) {
        // A second mow of the same block overwrites the earlier time, restarting its growth.
        mowTimes.put(pos.asLong(), worldTime);
    }

    /**
     * Height scale relative to {@code bladeHeightMultiplier}. 1.0 = fully grown (no cached entry or past growth window).
     * Returns a scalar to apply to the blade's height band computed by the caller.
     */
    public float getGrowthScale(BlockPos pos, long worldTime, GrassConfig config) {
        if (!config.grassGrowth) return 1f;
        Long mowTime = mowTimes.get(pos.asLong());
        if (mowTime == null) return 1f; // never observed as mowed — grown
        long elapsed = worldTime - mowTime;
        // A day is 24000 ticks, so growthDays = 2 gives 48000 ticks. A growthDays of 0 gives a
        // zero divisor; positive elapsed then clamps to 1, while elapsed 0 divides to NaN.
        long growthTicks = config.growthDays * 24000L;
        // Clamping handles negative elapsed values (world time behind the mow) and long-past mows.
        // Example: elapsed 12000 of 48000 gives t = 0.25.
        float t = Math.min(1f, Math.max(0f, (float) elapsed / growthTicks));
        // Lerp the height from 0.25 up to the full multiplier.
        float targetHeight = 0.25f + (config.bladeHeightMultiplier - 0.25f) * t;
        // Dividing gives a scale rather than an absolute height. Multiplier 1.0 with t = 0 gives
        // 0.25, and t = 1 always gives 1.0.
        return targetHeight / config.bladeHeightMultiplier;
    }

    public void clear() { mowTimes.clear(); }
    public int size()   { return mowTimes.size(); }

    /** Snapshot accessors used by {@link net.nordetec.growth.GrowthPersistence}. */
    public Map<Long, Long> snapshot() { return new HashMap<>(mowTimes); }
    /**
     * Used by the loader, where positions are already packed longs.
     */
    public void putRaw(long packedPos, long mowTime) { mowTimes.put(packedPos, mowTime); }
}
