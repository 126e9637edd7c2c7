package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft's BlockAndTintGetter: block, fluid, sky and tint queries on a level. */
public interface BlockAndTintGetter {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    boolean canSeeSky(BlockPos pos);

    /** The biome's grass colour at a block, RGB. */
    int getGrassColor(BlockPos pos);
}
