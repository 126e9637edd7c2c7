package net.nordetec.util;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Detect grass-block top surfaces. Only vanilla grass blocks match; every
 * other block (podzol, mycelium, plants, leaves and so on) is rejected.
 */
public final class GrassBlockDetector {
    private GrassBlockDetector() {}

    public static boolean isGrassTop(BlockState state) {
        if (state == null) {
            return false;
        }
        // Matches any state of the grass block, regardless of its properties.
        return state.is(Blocks.GRASS_BLOCK);
    }
}
