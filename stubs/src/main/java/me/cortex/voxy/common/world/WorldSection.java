package me.cortex.voxy.common.world;

/** Stand-in for an acquired Voxy section. */
public class WorldSection {
    private final long[] data;
    private boolean released;

    WorldSection(long[] data) { this.data = data; }

    public static int getIndex(int x, int y, int z) { return (y << 10) | (z << 5) | x; }

    public void release() {
        if (released) throw new IllegalStateException("section released twice");
        released = true;
    }
}
