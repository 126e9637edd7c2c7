package me.cortex.voxy.commonImpl;

/** Stand-in for Voxy's common entry point. */
public final class VoxyCommon {
    private VoxyCommon() {}

    /** Whether any level has a Voxy world. */
    public static boolean isAvailable() { return WorldIdentifier.hasEngines(); }
}
