/*
 * Checks which terrain samples DhBridge keeps. The test writes five columns per chunk into the DH
 * terrain repo and reads the result back through sampleChunk, which the tests treat as returning
 * null until a worker thread has answered and cached that chunk. Each test first seeds chunk 100
 * with flat grass because drain polls that chunk to know the worker has caught up; without it
 * every drain would wait out its full two seconds. The accepted and rejected chunks set the
 * limits: a height spread of 2 passes and 4 fails, and three grassy columns pass where two fail.
 */
package net.nordetec.dh;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.core.api.external.methods.data.DhApiTerrainDataRepo;
import com.seibel.distanthorizons.core.world.DhApiWorldProxy;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DhBridge's column filters, run on its worker against the stand-in DH store. */
class DhBridgeTest {
    /**
     * The tests expect DhBridge to resolve "minecraft:overworld" to this level by the name its one
     * method returns, just as the "late" level later serves "minecraft:late".
     */
    static final IDhApiLevelWrapper OVERWORLD = () -> "overworld";
    /**
     * Block offsets inside a chunk of the five sampled columns: the centre and a point two blocks
     * in from each corner. chunk() places column i at x = cx × 16 + dx and z = dz, so every test
     * chunk lies in chunk row z 0; chunk 1's first column is at (24, 8).
     */
    static final int[][] OFFSETS = {{8, 8}, {2, 2}, {14, 2}, {2, 14}, {14, 14}};

    @BeforeAll
    static void bind() {
        // The mod id is listed as loaded before init runs; the first test later expects
        // isAvailable to be true.
        FabricLoader.getInstance().loadedMods().add("distanthorizons");
        DhBridge.init();
        // The level is registered after init, and overworld requests are answered from it.
        DhApiWorldProxy.INSTANCE.levels.add(OVERWORLD);
    }

    /** Five sample columns of a chunk; a null biome leaves that column without data. */
    static void chunk(int cx, int[] tops, String[] biomes, String block) {
        for (int i = 0; i < 5; i++) {
            if (biomes[i] == null) continue;
            // A copy the lambdas below can capture, since the loop counter i is not effectively
            // final.
            String biome = biomes[i];
            // Each column gets two points, stone in plains five blocks below the top and the top
            // itself with the given biome and block; the expected topY values come from the upper
            // point.
            DhApiTerrainDataRepo.INSTANCE.putColumn(OVERWORLD, cx * 16 + OFFSETS[i][0], OFFSETS[i][1],
                    new DhApiTerrainDataPoint(tops[i] - 5, () -> "minecraft:plains", () -> "minecraft:stone"),
                    new DhApiTerrainDataPoint(tops[i], () -> biome, () -> block));
        }
    }

    /** Samples the chunk, waiting for the worker; null when the bridge found nothing usable. */
    static DhSample sample(int cx) throws InterruptedException {
        // Two query rounds are made, and onDimensionChange between them drops the cached answers,
        // the sentinel's included, so the second drain waits for new worker results before the
        // last call reads the cache.
        DhBridge.sampleChunk(cx, 0, "minecraft:overworld");
        drain();
        DhBridge.onDimensionChange("minecraft:overworld");
        DhBridge.sampleChunk(cx, 0, "minecraft:overworld");
        drain();
        return DhBridge.sampleChunk(cx, 0, "minecraft:overworld");
    }

    /** The worker runs one query at a time, so once the uncached sentinel chunk 100 answers, every query before it is done. */
    static void drain() throws InterruptedException {
        // Up to 200 polls 10 ms apart, about two seconds; the loop stops as soon as chunk 100
        // returns a sample.
        for (int i = 0; i < 200 && DhBridge.sampleChunk(100, 0, "minecraft:overworld") == null; i++) Thread.sleep(10);
    }

    @Test
    void grassyEvenColumnsGiveAverageTopAndFirstGrassyBiomeColour() throws Exception {
        String p = "minecraft:plains", f = "minecraft:forest", o = "minecraft:ocean";
        chunk(100, new int[]{64, 64, 64, 64, 64}, new String[]{p, p, p, p, p}, "minecraft:grass_block");
        // Tops 64, 65, 64, 66, 64 sum to 323, and 323 / 5 = 64.6, so the expected 64 shows the
        // average is rounded down; a spread of 2 is still accepted. Ocean does not count as grassy
        // (see chunk 5 in the next test), so the colour comes from a later column.
        chunk(1, new int[]{64, 65, 64, 66, 64}, new String[]{o, f, p, f, p}, "minecraft:grass_block");
        DhSample s = sample(1);
        assertEquals(64, s.topY);
        assertEquals(0x79C05A, s.grassColor);
        // Three grassy columns suffice even when two have no data.
        chunk(2, new int[]{64, 64, 64, 0, 0}, new String[]{p, p, p, null, null}, "minecraft:dirt");
        // Chunk 2's top block is dirt, which is accepted here, unlike the water and stone tops in
        // the next test.
        assertNotNull(sample(2));
        assertTrue(DhBridge.isAvailable());
    }

