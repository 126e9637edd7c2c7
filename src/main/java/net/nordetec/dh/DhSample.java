package net.nordetec.dh;

/** Lightweight heightmap summary for a single 16x16 chunk. Sentinel
 *  value {@link #MISS} is cached for "DH said no grass" so we don't keep
 *  re-querying the same column. */
public final class DhSample {
    /**
     * Compared by identity in DhBridge; a new DhSample(0, 0) would not count as MISS.
     */
    public static final DhSample MISS = new DhSample(0, 0);
    public final int topY;
    public final int grassColor;
    public DhSample(int topY, int grassColor) { this.topY = topY; this.grassColor = grassColor; }
}
