package com.mojang.blaze3d.vertex;

/** Stand-in for Minecraft's vertex formats: position, colour, uv, overlay, light and normal. */
public final class DefaultVertexFormat {
    public static final VertexFormat ENTITY = new VertexFormat();

    private DefaultVertexFormat() {}
}
