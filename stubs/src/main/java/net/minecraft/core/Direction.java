package net.minecraft.core;

/** Stand-in for Minecraft's Direction: the four horizontal sides. */
public enum Direction {
    /**
     * No UP or DOWN, unlike Minecraft.
     */
    NORTH(0, -1, Axis.Z), SOUTH(0, 1, Axis.Z), WEST(-1, 0, Axis.X), EAST(1, 0, Axis.X);

    private final int stepX, stepZ;
    private final Axis axis;

    Direction(int stepX, int stepZ, Axis axis) {
        this.stepX = stepX;
        this.stepZ = stepZ;
        this.axis = axis;
    }

    public int getStepX() { return stepX; }

    public int getStepZ() { return stepZ; }

    public Axis getAxis() { return axis; }

    public enum Axis { X, Y, Z }
}
