/*
 * Holds the grass settings as public fields that Gson reads from and writes to a JSON file in the
 * Fabric config directory. loadOrDefaults either builds a fresh config with the MEDIUM quality
 * preset and saves it at once, or reads the existing file and runs clamp over it. Quality presets
 * overwrite a fixed group of rendering and interaction fields and record which preset was used.
 * Density presets change only the two density multipliers and mark the quality preset CUSTOM.
 * effectiveBladesPerBlock and effectiveRenderDistance turn the stored fields into runtime values,
 * with performanceMode lowering both.
 */
package net.nordetec.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.nordetec.GrasslandsMod;

/**
 * Instances are plain mutable holders; no method here synchronizes access, and every range rule
 * below is enforced only when clamp runs.
 */
public final class GrassConfig {

    /**
     * The field default is LEGACY, but every preset except CUSTOM sets CACHED_EXPERIMENTAL, so a
     * freshly created file starts on the cached path.
     */
    public enum RendererMode { LEGACY, CACHED_EXPERIMENTAL }

    // -------- Rendering --------
    public boolean enabled = true;
    /**
     * clamp limits this to 16..256 and then snaps it to VALID_DISTANCES. It is also the lower
     * bound that clamp applies to lodDistanceBlocks and majesticGrassDistance.
     */
    public int renderDistanceBlocks = 64;
    /** Horizontal radius (blocks) around the camera for animated close grass. */
    public int animatedGrassRadiusBlocks = 24;
    public boolean closeDistancePerformanceFade = true;
    /** Per-frame cap on close grass clusters. */
    public int maxCloseClustersPerFrame = 12000;
    public boolean closeMatUnderlayEnabled = false;
    /**
     * Renderer path selection. Defaults to LEGACY; quality presets switch to CACHED_EXPERIMENTAL.
     */
    public RendererMode rendererMode = RendererMode.LEGACY;

    /** Distance LOD for static grass. */
    public boolean staticGrassDistanceLodEnabled = true;
    /**
     * The range comments on these two multipliers match what clamp enforces, and
     * detectDensityPreset reads both values together.
     */
    public float staticGrassDensityMultiplier = 1.0f; // 0.1..2.0
    public float animatedGrassDensityMultiplier = 0.5f; // 0.1..1.5

    public enum AnimatedGeometry { FLAT, MIXED, CURVED }
    /**
     * If the JSON sets this to null, clamp replaces it with MIXED.
     */
    public AnimatedGeometry animatedGrassGeometry = AnimatedGeometry.MIXED;
    /** Radius (blocks) of the high-detail animated grass region. */
    public int highDetailAnimatedRadiusBlocks = 8; // 0..32

    public enum GrassQualityPreset {
        VERY_LOW, LOW, MEDIUM, HIGH, ULTRA, CINEMATIC, CUSTOM
    }
    /**
     * CUSTOM is the field default, but a missing config file is replaced by one with MEDIUM
     * applied.
     */
    public GrassQualityPreset grassQualityPreset = GrassQualityPreset.CUSTOM;

