/*
 * Checks ChunkGrassSnapshot's bit packing and its scan of a chunk. packLocal stores local x, y and
 * local z in one int and must keep heights from -60 to 319, and packKey joins chunk x and z into a
 * long. scan collects the chunk's grass tops and reports their count, height spread, mean height
 * and mean colour.
 */
package net.nordetec.snapshot;

import static org.junit.jupiter.api.Assertions.*;

import net.nordetec.config.GrassConfig;
import net.minecraft.client.main.GameSession;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;

class ChunkGrassSnapshotTest {
    @Test
    void packingRoundTripsNegativeHeightsAndKeys() {
        // y -60 round trips alongside local x 3 and z 15.
        int p = ChunkGrassSnapshot.packLocal(3, -60, 15);
        assertEquals(3, ChunkGrassSnapshot.unpackXLocal(p));
        assertEquals(15, ChunkGrassSnapshot.unpackZLocal(p));
        assertEquals(-60, ChunkGrassSnapshot.unpackY(p));
        // 319, the top end checked, also comes back intact.
        assertEquals(319, ChunkGrassSnapshot.unpackY(ChunkGrassSnapshot.packLocal(0, 319, 0)));
        // Swapping x and z gives a different key.
        assertNotEquals(ChunkGrassSnapshot.packKey(1, -1), ChunkGrassSnapshot.packKey(-1, 1));
        // With both coordinates -1, both 32-bit halves are all ones.
        assertEquals(0xFFFFFFFFFFFFFFFFL, ChunkGrassSnapshot.packKey(-1, -1));
    }

    @Test
    void scanAveragesHeightAndColourAndRecordsRange() {
        GameSession game = new GameSession("Rules", 1);
        // The blocks set below lie at x and z 16 to 31, inside this chunk.
        LevelChunk chunk = game.chunkAt(16, 16);
        game.level.getChunkSource().add(chunk);
        // A single grass colour for the whole chunk, so every column shares it.
        chunk.grassColor = 0xFF0001;
        // One column raised by four blocks: heights 64 ×255 and 68.
        chunk.load(new BlockPos(25, 64, 25), Blocks.DIRT.defaultBlockState());
        for (int y = 65; y <= 68; y++) chunk.load(new BlockPos(25, y, 25), (y == 68 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState());
        GrassConfig cfg = new GrassConfig();
        ChunkGrassSnapshot s = ChunkGrassSnapshot.scan(game.level, chunk, cfg);
        // Every column of the 16 × 16 chunk has a grass top, 256 in all.
        assertEquals(256, s.size());
        // The raised column at 68 against 64 everywhere else gives a range of 4.
        assertEquals(4, s.yRange);
        // (255 × 64 + 68) / 256 = 64.015625.
        assertEquals((255 * 64 + 68) / 256f, s.avgY, 1e-4);
        // With biomeTint on, the mean colour is the chunk's own grass colour.
        assertEquals(0xFF0001, s.avgColor);

        cfg.biomeTint = false;
        assertEquals(0x79C05A, ChunkGrassSnapshot.scan(game.level, chunk, cfg).avgColor);
        // Stone at 69 covers every column, the raised one at 68 included.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) chunk.load(new BlockPos(16 + x, 69, 16 + z), Blocks.STONE.defaultBlockState());
        ChunkGrassSnapshot empty = ChunkGrassSnapshot.scan(game.level, chunk, cfg);
        assertEquals(0, empty.size());
        // An empty scan reports 64 for avgY.
        assertEquals(64f, empty.avgY);
    }
}
