/*
 * Checks when ObstructionCheck.shouldRender lets a grass block be drawn. One chunk is loaded, and
 * the block above GRASS is swapped for each cover in turn. Covers that reach the top face hide the
 * grass while flowers and leaves do not, snow hides it only while hideUnderSnow is on, and a roof
 * overhead hides it only with renderInCaves off.
 */
package net.nordetec.render;

import static org.junit.jupiter.api.Assertions.*;

import net.nordetec.config.GrassConfig;
import net.minecraft.client.main.GameSession;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;

class ObstructionCheckTest {
    static final GameSession GAME = new GameSession("Rules", 1);
    static final LevelChunk CHUNK = GAME.chunkAt(10, 10);
    static final BlockPos GRASS = new BlockPos(10, 64, 10);

    static {
        GAME.level.getChunkSource().add(CHUNK);
    }

    /**
     * Writes the cover into the shared chunk, where it stays for the next call and the next test.
     */
    static boolean visibleUnder(Block above, GrassConfig cfg) {
        CHUNK.load(GRASS.above(), above.defaultBlockState());
        return ObstructionCheck.shouldRender(GAME.level, GRASS, cfg);
    }

    @Test
    void coversThatTouchTheTopHideGrassOthersDoNot() {
        GrassConfig cfg = new GrassConfig();
        assertTrue(visibleUnder(Blocks.AIR, cfg));
        assertTrue(visibleUnder(Blocks.POPPY, cfg));
        assertTrue(visibleUnder(Blocks.OAK_LEAVES, cfg));
        for (Block cover : new Block[]{Blocks.WATER, Blocks.WHITE_CARPET, Blocks.OAK_SLAB,
                Blocks.OAK_STAIRS, Blocks.STONE, Blocks.SNOW}) {
            assertFalse(visibleUnder(cover, cfg), cover.getDescriptionId());
        }
        cfg.hideUnderSnow = false;
        assertTrue(visibleUnder(Blocks.SNOW, cfg));
    }

    @Test
    void cavesHideGrassOnlyWhenRenderInCavesIsOff() {
        GrassConfig cfg = new GrassConfig();
        // Resets the block above, since the first test may have left a cover there.
        CHUNK.load(GRASS.above(), Blocks.AIR.defaultBlockState());
        // Stone five blocks up, with air between, forms a roof over the grass.
        CHUNK.load(GRASS.offset(0, 5, 0), Blocks.STONE.defaultBlockState());
        // With the default config, a roofed block still renders.
        assertTrue(ObstructionCheck.shouldRender(GAME.level, GRASS, cfg));
        cfg.renderInCaves = false;
        assertFalse(ObstructionCheck.shouldRender(GAME.level, GRASS, cfg));
        // Without the roof the grass renders again even with renderInCaves off, and the chunk is
        // left with air above.
        CHUNK.load(GRASS.offset(0, 5, 0), Blocks.AIR.defaultBlockState());
        assertTrue(ObstructionCheck.shouldRender(GAME.level, GRASS, cfg));
    }
}
