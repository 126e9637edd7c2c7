package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Fabric Loader: which mods the host loaded, and the config folder it uses. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> loadedMods = ConcurrentHashMap.newKeySet();
    private Path configDir = Path.of("run", "config");

    public static FabricLoader getInstance() { return INSTANCE; }

    public boolean isModLoaded(String id) { return loadedMods.contains(id); }

    public Path getConfigDir() { return configDir; }

    /** Host: the ids of the loaded mods, which it may change. */
    public Set<String> loadedMods() { return loadedMods; }

    /** Host: where configs go. */
    public void setConfigDir(Path configDir) { this.configDir = configDir; }
}