    /**
     * Does nothing for a null config, a null preset or CUSTOM. Otherwise it first sets the shared
     * fields, such as the cached renderer and LOD fade on and the mats, majestic grass and Voxy
     * bridge off, and then the per-preset values. Wind, blade height, snapshot and growth settings
     * are left as they are, and clamp is not called.
     */
    public static void applyQualityPreset(GrassConfig cfg, GrassQualityPreset preset) {
        if (cfg == null || preset == null || preset == GrassQualityPreset.CUSTOM) return;
        cfg.rendererMode = RendererMode.CACHED_EXPERIMENTAL;
        cfg.staticGrassDistanceLodEnabled = true;
        cfg.closeDistancePerformanceFade = true;
        cfg.coarseMatEnabled = false;
        cfg.closeMatUnderlayEnabled = false;
        cfg.majesticGrass = false;
        cfg.voxyTerrainBridgeEnabled = false;
        // CUSTOM has already returned above, so the switch covers the remaining six presets.
        switch (preset) {
            case VERY_LOW -> {
                cfg.renderDistanceBlocks = 32;
                cfg.animatedGrassRadiusBlocks = 8;
                cfg.highDetailAnimatedRadiusBlocks = 4;
                cfg.animatedGrassDensityMultiplier = 0.35f;
                cfg.staticGrassDensityMultiplier = 0.25f;
                cfg.animatedGrassGeometry = AnimatedGeometry.FLAT;
                // Only CINEMATIC turns shader performance mode off, and only VERY_LOW turns entity
                // interaction off.
                cfg.shaderPerformanceMode = true;
                cfg.maxCloseClustersPerFrame = 8000;
                cfg.entityInteraction = false;
                cfg.entityInteractionMobs = false;
            }
            case LOW -> {
                cfg.renderDistanceBlocks = 48;
                cfg.animatedGrassRadiusBlocks = 12;
                cfg.highDetailAnimatedRadiusBlocks = 6;
                cfg.animatedGrassDensityMultiplier = 0.45f;
                cfg.staticGrassDensityMultiplier = 0.35f;
                cfg.animatedGrassGeometry = AnimatedGeometry.FLAT;
                cfg.shaderPerformanceMode = true;
                cfg.maxCloseClustersPerFrame = 10000;
                cfg.entityInteraction = true;
                cfg.entityInteractionMobs = true;
            }
            case MEDIUM -> {
                cfg.renderDistanceBlocks = 64;
                cfg.animatedGrassRadiusBlocks = 16;
                cfg.highDetailAnimatedRadiusBlocks = 8;
                cfg.animatedGrassDensityMultiplier = 0.5f;
                cfg.staticGrassDensityMultiplier = 0.5f;
                cfg.animatedGrassGeometry = AnimatedGeometry.FLAT;
                cfg.shaderPerformanceMode = true;
                cfg.maxCloseClustersPerFrame = 12000;
                cfg.entityInteraction = true;
                cfg.entityInteractionMobs = true;
            }
            case HIGH -> {
                cfg.renderDistanceBlocks = 80;
                cfg.animatedGrassRadiusBlocks = 16;
                cfg.highDetailAnimatedRadiusBlocks = 8;
                cfg.animatedGrassDensityMultiplier = 0.65f;
                cfg.staticGrassDensityMultiplier = 0.6f;
                cfg.animatedGrassGeometry = AnimatedGeometry.MIXED;
                cfg.shaderPerformanceMode = true;
                cfg.maxCloseClustersPerFrame = 16000;
                cfg.entityInteraction = true;
                cfg.entityInteractionMobs = true;
            }
            case ULTRA -> {
                cfg.renderDistanceBlocks = 112;
                cfg.animatedGrassRadiusBlocks = 20;
                cfg.highDetailAnimatedRadiusBlocks = 10;
                cfg.animatedGrassDensityMultiplier = 0.75f;
                cfg.staticGrassDensityMultiplier = 0.65f;
                cfg.animatedGrassGeometry = AnimatedGeometry.MIXED;
                cfg.shaderPerformanceMode = true;
                cfg.maxCloseClustersPerFrame = 20000;
                cfg.entityInteraction = true;
                cfg.entityInteractionMobs = true;
            }
            case CINEMATIC -> {
                cfg.renderDistanceBlocks = 144;
                cfg.animatedGrassRadiusBlocks = 24;
                cfg.highDetailAnimatedRadiusBlocks = 12;
                cfg.animatedGrassDensityMultiplier = 0.85f;
                cfg.staticGrassDensityMultiplier = 0.85f;
                cfg.animatedGrassGeometry = AnimatedGeometry.MIXED;
                cfg.shaderPerformanceMode = false;
                cfg.maxCloseClustersPerFrame = 28000;
                cfg.entityInteraction = true;
                cfg.entityInteractionMobs = true;
            }
        }
        // The applied preset is remembered until an individual setting switches it to CUSTOM.
        cfg.grassQualityPreset = preset;
    }

    // -------- Quick density presets --------
    public enum GrassDensityPreset { SPARSE, BALANCED, DENSE, CUSTOM }

    /**
     * A null config or density does nothing. CUSTOM leaves both multipliers unchanged, but the
     * quality preset is still set to CUSTOM below.
     */
    public static void applyDensityPreset(GrassConfig cfg, GrassDensityPreset density) {
        if (cfg == null || density == null) return;
        switch (density) {
            case SPARSE -> {
                cfg.animatedGrassDensityMultiplier = 0.35f;
                cfg.staticGrassDensityMultiplier = 0.25f;
            }
            case BALANCED -> {
                cfg.animatedGrassDensityMultiplier = 0.5f;
                cfg.staticGrassDensityMultiplier = 0.5f;
            }
            case DENSE -> {
                cfg.animatedGrassDensityMultiplier = 0.75f;
                cfg.staticGrassDensityMultiplier = 0.75f;
            }
            case CUSTOM -> {}
        }
        // Any density choice breaks the link to the last quality preset, because the multipliers
        // no longer necessarily match it.
        cfg.grassQualityPreset = GrassQualityPreset.CUSTOM;
    }

    // -------- Advanced visibility toggle --------
    public boolean showAdvancedOptions = false;

