package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's render type factory. */
public final class RenderTypes {
    private RenderTypes() {}

    /**
     * Builds anew each call; Minecraft caches one per texture.
     */
    public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture); }

    public static RenderType entityCutoutZOffset(Identifier texture) {
        return new RenderType("entity_cutout_z_offset", texture);
    }
}
