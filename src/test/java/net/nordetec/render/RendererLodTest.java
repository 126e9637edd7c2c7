/*
 * Drives the full renderer through a short test game and reads back which grass blocks received
 * blades. The config is one static object shared by the tests, so plain() resets every setting
 * they change before each test, and settled() clears the renderer cache so meshes are rebuilt
 * under the new settings. Block positions are recovered from the mesh and measured from the camera
 * to check the LOD radius, the fade and the per-frame cluster budget.
 */
package net.nordetec.render;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import com.mojang.blaze3d.vertex.MeshData;

import net.nordetec.GrasslandsClient;
import net.nordetec.config.GrassConfig;
import net.nordetec.TestGame;
import net.minecraft.client.main.GameSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The renderer's close pass: distance LOD, the probabilistic fade and the cluster budget. */
class RendererLodTest {
    @TempDir
    static Path dir;
    static GameSession game;

    @BeforeAll
    static void play() throws Exception {
        game = TestGame.play(dir, 2);
    }

    @BeforeEach
    void plain() {
        GrassConfig c = GrasslandsClient.CONFIG;
        // 32 blocks of close range; the LOD checks below use fractions of it.
        c.renderDistanceBlocks = 32;
        c.shaderPerformanceMode = false;
        c.closeDistancePerformanceFade = false;
        c.distanceLOD = true;
        c.windSway = false;
        c.maxCloseClustersPerFrame = 12000;
    }

    /** Grass blocks whose blades were drawn, from each blade's root edge (its first two vertices, v = 1). */
    static Set<Long> clusters(MeshData m) {
        var cam = game.mc.gameRenderer.getMainCamera().position();
        Set<Long> out = new HashSet<>();
        // Vertices come in quads of four; i + 1 keeps the second read inside the mesh.
        for (int i = 0; i + 1 < m.vertexCount(); i += 4) {
            // Only quads whose first two vertices both sit at v = 1 are taken as root edges.
            if (m.v(i) != 1f || m.v(i + 1) != 1f) continue;
            // Mesh positions are camera-relative, so the camera is added back before the root
            // midpoint is floored to a block.
            long x = (long) Math.floor((m.x(i) + m.x(i + 1)) / 2 + cam.x), z = (long) Math.floor((m.z(i) + m.z(i + 1)) / 2 + cam.z);
            // x goes in the high 32 bits and z in the low 32 bits: x 3, z -2 gives
            // 0x00000003FFFFFFFE.
            out.add(x << 32 | (z & 0xFFFFFFFFL));
        }
        return out;
    }

    static double farthest(Set<Long> clusters) {
        var cam = game.mc.gameRenderer.getMainCamera().position();
        double d = 0;
        // k >> 32 restores a signed x and (int) k a signed z; distances run from each block
        // centre.
        for (long k : clusters) d = Math.max(d, Math.hypot((k >> 32) + 0.5 - cam.x, (int) k + 0.5 - cam.z));
        return d;
    }

    static Set<Long> settled() {
        GrasslandsClient.RENDERER.clearCache();
        return clusters(TestGame.blades(game.renderUntilSettled()));
    }

    @Test
    void distanceLodDrawsBladesOnlyWithinSixTenthsOfCloseRange() {
        Set<Long> lod = settled();
        // 0.6 × 32 = 19.2 blocks.
        assertTrue(farthest(lod) < 0.6 * 32);
        GrasslandsClient.CONFIG.distanceLOD = false;
        Set<Long> full = settled();
        // Without LOD, blades reach past 19.2 blocks but never past 32.
        assertTrue(farthest(full) > 0.6 * 32 && farthest(full) <= 32);
        GrasslandsClient.CONFIG.distanceLOD = true;
        GrasslandsClient.CONFIG.shaderPerformanceMode = true;
        // Shader performance mode narrows LOD blades further, to under 16 blocks.
        assertTrue(farthest(settled()) < 0.5 * 32);
    }

    @Test
    void fadeThinsOnlyPastTheHighDetailRingAndTheBudgetCapsClusters() {
        GrasslandsClient.CONFIG.distanceLOD = false;
        Set<Long> all = settled();
        GrasslandsClient.CONFIG.closeDistancePerformanceFade = true;
        Set<Long> faded = settled();
        assertTrue(faded.size() < all.size());
        // Fading only removes clusters; it adds none.
        assertTrue(all.containsAll(faded));
        int ring = GrasslandsClient.CONFIG.highDetailAnimatedRadiusBlocks - 1;
        for (long k : all) {
            // Distances here are taken from (0.5, 0.5) rather than the camera; every block closer
            // than the ring must survive the fade.
            if (Math.hypot((k >> 32) + 0.5 - 0.5, (int) k + 0.5 - 0.5) < ring) assertTrue(faded.contains(k));
        }
        // A second render without clearing the cache gives the same set, so the fade picks the
        // same clusters from frame to frame.
        assertEquals(faded, clusters(TestGame.blades(game.render())));

        GrasslandsClient.CONFIG.maxCloseClustersPerFrame = 50;
        // The budget caps the result at exactly 50 clusters.
        assertEquals(50, settled().size());
    }
}