    /**
     * Matches the two multipliers against each preset pair with a tolerance of 0.01 and does not
     * handle a null config. MEDIUM's 0.5/0.5 gives BALANCED and VERY_LOW's 0.35/0.25 gives SPARSE.
     * ULTRA's 0.75/0.65 gives CUSTOM, because the static value is 0.1 away from DENSE's 0.75.
     */
    public static GrassDensityPreset detectDensityPreset(GrassConfig cfg) {
        float a = cfg.animatedGrassDensityMultiplier;
        float s = cfg.staticGrassDensityMultiplier;
        if (Math.abs(a - 0.35f) < 0.01f && Math.abs(s - 0.25f) < 0.01f) return GrassDensityPreset.SPARSE;
        if (Math.abs(a - 0.50f) < 0.01f && Math.abs(s - 0.50f) < 0.01f) return GrassDensityPreset.BALANCED;
        if (Math.abs(a - 0.75f) < 0.01f && Math.abs(s - 0.75f) < 0.01f) return GrassDensityPreset.DENSE;
        return GrassDensityPreset.CUSTOM;
    }

    // -------- Density --------
    public DensityLevel densityNoShader = DensityLevel.LOW;
    /**
     * effectiveBladesPerBlock uses this level while a shader is active and densityNoShader
     * otherwise. clamp restores either one to its default if the JSON leaves it null.
     */
    public DensityLevel densityShader = DensityLevel.MEDIUM;
    /** Scales grass blade height (0.5..10). */
    public float bladeHeightMultiplier = 1.0f;

    // -------- Wind --------
    public boolean windSway = true;
    public boolean spatialWaves = true;
    public boolean windGusts = true;
    /**
     * clamp holds intensity to 0..2 and speed to 0.5..2.
     */
    public float windIntensity = 0.50f;
    public float windSpeed = 1.0f;
    public boolean realisticWind = true;
    public boolean directionalWind = true;

    /** Additional advanced-wind modules. */
    public boolean altitudeWind = true;
    public boolean weatherWind = true;

    /** Direction rotates every N in-game days (0.25..4.0, default 1.0 day). */
    public float windDirectionDays = 1.0f;
    /** Maximum altitude wind multiplier (1.0..4.0). */
    public float windAltitudeMax = 2.0f;
    /** Weather wind multipliers (rain 1.0..6.0, thunder 1.0..5.0). */
    public float windWeatherRain = 1.6f;
    public float windWeatherThunder = 4.0f;

    // -------- Tint & Perf --------
    public boolean biomeTint = true;
    public boolean performanceMode = false;
    public boolean distanceLOD = true;
    /**
     * clamp snaps this to VALID_LOD_DISTANCES and then raises it to at least renderDistanceBlocks,
     * so it can end up at 256 even though that bound comes from the render distance list.
     */
    public int lodDistanceBlocks = 128; // 32..512

    // -------- Chunk Persistence --------
    // When true, grass state of unloaded chunks is kept as snapshots.
    public boolean persistSnapshots = true;
    /** Max chunks whose grass snapshots are kept in memory (64..50000). */
    public int snapshotMemoryChunks = 5000;

    // -------- Distant Horizons (optional soft dependency) --------
    // Off by default.
    public boolean dhIntegration = false;
    /** Lighter grass rendering while a shaderpack is active. */
    public boolean shaderPerformanceMode = true;
    /** Keep wind animation while shaders are active. */
    public boolean windUnderShaders = true;
    public boolean renderInCaves = true;
    public boolean hideUnderSnow = true;
    /** Large-scale tall grass clusters beyond normal LOD. */
    public boolean majesticGrass = true;
    /** Max distance (blocks) for majestic tall clusters. */
    public int majesticGrassDistance = 384; // 64..1024
    /** Experimental: render far grass as coarse terrain mats. */
    public boolean coarseMatEnabled = false;
    /** Opt-in far terrain mat bridge for Voxy. */
    public boolean voxyTerrainBridgeEnabled = false;
    /** Zoom-out LOD for grass. */
    public boolean zoomLodEnabled = true;
    /** Distance (blocks) at which the zoom LOD starts. */
    public int zoomLodDistanceBlocks = 1024; // 256..2048
    /** Render sparse grass blades in the zoom LOD. */
    public boolean zoomSparseBlades = true;
    /** Grass tufts per chunk in the zoom LOD. */
    public int zoomLodTuftsPerChunk = 16; // 4..48
    /** Integrate with Voxy's distant terrain. */
    public boolean voxyIntegration = true;
    /** Master toggle for grass growth over time. */
    public boolean grassGrowth = true;
    /** In-game days for grass to reach full growth (default 5 days). */
    public int growthDays = 5; // 1..100
    public boolean waterProximityHeight = true;
    /** Entity interaction: moving entities bend nearby grass. */
    public boolean entityInteraction = true;
    /** When false, only players push the grass. */
    public boolean entityInteractionMobs = true;
    /** Horizontal radius (blocks) a moving entity sways nearby grass. */
    public float entityInteractionRadius = 2.5f; // 0.5..6.0

