/*
 * Round-trips the snapshot and growth caches through their gzip files, and checks that files with
 * other headers load as nothing. Each test points the Fabric config dir at its own temporary
 * folder, so files never carry over between tests. Saves and loads run on threads, and
 * GameSession.awaitModThreads is called after each one before the result is read.
 */
package net.nordetec.snapshot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import net.nordetec.growth.GrassGrowthCache;
import net.nordetec.growth.GrowthPersistence;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.GameSession;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both on-disk formats: snapshots and growth. */
class PersistenceTest {
    @TempDir
    Path dir;

    @BeforeEach
    void configDir() {
        FabricLoader.getInstance().setConfigDir(dir);
    }

    /**
     * Writes a gzip file with the given magic and version, then a count of 1 and eight zero ints,
     * for a loader to refuse.
     */
    static void write(Path file, int magic, int version) throws Exception {
        // The parent folders may not exist yet in a fresh temp dir.
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            out.writeInt(magic);
            out.writeInt(version);
            out.writeInt(1);
            for (int i = 0; i < 8; i++) out.writeInt(0);
        }
    }

    @Test
    void snapshotsRoundTripAndForeignFilesAreIgnored() throws Exception {
        GrassSnapshotCache cache = new GrassSnapshotCache(100);
        // Two packed grass positions with one colour each, plus a mean height of 65 and a mean
        // colour.
        cache.put(new ChunkGrassSnapshot(-3, 7, new int[]{ChunkGrassSnapshot.packLocal(1, 64, 2), ChunkGrassSnapshot.packLocal(5, 66, 9)},
                new int[]{0x112233, 0x445566}, 65f, 0x2B3C4D));
        SnapshotPersistence.saveAsync("sp_a:b/c", cache);
        // Waits for the save thread so the load below reads a finished file.
        GameSession.awaitModThreads("-save");
        GrassSnapshotCache loaded = new GrassSnapshotCache(100);
        SnapshotPersistence.loadAsync("sp_a:b/c", loaded, null);
        GameSession.awaitModThreads("-load");
        ChunkGrassSnapshot s = loaded.get(-3, 7);
        // Packed positions come back equal, element by element.
        assertArrayEquals(cache.get(-3, 7).packed, s.packed);
        assertArrayEquals(new int[]{0x112233, 0x445566}, s.biomeColors);
        assertEquals(65f, s.avgY);
        assertEquals(0x2B3C4D, s.avgColor);
        // The name "sp_a:b/c" becomes sp_a_b_c.dat.gz under grasslands/snapshots, with ':' and '/'
        // written as '_'.
        assertTrue(Files.exists(dir.resolve("grasslands/snapshots/sp_a_b_c.dat.gz")));

        // Neither header is accepted, and each leaves the cache empty.
        for (int[] header : new int[][]{{0x12345678, 2}, {0x47525353, 1}}) {
            write(SnapshotPersistence.fileFor("other"), header[0], header[1]);
            GrassSnapshotCache none = new GrassSnapshotCache(100);
            SnapshotPersistence.loadAsync("other", none, null);
            GameSession.awaitModThreads("-load");
            assertEquals(0, none.size());
        }
    }

    @Test
    void growthRoundTripsAndForeignFilesAreIgnored() throws Exception {
        GrassGrowthCache cache = new GrassGrowthCache();
        // A negative key is included, so its sign must survive the file.
        cache.putRaw(42L, 1000L);
        cache.putRaw(-7L, 5L);
        GrowthPersistence.saveAsync("w", cache);
        GameSession.awaitModThreads("-save");
        GrassGrowthCache loaded = new GrassGrowthCache();
        GrowthPersistence.loadAsync("w", loaded);
        GameSession.awaitModThreads("-load");
        // The whole map is compared, so no entry may be lost or changed.
        assertEquals(cache.snapshot(), loaded.snapshot());

        for (int[] header : new int[][]{{0x12345678, 1}, {0x47524757, 2}}) {
            write(GrowthPersistence.fileFor("other"), header[0], header[1]);
            GrassGrowthCache none = new GrassGrowthCache();
            GrowthPersistence.loadAsync("other", none);
            GameSession.awaitModThreads("-load");
            assertEquals(0, none.size());
        }
    }
}
