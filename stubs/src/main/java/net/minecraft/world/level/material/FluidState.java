package net.minecraft.world.level.material;

/** Stand-in for Minecraft's FluidState: which fluid a block holds. */
public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public boolean is(Fluid other) { return fluid == other; }

    public boolean isSource() { return fluid.isSource(); }
}
