package com.seibel.distanthorizons.api.interfaces.block;

/** Stand-in for Distant Horizons' block state wrapper. */
public interface IDhApiBlockStateWrapper {
    String getSerialString();
}
