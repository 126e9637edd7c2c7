package me.cortex.voxy.common.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.cortex.voxy.common.world.other.Mapper;

/** Stand-in for a Voxy world: level-0 sections of 32³ packed voxels, as the host fills them. */
public class WorldEngine {
    private final Mapper mapper = new Mapper();
    private final Map<String, long[]> sections = new ConcurrentHashMap<>();

    private static String key(int lvl, int x, int y, int z) { return lvl + "/" + x + "/" + y + "/" + z; }

    public Mapper getMapper() { return mapper; }

    /** The section, acquired until released, or null when Voxy holds none there. */
    public WorldSection acquireIfExists(int lvl, int x, int y, int z) {
        long[] data = sections.get(key(lvl, x, y, z));
        return data == null ? null : new WorldSection(data);
    }

    /** Host: one voxel at a world block position, as Mapper.id packs it. */
    public void setVoxel(int x, int y, int z, long id) {
        long[] data = sections.computeIfAbsent(key(0, x >> 5, y >> 5, z >> 5), k -> new long[32 * 32 * 32]);
        data[WorldSection.getIndex(x & 31, y & 31, z & 31)] = id;
    }
}
