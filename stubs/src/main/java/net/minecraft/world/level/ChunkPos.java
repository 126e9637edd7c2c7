package net.minecraft.world.level;

/** Stand-in for Minecraft's ChunkPos: chunk coordinates. */
public record ChunkPos(int x, int z) {
    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }
}
