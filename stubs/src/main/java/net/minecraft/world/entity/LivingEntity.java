package net.minecraft.world.entity;

/** Stand-in for Minecraft's LivingEntity: a mob or player with a position. */
public class LivingEntity {
    private double x, y, z;

    public LivingEntity(double x, double y, double z) { setPos(x, y, z); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    /** Host: moves the entity. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