    /**
     * Pretty printing keeps the saved file readable for manual editing. The same instance is used
     * for both reading and writing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Both tables must stay in ascending order, because the nearest-value loops in clamp keep the
     * first entry they find on ties.
     */
    private static final int[] VALID_DISTANCES = new int[]{16, 24, 32, 48, 64, 80, 96, 112, 128, 144, 160, 192, 256};
    private static final int[] VALID_LOD_DISTANCES = new int[]{32, 48, 64, 96, 128, 192, 256, 384, 512};

    /**
     * Order matters here. The render distance is settled first, the LOD distance is then raised to
     * it, and the zoom distance is then raised to the LOD distance. For example, render 256 with
     * LOD 128 and zoom 256 gives LOD 256, with zoom staying 256. Fields that have no rule below
     * are left as they are.
     */
    public void clamp() {
        if (renderDistanceBlocks < 16) renderDistanceBlocks = 16;
        if (renderDistanceBlocks > 256) renderDistanceBlocks = 256;

        // Snaps to the nearest allowed value. A strict less-than keeps the earlier, smaller entry
        // on ties. For example, 100 becomes 96, while 72, equally far from 64 and 80, becomes 64.
        int nearest = VALID_DISTANCES[0];
        int dist = Math.abs(renderDistanceBlocks - nearest);
        for (int v : VALID_DISTANCES) {
            int d = Math.abs(renderDistanceBlocks - v);
            if (d < dist) { nearest = v; dist = d; }
        }
        renderDistanceBlocks = nearest;

        if (bladeHeightMultiplier < 0.5f) bladeHeightMultiplier = 0.5f;
        if (bladeHeightMultiplier > 10.0f) bladeHeightMultiplier = 10.0f;

        if (windIntensity < 0.0f) windIntensity = 0.0f;
        if (windIntensity > 2.0f) windIntensity = 2.0f;
        if (windSpeed < 0.5f) windSpeed = 0.5f;
        if (windSpeed > 2.0f) windSpeed = 2.0f;

        if (windDirectionDays < 0.25f) windDirectionDays = 0.25f;
        if (windDirectionDays > 4.0f) windDirectionDays = 4.0f;
        if (windAltitudeMax < 1.0f) windAltitudeMax = 1.0f;
        if (windAltitudeMax > 4.0f) windAltitudeMax = 4.0f;
        if (windWeatherRain < 1.0f) windWeatherRain = 1.0f;
        if (windWeatherRain > 6.0f) windWeatherRain = 6.0f;
        if (windWeatherThunder < 1.0f) windWeatherThunder = 1.0f;
        if (windWeatherThunder > 5.0f) windWeatherThunder = 5.0f;

        if (staticGrassDensityMultiplier < 0.10f) staticGrassDensityMultiplier = 0.10f;
        if (staticGrassDensityMultiplier > 2.0f) staticGrassDensityMultiplier = 2.0f;
        if (animatedGrassDensityMultiplier < 0.10f) animatedGrassDensityMultiplier = 0.10f;
        if (animatedGrassDensityMultiplier > 1.5f) animatedGrassDensityMultiplier = 1.5f;
        if (highDetailAnimatedRadiusBlocks < 0) highDetailAnimatedRadiusBlocks = 0;
        if (highDetailAnimatedRadiusBlocks > 32) highDetailAnimatedRadiusBlocks = 32;
        if (animatedGrassGeometry == null) animatedGrassGeometry = AnimatedGeometry.MIXED;

        if (lodDistanceBlocks < 32) lodDistanceBlocks = 32;
        if (lodDistanceBlocks > 512) lodDistanceBlocks = 512;
        // Uses the same nearest-match rule as the render distance. For example, 300 becomes 256,
        // because it is 44 from 256 and 84 from 384. The value 160, equally far from 128 and 192,
        // becomes 128.
        int nearestLod = VALID_LOD_DISTANCES[0];
        int lodDist = Math.abs(lodDistanceBlocks - nearestLod);
        for (int v : VALID_LOD_DISTANCES) {
            int d = Math.abs(lodDistanceBlocks - v);
            if (d < lodDist) { nearestLod = v; lodDist = d; }
        }
        lodDistanceBlocks = nearestLod;
        // LOD distance never falls below the render distance.
        if (lodDistanceBlocks < renderDistanceBlocks) lodDistanceBlocks = renderDistanceBlocks;

        if (majesticGrassDistance < 64) majesticGrassDistance = 64;
        if (majesticGrassDistance > 1024) majesticGrassDistance = 1024;
        // Applied after the 64..1024 clamp, so a render distance above 64 can lift the minimum.
        // For example, render 144 with majestic 80 gives 144.
        if (majesticGrassDistance < renderDistanceBlocks) majesticGrassDistance = renderDistanceBlocks;

        if (snapshotMemoryChunks < 64) snapshotMemoryChunks = 64;
        if (snapshotMemoryChunks > 50000) snapshotMemoryChunks = 50000;

        if (zoomLodDistanceBlocks < 256) zoomLodDistanceBlocks = 256;
        if (zoomLodDistanceBlocks > 2048) zoomLodDistanceBlocks = 2048;
        // Because the LOD distance can be 512 at most, this raises zoom only when the LOD distance
        // exceeds it. For example, zoom 300 with LOD 384 becomes 384.
        if (zoomLodDistanceBlocks < lodDistanceBlocks) zoomLodDistanceBlocks = lodDistanceBlocks;
        if (zoomLodTuftsPerChunk < 4) zoomLodTuftsPerChunk = 4;
        if (zoomLodTuftsPerChunk > 48) zoomLodTuftsPerChunk = 48;

        // Explicit nulls in the JSON would otherwise reach effectiveBladesPerBlock, which reads
        // the level without a null check.
        if (densityNoShader == null) densityNoShader = DensityLevel.LOW;
        if (densityShader == null) densityShader = DensityLevel.MEDIUM;

        if (entityInteractionRadius < 0.5f) entityInteractionRadius = 0.5f;
        if (entityInteractionRadius > 6.0f) entityInteractionRadius = 6.0f;

        if (growthDays < 1) growthDays = 1;
        if (growthDays > 100) growthDays = 100;
    }

