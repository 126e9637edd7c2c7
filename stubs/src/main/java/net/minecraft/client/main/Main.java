/*
 * Unlike Minecraft's Main, which parses launch options and starts the game client, this stub
 * builds a class loader that hides unlisted mods, loads the mods and plays one scripted
 * singleplayer session on a flat world, printing what the mod did at each step: chunk loads,
 * ticks, frames, a mow with R, a block change, the config screen, far terrain, shaders, zoom and
 * disconnect.
 */
package net.minecraft.client.main;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.core.api.external.methods.data.DhApiTerrainDataRepo;
import com.seibel.distanthorizons.core.world.DhApiWorldProxy;
import com.mojang.blaze3d.platform.InputConstants;

import dev.isxander.zoomify.Zoomify;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.impl.ModLoader;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Stand-in for the game's launcher: loads the mods as Fabric does, through their fabric.mod.json,
 * then plays one short session and prints a line for each step.
 *
 * <p>Arguments: {@code --mods a,b} other mods to load (cloth-config, distanthorizons, voxy, iris,
 * zoomify); {@code --config DIR} the config folder (default run/config). A mod left out has its
 * classes hidden from Grasslands, as if it were not installed.
 */
public final class Main {
    private static final Map<String, String> MOD_PACKAGES = Map.of(
            "cloth-config", "me.shedaniel.", "distanthorizons", "com.seibel.distanthorizons.",
            "voxy", "me.cortex.voxy.", "iris", "net.irisshaders.", "zoomify", "dev.isxander.");
    private static final int RADIUS = 6;

    private Main() {}

