package com.mojang.blaze3d.vertex;

/** Stand-in for Minecraft's VertexFormat: a named layout and how vertices form primitives. */
public final class VertexFormat {
    /**
     * Only QUADS here; Minecraft's has more modes.
     */
    public enum Mode { QUADS }

    VertexFormat() {}
}
