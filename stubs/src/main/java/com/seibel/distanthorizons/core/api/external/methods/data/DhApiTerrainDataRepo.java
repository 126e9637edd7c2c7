package com.seibel.distanthorizons.core.api.external.methods.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataCache;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

/** Stand-in for Distant Horizons' terrain repository: a store of the LOD columns the host puts in. */
public class DhApiTerrainDataRepo {
    public static final DhApiTerrainDataRepo INSTANCE = new DhApiTerrainDataRepo();

    private final Map<String, DhApiTerrainDataPoint[]> columns = new ConcurrentHashMap<>();

    private static String key(IDhApiLevelWrapper level, int x, int z) { return level.getDimensionName() + "@" + x + "," + z; }

    /** Host: the data points of one block column. */
    public void putColumn(IDhApiLevelWrapper level, int blockX, int blockZ, DhApiTerrainDataPoint... points) {
        columns.put(key(level, blockX, blockZ), points);
    }

    /**
     * The cache argument is ignored here, and columns come only from putColumn, not from generated
     * or loaded LOD data.
     */
    public DhApiResult getColumnDataAtBlockPos(IDhApiLevelWrapper level, int blockX, int blockZ, IDhApiTerrainDataCache cache) {
        DhApiTerrainDataPoint[] points = columns.get(key(level, blockX, blockZ));
        return points == null ? new DhApiResult(false, null) : new DhApiResult(true, points);
    }

    public IDhApiTerrainDataCache createSoftCache() { return new IDhApiTerrainDataCache() { }; }
}
