package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's Camera: where the frame is seen from. */
public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);

    public Vec3 position() { return position; }

    /** Host: moves the camera. */
    public void setPosition(Vec3 position) { this.position = position; }
}
