/*
 * Carries one grass blade's placement offset, tip displacement, width, rotation, color, phase and
 * sway values and a texture span as public final fields, fixed at construction and never changed
 * afterwards.
 */
package net.nordetec.render;

/**
 * An immutable description of a single grass blade.
 */
public final class BladeDescriptor {
    public final float offsetX, offsetY, offsetZ;
    public final float tipDX, tipDY, tipDZ;
    public final float width;
    public final float cosRot, sinRot;
    public final int r, g, b;
    public final float clumpPhase;
    public final float windPhase;
    public final float swayAmp;
    public final float uMin, uMax;

    /**
     * Stores each argument unchanged in the field of the same name, with no range checks or
     * derived values; parameters follow the field declaration order.
     */
    public BladeDescriptor(float offsetX, float offsetY, float offsetZ,
                           float tipDX, float tipDY, float tipDZ,
                           float width, float cosRot, float sinRot,
                           int r, int g, int b,
                           float clumpPhase, float windPhase, float swayAmp,
                           float uMin, float uMax) {
        this.offsetX = offsetX; this.offsetY = offsetY; this.offsetZ = offsetZ;
        this.tipDX = tipDX; this.tipDY = tipDY; this.tipDZ = tipDZ;
        this.width = width;
        this.cosRot = cosRot; this.sinRot = sinRot;
        this.r = r; this.g = g; this.b = b;
        this.clumpPhase = clumpPhase; this.windPhase = windPhase; this.swayAmp = swayAmp;
        this.uMin = uMin; this.uMax = uMax;
    }
}
