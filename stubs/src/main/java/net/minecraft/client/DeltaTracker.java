package net.minecraft.client;

/** Stand-in for Minecraft's DeltaTracker: the fraction of a tick between two ticks. */
public class DeltaTracker {
    /** Host: set before each frame. */
    public float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
}
