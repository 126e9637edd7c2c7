package net.minecraft.world.level.levelgen;

/** Stand-in for Minecraft's Heightmap: only the world-surface type is asked for. */
public final class Heightmap {
    private Heightmap() {}

    /**
     * Only one type, unlike Minecraft's several.
     */
    public enum Types { WORLD_SURFACE }
}
