/*
 * Boots a radius-4 world with Distant Horizons, Voxy, Iris and Zoomify loaded, and checks the far
 * grass passes that reach past close range. DH gets grass columns only in ring 5 and Voxy gets
 * grass voxels only in ring 7, both outside the loaded chunks, so tufts there can come only
 * through those integrations. Before each test every far feature is switched off, close range is
 * set to 16, zoom and shaders are cleared, and the frame is settled. Each test therefore turns on
 * only what it checks, and reads layers chosen by render type and texture.
 */
package net.nordetec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.vertex.MeshData;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.core.api.external.methods.data.DhApiTerrainDataRepo;
import com.seibel.distanthorizons.core.world.DhApiWorldProxy;

import dev.isxander.zoomify.Zoomify;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import net.nordetec.config.GrassConfig;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Camera;
import net.minecraft.client.main.GameSession;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 9 to 13: far grass from snapshots, zoom LOD, shader pack, Distant Horizons and Voxy. The
 * world's chunks reach ring 4; DH holds ring 5, Voxy ring 7.
 */
class FarGrassTest {
    @TempDir
    static Path dir;
    static GameSession game;

    @BeforeAll
    static void play() throws Exception {
        game = TestGame.play(dir, 4, "distanthorizons", "voxy", "iris", "zoomify");
        // A lambda is enough for the level wrapper here; registering it with the world proxy lets
        // DH queries resolve the overworld.
        IDhApiLevelWrapper overworld = () -> "overworld";
        DhApiWorldProxy.INSTANCE.levels.add(overworld);
        WorldEngine voxy = new WorldEngine();
        long grass = voxy.getMapper().id(Blocks.GRASS_BLOCK.defaultBlockState(), "minecraft:forest");
        for (int cx = -7; cx <= 7; cx++) {
            for (int cz = -7; cz <= 7; cz++) {
                // Ring is the larger of the two chunk offsets, so chunk (5, -2) is in ring 5.
                int ring = Math.max(Math.abs(cx), Math.abs(cz));
                // Each ring-5 chunk gets five columns at height 64: its centre and the points 2
                // and 14 blocks in, which keeps them inside the window overChunk reads.
                for (int[] o : new int[][]{{8, 8}, {2, 2}, {14, 2}, {2, 14}, {14, 14}}) {
                    if (ring != 5) continue;
                    DhApiTerrainDataRepo.INSTANCE.putColumn(overworld, cx * 16 + o[0], cz * 16 + o[1],
                            new DhApiTerrainDataPoint(64, () -> "minecraft:plains", () -> "minecraft:grass_block"));
                }
                if (ring == 7) {
                    // Ring-7 chunks are filled with grass across all 256 columns at y 64.
                    for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) voxy.setVoxel(cx * 16 + x, 64, cz * 16 + z, grass);
                }
            }
        }
        WorldIdentifier.attach(game.level, voxy);
    }

    @BeforeEach
    void plain() {
        GrassConfig c = GrasslandsClient.CONFIG;
        c.renderDistanceBlocks = 16;
        // The chained assignment sets all four flags false in one line.
        c.majesticGrass = c.coarseMatEnabled = c.dhIntegration = c.voxyTerrainBridgeEnabled = false;
        // Resets the majestic distance that the zoom test lowers to 48.
        c.majesticGrassDistance = 384;
        game.player.scoping = false;
        Zoomify.INSTANCE.zooming = false;
        IrisApi.getInstance().shaderPackInUse = false;
        // Settling here means every test starts from a finished cache, not from a frame still
        // building.
        game.renderUntilSettled();
    }

    static MeshData sparse(List<RenderType.Drawn> frame) { return TestGame.layer(frame, "entity_cutout_z_offset", "textures/block/grass_blade.png"); }

    static MeshData mat(List<RenderType.Drawn> frame) { return TestGame.layer(frame, "entity_cutout", "textures/block/grass_mat.png"); }

    /** Vertices of a layer over the inside of one chunk, clear of the widest tufts of its neighbours. */
    static int overChunk(MeshData mesh, int cx, int cz) {
        // The window stops 2 blocks short of each chunk edge, so tufts from neighbouring chunks
        // that overhang the border are not counted. For chunk (3, 2) the window is x 50 to 62 and
        // z 34 to 46.
        return TestGame.verticesIn(game, mesh, cx * 16 + 2, cz * 16 + 2, cx * 16 + 14, cz * 16 + 14, false);
    }

    /** Vertices of a layer farther than a distance from the camera, horizontally. */
    static int beyond(MeshData mesh, double distance) {
        int n = 0;
        // Mesh positions are relative to the camera, so the hypotenuse of x and z is the
        // horizontal distance; a null mesh counts 0.
        for (int i = 0; mesh != null && i < mesh.vertexCount(); i++) if (Math.hypot(mesh.x(i), mesh.z(i)) > distance) n++;
        return n;
    }

    @Test
    void farGrassDrawsCoarseMatAndMajesticTuftsFromSnapshotsPastCloseRange() {
        // With both far features off, no sparse layer is drawn at all.
        assertNull(sparse(game.render()));
        GrasslandsClient.CONFIG.majesticGrass = true;
        GrasslandsClient.CONFIG.coarseMatEnabled = true;
        List<RenderType.Drawn> frame = game.render();
        MeshData tufts = sparse(frame);
        // Chunk (3, 2) lies in ring 3 of the loaded world and beyond the 16-block close range, so
        // these tufts come from snapshots.
        assertTrue(overChunk(tufts, 3, 2) > 0);
        assertEquals(tufts.vertexCount(), beyond(tufts, 16));
        // The window x 48 to 64 and z 32 to 48 is the whole of chunk (3, 2).
        assertTrue(TestGame.verticesIn(game, mat(frame), 48, 32, 64, 48, false) > 0);
        assertTrue(frame.stream().allMatch(RenderType.Drawn::textureFound));

        // 36 blocks up no close grass is in range, and the far passes still draw.
        Camera camera = game.mc.gameRenderer.getMainCamera();
        Vec3 eyes = camera.position();
        camera.setPosition(new Vec3(eyes.x, eyes.y + 36, eyes.z));
        frame = game.render();
        assertNull(TestGame.blades(frame));
        assertTrue(overChunk(sparse(frame), 3, 2) > 0);
        camera.setPosition(eyes);
    }

    @Test
    void zoomExtendsSparsePassToZoomDistance() {
        GrasslandsClient.CONFIG.majesticGrass = true;
        GrasslandsClient.CONFIG.majesticGrassDistance = 48;
        // The check uses 60, which leaves room above the 48-block majestic cutoff.
        assertEquals(0, beyond(sparse(game.render()), 60));
        game.player.scoping = true;
        assertTrue(beyond(sparse(game.render()), 60) > 0);
        game.player.scoping = false;
        Zoomify.INSTANCE.zooming = true;
        // Zoomify's zoom widens the pass on its own, just as the spyglass does, with the scope
        // already cleared.
        assertTrue(beyond(sparse(game.render()), 60) > 0);
    }

    @Test
    void shaderPackRebuildsMeshesDenserAndDropsCoarseMat() {
        GrasslandsClient.CONFIG.coarseMatEnabled = true;
        List<RenderType.Drawn> plain = game.renderUntilSettled();
        assertNotNull(mat(plain));
        IrisApi.getInstance().shaderPackInUse = true;
        List<RenderType.Drawn> shaded = game.renderUntilSettled();
        assertNull(mat(shaded));
        // The shader pack rebuild needs a settled frame; the denser meshes show up as more blade
        // vertices.
        assertTrue(TestGame.blades(shaded).vertexCount() > TestGame.blades(plain).vertexCount());
    }

    @Test
    void distantHorizonsColumnsGiveTuftsAndMatsOnceSampled() throws Exception {
        GrasslandsClient.CONFIG.majesticGrass = true;
        GrasslandsClient.CONFIG.coarseMatEnabled = true;
        GrasslandsClient.CONFIG.dhIntegration = true;
        // The first frame only queues the queries; the answers land on DH's worker thread.
        List<RenderType.Drawn> frame = game.render();
        // The loop polls up to 100 frames, 20 ms apart, until DH's answers appear over chunk (5,
        // 2).
        for (int i = 0; i < 100 && overChunk(sparse(frame), 5, 2) == 0; i++) {
            Thread.sleep(20);
            frame = game.render();
        }
        // Chunk (5, 2) is in ring 5, past the loaded ring 4, so its tufts can only come from DH
        // columns.
        assertTrue(overChunk(sparse(frame), 5, 2) > 0);
        // x 80 to 96 and z 32 to 48 is chunk (5, 2).
        assertTrue(TestGame.verticesIn(game, mat(frame), 80, 32, 96, 48, false) > 0);
        int tufts = overChunk(sparse(frame), 5, 2);
        GrasslandsClient.CONFIG.zoomLodTuftsPerChunk = 4;
        assertTrue(overChunk(sparse(game.render()), 5, 2) < tufts);
        // Puts the tuft count back for any later test in the shared game.
        GrasslandsClient.CONFIG.zoomLodTuftsPerChunk = 16;
    }

    @Test
    void voxySectionsGiveTuftsWhenTheBridgeIsOn() {
        GrasslandsClient.CONFIG.majesticGrass = true;
        // The loaded chunks end at block 80 and DH is off, so nothing lies past 120 until the Voxy
        // ring at 112 to 128 is bridged in.
        assertEquals(0, beyond(sparse(game.render()), 120));
        GrasslandsClient.CONFIG.voxyTerrainBridgeEnabled = true;
        assertTrue(beyond(sparse(game.render()), 120) > 0);
    }
}
