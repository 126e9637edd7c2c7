package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

/** Stand-in for Minecraft's VoxelShape: one box in block-local units, or nothing. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(0, 0, 0, 0, 0, 0);

    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public boolean isEmpty() { return maxX <= minX || maxY <= minY || maxZ <= minZ; }

    /**
     * For an empty shape this gives the stored minimum, 0 for EMPTY, where Minecraft returns
     * positive infinity.
     */
    public double min(Direction.Axis axis) {
        return switch (axis) {
            case X -> minX;
            case Y -> minY;
            case Z -> minZ;
        };
    }

    /** Host: whether the box fills the whole block. */
    public boolean isFullBlock() {
        return minX == 0 && minY == 0 && minZ == 0 && maxX == 1 && maxY == 1 && maxZ == 1;
    }
}