    /**
     * Effective animated blade-count target per block. Performance Mode halves
     * the result, keeping at least 2.
     */
    public int effectiveBladesPerBlock(boolean shaderActive) {
        // The blade counts come from the DensityLevel constant chosen for the current shader
        // state.
        DensityLevel level = shaderActive ? densityShader : densityNoShader;
        int base = level.bladesPerBlock;
        // Halving uses integer division and has a floor of 2. For example, base 8 gives 4, while
        // base 3 gives max(2, 1) = 2.
        return performanceMode ? Math.max(2, base / 2) : base;
    }

    /** Performance Mode also caps render distance at 12 blocks. */
    public int effectiveRenderDistance() {
        // With performanceMode on, 64 becomes 12, and a setting already below 12 is kept. The
        // smallest value clamp allows is 16, so with clamped values the result is always 12.
        return performanceMode ? Math.min(12, renderDistanceBlocks) : renderDistanceBlocks;
    }

    public static Path configPath() {
        // The file name is fixed, and the directory comes from Fabric's config location.
        return FabricLoader.getInstance().getConfigDir().resolve("grasslands.json");
    }

    public static GrassConfig loadOrDefaults() {
        Path path = configPath();
        // On first run the new config gets MEDIUM values and is written straight away, so later
        // starts take the read path.
        if (!Files.exists(path)) {
            GrassConfig fresh = new GrassConfig();
            applyQualityPreset(fresh, GrassQualityPreset.MEDIUM);
            fresh.save();
            return fresh;
        }
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            // Gson returns null when the file has no JSON content, which is why the next line
            // falls back to a new instance.
            GrassConfig loaded = GSON.fromJson(reader, GrassConfig.class);
            if (loaded == null) loaded = new GrassConfig();
            // The clamped values are returned but not saved, so out-of-range numbers stay in the
            // file until the next save.
            loaded.clamp();
            return loaded;
        } catch (IOException | JsonSyntaxException e) {
            GrasslandsMod.LOG.warn("[grasslands] Config read failed, using defaults: {}", e.toString());
            return new GrassConfig();
        }
    }

    public void save() {
        Path path = configPath();
        try {
            // The config directory is created first, because newBufferedWriter fails if the parent
            // directory is missing.
            Files.createDirectories(path.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(path)) {
                // Every public field, including the chosen presets and showAdvancedOptions, is
                // written as it stands in memory. clamp is not applied here.
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            // Write failures are only logged, so callers cannot tell whether the file on disk was
            // updated.
            GrasslandsMod.LOG.warn("[grasslands] Config save failed: {}", e.toString());
        }
    }
}
