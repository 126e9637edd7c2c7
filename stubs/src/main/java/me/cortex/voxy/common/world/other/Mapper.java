package me.cortex.voxy.common.world.other;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Voxy's id mapper: a voxel packs a block id in bits 0-19 and a biome id in bits 20-29. */
public class Mapper {
    private final List<BlockState> blocks = new CopyOnWriteArrayList<>(List.of(Blocks.AIR.defaultBlockState()));
    private final List<BiomeEntry> biomes = new CopyOnWriteArrayList<>();

    public static boolean isAir(long id) { return getBlockId(id) == 0; }

    public static int getBlockId(long id) { return (int) (id & 0xFFFFF); }

    public static int getBiomeId(long id) { return (int) ((id >>> 20) & 0x3FF); }

    public BlockState getBlockStateFromBlockId(int blockId) { return blocks.get(blockId); }

    public BiomeEntry[] getBiomeEntries() { return biomes.toArray(new BiomeEntry[0]); }

    /** Host: the packed voxel for a block in a biome, registering either when new. */
    public long id(BlockState state, String biome) {
        if (!blocks.contains(state)) blocks.add(state);
        int biomeId = 0;
        while (biomeId < biomes.size() && !biomes.get(biomeId).name.equals(biome)) biomeId++;
        if (biomeId == biomes.size()) biomes.add(new BiomeEntry(biome));
        return (long) biomeId << 20 | blocks.indexOf(state);
    }

    public static class BiomeEntry {
        public final String name;

        BiomeEntry(String name) { this.name = name; }
    }
}
