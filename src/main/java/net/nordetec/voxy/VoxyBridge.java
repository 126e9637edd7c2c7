/*
 * Reads Voxy's level-of-detail world data by reflection to find, for a chunk column, the height of
 * its highest ground block and a biome color at that spot. `init` must run first: it resolves
 * every Voxy class, method and field once, and sets `available` only if all of them resolve.
 * `sampleChunk` then uses those handles to scan Voxy sections from top to bottom, with
 * `isAboveGround` skipping foliage and `resolveBiomeColor` turning the biome into a color.
 * Results, including misses, go into a shared cache keyed by chunk coordinates for ten seconds,
 * and `onDimensionChange` empties it.
 */
package net.nordetec.voxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import net.nordetec.GrasslandsMod;
import net.nordetec.dh.BiomeColorTable;
import net.nordetec.dh.DhSample;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class VoxyBridge {

    private VoxyBridge() {}

    /**
     * Read by `sampleChunk` on every call; any reflective failure there sets it to false, and
     * because `initAttempted` stays true the bridge stays off for the rest of the session.
     */
    private static volatile boolean available = false;
    private static volatile boolean initAttempted = false;

    private static Class<?> voxyCommonCls;
    private static Method isVoxyAvailable;
    private static Class<?> worldIdentifierCls;
    private static Method ofEngineNullable;
    private static Class<?> worldEngineCls;
    private static Method acquireIfExists;             // (lvl,x,y,z) -> WorldSection or null
    private static Method getMapper;                   // engine.getMapper()
    private static Field worldSectionDataField;        // WorldSection.data (long[])
    private static Method getIndex;                    // WorldSection static getIndex(x,y,z)
    private static Method releaseSection;
    // Mapper methods
    private static Class<?> mapperCls;
    private static Method isAir;
    private static Method getBlockId;                  // int getBlockId(long)
    private static Method getBlockStateFromBlockId;    // BlockState getBlockStateFromBlockId(int)
    private static Method getBiomeId;                  // int getBiomeId(long)
    private static Method getBiomeEntries;             // BiomeEntry[] getBiomeEntries()
    private static Field biomeEntryNameField;          // BiomeEntry name field (String)

    /** Sentinel for cached “known-empty” results, returned to callers as null. */
    private static final DhSample NEGATIVE = new DhSample(0, 0);
    /**
     * Keyed only by `pack(chunkX, chunkZ)`, not by level, which is why `onDimensionChange` must
     * clear it.
     */
    private static final ConcurrentHashMap<Long, CachedSample> cache = new ConcurrentHashMap<>();
    private static final long CACHE_TTL_MS = 10_000L;

    private record CachedSample(DhSample sample, long expiresAtMs) {}

    public static void init() {
        // `initAttempted` is set before the try, so a failed lookup is never retried.
        if (initAttempted) return;
        initAttempted = true;
        try {
            voxyCommonCls = Class.forName("me.cortex.voxy.commonImpl.VoxyCommon");
            isVoxyAvailable = voxyCommonCls.getMethod("isAvailable");

            worldIdentifierCls = Class.forName("me.cortex.voxy.commonImpl.WorldIdentifier");
            ofEngineNullable   = worldIdentifierCls.getMethod("ofEngineNullable", Level.class);

            worldEngineCls  = Class.forName("me.cortex.voxy.common.world.WorldEngine");
            acquireIfExists = worldEngineCls.getMethod("acquireIfExists", int.class, int.class, int.class, int.class);
            getMapper       = worldEngineCls.getMethod("getMapper");

            Class<?> worldSectionCls = Class.forName("me.cortex.voxy.common.world.WorldSection");
            worldSectionDataField    = worldSectionCls.getDeclaredField("data");
            worldSectionDataField.setAccessible(true);
            // WorldSection.getIndex is STATIC and takes 3 ints (x,y,z)
            getIndex                 = worldSectionCls.getMethod("getIndex", int.class, int.class, int.class);
            releaseSection           = worldSectionCls.getMethod("release");

            mapperCls                = Class.forName("me.cortex.voxy.common.world.other.Mapper");
            isAir                    = mapperCls.getMethod("isAir", long.class);
            getBlockId               = mapperCls.getMethod("getBlockId", long.class);
            getBiomeId               = mapperCls.getMethod("getBiomeId", long.class);
            getBlockStateFromBlockId = mapperCls.getMethod("getBlockStateFromBlockId", int.class);
            getBiomeEntries          = mapperCls.getMethod("getBiomeEntries");

            // BiomeEntry lives inside Mapper. Find the field that holds the identifier
            // string by trying a few candidate field names.
            Class<?> biomeEntryCls = null;
            for (Class<?> c : mapperCls.getClasses()) {
                if (c.getSimpleName().equals("BiomeEntry")) { biomeEntryCls = c; break; }
            }
            if (biomeEntryCls == null) {
                // Fallback by name
                biomeEntryCls = Class.forName("me.cortex.voxy.common.world.other.Mapper$BiomeEntry");
            }
            Field nameField = null;
            // The first candidate that exists wins; if none exists, `biomeEntryNameField` stays
            // null, the bridge still becomes available, and `resolveBiomeColor` then always
            // returns its fallback.
            for (String candidate : new String[]{"name", "biomeName", "id", "key"}) {
                try { nameField = biomeEntryCls.getDeclaredField(candidate); nameField.setAccessible(true); break; }
                catch (NoSuchFieldException ignored) {}
            }
            biomeEntryNameField = nameField;

            available = true;
            GrasslandsMod.LOG.info("[grasslands] Voxy bridge initialized — distant grass will use Voxy LOD data when world loads");
        } catch (ClassNotFoundException notFound) {
            available = false;
        } catch (Throwable e) {
            available = false;
            GrasslandsMod.LOG.warn("[grasslands] Voxy bridge init failed (Voxy version mismatch?): {}", e.toString());
        }
    }

    public static boolean isAvailable() { return available; }

    /** Returns a Y+biome sample for the chunk at (chunkX,chunkZ), or null if Voxy has none. */
    public static DhSample sampleChunk(int chunkX, int chunkZ, Level level) {
        if (!available || level == null) return null;
        long cacheKey = pack(chunkX, chunkZ);
        long now = System.currentTimeMillis();
        CachedSample cached = cache.get(cacheKey);
        // Expired entries are not removed here; they are simply overwritten by the `put` after a
        // fresh scan.
        if (cached != null && cached.expiresAtMs() > now) {
            // `NEGATIVE` is matched by identity, so a real sample that happens to equal (0, 0) is
            // still returned.
            return cached.sample() == NEGATIVE ? null : cached.sample();
        }
        DhSample result = null;
        try {
            Object engine = ofEngineNullable.invoke(null, level);
            if (engine == null) {
                cache.put(cacheKey, new CachedSample(NEGATIVE, now + CACHE_TTL_MS));
                return null;
            }
            Object mapper = getMapper.invoke(engine);
            // A level-0 section spans 32 blocks per axis, so two chunks fit along each axis. For
            // chunkX = -3, the arithmetic shift gives sectX = -2 and (-3 & 1) * 16 gives
            // localXBase = 16, so the chunk is the upper half of that section.
            int sectX = chunkX >> 1;
            int sectZ = chunkZ >> 1;
            int localXBase = (chunkX & 1) * 16;
            int localZBase = (chunkZ & 1) * 16;

            // Scan level-0 sections (32 blocks tall) from section y=9 down to y=-2.
            for (int sy = 9; sy >= -2 && result == null; sy--) {
                Object section = acquireIfExists.invoke(engine, 0, sectX, sy, sectZ);
                if (section == null) continue;
                // The finally block releases every acquired section, including when `data` is null
                // and the loop skips ahead.
                try {
                    long[] data = (long[]) worldSectionDataField.get(section);
                    if (data == null) continue;

                    // Find the highest layer in this chunk's quarter of the section that
                    // holds a non-air block which isn't canopy/vegetation.
                    int foundY = Integer.MIN_VALUE;
                    long foundPacked = 0L;
                    // Layers are scanned from the top, and the scan stops after the first layer
                    // with a hit. Within that layer only the first matching column passes `worldY
                    // > foundY`, so `foundPacked` is the first (lx, lz) in scan order.
                    for (int ly = 31; ly >= 0; ly--) {
                        for (int lx = 0; lx < 16; lx++) {
                            for (int lz = 0; lz < 16; lz++) {
                                int x = localXBase + lx;
                                int z = localZBase + lz;
                                int idx = (int) getIndex.invoke(null, x, ly, z);
                                long packed = data[idx];
                                // `isAir` and `getBlockId` are invoked with a null receiver
                                // because they are static. The mapper is needed only for the
                                // lookups that go through the engine's instance.
                                if (!(boolean) isAir.invoke(null, packed) && !isAboveGround(packed, mapper)) {
                                    int worldY = sy * 32 + ly;
                                    if (worldY > foundY) {
                                        foundY = worldY;
                                        foundPacked = packed;
                                    }
                                }
                            }
                        }
                        if (foundY != Integer.MIN_VALUE) break;
                    }
                    if (foundY != Integer.MIN_VALUE) {
                        result = new DhSample(foundY, resolveBiomeColor(foundPacked, mapper));
                    }
                } finally {
                    releaseSection.invoke(section);
                }
            }
        } catch (Throwable e) {
            // Any reflective failure turns the whole bridge off and records a miss for this chunk.
            available = false;
            GrasslandsMod.LOG.warn("[grasslands] Voxy bridge runtime error, disabling: {}", e.toString());
            cache.put(cacheKey, new CachedSample(NEGATIVE, now + CACHE_TTL_MS));
            return null;
        }
        // Misses are cached as `NEGATIVE`, so chunks with no Voxy data are not rescanned for ten
        // seconds.
        cache.put(cacheKey, new CachedSample(result == null ? NEGATIVE : result, now + CACHE_TTL_MS));
        return result;
    }

    /**
     * Needed because cache keys hold only chunk coordinates; without clearing, samples from the
     * previous dimension would be returned for the same coordinates.
     */
    public static void onDimensionChange() {
        cache.clear();
    }

    /**
     * Returns true if the block tags indicate canopy or vegetation that should NOT anchor grass.
     */
    private static boolean isAboveGround(long packed, Object mapper) {
        try {
            int blockId = (int) getBlockId.invoke(null, packed);
            // A negative id, a state that isn't a `BlockState`, or any exception returns false, so
            // unresolvable blocks count as ground.
            if (blockId < 0) return false;
            Object stateObj = getBlockStateFromBlockId.invoke(mapper, blockId);
            if (!(stateObj instanceof BlockState state)) return false;
            return state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.REPLACEABLE_BY_TREES);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int resolveBiomeColor(long packed, Object mapper) {
        try {
            int biomeId = (int) getBiomeId.invoke(null, packed);
            // Every failure path in this method returns the same fixed fallback 0x6CB044, so a bad
            // biome lookup never stops a sample from being produced.
            if (biomeEntryNameField == null) return 0x6CB044;
            Object[] entries = (Object[]) getBiomeEntries.invoke(mapper);
            // Guards the array index: ids outside the entries array get the fallback instead of an
            // exception.
            if (biomeId < 0 || biomeId >= entries.length) return 0x6CB044;
            Object entry = entries[biomeId];
            Object nameObj = biomeEntryNameField.get(entry);
            if (!(nameObj instanceof String name)) return 0x6CB044;
            return BiomeColorTable.colorFor(name);
        } catch (Throwable e) {
            return 0x6CB044;
        }
    }

    private static long pack(int x, int z) {
        // Each coordinate keeps its low 30 bits, with x above z. For (3, -1) this gives (3 << 30)
        // | 0x3FFFFFFF, since -1 masks to all 30 ones.
        return ((long) (x & 0x3FFFFFFF)) << 30 | (z & 0x3FFFFFFF);
    }
}
