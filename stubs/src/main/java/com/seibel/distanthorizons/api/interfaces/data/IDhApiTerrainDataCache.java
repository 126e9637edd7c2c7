package com.seibel.distanthorizons.api.interfaces.data;

/** Stand-in for Distant Horizons' query cache handle; the stand-in repository needs none. */
public interface IDhApiTerrainDataCache {}
