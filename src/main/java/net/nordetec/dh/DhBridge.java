package net.nordetec.dh;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.api.FabricLoader;
import net.nordetec.GrasslandsMod;

/**
 * Optional integration with Distant Horizons. Reflection-bound at runtime so
 * the mod jar can be loaded even if DH isn't present.
 *
 * <h3>Async API (no main-thread blocking)</h3>
 *
 * <p>DH queries run on a single-threaded background executor. The caller
 * never blocks; it just asks "is the result for this chunk in the cache yet?"
 * Misses return null and the caller skips that chunk on the first pass; on a
 * later scan the chunk is in the cache (because the executor filled it).
 */
public final class DhBridge {

    /**
     * Volatile because querySync clears it on the worker thread while the main thread reads it in
     * sampleChunk; once false, sampleChunk returns null for every chunk.
     */
    private static volatile boolean dhAvailable = false;

    private static Object worldProxyInstance;
    private static Object terrainRepoInstance;
    private static Object softCacheInstance;

    private static MethodHandle mhWorldLoaded;
    private static MethodHandle mhGetAllLoadedLevels;
    private static MethodHandle mhGetColumnDataAtBlockPos;
    private static MethodHandle mhResultSuccess;
    private static MethodHandle mhResultPayload;
    private static MethodHandle mhDataPointTopY;
    private static MethodHandle mhDataPointBiome;
    private static MethodHandle mhDataPointBlockState;
    private static MethodHandle mhBiomeName;
    private static MethodHandle mhBlockStateSerial;
    private static MethodHandle mhLevelDimensionName;

    private DhBridge() { }

    public static boolean isAvailable() { return dhAvailable; }

    /** Async sample cache. Keyed by chunkX/chunkZ packed into a long, holds
     *  results from the background executor. Misses store the sentinel
     *  {@link DhSample#MISS} so we don't keep retrying the same column. */
    private static final ConcurrentHashMap<Long, DhSample> sampleCache = new ConcurrentHashMap<>();
    /** Keys whose async query is currently in flight — prevents double-queueing. */
    private static final Set<Long> pendingKeys = ConcurrentHashMap.newKeySet();
    /** Upper bound on outstanding async queries. Once we cross this, new
     *  non-cached lookups return null immediately (no background send). This
     *  prevents a single huge unexplored region from drowning the worker. */
    private static final int MAX_PENDING = 256;
    /**
     * Tracked apart from pendingKeys so the MAX_PENDING check is a cheap atomic read; every
     * increment is paired with exactly one decrement, either in the task's finally or in the
     * submit-failure path.
     */
    private static final AtomicInteger pendingCount = new AtomicInteger();
    /** Last dimension passed to {@link #onDimensionChange}. */
    private static volatile String currentDimension = null;
    /** Bumped by {@link #onDimensionChange}; a task submitted before the bump writes nothing back. */
    private static final AtomicInteger dimensionGeneration = new AtomicInteger();

    private static ExecutorService dhWorker;

