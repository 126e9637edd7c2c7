package net.nordetec.compat;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Cached check for whether the Voxy mod is loaded.
 */
public final class VoxyCompat {
    /**
     * Boxed Boolean so null can mean "not checked yet"; a race only repeats the same lookup.
     */
    private static volatile Boolean cached;

    private VoxyCompat() {}

    public static boolean isLoaded() {
        Boolean c = cached;
        if (c != null) return c;
        boolean loaded = FabricLoader.getInstance().isModLoaded("voxy");
        cached = loaded;
        return loaded;
    }
}
