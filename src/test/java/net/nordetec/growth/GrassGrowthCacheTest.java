/*
 * Checks that a mowed block's growth scale starts at 0.25 and rises linearly to 1 over growthDays
 * days of 24000 ticks, while unmown blocks, or grassGrowth turned off, give 1.
 */
package net.nordetec.growth;

import static org.junit.jupiter.api.Assertions.*;

import net.nordetec.config.GrassConfig;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class GrassGrowthCacheTest {
    @Test
    void growthScaleLerpsFromAQuarterToFullOverGrowthDays() {
        GrassConfig cfg = new GrassConfig();
        cfg.growthDays = 2;
        GrassGrowthCache cache = new GrassGrowthCache();
        BlockPos pos = new BlockPos(-5, 70, 12);
        assertEquals(1f, cache.getGrowthScale(pos, 0, cfg));
        cache.mow(pos, 1000);
        assertEquals(0.25f, cache.getGrowthScale(pos, 1000, cfg));
        // A time before the mow clamps to the starting quarter instead of going lower.
        assertEquals(0.25f, cache.getGrowthScale(pos, 10, cfg));
        // 12000 of 48000 ticks is a quarter of the way: 0.25 + 0.75 × 0.25 = 0.4375.
        assertEquals(0.4375f, cache.getGrowthScale(pos, 1000 + 12000, cfg), 1e-6);
        assertEquals(1f, cache.getGrowthScale(pos, 1000 + 48000, cfg));
        // One block higher is a different position that was never mown.
        assertEquals(1f, cache.getGrowthScale(new BlockPos(-5, 71, 12), 1000, cfg));
        cfg.grassGrowth = false;
        assertEquals(1f, cache.getGrowthScale(pos, 1000, cfg));
    }
}
