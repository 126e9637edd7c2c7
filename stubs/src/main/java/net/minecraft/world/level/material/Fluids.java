package net.minecraft.world.level.material;

/** Stand-in for Minecraft's fluid registry. */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid(false);
    public static final Fluid WATER = new Fluid(true);
    public static final Fluid FLOWING_WATER = new Fluid(false);
    public static final Fluid LAVA = new Fluid(true);
    public static final Fluid FLOWING_LAVA = new Fluid(false);

    private Fluids() {}
}
