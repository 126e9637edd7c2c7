/*
 * Unit tests of GrassConfig on fresh instances, with no game booted. They cover clamping of
 * distances and of other values, restoring null enums, quality and density presets, density
 * detection within a tolerance, and performance mode. Each test builds its own config, so no state
 * carries from one to the next.
 */
package net.nordetec.config;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GrassConfigTest {
    @Test
    void clampSnapsDistancesTiesDownAndKeepsTheirOrder() {
        GrassConfig c = new GrassConfig();
        c.renderDistanceBlocks = 80;
        c.lodDistanceBlocks = 40;
        c.majesticGrassDistance = 10;
        c.zoomLodDistanceBlocks = 100;
        c.clamp();
        assertEquals(80, c.renderDistanceBlocks);
        // LOD snaps to 32, then is raised to the render distance; majestic and zoom follow.
        assertEquals(80, c.lodDistanceBlocks);
        assertEquals(80, c.majesticGrassDistance);
        // The zoom distance ends up at 256 although it was set to 100, above both the render and
        // LOD distances.
        assertEquals(256, c.zoomLodDistanceBlocks);

        c.renderDistanceBlocks = 1000;
        c.lodDistanceBlocks = 600;
        c.majesticGrassDistance = 5000;
        c.zoomLodDistanceBlocks = 100;
        c.clamp();
        // Out-of-range values are cut to 256, 512, 1024 and 512. The zoom distance, set below LOD,
        // ends up equal to it.
        assertEquals(256, c.renderDistanceBlocks);
        assertEquals(512, c.lodDistanceBlocks);
        assertEquals(1024, c.majesticGrassDistance);
        assertEquals(512, c.zoomLodDistanceBlocks);
    }

    @Test
    void clampBoundsValuesAndRestoresNullEnums() {
        GrassConfig c = new GrassConfig();
        c.windIntensity = -1;
        c.windSpeed = 9;
        c.staticGrassDensityMultiplier = 0;
        c.entityInteractionRadius = 99;
        // A cap of 1 is raised to 64.
        c.snapshotMemoryChunks = 1;
        c.zoomLodTuftsPerChunk = 99;
        // Null enums come back as MIXED, MEDIUM and LOW, so later reads of these fields get a
        // value.
        c.animatedGrassGeometry = null;
        c.densityShader = null;
        c.densityNoShader = null;
        c.clamp();
        assertEquals(0f, c.windIntensity);
        assertEquals(2f, c.windSpeed);
        assertEquals(0.1f, c.staticGrassDensityMultiplier);
        assertEquals(6f, c.entityInteractionRadius);
        assertEquals(64, c.snapshotMemoryChunks);
        assertEquals(48, c.zoomLodTuftsPerChunk);
        assertEquals(GrassConfig.AnimatedGeometry.MIXED, c.animatedGrassGeometry);
        assertEquals(DensityLevel.MEDIUM, c.densityShader);
        assertEquals(DensityLevel.LOW, c.densityNoShader);
    }

    @Test
    void qualityPresetsResetSharedSettingsAndAreRemembered() {
        GrassConfig c = new GrassConfig();
        c.coarseMatEnabled = c.voxyTerrainBridgeEnabled = true;
        // VERY_LOW turns off both flags that were set true beforehand.
        GrassConfig.applyQualityPreset(c, GrassConfig.GrassQualityPreset.VERY_LOW);
        assertFalse(c.coarseMatEnabled || c.voxyTerrainBridgeEnabled || c.majesticGrass || c.entityInteraction);
        assertEquals(32, c.renderDistanceBlocks);
        assertEquals(GrassConfig.RendererMode.CACHED_EXPERIMENTAL, c.rendererMode);
        assertEquals(GrassConfig.GrassQualityPreset.VERY_LOW, c.grassQualityPreset);
        // Applying VERY_LOW also leaves multipliers that detect as SPARSE.
        assertEquals(GrassConfig.GrassDensityPreset.SPARSE, GrassConfig.detectDensityPreset(c));

        GrassConfig.applyQualityPreset(c, GrassConfig.GrassQualityPreset.CINEMATIC);
        assertFalse(c.shaderPerformanceMode);
        assertEquals(144, c.renderDistanceBlocks);
        // CUSTOM leaves every value as it stands, so the 7 survives; clamp is not called here.
        c.renderDistanceBlocks = 7;
        GrassConfig.applyQualityPreset(c, GrassConfig.GrassQualityPreset.CUSTOM);
        assertEquals(7, c.renderDistanceBlocks);
    }

    @Test
    void densityPresetsTouchOnlyTheMultipliersAndAreDetectedWithinTolerance() {
        GrassConfig c = new GrassConfig();
        GrassConfig.applyQualityPreset(c, GrassConfig.GrassQualityPreset.MEDIUM);
        // The MEDIUM quality preset carries BALANCED density.
        assertEquals(GrassConfig.GrassDensityPreset.BALANCED, GrassConfig.detectDensityPreset(c));
        GrassConfig.applyDensityPreset(c, GrassConfig.GrassDensityPreset.DENSE);
        assertEquals(0.75f, c.staticGrassDensityMultiplier);
        // Applying a density preset left the render distance at 64.
        assertEquals(64, c.renderDistanceBlocks);
        // 0.755 is close enough to DENSE's 0.75 to be detected as DENSE; 0.77 is not, and detects
        // as CUSTOM.
        c.animatedGrassDensityMultiplier = 0.755f;
        assertEquals(GrassConfig.GrassDensityPreset.DENSE, GrassConfig.detectDensityPreset(c));
        c.animatedGrassDensityMultiplier = 0.77f;
        assertEquals(GrassConfig.GrassDensityPreset.CUSTOM, GrassConfig.detectDensityPreset(c));
    }

    @Test
    void performanceModeHalvesBladesPerBlockAndCapsRenderDistance() {
        GrassConfig c = new GrassConfig();
        c.performanceMode = true;
        // A fresh config with performance mode on and false passed gives half of LOW's 60 blades,
        // 30.
        assertEquals(DensityLevel.LOW.bladesPerBlock / 2, c.effectiveBladesPerBlock(false));
        assertEquals(12, c.effectiveRenderDistance());
        // The effective distance is capped at 12 while the stored 64 stays unchanged.
        assertEquals(64, c.renderDistanceBlocks);
    }
}
