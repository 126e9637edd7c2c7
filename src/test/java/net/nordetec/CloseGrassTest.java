package net.nordetec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.main.GameSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 and 8: a close grass frame, wind and weather; entities bending the blades. */
class CloseGrassTest {
    @TempDir
    static Path dir;
    static GameSession game;

    @BeforeAll
    static void play() throws Exception {
        game = TestGame.play(dir, 2);
        // Set after boot, then the cache is cleared so that no mesh built at the loaded distance
        // is kept.
        GrasslandsClient.CONFIG.renderDistanceBlocks = 16;
        GrasslandsClient.RENDERER.clearCache();
    }

    static MeshData frame() { return TestGame.blades(game.render()); }

    /** How many vertices of two frames of the same meshes stand apart, over the world columns the filter takes. */
    static int moved(MeshData a, MeshData b, java.util.function.BiPredicate<Double, Double> where) {
        // Vertices are compared by index, so both frames must hold the same meshes in the same
        // order.
        assertEquals(a.vertexCount(), b.vertexCount());
        var cam = game.mc.gameRenderer.getMainCamera().position();
        int n = 0;
        for (int i = 0; i < a.vertexCount(); i++) {
            // Mesh positions are relative to the camera. Adding the camera gives the world columns
            // that the filter tests.
            if (where.test(a.x(i) + cam.x, a.z(i) + cam.z) && (a.x(i) != b.x(i) || a.y(i) != b.y(i) || a.z(i) != b.z(i))) n++;
        }
        return n;
    }

    static int moved(MeshData a, MeshData b) { return moved(a, b, (x, z) -> true); }

    @Test
    void closeFrameDrawsBladesOverOpenGrassOnlyAndWindAndWeatherMoveThem() {
        // Without directional wind the heading turns with the sway's own time, so a tick moves
        // blades only through that time.
        GrasslandsClient.CONFIG.directionalWind = false;
        MeshData blades = TestGame.blades(game.renderUntilSettled());
        assertTrue(game.mc.drawn.get(0).textureFound());
        // Roots over the open grass at (2, 4); none over the snow-covered (2, 5), slab (3, 5) or carpet (4, 5).
        assertTrue(TestGame.verticesIn(game, blades, 2.15, 4.15, 2.85, 4.85, true) > 0);
        for (int x = 2; x <= 4; x++) assertEquals(0, TestGame.verticesIn(game, blades, x + 0.15, 5.15, x + 0.85, 5.85, true));

        MeshData still = frame();
        // With no tick between them, the sway time has not moved, so a repeat frame is identical.
        assertEquals(0, moved(blades, still));
        game.tick(1);
        MeshData windy = frame();
        assertTrue(moved(still, windy) > 0);

        // Thunder alone must change the blades within the same tick.
        game.level.thundering = true;
        MeshData storm = frame();
        game.level.thundering = false;
        assertTrue(moved(windy, storm) > 0);

        GrasslandsClient.CONFIG.windSway = false;
        game.tick(1);
        // With sway off, two frames after a tick must match exactly.
        assertEquals(0, moved(frame(), frame()));
        GrasslandsClient.CONFIG.windSway = true;
        GrasslandsClient.CONFIG.directionalWind = true;
    }

    @Test
    void mobBesideTheGrassBendsNearbyBladesUnlessTheSettingIsOff() {
        GrasslandsClient.CONFIG.windSway = false;
        GrasslandsClient.CONFIG.entityInteraction = false;
        GrasslandsClient.RENDERER.clearCache();
        game.renderUntilSettled();
        MeshData off = frame();
        // Twenty frames with interaction off must move nothing, so any motion later comes from the
        // setting.
        for (int i = 0; i < 20; i++) game.render();
        assertEquals(0, moved(off, frame()));

        GrasslandsClient.CONFIG.entityInteraction = true;
        // Twenty frames give the bend time to show before the frame is compared.
        for (int i = 0; i < 20; i++) game.render();
        MeshData on = frame();
        // Blades within reach of the sheep (5.5, 2.5) bend; away from it, the player and the other mob none move.
        assertTrue(moved(off, on, (x, z) -> Math.hypot(x - 5.5, z - 2.5) < 3.6) > 0);
        // The player at (0.5, 0.5) and the other mob at (-6.5, -3.5) may bend their own blades, so
        // their areas are left out.
        assertEquals(0, moved(off, on, (x, z) -> Math.hypot(x - 5.5, z - 2.5) > 3.6
                && Math.hypot(x - 0.5, z - 0.5) > 3.6 && Math.hypot(x + 6.5, z + 3.5) > 3.6));
        GrasslandsClient.CONFIG.windSway = true;
    }
}
