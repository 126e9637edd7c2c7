package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's Block: a description id and one state carrying tags, fluid and shape. */
public class Block {
    private final String descriptionId;
    private final BlockState defaultState;

    @SafeVarargs
    public Block(String name, VoxelShape collisionShape, Fluid fluid, TagKey<Block>... tags) {
        this.descriptionId = "block.minecraft." + name;
        // Set.of throws on a repeated tag, so pass each tag once.
        this.defaultState = new BlockState(this, Set.of(tags), fluid.defaultFluidState(), collisionShape);
    }

    public String getDescriptionId() { return descriptionId; }

    public BlockState defaultBlockState() { return defaultState; }
}
