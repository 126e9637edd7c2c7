package net.minecraft.world.level.material;

/** Stand-in for Minecraft's Fluid: a source or a flowing form, with one state. */
public class Fluid {
    private final boolean source;
    private final FluidState state = new FluidState(this);

    public Fluid(boolean source) { this.source = source; }

    public boolean isSource() { return source; }

    public FluidState defaultFluidState() { return state; }
}
