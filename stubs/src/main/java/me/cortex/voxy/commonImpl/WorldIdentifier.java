package me.cortex.voxy.commonImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.cortex.voxy.common.world.WorldEngine;
import net.minecraft.world.level.Level;

/** Stand-in for Voxy's world lookup: the engine the host attached to each level. */
public final class WorldIdentifier {
    private static final Map<Level, WorldEngine> ENGINES = new ConcurrentHashMap<>();

    private WorldIdentifier() {}

    public static WorldEngine ofEngineNullable(Level level) { return ENGINES.get(level); }

    /** Host: gives a level its Voxy world. */
    public static void attach(Level level, WorldEngine engine) { ENGINES.put(level, engine); }

    static boolean hasEngines() { return !ENGINES.isEmpty(); }
}
