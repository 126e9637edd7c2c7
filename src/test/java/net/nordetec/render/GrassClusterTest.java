/*
 * Tests GrassCluster.build on a shared world whose chunks are loaded once. Blades are a fixed
 * function of the block position, nearby water makes them taller, and open sides get extra strands
 * hanging over the edge. The last argument to build and to effectiveBladesPerBlock is false
 * throughout, so the upright count compared against matches what build uses.
 */
package net.nordetec.render;

import static org.junit.jupiter.api.Assertions.*;

import net.nordetec.config.GrassConfig;
import net.minecraft.client.main.GameSession;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class GrassClusterTest {
    static final GameSession GAME = new GameSession("Rules", 1);
    /** Beside the pond: water one block east. */
    static final BlockPos SHORE = new BlockPos(5, 64, -7);

    static {
        // build reads neighbouring blocks, so every chunk has to be in the chunk source first.
        GAME.chunks().forEach(GAME.level.getChunkSource()::add);
    }

    static GrassCluster build(BlockPos pos, GrassConfig cfg) { return GrassCluster.build(GAME.level, pos, cfg, false); }

    @Test
    void samePositionGivesSameBladesAndBoundsCoverThem() {
        GrassConfig cfg = new GrassConfig();
        GrassCluster a = build(new BlockPos(-9, 64, 3), cfg), b = build(new BlockPos(-9, 64, 3), cfg);
        assertEquals(cfg.effectiveBladesPerBlock(false), a.blades.length);
        for (int i = 0; i < a.blades.length; i++) {
            assertEquals(a.blades[i].offsetX, b.blades[i].offsetX);
            assertEquals(a.blades[i].tipDY, b.blades[i].tipDY);
            assertEquals(a.blades[i].uMin, b.blades[i].uMin);
            // Upright blades stay at least 0.03 from each edge of the block.
            assertTrue(a.blades[i].offsetX >= 0.03f && a.blades[i].offsetX <= 0.97f);
            // Each blade's texture span is 0.125 of the u range.
            assertEquals(0.125f, a.blades[i].uMax - a.blades[i].uMin, 1e-6);
        }
        // The next block along z gets a different first offset, so the layout depends on the
        // position.
        assertNotEquals(a.blades[0].offsetX, build(new BlockPos(-9, 64, 4), cfg).blades[0].offsetX);
    }

    @Test
    void waterNearbyMakesBladesTaller() {
        GrassConfig cfg = new GrassConfig();
        GrassCluster boosted = build(SHORE, cfg);
        cfg.waterProximityHeight = false;
        GrassCluster plain = build(SHORE, cfg);
        // Water at distance 1: smoothstep(0.9) = 0.972, so the blades grow 1.972×.
        assertEquals(1.972f, boosted.blades[0].tipDY / plain.blades[0].tipDY, 1e-4);
        cfg.waterProximityHeight = true;
        // With no water near this inland block, the height option makes no difference.
        GrassCluster inland = build(new BlockPos(-12, 64, 12), cfg);
        cfg.waterProximityHeight = false;
        assertEquals(build(new BlockPos(-12, 64, 12), cfg).blades[0].tipDY, inland.blades[0].tipDY);
    }

    @Test
    void openSidesGetHangingStrandsUnlessShaderPerformanceMode() {
        GrassConfig cfg = new GrassConfig();
        cfg.shaderPerformanceMode = false;
        GrassCluster shore = build(SHORE, cfg);
        int upright = cfg.effectiveBladesPerBlock(false);
        // Strands are a tenth of the upright count but at least six: 40 upright blades give 6, and
        // 120 give 12.
        int strands = Math.max(6, upright / 10);
        assertEquals(upright + strands, shore.blades.length);
        for (int i = upright; i < shore.blades.length; i++) {
            // Strands sit at 0.98, past the 0.97 limit of upright blades, on the water side, and
            // they hang down and outward in x.
            assertEquals(0.98f, shore.blades[i].offsetX);
            assertTrue(shore.blades[i].tipDY < 0 && shore.blades[i].tipDX > 0);
        }
        // The inland block has no open side, so it gets no strands.
        assertEquals(upright, build(new BlockPos(-12, 64, 12), cfg).blades.length);
        cfg.shaderPerformanceMode = true;
        // Shader performance mode drops the strands even on the shore.
        assertEquals(upright, build(SHORE, cfg).blades.length);
    }
}