    @Test
    void unevenNonGrassOrTooFewGrassyColumnsAreRejected() throws Exception {
        String p = "minecraft:plains", o = "minecraft:ocean", e = "minecraft:the_end";
        chunk(100, new int[]{64, 64, 64, 64, 64}, new String[]{p, p, p, p, p}, "minecraft:grass_block");
        // Tops reach 68 against 64, a spread of 4, which is rejected where chunk 1's spread of 2
        // passed.
        chunk(3, new int[]{64, 64, 68, 64, 64}, new String[]{p, p, p, p, p}, "minecraft:grass_block");
        chunk(4, new int[]{64, 64, 64, 64, 64}, new String[]{p, p, p, p, p}, "minecraft:water");
        // Only the two plains columns count as grassy; ocean and the_end do not, and two are too
        // few.
        chunk(5, new int[]{64, 64, 64, 64, 64}, new String[]{p, p, o, e, o}, "minecraft:grass_block");
        chunk(6, new int[]{64, 64, 64, 64, 64}, new String[]{p, p, p, p, p}, "minecraft:stone");
        // Each sample call drains the worker, so the chunks are checked one after another.
        for (int cx = 3; cx <= 6; cx++) assertNull(sample(cx), "chunk " + cx);
        // The sentinel still answers, so the nulls above are rejections, not a stalled worker.
        assertNotNull(sample(100));
    }

    @Test
    void answersFromBeforeADimensionChangeOrFromALevelNotYetLoadedAreNotKept() throws Exception {
        String p = "minecraft:plains";
        chunk(100, new int[]{64, 64, 64, 64, 64}, new String[]{p, p, p, p, p}, "minecraft:grass_block");
        chunk(8, new int[]{64, 64, 64, 64, 64}, new String[]{p, p, p, p, p}, "minecraft:grass_block");
        // The worker is held inside an overworld query while the player changes dimension.
        CountDownLatch hold = new CountDownLatch(1);
        // Its name method blocks until the latch opens, so a worker that reads it stays stuck
        // inside the overworld query.
        IDhApiLevelWrapper held = () -> {
            try { hold.await(); } catch (InterruptedException e) { }
            return "held";
        };
        DhBridge.onDimensionChange("minecraft:overworld");
        // Placed at the front of the level list, ahead of OVERWORLD.
        DhApiWorldProxy.INSTANCE.levels.add(0, held);
        DhBridge.sampleChunk(8, 0, "minecraft:overworld");
        // The dimension changes while the worker is still blocked in the overworld query for chunk
        // 8.
        DhBridge.onDimensionChange("minecraft:the_nether");
        DhApiWorldProxy.INSTANCE.levels.remove(held);
        // Releasing the latch lets that stale query finish; the null below shows its answer was
        // not stored for the nether.
        hold.countDown();
        drain();
        assertNull(DhBridge.sampleChunk(8, 0, "minecraft:the_nether"));

        // A chunk asked for before DH loaded its level is asked again once it has.
        IDhApiLevelWrapper late = () -> "late";
        // The late level's data is written, but the level is not in the list yet.
        for (int[] o : OFFSETS) {
            DhApiTerrainDataRepo.INSTANCE.putColumn(late, 7 * 16 + o[0], o[1],
                    new DhApiTerrainDataPoint(64, () -> p, () -> "minecraft:grass_block"));
        }
        DhBridge.onDimensionChange("minecraft:overworld");
        // Requested while the late level is still unlisted; drain lets that first attempt finish.
        DhBridge.sampleChunk(7, 0, "minecraft:late");
        drain();
        DhApiWorldProxy.INSTANCE.levels.add(late);
        DhSample s = null;
        // Polls for about two seconds for the repeated query to answer from the newly listed
        // level.
        for (int i = 0; i < 200 && (s = DhBridge.sampleChunk(7, 0, "minecraft:late")) == null; i++) Thread.sleep(10);
        assertNotNull(s);
    }
}
