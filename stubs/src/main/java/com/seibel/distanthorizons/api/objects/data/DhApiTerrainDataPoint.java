package com.seibel.distanthorizons.api.objects.data;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

/** Stand-in for one Distant Horizons data point of a column. */
public class DhApiTerrainDataPoint {
    /**
     * Distant Horizons' data point also carries a bottom Y and light levels, which this stub
     * leaves out.
     */
    public final int topYBlockPos;
    public final IDhApiBiomeWrapper biomeWrapper;
    public final IDhApiBlockStateWrapper blockStateWrapper;

    public DhApiTerrainDataPoint(int topYBlockPos, IDhApiBiomeWrapper biomeWrapper, IDhApiBlockStateWrapper blockStateWrapper) {
        this.topYBlockPos = topYBlockPos;
        this.biomeWrapper = biomeWrapper;
        this.blockStateWrapper = blockStateWrapper;
    }
}
