package net.minecraft.world.level.block.state;

import java.util.Set;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's BlockState: what a placed block is, its tags, fluid and collision. */
public final class BlockState {
    private final Block block;
    private final Set<TagKey<Block>> tags;
    private final FluidState fluid;
    private final VoxelShape collisionShape;

    public BlockState(Block block, Set<TagKey<Block>> tags, FluidState fluid, VoxelShape collisionShape) {
        this.block = block;
        this.tags = tags;
        this.fluid = fluid;
        this.collisionShape = collisionShape;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return tags.contains(tag); }

    /**
     * Only Blocks.AIR counts here; Minecraft also counts cave air and void air.
     */
    public boolean isAir() { return block == Blocks.AIR; }

    public FluidState getFluidState() { return fluid; }

    /**
     * Level and pos are ignored, so the shape is fixed per block.
     */
    public boolean isCollisionShapeFullBlock(BlockAndTintGetter level, BlockPos pos) { return collisionShape.isFullBlock(); }

    public VoxelShape getCollisionShape(BlockAndTintGetter level, BlockPos pos) { return collisionShape; }
}
