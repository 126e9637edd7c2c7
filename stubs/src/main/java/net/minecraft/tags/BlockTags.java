package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Stand-in for Minecraft's block tags that the mod tests. */
public final class BlockTags {
    /**
     * Members come only from Blocks entries here, not from data packs as in Minecraft.
     */
    public static final TagKey<Block> SLABS = create("slabs");
    public static final TagKey<Block> STAIRS = create("stairs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");

    private BlockTags() {}

    private static TagKey<Block> create(String name) {
        return new TagKey<>(Identifier.fromNamespaceAndPath("minecraft", name));
    }
}
