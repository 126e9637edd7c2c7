/*
 * Saves and loads one world's chunk grass snapshots as a gzipped binary file under the config
 * directory, with one file per sanitized world key. saveAsync copies the cache contents and writes
 * them from a new daemon thread through save. loadAsync runs load on its own daemon thread, which
 * puts each decoded snapshot into the given cache and then runs the callback. The header
 * constants, the writer and the reader must agree on one field order, so a layout change needs a
 * new VERSION so that older files are discarded.
 */
package net.nordetec.snapshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.nordetec.GrasslandsMod;

/**
 * Persists {@link ChunkGrassSnapshot}s to disk.
 *
 * <p>File layout: {@code {configDir}/grasslands/snapshots/{worldKey}.dat.gz},
 * gzipped. The file starts with a magic number and a version; files with a
 * different magic or version are ignored.
 */
public final class SnapshotPersistence {
    private static final int MAGIC = 0x47525353;
    private static final int VERSION = 2;

    private SnapshotPersistence() {}

    public static Path baseDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("grasslands").resolve("snapshots");
    }

    public static Path fileFor(String worldKey) {
        return baseDir().resolve(sanitize(worldKey) + ".dat.gz");
    }

    /**
     * Keeps letters, digits, '-', '_' and '.' and turns every other character into '_', so "a/b:c"
     * becomes "a_b_c", and null or empty keys map to "_default". Different keys can therefore end
     * up sharing a file.
     */
    private static String sanitize(String s) {
        if (s == null || s.isEmpty()) return "_default";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.') b.append(c);
            else b.append('_');
        }
        return b.toString();
    }

    public static void saveAsync(String worldKey, GrassSnapshotCache cache) {
        // A fresh daemon thread per call; two overlapping saves write the same .tmp path, and the
        // JVM may exit mid-save. The snapshots are copied here, before the caller goes on (the
        // disconnect handler clears the cache right after), and the count written matches the copy.
        ChunkGrassSnapshot[] snapshots = cache.all().toArray(new ChunkGrassSnapshot[0]);
        Thread t = new Thread(() -> {
            try {
                save(worldKey, snapshots);
            } catch (Throwable e) {
                GrasslandsMod.LOG.warn("[grasslands] snapshot save failed: {}", e.toString());
            }
        }, "grasslands-snapshot-save");
        t.setDaemon(true);
        t.start();
    }

    /**
     * onDone runs in the finally block on the load thread after every outcome (a successful load,
     * a missing file, a rejected header or a failure), so callers must not expect it on their own
     * thread.
     */
    public static void loadAsync(String worldKey, GrassSnapshotCache cache, Runnable onDone) {
        Thread t = new Thread(() -> {
            try {
                load(worldKey, cache);
            } catch (Throwable e) {
                GrasslandsMod.LOG.warn("[grasslands] snapshot load failed: {}", e.toString());
            } finally {
                if (onDone != null) onDone.run();
            }
        }, "grasslands-snapshot-load");
        t.setDaemon(true);
        t.start();
    }

    private static void save(String worldKey, ChunkGrassSnapshot[] snapshots) throws IOException {
        Path dir = baseDir();
        Files.createDirectories(dir);
        Path file = fileFor(worldKey);
        // Writing goes to a ".tmp" sibling, and the real file is replaced only after the stream is
        // closed, so an exception while writing leaves any earlier file untouched.
        Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(
                new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp))))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(snapshots.length);
            // Each record is chunkX, chunkZ, avgY, avgColor and the entry count n, followed by n
            // packed entries and then n colors, and load reads them in the same order. yRange,
            // bounds and lastUsedMs are not written.
            for (ChunkGrassSnapshot s : snapshots) {
                out.writeInt(s.chunkX);
                out.writeInt(s.chunkZ);
                out.writeFloat(s.avgY);
                out.writeInt(s.avgColor);
                out.writeInt(s.packed.length);
                for (int p : s.packed) out.writeInt(p);
                for (int c : s.biomeColors) out.writeInt(c);
            }
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        GrasslandsMod.LOG.info("[grasslands] saved {} chunk snapshots → {}", snapshots.length, file);
    }

    private static void load(String worldKey, GrassSnapshotCache cache) throws IOException {
        Path file = fileFor(worldKey);
        // A missing file is not an error, and the cache is left as it is.
        if (!Files.exists(file)) return;
        try (DataInputStream in = new DataInputStream(
                new GZIPInputStream(new BufferedInputStream(Files.newInputStream(file))))) {
            int magic = in.readInt();
            if (magic != MAGIC) {
                GrasslandsMod.LOG.warn("[grasslands] bad snapshot magic, ignoring");
                return;
            }
            int version = in.readInt();
            if (version != VERSION) {
                GrasslandsMod.LOG.info("[grasslands] snapshot version {}, expected {} — discarding", version, VERSION);
                return;
            }
            // A truncated stream makes readInt throw EOFException, which loadAsync logs, and any
            // snapshots already put stay in the cache.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int cx = in.readInt();
                int cz = in.readInt();
                float avgY = in.readFloat();
                int avgColor = in.readInt();
                int n = in.readInt();
                int[] packed = new int[n];
                int[] colors = new int[n];
                for (int j = 0; j < n; j++) packed[j] = in.readInt();
                for (int j = 0; j < n; j++) colors[j] = in.readInt();
                // The constructor recomputes yRange and bounds from the stored data and sets
                // lastUsedMs to the load time, and an entry with the same chunk key already in the
                // cache is replaced.
                cache.put(new ChunkGrassSnapshot(cx, cz, packed, colors, avgY, avgColor));
            }
            GrasslandsMod.LOG.info("[grasslands] loaded {} chunk snapshots from {}", count, file);
        }
    }
}
