package net.minecraft.world.phys;

/** Stand-in for Minecraft's HitResult: what the crosshair points at. */
public abstract class HitResult {
    /**
     * Only BLOCK; Minecraft also has MISS and ENTITY.
     */
    public enum Type { BLOCK }

    public abstract Type getType();
}
