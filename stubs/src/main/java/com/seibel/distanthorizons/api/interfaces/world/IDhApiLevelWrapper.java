package com.seibel.distanthorizons.api.interfaces.world;

/** Stand-in for Distant Horizons' level wrapper. */
public interface IDhApiLevelWrapper {
    String getDimensionName();
}
