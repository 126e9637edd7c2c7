package net.nordetec.render;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reflection-based Iris compatibility layer.
 *
 * We use reflection so there's no compile-time dependency on Iris.
 * The check is gated on whether the Iris (or Oculus) mod is actually present; if absent,
 * {@link #isShaderActive()} returns {@code false} immediately without touching
 * any Iris classes.
 */
public final class IrisCompat {
    /**
     * Both fields are volatile, so the unsynchronized fast path in isShaderActive sees the flags
     * published by tryInit.
     */
    private static volatile boolean initTried = false;
    private static volatile boolean irisLoaded = false;
    /**
     * These handles are written only before irisLoaded becomes true. Readers check irisLoaded
     * first.
     */
    private static MethodHandle mhGetInstance;
    private static MethodHandle mhIsShaderPackInUse;

    private IrisCompat() {}

    private static synchronized void tryInit() {
        if (initTried) return;
        // This is set before any lookup, so a failed lookup is not retried on later calls.
        initTried = true;
        if (!FabricLoader.getInstance().isModLoaded("iris")
                && !FabricLoader.getInstance().isModLoaded("oculus")) {
            irisLoaded = false;
            return;
        }
        try {
            // Resolve the public Iris API once and keep the method handles.
            Class<?> apiCls = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            // A public lookup is enough because only public API members are resolved.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            mhGetInstance = lookup.findStatic(apiCls, "getInstance", MethodType.methodType(apiCls));
            mhIsShaderPackInUse = lookup.findVirtual(apiCls, "isShaderPackInUse", MethodType.methodType(boolean.class));
            irisLoaded = true;
        } catch (Throwable e) {
            irisLoaded = false;
        }
    }

    /**
     * Returns {@code true} if Iris is loaded AND a shaderpack is currently active.
     * The Iris API lookup happens once; the shaderpack state is queried on every call.
     */
    public static boolean isShaderActive() {
        // Double check: only the first callers enter the synchronized init.
        if (!initTried) tryInit();
        if (!irisLoaded) return false;
        try {
            Object api = mhGetInstance.invoke();
            return (boolean) mhIsShaderPackInUse.invoke(api);
        } catch (Throwable e) {
            return false;
        }
    }
}
