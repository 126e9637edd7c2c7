package net.minecraft.core;

/** Stand-in for Minecraft's SectionPos: the coordinates of a 16×16×16 section. */
public record SectionPos(int x, int y, int z) {
    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

    public int minBlockX() { return x << 4; }

    public int minBlockY() { return y << 4; }

    public int minBlockZ() { return z << 4; }
}
