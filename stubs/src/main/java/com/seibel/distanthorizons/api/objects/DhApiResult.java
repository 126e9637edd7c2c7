package com.seibel.distanthorizons.api.objects;

/** Stand-in for Distant Horizons' result: success and its payload. */
public class DhApiResult {
    public final boolean success;
    public final Object payload;

    public DhApiResult(boolean success, Object payload) {
        this.success = success;
        this.payload = payload;
    }
}