    /**
     * Any missing class, field or member signature lands in the catch and leaves dhAvailable
     * false, so the rest of the mod runs without DH.
     */
    public static void init() {
        if (!FabricLoader.getInstance().isModLoaded("distanthorizons")) {
            GrasslandsMod.LOG.info("[grasslands] DH not detected — snapshot-only far rendering");
            dhAvailable = false;
            return;
        }
        try {
            Class<?> worldProxyCls = Class.forName(
                "com.seibel.distanthorizons.core.world.DhApiWorldProxy");
            Class<?> terrainRepoCls = Class.forName(
                "com.seibel.distanthorizons.core.api.external.methods.data.DhApiTerrainDataRepo");
            Class<?> levelWrapperCls = Class.forName(
                "com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper");
            Class<?> cacheIfaceCls = Class.forName(
                "com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataCache");
            Class<?> resultCls = Class.forName("com.seibel.distanthorizons.api.objects.DhApiResult");
            Class<?> dataPointCls = Class.forName(
                "com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint");
            Class<?> biomeCls = Class.forName(
                "com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper");
            Class<?> blockStateCls = Class.forName(
                "com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper");

            // Read reflectively so the mod has no compile-time link to DH; a missing INSTANCE
            // field ends in the catch below.
            worldProxyInstance = worldProxyCls.getField("INSTANCE").get(null);
            terrainRepoInstance = terrainRepoCls.getField("INSTANCE").get(null);

            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            mhWorldLoaded = lookup.findVirtual(worldProxyCls, "worldLoaded",
                MethodType.methodType(boolean.class));
            mhGetAllLoadedLevels = lookup.findVirtual(worldProxyCls, "getAllLoadedLevelWrappers",
                MethodType.methodType(Iterable.class));
            mhGetColumnDataAtBlockPos = lookup.findVirtual(terrainRepoCls, "getColumnDataAtBlockPos",
                MethodType.methodType(resultCls, levelWrapperCls, int.class, int.class, cacheIfaceCls));
            mhResultSuccess = lookup.findGetter(resultCls, "success", boolean.class);
            mhResultPayload = lookup.findGetter(resultCls, "payload", Object.class);
            mhDataPointTopY = lookup.findGetter(dataPointCls, "topYBlockPos", int.class);
            mhDataPointBiome = lookup.findGetter(dataPointCls, "biomeWrapper", biomeCls);
            mhDataPointBlockState = lookup.findGetter(dataPointCls, "blockStateWrapper", blockStateCls);
            mhBiomeName = lookup.findVirtual(biomeCls, "getName", MethodType.methodType(String.class));
            mhBlockStateSerial = lookup.findVirtual(blockStateCls, "getSerialString",
                MethodType.methodType(String.class));
            mhLevelDimensionName = lookup.findVirtual(levelWrapperCls, "getDimensionName",
                MethodType.methodType(String.class));

            MethodHandle mhCreateCache = lookup.findVirtual(terrainRepoCls, "createSoftCache",
                MethodType.methodType(cacheIfaceCls));
            // One soft cache is created here and passed to every column query for the lifetime of
            // the bridge.
            softCacheInstance = mhCreateCache.invoke(terrainRepoInstance);

            // Background worker — DH is only touched off the main thread, so
            // the main thread never blocks waiting on DH.
            dhWorker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "grasslands-dh-worker");
                // Daemon so a queued or running query never keeps the JVM alive at shutdown.
                t.setDaemon(true);
                // Slightly below normal priority.
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

            // Set last, so isAvailable only turns true after every handle, instance and the worker
            // exist.
            dhAvailable = true;
            GrasslandsMod.LOG.info("[grasslands] DH bridge bound successfully (async worker)");
        } catch (Throwable e) {
            GrasslandsMod.LOG.warn("[grasslands] DH bridge init failed — falling back to snapshot only: {}",
                e.toString());
            dhAvailable = false;
        }
    }

    /** Called when the dimension changes; drops the stale cache. */
    public static void onDimensionChange(String mcDimensionId) {
        currentDimension = mcDimensionId;
        // Results from the old dimension share chunk keys with the new one, so they must be
        // dropped. Tasks still in flight see the new generation and neither put their old results
        // back nor touch the reset keys and count.
        dimensionGeneration.incrementAndGet();
        sampleCache.clear();
        pendingKeys.clear();
        pendingCount.set(0);
    }

    /**
     * Returns a cached heightmap sample for the chunk, or null if the sample
     * isn't ready yet. If not ready and capacity allows, fires off a
     * background query. Non-blocking. Callers that need the sample should
     * just try again next scan pass.
     */
    public static DhSample sampleChunk(int chunkX, int chunkZ, String mcDimensionId) {
        if (!dhAvailable) return null;
        // Packs chunkX into the high 32 bits and chunkZ into the low 32. The mask stops a negative
        // chunkZ from sign-extending over chunkX; for example, (1, -1) packs to
        // 0x00000001FFFFFFFF.
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        DhSample cached = sampleCache.get(key);
        if (cached != null) {
            // MISS is a sentinel for "we queried and DH said nothing useful".
            // Callers treat it as a null sample so we don't keep re-querying
            // the same non-grass column.
            return cached == DhSample.MISS ? null : cached;
        }
        // The contains and count checks are a cheap early out; the add below is the atomic claim,
        // so if two threads race on one key only one of them submits.
        if (pendingKeys.contains(key)) return null;
        // Checked before claiming the key, so under load the count can briefly exceed MAX_PENDING
        // by the number of racing callers, and uncached chunks keep returning null until the queue
        // drains.
        if (pendingCount.get() >= MAX_PENDING) return null;
        if (!pendingKeys.add(key)) return null;
        pendingCount.incrementAndGet();
        final int generation = dimensionGeneration.get();
        try {
            dhWorker.submit(() -> {
                try {
                    // The task does not read currentDimension; it queries the dimension the caller
                    // passed in.
                    DhSample s = querySync(chunkX, chunkZ, mcDimensionId);
                    // A MISS result is stored, so that chunk is never queried again until
                    // onDimensionChange clears the cache. A null result (world or level not
                    // loaded yet) is not stored, so a later scan asks again.
                    if (s != null && generation == dimensionGeneration.get()) sampleCache.put(key, s);
                } catch (Throwable ignored) {
                    // Record the failure as a miss so the column isn't re-queried.
                    if (generation == dimensionGeneration.get()) sampleCache.put(key, DhSample.MISS);
                } finally {
                    // Runs on success and on failure, so the key can be claimed again and the
                    // count always goes back down; onDimensionChange already reset both for an
                    // older generation.
                    if (generation == dimensionGeneration.get()) {
                        pendingKeys.remove(key);
                        pendingCount.decrementAndGet();
                    }
                }
            });
        } catch (Throwable e) {
            // Executor shutdown or rejection — pretend this never happened.
            pendingKeys.remove(key);
            pendingCount.decrementAndGet();
        }
        // Always null on a fresh submit; the result only becomes visible on a later call.
        return null;
    }

    /**
     * Runs on the background worker — actual DH call. Returns null if DH is
     * not yet loaded in this dimension, and MISS if the column doesn't have
     * at least 3 grass datapoints.
     */
    private static DhSample querySync(int chunkX, int chunkZ, String mcDimensionId) {
        try {
            // The handle returns Object, so the cast unboxes it; a non-boolean result throws and
            // falls into the disabling catch.
            boolean loaded = (boolean) mhWorldLoaded.invoke(worldProxyInstance);
            if (!loaded) return null;
            Object level = findLevelForDimension(mcDimensionId);
            if (level == null) return null;

            // Sample 5 columns per chunk. Height spread across them capped at 3.
            int[][] offs = new int[][]{{8, 8}, {2, 2}, {14, 2}, {2, 14}, {14, 14}};
            int sumY = 0, minY = Integer.MAX_VALUE, maxYAcross = Integer.MIN_VALUE;
            int validCount = 0, grassyCount = 0;
            String firstGrassyBiome = null;
            for (int[] off : offs) {
                // Block coordinate of the column, for example chunk -1 with offset 2 gives -14.
                int wx = chunkX * 16 + off[0];
                int wz = chunkZ * 16 + off[1];
                Object result = mhGetColumnDataAtBlockPos.invoke(
                    terrainRepoInstance, level, wx, wz, softCacheInstance);
                boolean ok = (boolean) mhResultSuccess.invoke(result);
                if (!ok) continue;
                Object payload = mhResultPayload.invoke(result);
                // Anything other than an Object[] payload counts as no data for that column and is
                // skipped without counting toward validCount.
                if (!(payload instanceof Object[] points)) continue;
                if (points.length == 0) continue;

                // Scan for the data point with the highest top Y.
                int topY = Integer.MIN_VALUE;
                Object top = null;
                for (Object p : points) {
                    if (p == null) continue;
                    // Keeps the first point with the greatest top Y; null entries are skipped, and
                    // the column is skipped if every entry is null.
                    int y = (int) mhDataPointTopY.invoke(p);
                    if (y > topY) { topY = y; top = p; }
                }
                if (top == null) continue;

                Object biomeObj = mhDataPointBiome.invoke(top);
                Object blockObj = mhDataPointBlockState.invoke(top);
                // An empty name is used here when there is no biome wrapper.
                String thisBiome = biomeObj == null ? "" : (String) mhBiomeName.invoke(biomeObj);
                String thisBlock = blockObj == null ? "" : (String) mhBlockStateSerial.invoke(blockObj);

                sumY += topY;
                if (topY < minY) minY = topY;
                if (topY > maxYAcross) maxYAcross = topY;
                validCount++;
                if (isGrassyTerrain(thisBiome, thisBlock)) {
                    grassyCount++;
                    if (firstGrassyBiome == null) firstGrassyBiome = thisBiome;
                }
            }
            if (validCount == 0) return DhSample.MISS;
            // The spread across valid columns must be at most 3 blocks; for example, tops of 64
            // and 68 reject the chunk.
            if ((maxYAcross - minY) > 3) return DhSample.MISS; // tree-variance
            // At least 3 grassy columns are needed, which is a majority of the 5 samples only when
            // all 5 returned data.
            if (grassyCount < 3) return DhSample.MISS; // not grass

            // Integer division truncates toward zero, so the average of 64, 64 and 65 is 64.
            int avgY = sumY / validCount;
            // Because grassyCount is at least 3 at this point, firstGrassyBiome is set here, and
            // its name drives the tint.
            String biomeName = firstGrassyBiome != null ? firstGrassyBiome : "";
            int color = BiomeColorTable.colorFor(biomeName);
            return new DhSample(avgY, color);
        } catch (Throwable e) {
            // Any DH failure disables the bridge entirely so we don't keep retrying.
            GrasslandsMod.LOG.warn("[grasslands] DH query failed, disabling: {}", e.toString());
            // One failed reflective call, anywhere, turns the bridge off for the rest of the
            // session; no code here turns it back on.
            dhAvailable = false;
            return null;
        }
    }

    /**
     * Looks up the DH level for a Minecraft dimension ID, matching by exact
     * name, by name without the "minecraft:" prefix, or by suffix.
     */
    private static Object findLevelForDimension(String mcDimensionId) {
        try {
            Object levelsIter = mhGetAllLoadedLevels.invoke(worldProxyInstance);
            if (!(levelsIter instanceof Iterable<?> levels)) return null;
            for (Object level : levels) {
                String dim = (String) mhLevelDimensionName.invoke(level);
                if (dim == null) continue;
                // The suffix test matches any DH name that ends the Minecraft ID, so an empty or
                // very short DH name can match the wrong level; the first match in DH's iteration
                // order wins.
                if (dim.equals(mcDimensionId)
                    || dim.equals(mcDimensionId.replace("minecraft:", ""))
                    || mcDimensionId.endsWith(dim)) {
                    return level;
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Aggressive non-grass-biome filter. Rejects any biome whose name
     * contains terrain keywords that never look grass-green.
     */
    private static boolean isGrassyTerrain(String biomeName, String blockSerial) {
        if (biomeName == null) return false;
        String b = biomeName.toLowerCase();
        // Plain substring tests, so names that merely contain a keyword also fail; "end" rejects
        // any biome whose name has those letters in it.
        if (b.contains("desert")) return false;
        if (b.contains("ocean")) return false;
        if (b.contains("badlands")) return false;
        if (b.contains("nether")) return false;
        if (b.contains("end")) return false;
        if (b.contains("beach")) return false;
        if (b.contains("snowy_slope")) return false;
        if (b.contains("frozen_peaks")) return false;
        if (b.contains("stony_peaks")) return false;
        if (b.contains("jagged_peaks")) return false;
        if (b.contains("ice_spikes")) return false;
        if (b.contains("mushroom")) return false;
        // Biome name doesn't carry the obvious land signal → also require
        // the surface block itself to look grass-compatible.
        if (blockSerial != null) {
            String s = blockSerial.toLowerCase();
            if (s.contains("water")) return false;
            if (s.contains("lava")) return false;
            if (s.contains("ice")) return false;
            return s.contains("grass") || s.contains("dirt");
        }
        return true; // permissive fallback when block is unavailable
    }
}
