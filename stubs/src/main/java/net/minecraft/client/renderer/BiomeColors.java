package net.minecraft.client.renderer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's BiomeColors: the biome's grass colour at a block. */
public final class BiomeColors {
    private BiomeColors() {}

    /**
     * Only that one block's colour, unlike Minecraft, which blends nearby biomes.
     */
    public static int getAverageGrassColor(BlockAndTintGetter level, BlockPos pos) { return level.getGrassColor(pos); }
}
