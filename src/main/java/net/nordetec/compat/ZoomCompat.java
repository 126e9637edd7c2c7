package net.nordetec.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Detects whether a zoom modifier is active — spyglass or Zoomify mod.
 * Zoomify detection uses {@link MethodHandle} to avoid a hard compile dependency.
 */
public final class ZoomCompat {

    /**
     * Volatile flags allow an unsynchronized fast path; init itself is synchronized and runs at
     * most once.
     */
    private static volatile boolean zoomifyInitTried = false;
    private static volatile boolean zoomifyAvailable = false;
    /**
     * Written only inside the synchronized init before zoomifyAvailable becomes true, so readers
     * that see true also see these.
     */
    private static Object zoomifyInstance;
    private static MethodHandle mhGetZooming;

    private ZoomCompat() {}

    private static synchronized void tryInitZoomify() {
        if (zoomifyInitTried) return;
        zoomifyInitTried = true;
        if (!FabricLoader.getInstance().isModLoaded("zoomify")) {
            zoomifyAvailable = false;
            return;
        }
        // Any failure, such as a renamed class or method, leaves Zoomify treated as absent instead
        // of crashing.
        try {
            Class<?> cls = Class.forName("dev.isxander.zoomify.Zoomify");
            java.lang.reflect.Field instanceField = cls.getField("INSTANCE");
            zoomifyInstance = instanceField.get(null);
            // publicLookup suffices because getZooming is looked up as a public virtual method.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            mhGetZooming = lookup.findVirtual(cls, "getZooming", MethodType.methodType(boolean.class));
            zoomifyAvailable = true;
        } catch (Throwable t) {
            zoomifyAvailable = false;
        }
    }

    /** Returns true if the local player is currently looking through a spyglass. */
    public static boolean isSpyglassActive() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return false;
        Player p = mc.player;
        return p != null && p.isScoping();
    }

    /** Returns true if the Zoomify mod is loaded AND the player is currently zoomed in. */
    public static boolean isZoomifyActive() {
        if (!zoomifyInitTried) tryInitZoomify();
        if (!zoomifyAvailable) return false;
        try {
            // Errors thrown by Zoomify at call time count as not zoomed.
            return (boolean) mhGetZooming.invoke(zoomifyInstance);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Convenience: true if any supported zoom modifier is currently active. */
    public static boolean isZoomActive() {
        // Spyglass is checked first and short-circuits, so Zoomify is not initialised while
        // scoping.
        return isSpyglassActive() || isZoomifyActive();
    }
}
