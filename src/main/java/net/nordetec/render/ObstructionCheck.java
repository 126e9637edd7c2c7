package net.nordetec.render;

import net.nordetec.config.GrassConfig;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * O(1) visibility check for a grass block.
 *
 * <p>Grass is hidden when:
 * <ul>
 *   <li>A block whose collision shape touches the grass top face sits on top of it.</li>
 *   <li>Carpet / slab / stair sits on top (partial blocks that cover the surface).</li>
 *   <li>Water or lava is on top.</li>
 *   <li>Snow layer is on top and {@link GrassConfig#hideUnderSnow} is true.</li>
 *   <li>It is in a cave and {@link GrassConfig#renderInCaves} is false (sky not visible).</li>
 * </ul>
 */
public final class ObstructionCheck {
    private ObstructionCheck() {}

    /**
     * @param world     chunk-local render view
     * @param grassPos  world position of the grass block
     * @param cfg       active config (for toggle flags)
     * @return {@code true} when the grass should be rendered
     */
    public static boolean shouldRender(BlockAndTintGetter world, BlockPos grassPos, GrassConfig cfg) {
        final BlockPos above = grassPos.above();
        final BlockState aboveState = world.getBlockState(above);

        // ── Direct covering ───────────────────────────────────────────────────
        if (!aboveState.isAir()) {
            // Snow layer / block
            if ((aboveState.is(Blocks.SNOW) || aboveState.is(Blocks.SNOW_BLOCK)) && cfg.hideUnderSnow) {
                return false;
            }
            // Any water-containing block (waterlogged slab, stair, scaffolding, …)
            // or pure fluid — grass is always underwater.
            final FluidState fluid = aboveState.getFluidState();
            // Both source and flowing forms are tested, so any water or lava state above hides the
            // grass.
            if (fluid.is(Fluids.WATER) || fluid.is(Fluids.LAVA)
                    || fluid.is(Fluids.FLOWING_WATER) || fluid.is(Fluids.FLOWING_LAVA)) {
                return false;
            }
            // Floor cover blocks that sit directly on the grass surface.
            final String aboveName = aboveState.getBlock().getDescriptionId();
            if (aboveName.contains("carpet"))   return false;
            if (aboveState.is(BlockTags.SLABS)) return false;
            if (aboveState.is(BlockTags.STAIRS)) return false;

            // Full-cube blocks (directly above grass) fully cover the top face.
            // Leaves are exempt from this check.
            if (aboveState.isCollisionShapeFullBlock(world, above)
                    && !aboveState.is(BlockTags.LEAVES)) {
                return false;
            }

            // Any block whose collision shape bottom sits AT the grass top face
            // (min.y ≈ 0) physically touches grass. min.y > 0.01 means the block
            // floats above grass so grass is still visible below it.
            final VoxelShape aboveShape = aboveState.getCollisionShape(world, above);
            // An empty collision shape, such as a flower or tall grass, never hides the grass,
            // and leaves stay exempt here too.
            if (!aboveShape.isEmpty()
                    && aboveShape.min(Direction.Axis.Y) <= 0.01
                    && !aboveState.is(BlockTags.LEAVES)) {
                return false;
            }
        }

        // ── Cave occlusion ────────────────────────────────────────────────────
        if (!cfg.renderInCaves && !world.canSeeSky(above)) {
            return false;
        }

        return true;
    }
}
