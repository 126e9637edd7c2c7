package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stand-in for Fabric Loader's start-up: reads each fabric.mod.json, registers the HEAD injectors
 * of its mixin configs, loads its language file and runs its client entrypoints. Instead of
 * weaving bytecode, the stand-in targets call {@link #runHeadInjectors} first thing.
 */
public final class ModLoader {
    private record Injector(Object mixin, Method method) {}

    private static final Map<String, List<Injector>> HEAD_INJECTORS = new ConcurrentHashMap<>();
    private static int injectorCalls;

    private ModLoader() {}

    /** Loads every mod whose fabric.mod.json the loader sees; returns their ids. */
    public static List<String> loadMods(ClassLoader loader, Path configDir, Collection<String> otherMods) throws Exception {
        FabricLoader fabric = FabricLoader.getInstance();
        fabric.setConfigDir(configDir);
        fabric.loadedMods().addAll(otherMods);
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : new LinkedHashSet<>(Collections.list(loader.getResources("fabric.mod.json")))) {
            JsonObject mod = read(url.openStream());
            mods.add(mod);
            fabric.loadedMods().add(mod.get("id").getAsString());
        }
        List<String> ids = new ArrayList<>();
        for (JsonObject mod : mods) {
            String id = mod.get("id").getAsString();
            ids.add(id);
            Component.loadLanguage(id);
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) applyMixinConfig(loader, config.getAsString());
            }
        }
        for (JsonObject mod : mods) {
            if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has("client")) continue;
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                Object init = loader.loadClass(entry.getAsString()).getDeclaredConstructor().newInstance();
                System.out.println("[host] " + mod.get("id").getAsString() + ": client entrypoint " + entry.getAsString());
                ((ClientModInitializer) init).onInitializeClient();
            }
        }
        return ids;
    }

    private static JsonObject read(InputStream in) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void applyMixinConfig(ClassLoader loader, String name) throws Exception {
        InputStream in = loader.getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("mixin config " + name + " not found");
        JsonObject config = read(in);
        String pkg = config.get("package").getAsString();
        for (String side : new String[]{"mixins", "client"}) {
            if (!config.has(side)) continue;
            for (JsonElement mixin : config.getAsJsonArray(side)) {
                Class<?> cls = loader.loadClass(pkg + "." + mixin.getAsString());
                Object instance = null;
                // Targets come only from the class values of @Mixin; the string targets that Mixin
                // also accepts are not read.
                for (String target : mixinTargets(loader, cls)) {
                    for (Method m : cls.getDeclaredMethods()) {
                        Inject inject = m.getAnnotation(Inject.class);
                        // Only HEAD injectors are registered; Mixin would also weave other
                        // injection points, redirects and overwrites, which this loader skips.
                        if (inject == null || inject.at().length == 0 || !"HEAD".equals(inject.at()[0].value())) continue;
                        if (instance == null) {
                            var ctor = cls.getDeclaredConstructor();
                            ctor.setAccessible(true);
                            // One instance of each mixin class is created and shared by all its
                            // injectors, whereas Mixin merges handlers into the target class so
                            // that they run on the target instance.
                            instance = ctor.newInstance();
                        }
                        m.setAccessible(true);
                        for (String method : inject.method()) {
                            HEAD_INJECTORS.computeIfAbsent(target + "#" + method, k -> new CopyOnWriteArrayList<>())
                                    .add(new Injector(instance, m));
                            System.out.println("[host] mixin " + cls.getSimpleName() + " -> " + target + "#" + method + " at HEAD");
                        }
                    }
                }
            }
        }
    }

    /** @Mixin is kept in the class file only, so its targets are read with ASM as Mixin does. */
    private static List<String> mixinTargets(ClassLoader loader, Class<?> mixin) throws Exception {
        List<String> targets = new ArrayList<>();
        try (InputStream in = loader.getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!"Lorg/spongepowered/asm/mixin/Mixin;".equals(descriptor)) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return !"value".equals(name) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String n, Object value) { targets.add(((Type) value).getClassName()); }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return targets;
    }

    /** Called by a stand-in target method before its body, with the method's arguments. */
    public static void runHeadInjectors(Object target, String method, CallbackInfoReturnable<?> cir, Object... args) {
        List<Injector> injectors = HEAD_INJECTORS.get(target.getClass().getName() + "#" + method);
        if (injectors == null) return;
        Object[] full = new Object[args.length + 1];
        System.arraycopy(args, 0, full, 0, args.length);
        full[args.length] = cir;
        // Unlike a woven Mixin callback, a cancel or a set return value does not end the target
        // method here; it stays in cir for the target to check.
        for (Injector injector : injectors) {
            try {
                injector.method().invoke(injector.mixin(), full);
                injectorCalls++;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("mixin " + injector.method() + " failed", e);
            }
        }
    }

    /** Host: how many injector calls ran so far. */
    public static int injectorCalls() { return injectorCalls; }
}