    public static void main(String[] args) throws Exception {
        Set<String> mods = new LinkedHashSet<>();
        Path config = Path.of("run", "config");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--mods")) {
                for (String m : args[i + 1].split(",")) if (!m.isBlank()) mods.add(m.trim());
            } else if (args[i].equals("--config")) {
                config = Path.of(args[i + 1]);
            }
        }
        ClassLoader loader = modClassLoader(mods);
        Path configFile = config.resolve("grasslands.json");
        boolean hadConfig = Files.exists(configFile);
        List<String> ids = ModLoader.loadMods(loader, config, mods);
        say("loaded " + ids + " with " + (mods.isEmpty() ? "no other mods" : mods) + "; " + configFile
                + (hadConfig ? " was read" : " was written: " + line(configFile, "rendererMode")));

        GameSession s = new GameSession("Meadow", RADIUS);
        giveFarTerrain(s, mods);
        s.join();
        say("joined singleplayer world 'Meadow' as player at 0.5, 65, 0.5");
        s.loadChunks();
        say("loaded " + s.chunks().size() + " chunks; the mod holds " + snapshots(loader) + " grass snapshots");
        s.tick(20);
        say("20 client ticks; game time " + s.level.getGameTime() + ", snapshots " + snapshots(loader));

        List<RenderType.Drawn> frame = s.renderUntilSettled();
        say("frame from the camera at eye height: " + describe(frame));

        s.mc.hitResult = new BlockHitResult(new BlockPos(1, GameSession.GRASS_Y, 1));
        KeyMappingHelper.press(InputConstants.KEY_R);
        s.tick(1);
        say("looked at grass 1, 64, 1 and pressed R: overlay \"" + s.player.getOverlayMessage() + "\"");
        frame = s.render();
        say(String.format("blade tips over the mowed 3x3 reach %.2f blocks above the grass, over the next 3x3 %.2f",
                bladeTop(s, frame, 0, 0), bladeTop(s, frame, 3, 0)));
        // Advances game time by three days of 24000 ticks at once, without firing END_CLIENT_TICK,
        // unlike the real client, which runs each tick.
        s.level.gameTime += 3 * 24000;
        say(String.format("3 days later: %.2f over the mowed 3x3", bladeTop(s, s.render(), 0, 0)));

        int calls = ModLoader.injectorCalls();
        s.setBlock(new BlockPos(-2, GameSession.GRASS_Y + 1, -2), Blocks.STONE.defaultBlockState());
        say("placed stone on grass -2, 64, -2: the mixin ran " + (ModLoader.injectorCalls() - calls) + " time(s)");
        say("frame after the block change: " + describe(s.renderUntilSettled()) + "; snapshots " + snapshots(loader));
        s.tick(1);
        say("one tick later the mod holds " + snapshots(loader) + " snapshots again");

        s.mc.setScreen(new OptionsScreen());
        Button button = s.mc.screen.widgets().stream()
                .filter(b -> b.getMessage().getString().equals("Grasslands…")).findFirst().orElse(null);
        say("Options screen: " + (button == null ? "no Grasslands button (Cloth Config not loaded)" : "button \"Grasslands…\""));
        if (button != null) configure(s, button, mods, configFile);

        if (mods.contains("distanthorizons") || mods.contains("voxy")) {
            s.render();
            Thread.sleep(500);
            frame = s.render();
            say("far terrain, after Distant Horizons answered: " + ringVertices(s, frame, RADIUS + 1, RADIUS + 4)
                    + " vertices over its chunk rings 7-10, " + ringVertices(s, frame, RADIUS + 5, RADIUS + 8)
                    + " over Voxy's rings 11-14");
        }
        if (mods.contains("iris")) {
            IrisApi.getInstance().shaderPackInUse = true;
            say("shader pack on: " + describe(s.renderUntilSettled()));
            IrisApi.getInstance().shaderPackInUse = false;
            s.renderUntilSettled();
        }
        s.player.scoping = true;
        say("looking through a spyglass: " + zoomed(s));
        s.player.scoping = false;
        if (mods.contains("zoomify")) {
            Zoomify.INSTANCE.zooming = true;
            say("Zoomify zoom: " + zoomed(s));
            Zoomify.INSTANCE.zooming = false;
        }

        s.disconnect();
        GameSession.awaitModThreads("-save");
        try (Stream<Path> files = Files.walk(config.resolve("grasslands"))) {
            say("disconnected; saved " + files.filter(p -> p.toString().endsWith(".dat.gz"))
                    .map(p -> p + " (" + p.toFile().length() + " bytes)").toList());
        }
        say("after disconnect the mod holds " + snapshots(loader) + " snapshots");
    }

    /** Through the config screen: one plain setting, then the settings the loaded far-terrain mods feed. */
    private static void configure(GameSession s, Button button, Set<String> mods, Path configFile) throws Exception {
        button.onPress();
        ClothConfigScreen screen = (ClothConfigScreen) s.mc.screen;
        say("pressed it: config screen \"" + screen.getTitle().getString() + "\" with " + screen.getCategories().size() + " tabs");
        set(screen, "Growth Days", 3);
        set(screen, "Show Advanced Options", true);
        say("set Growth Days 3 and Show Advanced Options, saved (error: " + screen.save() + "); grasslands.json now has "
                + line(configFile, "growthDays"));
        button.onPress();
        screen = (ClothConfigScreen) s.mc.screen;
        set(screen, "Growth Days", 500);
        say("Growth Days 500 on Save: " + screen.save());
        set(screen, "Growth Days", 3);
        set(screen, "Majestic Grass", true);
        set(screen, "Coarse LOD Grass Mat", true);
        if (mods.contains("distanthorizons")) set(screen, "Distant Horizons Integration", true);
        if (mods.contains("voxy")) set(screen, "Voxy Terrain Bridge", true);
        say("turned on Majestic Grass, Coarse LOD Grass Mat and the loaded far-terrain bridges; saved (error: " + screen.save() + ")");
        say("far grass from snapshots: " + describe(s.renderUntilSettled()));
    }

    @SuppressWarnings("unchecked")
    private static void set(ClothConfigScreen screen, String label, Object value) {
        ((AbstractConfigListEntry<Object>) screen.entry(label)).setValue(value);
    }

    private interface ChunkVisitor { void visit(int cx, int cz); }

    private static void forRing(int from, int to, ChunkVisitor visitor) {
        for (int cx = -to; cx <= to; cx++) {
            for (int cz = -to; cz <= to; cz++) if (Math.max(Math.abs(cx), Math.abs(cz)) >= from) visitor.visit(cx, cz);
        }
    }

    private static String describe(List<RenderType.Drawn> frame) {
        if (frame.isEmpty()) return "nothing drawn";
        List<String> parts = new ArrayList<>();
        for (RenderType.Drawn d : frame) {
            parts.add(d.mesh().vertexCount() + " vertices " + d.type().name() + " " + d.type().texture()
                    + (d.textureFound() ? "" : " (texture missing)"));
        }
        return String.join(", ", parts);
    }

    private static String zoomed(GameSession s) {
        List<RenderType.Drawn> frame = s.render();
        return GameSession.vertices(frame, "entity_cutout_z_offset", "textures/block/grass_blade.png")
                + " sparse tuft vertices, " + ringVertices(s, frame, RADIUS + 1, 99) + " of them past the loaded chunks";
    }

    /** Vertices over chunks whose ring around spawn (the larger of |x| and |z|) lies in from..to. */
    private static int ringVertices(GameSession s, List<RenderType.Drawn> frame, int from, int to) {
        var cam = s.mc.gameRenderer.getMainCamera().position();
        int n = 0;
        for (RenderType.Drawn d : frame) {
            for (int i = 0; i < d.mesh().vertexCount(); i++) {
                int ring = Math.max(Math.abs(Math.floorDiv((int) Math.floor(d.mesh().x(i) + cam.x), 16)),
                        Math.abs(Math.floorDiv((int) Math.floor(d.mesh().z(i) + cam.z), 16)));
                if (ring >= from && ring <= to) n++;
            }
        }
        return n;
    }

    /** Highest close blade vertex over the 3x3 grass centred on (x+1, z+1), above the grass top. */
    private static double bladeTop(GameSession s, List<RenderType.Drawn> frame, int x, int z) {
        var cam = s.mc.gameRenderer.getMainCamera().position();
        double top = 0;
        for (RenderType.Drawn d : frame) {
            if (!d.type().name().equals("entity_cutout") || !d.type().texture().path().endsWith("grass_blade.png")) continue;
            for (int i = 0; i < d.mesh().vertexCount(); i++) {
                double wx = d.mesh().x(i) + cam.x, wz = d.mesh().z(i) + cam.z;
                if (wx >= x + 0.2 && wx < x + 2.8 && wz >= z + 0.2 && wz < z + 2.8) {
                    top = Math.max(top, d.mesh().y(i) + cam.y - (GameSession.GRASS_Y + 1));
                }
            }
        }
        return top;
    }

    private static String line(Path file, String key) throws Exception {
        return Files.readAllLines(file).stream().filter(l -> l.contains("\"" + key + "\"")).findFirst().orElse("?").trim();
    }

    /** Distant Horizons columns over chunk rings 7-10 and Voxy voxels over rings 11-14, flat grass at y 64. */
    private static void giveFarTerrain(GameSession s, Set<String> mods) {
        if (mods.contains("distanthorizons")) {
            IDhApiLevelWrapper overworld = () -> "minecraft:overworld";
            DhApiWorldProxy.INSTANCE.levels.add(overworld);
            forRing(RADIUS + 1, RADIUS + 4, (cx, cz) -> {
                for (int[] o : new int[][]{{8, 8}, {2, 2}, {14, 2}, {2, 14}, {14, 14}}) {
                    DhApiTerrainDataRepo.INSTANCE.putColumn(overworld, cx * 16 + o[0], cz * 16 + o[1],
                            new DhApiTerrainDataPoint(GameSession.GRASS_Y, () -> "minecraft:plains", () -> "minecraft:grass_block"));
                }
            });
        }
        if (mods.contains("voxy")) {
            WorldEngine engine = new WorldEngine();
            long grass = engine.getMapper().id(Blocks.GRASS_BLOCK.defaultBlockState(), "minecraft:meadow");
            forRing(RADIUS + 5, RADIUS + 8, (cx, cz) -> {
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) engine.setVoxel(cx * 16 + x, GameSession.GRASS_Y, cz * 16 + z, grass);
            });
            WorldIdentifier.attach(s.level, engine);
        }
    }

    private static Object snapshots(ClassLoader loader) throws Exception {
        // The cache is read by reflection because GrasslandsClient is defined by the mod's own
        // loader, so a direct reference from Main would not reach the instance the mod uses.
        Object cache = loader.loadClass("net.nordetec.GrasslandsClient").getField("SNAPSHOTS").get(null);
        return cache.getClass().getMethod("size").invoke(cache);
    }

    private static void say(String line) { System.out.println("[host] " + line); }

    /**
     * Like Fabric's Knot: the mod's classes come from a loader of their own, which hides the
     * classes of other mods that were not loaded.
     */
    private static ClassLoader modClassLoader(Set<String> mods) throws Exception {
        URL manifest = Main.class.getClassLoader().getResource("fabric.mod.json");
        if (manifest == null) throw new IllegalStateException("no fabric.mod.json on the classpath");
        String root = manifest.toString().substring(0, manifest.toString().length() - "fabric.mod.json".length());
        List<URL> urls = new ArrayList<>(List.of(new URL(root)));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(new File(entry).toURI().toURL());
        return new URLClassLoader(urls.toArray(new URL[0]), Main.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    for (Map.Entry<String, String> mod : MOD_PACKAGES.entrySet()) {
                        // A class of a mod not named in --mods throws ClassNotFoundException even
                        // though it is on the classpath. The check runs for every name, including
                        // those the mod's classes resolve through this loader.
                        if (name.startsWith(mod.getValue()) && !mods.contains(mod.getKey())) throw new ClassNotFoundException(name);
                    }
                    // Names outside net.nordetec go to the parent as usual. net.nordetec classes
                    // are defined by this loader itself, searching the mod root first, so their
                    // references to other mods pass through the check above.
                    if (!name.startsWith("net.nordetec.")) return super.loadClass(name, resolve);
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
    }
}
