package com.mojang.blaze3d.vertex;

/** Stand-in for Minecraft's MeshData: the built vertices, readable by the host. */
public class MeshData implements AutoCloseable {
    private final float[] floats;
    private final int[] ints;

    MeshData(float[] floats, int[] ints) {
        this.floats = floats;
        this.ints = ints;
    }

    public int vertexCount() { return floats.length / 5; }

    public float x(int i) { return floats[i * 5]; }

    public float y(int i) { return floats[i * 5 + 1]; }

    public float z(int i) { return floats[i * 5 + 2]; }

    public float v(int i) { return floats[i * 5 + 4]; }

    /** ARGB. */
    public int color(int i) { return ints[i * 2]; }

    /** Nothing native to free here. */
    @Override
    public void close() {}
}
