package com.mojang.blaze3d.vertex;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Stand-in for Minecraft's BufferBuilder: transforms each vertex by the pose and keeps position, colour, uv and light. */
public class BufferBuilder {
    private float[] floats = new float[5 * 256];
    private int[] ints = new int[2 * 256];
    private int count;
    private final Vector3f scratch = new Vector3f();

    public BufferBuilder addVertex(Matrix4f pose, float x, float y, float z) {
        if (count * 5 == floats.length) {
            floats = Arrays.copyOf(floats, floats.length * 2);
            ints = Arrays.copyOf(ints, ints.length * 2);
        }
        pose.transformPosition(x, y, z, scratch);
        floats[count * 5] = scratch.x;
        floats[count * 5 + 1] = scratch.y;
        floats[count * 5 + 2] = scratch.z;
        count++;
        return this;
    }

    public BufferBuilder setColor(int r, int g, int b, int a) {
        ints[(count - 1) * 2] = a << 24 | r << 16 | g << 8 | b;
        return this;
    }

    public BufferBuilder setUv(float u, float v) {
        floats[(count - 1) * 5 + 3] = u;
        floats[(count - 1) * 5 + 4] = v;
        return this;
    }

    /**
     * This stub drops overlay and normal values, unlike Minecraft, which writes them into the
     * vertex when its format has those elements.
     */
    public BufferBuilder setOverlay(int overlay) { return this; }

    public BufferBuilder setLight(int light) {
        ints[(count - 1) * 2 + 1] = light;
        return this;
    }

    public BufferBuilder setNormal(float x, float y, float z) { return this; }

    /** The finished mesh, or null when nothing was added. */
    public MeshData build() {
        return count == 0 ? null : new MeshData(Arrays.copyOf(floats, count * 5), Arrays.copyOf(ints, count * 2));
    }
}
