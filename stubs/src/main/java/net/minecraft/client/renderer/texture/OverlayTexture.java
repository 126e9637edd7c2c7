package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's OverlayTexture: the packed "no overlay" coordinates (u 0, v 10). */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {}
}
