package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Stand-in for Minecraft's Frustum, reduced to a box the view covers. */
public class Frustum {
    private final AABB view;

    public Frustum(AABB view) { this.view = view; }

    /**
     * Only a box overlap test, unlike Minecraft's test against the view's planes.
     */
    public boolean isVisible(AABB box) { return view.intersects(box); }
}
