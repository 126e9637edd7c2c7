package net.minecraft.client.server;

import net.minecraft.world.level.storage.WorldData;

/** Stand-in for the singleplayer integrated server: only the save's data is asked for. */
public class IntegratedServer {
    private final WorldData worldData;

    public IntegratedServer(WorldData worldData) { this.worldData = worldData; }

    public WorldData getWorldData() { return worldData; }
}
