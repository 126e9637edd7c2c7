package net.minecraft.client.renderer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's LevelRenderer: packed light, sky 15 under open sky and 0 below cover, no block light. */
public final class LevelRenderer {
    private LevelRenderer() {}

    public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
        // Sky light is only 15 or 0 and block light always 0, unlike Minecraft's real light
        // levels.
        return (level.canSeeSky(pos) ? 15 : 0) << 20;
    }
}
