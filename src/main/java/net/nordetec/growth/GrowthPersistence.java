package net.nordetec.growth;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.nordetec.GrasslandsMod;

/**
 * I/O for the growth cache. Per-world disk files:
 * <pre>
 *   config/grasslands/growth/&lt;worldKey&gt;.dat.gz
 * </pre>
 * Format: 4-byte magic, 4-byte version, 4-byte entry count, then
 * repeated 16-byte entries (long packedPos + long mowTime), GZIP-wrapped.
 */
public final class GrowthPersistence {
    /** Version-independent file marker. */
    private static final int MAGIC = 0x47524757;
    /**
     * Any file whose version differs from this is discarded on load, not migrated.
     */
    private static final int VERSION = 1;

    private GrowthPersistence() {}

    public static Path baseDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("grasslands").resolve("growth");
    }

    public static Path fileFor(String worldKey) {
        return baseDir().resolve(sanitize(worldKey) + ".dat.gz");
    }

    /**
     * Keeps world keys from producing path separators or other characters that are invalid in file
     * names. "a/b:c" becomes "a_b_c". Distinct keys can collide after replacement.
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

    /** Kick an async save of the given cache. */
    public static void saveAsync(String worldKey, GrassGrowthCache cache) {
        // Each call starts a fresh thread and concurrent saves are not serialized. Two saves for
        // one world race on the same .tmp path. The entries are copied here, before the caller goes
        // on (the disconnect handler clears the cache right after), so the count written matches
        // the entries written even if mows arrive during the write.
        Map<Long, Long> snapshot = cache.snapshot();
        Thread t = new Thread(() -> {
            try { save(worldKey, snapshot); }
            catch (Throwable e) { GrasslandsMod.LOG.warn("[grasslands] growth save failed: {}", e.toString()); }
        }, "grasslands-growth-save");
        // Daemon threads do not block JVM exit, so a save still running at shutdown may be cut
        // off. The rename keeps the old file whole in that case.
        t.setDaemon(true);
        t.start();
    }

    /** Kick an async load into the given cache. */
    public static void loadAsync(String worldKey, GrassGrowthCache cache) {
        // The load merges into the live cache and never clears it. Loaded entries overwrite any
        // mows already recorded for the same position.
        Thread t = new Thread(() -> {
            try { load(worldKey, cache); }
            catch (Throwable e) { GrasslandsMod.LOG.warn("[grasslands] growth load failed: {}", e.toString()); }
        }, "grasslands-growth-load");
        t.setDaemon(true);
        t.start();
    }

    private static void save(String worldKey, Map<Long, Long> snapshot) throws IOException {
        Path dir = baseDir();
        Files.createDirectories(dir);
        Path file = fileFor(worldKey);
        Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(
                new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp))))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(snapshot.size());
            for (Map.Entry<Long, Long> entry : snapshot.entrySet()) {
                out.writeLong(entry.getKey());
                out.writeLong(entry.getValue());
            }
        }
        // Writing to a temp file and then renaming it means a crash mid-write never replaces the
        // previous good file.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        GrasslandsMod.LOG.info("[grasslands] saved {} growth entries → {}", snapshot.size(), file);
    }

    private static void load(String worldKey, GrassGrowthCache cache) throws IOException {
        Path file = fileFor(worldKey);
        // A missing file means the world has no saved growth state; the cache is left as it is.
        if (!Files.exists(file)) return;
        try (DataInputStream in = new DataInputStream(
                new GZIPInputStream(new BufferedInputStream(Files.newInputStream(file))))) {
            int magic = in.readInt();
            if (magic != MAGIC) { GrasslandsMod.LOG.warn("[grasslands] bad growth magic, ignoring"); return; }
            int version = in.readInt();
            if (version != VERSION) {
                GrasslandsMod.LOG.info("[grasslands] growth version {}, expected {} — discarding", version, VERSION);
                return;
            }
            // The count comes straight from the file and is not bounded. A short file throws
            // EOFException after the earlier entries have already been inserted.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                long pos = in.readLong();
                long mowTime = in.readLong();
                cache.putRaw(pos, mowTime);
            }
            GrasslandsMod.LOG.info("[grasslands] loaded {} growth entries from {}", count, file);
        }
    }
}
