package com.seibel.distanthorizons.core.world;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

/** Stand-in for Distant Horizons' world proxy: whether a world is loaded and its levels, as the host sets them. */
public class DhApiWorldProxy {
    public static final DhApiWorldProxy INSTANCE = new DhApiWorldProxy();

    /** Host: the levels DH has loaded; none means no world. */
    public final List<IDhApiLevelWrapper> levels = new CopyOnWriteArrayList<>();

    public boolean worldLoaded() { return !levels.isEmpty(); }

    public Iterable getAllLoadedLevelWrappers() { return levels; }
}
