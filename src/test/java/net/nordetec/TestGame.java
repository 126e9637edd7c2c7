package net.nordetec;

import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.vertex.MeshData;

import net.fabricmc.loader.impl.ModLoader;
import net.minecraft.client.main.GameSession;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Boots the mod through fabric.mod.json and the stand-in host, as the start does; one game per test class. */
public final class TestGame {
    private TestGame() {}

    public static void boot(Path configDir, String... otherMods) throws Exception {
        // Only the mods named here count as loaded, so each test picks its own integrations.
        ModLoader.loadMods(TestGame.class.getClassLoader(), configDir, List.of(otherMods));
    }

    /** Boots, joins a world of (2r+1)² chunks and loads them. */
    public static GameSession play(Path configDir, int radiusChunks, String... otherMods) throws Exception {
        boot(configDir, otherMods);
        // The name "Test" ends up in the save file key, as sp_Test_minecraft_overworld.
        GameSession game = new GameSession("Test", radiusChunks);
        game.join();
        game.loadChunks();
        return game;
    }

    /** The close blade layer of a frame. */
    public static MeshData blades(List<RenderType.Drawn> frame) {
        return layer(frame, "entity_cutout", "textures/block/grass_blade.png");
    }

    public static MeshData layer(List<RenderType.Drawn> frame, String type, String texture) {
        for (RenderType.Drawn d : frame) {
            // The first layer matching both the render type and the texture wins.
            if (d.type().name().equals(type) && d.type().texture().path().equals(texture)) return d.mesh();
        }
        // Callers treat null as a layer the frame did not draw.
        return null;
    }

    /**
     * Vertices of the layer standing in a world-space column, camera offset undone. Blade roots
     * are flat quads at y = grass top + 1.04 with v = 1; with roots=true only those count.
     */
    public static int verticesIn(GameSession game, MeshData mesh, double x0, double z0, double x1, double z1, boolean roots) {
        if (mesh == null) return 0;
        var cam = game.mc.gameRenderer.getMainCamera().position();
        int n = 0;
        for (int i = 0; i < mesh.vertexCount(); i++) {
            double x = mesh.x(i) + cam.x, z = mesh.z(i) + cam.z;
            // Half-open bounds, so a column on a shared edge counts for one box only.
            if (x < x0 || x >= x1 || z < z0 || z >= z1) continue;
            // With roots on, only flat root vertices count: v of 1 and a height within 0.01 of the
            // grass top + 1.04.
            if (!roots || (mesh.v(i) == 1f && Math.abs(mesh.y(i) + cam.y - (GameSession.GRASS_Y + 1.04)) < 0.01)) n++;
        }
        return n;
    }
}
