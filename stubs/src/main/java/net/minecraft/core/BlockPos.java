package net.minecraft.core;

/** Stand-in for Minecraft's BlockPos: integer block coordinates, equal by value. */
public class BlockPos {
    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

    public BlockPos above() { return offset(0, 1, 0); }

    /**
     * Any y step is ignored, since this stub's Direction has only horizontal sides.
     */
    public BlockPos relative(Direction direction) { return offset(direction.getStepX(), 0, direction.getStepZ()); }

    public BlockPos immutable() { return this; }

    /** Packs x and z in 26 bits each and y in 12, as Minecraft does. */
    public long asLong() {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    /** A position that is reused by setting it anew. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
