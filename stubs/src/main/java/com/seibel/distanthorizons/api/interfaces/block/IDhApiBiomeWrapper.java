package com.seibel.distanthorizons.api.interfaces.block;

/** Stand-in for Distant Horizons' biome wrapper. */
public interface IDhApiBiomeWrapper {
    String getName();
}
