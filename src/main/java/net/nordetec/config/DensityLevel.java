package net.nordetec.config;

/**
 * Upright blades per grass block. GrassCluster groups them into max(4, count / 12) clumps and
 * gives each open side max(6, count / 10) overhang strands; the renderer's blade budget counts
 * them per frame.
 */
public enum DensityLevel {
    /** 5 clumps, 6 strands per open side. */
    LOW(60),
    /** 10 clumps, 12 strands per open side. */
    MEDIUM(120);

    /**
     * Both values clear the floors: 60 gives max(4, 5) = 5 clumps and max(6, 6) = 6 strands.
     */
    public final int bladesPerBlock;

    DensityLevel(int bladesPerBlock) {
        this.bladesPerBlock = bladesPerBlock;
    }
}
