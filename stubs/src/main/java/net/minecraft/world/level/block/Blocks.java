package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's block registry: the few blocks a small world needs. */
public final class Blocks {
    private static final VoxelShape FULL = new VoxelShape(0, 0, 0, 1, 1, 1);
    private static final VoxelShape BOTTOM_HALF = new VoxelShape(0, 0, 0, 1, 0.5, 1);

    public static final Block AIR = new Block("air", VoxelShape.EMPTY, Fluids.EMPTY);
    public static final Block GRASS_BLOCK = new Block("grass_block", FULL, Fluids.EMPTY);
    public static final Block DIRT = new Block("dirt", FULL, Fluids.EMPTY);
    public static final Block STONE = new Block("stone", FULL, Fluids.EMPTY);
    /**
     * Holds only a source state; Minecraft's water block also has flowing levels.
     */
    public static final Block WATER = new Block("water", VoxelShape.EMPTY, Fluids.WATER);
    /** A single snow layer, which has no collision. */
    public static final Block SNOW = new Block("snow", VoxelShape.EMPTY, Fluids.EMPTY);
    public static final Block SNOW_BLOCK = new Block("snow_block", FULL, Fluids.EMPTY);
    public static final Block WHITE_CARPET = new Block("white_carpet", new VoxelShape(0, 0, 0, 1, 1 / 16.0, 1), Fluids.EMPTY);
    /**
     * Only the bottom-half slab exists; Minecraft's slab also has top and double states.
     */
    public static final Block OAK_SLAB = new Block("oak_slab", BOTTOM_HALF, Fluids.EMPTY, BlockTags.SLABS);
    /** Its collision is taken as the bottom step alone. */
    public static final Block OAK_STAIRS = new Block("oak_stairs", BOTTOM_HALF, Fluids.EMPTY, BlockTags.STAIRS);
    public static final Block OAK_LEAVES = new Block("oak_leaves", FULL, Fluids.EMPTY, BlockTags.LEAVES);
    public static final Block POPPY = new Block("poppy", VoxelShape.EMPTY, Fluids.EMPTY, BlockTags.FLOWERS);

    private Blocks() {}
}
