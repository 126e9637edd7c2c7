/*
 * Boots a game of radius 4, which is 81 chunks, and checks the global snapshot cache under a
 * 64-chunk cap. It covers chunk load with eviction, the backfill tick, saving and restoring on
 * disconnect and join, and a block change with chunk unload. All tests share one static game and
 * the global GrasslandsClient state. So tests that change the player, the blocks or the chunk list
 * put them back before they end, and the enabled flag is set again before every test.
 */
package net.nordetec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.nordetec.growth.GrowthPersistence;
import net.nordetec.snapshot.ChunkGrassSnapshot;
import net.nordetec.snapshot.SnapshotPersistence;
import net.minecraft.client.main.GameSession;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 3, 4 and 14: chunk load, backfill tick, join and disconnect, block change. 81 chunks, cap 64. */
class ChunkSnapshotTest {
    @TempDir
    static Path dir;
    static GameSession game;

    @BeforeAll
    static void play() throws Exception {
        // The file has to exist before play boots the mod so the config loads from it; a cap of 64
        // below the 81 loaded chunks is what forces eviction.
        Files.writeString(dir.resolve("grasslands.json"), "{\"snapshotMemoryChunks\": 64, \"renderDistanceBlocks\": 32}");
        game = TestGame.play(dir, 4);
    }

    @BeforeEach
    void enabled() {
        // The backfill test switches the mod off partway through; setting it here stops one failed
        // assertion from leaving every later test disabled.
        GrasslandsClient.CONFIG.enabled = true;
    }

    @Test
    void chunkLoadSnapshotsGrassTopsAndEvictsFarthest() {
        // The chunk loads alone, before any client tick: 81 chunks against a cap of 64, the
        // farthest went, the player's chunk stayed.
        GrasslandsClient.SNAPSHOTS.clear();
        game.loadChunks();
        // 81 loaded against a cap of 64, so 17 snapshots were evicted during the load itself.
        assertEquals(64, GrasslandsClient.SNAPSHOTS.size());
        // Chunk (4, 4) is a corner, at squared distance 32 from the player's chunk (0, 0), so it
        // is among the farthest.
        assertFalse(GrasslandsClient.SNAPSHOTS.has(4, 4));
        ChunkGrassSnapshot home = GrasslandsClient.SNAPSHOTS.get(0, 0);
        // Snow, slab and carpet cover three grass tops; the pond takes nine in chunk (0, -1).
        assertEquals(253, home.size());
        assertEquals(247, GrasslandsClient.SNAPSHOTS.get(0, -1).size());
    }

    @Test
    void backfillGivesChunksLoadedWhileDisabledSnapshotsNearestFirst() {
        GrasslandsClient.SNAPSHOTS.clear();
        GrasslandsClient.CONFIG.enabled = false;
        game.loadChunks();
        game.tick(1);
        assertEquals(0, GrasslandsClient.SNAPSHOTS.size());

        GrasslandsClient.CONFIG.enabled = true;
        game.tick(1);
        // Eight snapshots after one tick, and all of them within squared chunk distance 2 of the
        // player: the backfill sorts by squared distance before it takes the first maxPerTick.
        assertEquals(8, GrasslandsClient.SNAPSHOTS.size());
        for (ChunkGrassSnapshot s : GrasslandsClient.SNAPSHOTS.all()) {
            assertTrue(s.chunkX * s.chunkX + s.chunkZ * s.chunkZ <= 2, "not among the nearest: " + s.chunkX + "," + s.chunkZ);
        }
        // Seven more ticks at eight each give 8 + 56 = 64, exactly the cap.
        game.tick(7);
        assertEquals(64, GrasslandsClient.SNAPSHOTS.size());
        // At the cap a tick scans nothing, not even the chunk the player stands in.
        game.player.setPos(64.5, 65, 64.5);
        game.tick(1);
        assertFalse(GrasslandsClient.SNAPSHOTS.has(4, 4));
        // Later tests mow and place blocks around chunk (0, 0) and read blade positions relative
        // to the camera, so the player goes back home.
        game.player.setPos(0.5, 65, 0.5);
    }

    @Test
    void joinAndDisconnectSaveAndRestoreSnapshotsAndGrowth() throws Exception {
        GrasslandsClient.GROWTH.mow(new BlockPos(1, 64, 1), 5);
        // Counted here rather than fixed, because earlier tests in the class may leave any number
        // of snapshots.
        int held = GrasslandsClient.SNAPSHOTS.size();
        game.disconnect();
        // The save runs on mod threads, so the files and the emptied stores are checked only after
        // those threads finish.
        GameSession.awaitModThreads("-save");
        assertEquals(0, GrasslandsClient.SNAPSHOTS.size());
        assertEquals(0, GrasslandsClient.GROWTH.size());
        assertTrue(Files.exists(SnapshotPersistence.fileFor("sp_Test_minecraft_overworld")));
        assertTrue(Files.exists(GrowthPersistence.fileFor("sp_Test_minecraft_overworld")));

        game.join();
        // Loading is also threaded, so the count and growth are read only after the load threads
        // end.
        GameSession.awaitModThreads("-load");
        assertEquals(held, GrasslandsClient.SNAPSHOTS.size());
        assertEquals(0.25f, GrasslandsClient.GROWTH.getGrowthScale(new BlockPos(1, 64, 1), 5, GrasslandsClient.CONFIG));
    }

    @Test
    void blockChangeRunsMixinRebuildsSectionAndSnapshotAndUnloadDropsMeshes() {
        // Settling first makes sure the before frame already holds blades over block (1, 1).
        game.renderUntilSettled();
        List<RenderType.Drawn> before = game.render();
        game.setBlock(new BlockPos(1, 65, 1), Blocks.STONE.defaultBlockState());
        // The block change drops the snapshot of chunk (0, 0) at once, so the next backfill tick
        // can rescan it.
        assertFalse(GrasslandsClient.SNAPSHOTS.has(0, 0));

        List<RenderType.Drawn> after = game.renderUntilSettled();
        // The window 1.15 to 1.85 lies inside block (1, 1), away from its edges, so it counts only
        // roots standing over that block.
        assertTrue(TestGame.verticesIn(game, TestGame.blades(before), 1.15, 1.15, 1.85, 1.85, true) > 0);
        assertEquals(0, TestGame.verticesIn(game, TestGame.blades(after), 1.15, 1.15, 1.85, 1.85, true));
        game.tick(1);
        // The backfill rescans the chunk: 253 grass tops less the one now under stone gives 252.
        assertEquals(252, GrasslandsClient.SNAPSHOTS.get(0, 0).size());

        LevelChunk home = game.level.getChunk(0, 0);
        assertTrue(TestGame.verticesIn(game, TestGame.blades(after), 1, 1, 15, 15, false) > 0);
        game.unloadChunk(home);
        assertEquals(0, TestGame.verticesIn(game, TestGame.blades(game.render()), 1, 1, 15, 15, false));
        // The chunk and the air block go back so later tests see the world as it was loaded.
        game.level.getChunkSource().add(home);
        game.setBlock(new BlockPos(1, 65, 1), Blocks.AIR.defaultBlockState());
    }
}
