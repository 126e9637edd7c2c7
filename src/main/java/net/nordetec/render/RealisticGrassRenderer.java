package net.nordetec.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.nordetec.GrasslandsClient;
import net.nordetec.GrasslandsMod;
import net.nordetec.config.GrassConfig;
import net.nordetec.snapshot.ChunkGrassSnapshot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Main grass renderer: close 2D mat underlay + 3D blades, plus a coarse mat
 * pass and a sparse blade pass for the distance band beyond the close range.
 */
public final class RealisticGrassRenderer {

    private final GrassConfig config;
    private final Map<SectionPos, GrassChunkMesh> meshCache = new HashMap<>();
    private final List<VisibleCluster> visibleScratch = new ArrayList<>(512);
    private final ConcurrentLinkedQueue<SectionPos> pendingInvalidations = new ConcurrentLinkedQueue<>();
    // Log state — change detection and rate limiting.
    private String lastLoggedPath = "";
    private boolean lastShaderActive;
    private boolean lastLoggedZoomActive;
    private String lastLoggedMajesticPath = "";
    private long lastSparseLogMillis;
    // Sparse pass log counters (overwritten per frame, read at log time).
    private int sparseFarReceived, sparseCloseReceived, sparseChunkRadius;
    private int sparseConsidered;
    private int sparseWithSnap, sparseWithDH, sparseWithVoxy;
    private int sparseSkippedNoData, sparseSkippedTooFar, sparseSkippedTooClose;
    private int sparseChunksDrawn;
    private int sparseTuftsFromSnapshot, sparseTuftsFromDH, sparseTuftsFromVoxy;
    // One-shot flag per frame to warn once when the Voxy tuft cap is hit.
    private boolean sparseVoxyClampedThisFrame;
    // Per-frame cap on Voxy-sourced sparse tufts to avoid a carpet effect.
    private static final int VOXY_TUFT_HARD_CAP = 10_000;
    // Close-pass diagnostic counters.
    private int closeConsidered, closeDrawn, closeFadeDropped, closeBudgetCapped;
    private int closeSpringsUpdated;
    private int closeAnimated, closeStatic;
    private int closeBentClusters;
    private long lastCloseCappedLogMillis;
    // Perf telemetry — per-frame values and accumulators over the log interval.
    private long perfTotalNs;          // total onAfterEntities time
    private long perfCollectNs;        // section scan + cluster build + frustum + LOD + budget
    private long perfEmitNs;           // draw pass
    private int perfBladesEmitted;     // blade planes emitted in the emit pass
    private int perfVerticesEmitted;   // 4 per flat blade, 8 per curved blade
    private int perfBladesAnimated;    // subset: emitted from animated clusters
    private int perfBladesStatic;      // subset: emitted from static clusters (no wind)
    private int perfVerticesAnimated;
    private int perfVerticesStatic;
    private boolean emittingStatic;    // set per-cluster by emitBlades, read by emitFlatBlade/emitCurvedBlade stats
    private int perfDrawCalls;         // draw() calls issued this frame (1 per pipeline layer typical)
    private int perfSectionsVisited;   // sections considered by the cluster-collection loop
    private int perfSectionsDrawn;     // sections within the close distance limit
    private int perfMeshBuildsThisFrame; // mesh builds done this frame (capped budget)
    private int perfClustersConsideredAccum;  // summed over interval then averaged at log time
    private int perfClustersDrawnAccum;
    private int perfClustersAnimatedAccum;
    private int perfClustersStaticAccum;
    private int perfClustersDroppedFadeAccum;
    private int perfClustersDroppedBudgetAccum;
    private int perfFramesInInterval;
    private long lastPerfLogMillis;
    // One-shot diagnostic for rendererMode behaviour.
    private boolean lastLoggedRendererModeWarn;
    private final EntityDeflectionTracker deflTracker = new EntityDeflectionTracker();
    private final float[] springDeflScratch = new float[2];
    private final float[] windScratch = new float[2];

    public RealisticGrassRenderer(GrassConfig config) {
        this.config = config;
    }

    public void register() {
        LevelRenderEvents.AFTER_SOLID_FEATURES.register(this::onAfterEntities);
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            int cx = chunk.getPos().x();
            int cz = chunk.getPos().z();
            // Drops every cached section in the unloaded column, whatever its Y, so no mesh
            // outlives the chunk data it was built from.
            meshCache.keySet().removeIf(k -> k.x() == cx && k.z() == cz);
        });
        GrasslandsMod.LOG.info("[grasslands] renderer registered for MC 26.1.2");
    }

    /** Cluster carrying its render light + spring bend + growth scale. */
    private record VisibleCluster(GrassCluster cluster, int light, int lodLevel,
                                  float bendX, float bendZ, float growthScale,
                                  boolean staticBlades, boolean highDetail) {}

    private void onAfterEntities(LevelRenderContext ctx) {
        if (!config.enabled) return;
        // Log the rendererMode warning once.
        if (config.rendererMode == GrassConfig.RendererMode.CACHED_EXPERIMENTAL && !lastLoggedRendererModeWarn) {
            GrasslandsMod.LOG.info("[grasslands] rendererMode=CACHED_EXPERIMENTAL — stricter static-distance LOD active; full VBO cache pending");
            lastLoggedRendererModeWarn = true;
        }
        // Perf timer — start of frame.
        long perfStartNs = System.nanoTime();
        PoseStack matrices = ctx.poseStack();
        if (matrices == null) return;
        perfCollectNs = 0L;
        perfEmitNs = 0L;
        perfDrawCalls = 0;
        perfSectionsVisited = 0;
        perfSectionsDrawn = 0;
        perfMeshBuildsThisFrame = 0;
        perfFramesInInterval++;
        // Reset close pass counters for this frame.
        closeConsidered = closeDrawn = closeFadeDropped = closeBudgetCapped = closeSpringsUpdated = 0;
        closeAnimated = closeStatic = closeBentClusters = 0;

        // Runs before any mesh lookup so a section invalidated since the last frame is rebuilt
        // this frame rather than drawn stale.
        processInvalidations();

        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        if (world == null) return;

        Vec3 camPos = mc.gameRenderer.getMainCamera().position();
        long worldTime = world.getGameTime();
        float tickDelta = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        deflTracker.populate(world, camPos, config);
        WindAnimator.WindState wind = WindAnimator.sample(world, camPos.x, camPos.y, camPos.z,
                worldTime, tickDelta, config);

        // Invalidate meshes on shader state change (Iris).
        boolean shaderActive = IrisCompat.isShaderActive();
        // Meshes are built with the shader flag baked in, so any toggle of Iris shaders discards
        // the whole cache. Sections then rebuild at MAX_BUILDS_PER_FRAME a frame.
        if (shaderActive != lastShaderActive) {
            meshCache.clear();
            lastShaderActive = shaderActive;
            GrasslandsMod.LOG.info("[grasslands] shader state changed (active={}), rebuilding meshes",
                shaderActive);
        }

        // Close range comes from the configured 3D render distance.
        // close-pass culls clusters past this radius and the coarse-mat pass
        // only draws the band [closeRange, farRange].
        int closeRange = config.effectiveRenderDistance();
        // farRange is never below closeRange, so the coarse band is empty, not inverted, when
        // lodDistanceBlocks is smaller than the close range.
        int farRange = Math.max(closeRange, config.lodDistanceBlocks);
        if (config.performanceMode) farRange = Math.min(farRange, 64);
        // Section radius rounds up and adds one. For closeRange 40 that gives (40>>4)+1 = 3
        // sections, which covers sections whose centres lie just past the range.
        int sectionRadius = (closeRange >> 4) + 1;
        // The floor comes before the shift so negative coordinates land in the right section. For
        // example, x = -0.5 floors to -1, and -1>>4 is section -1, not 0.
        int camSX = (int) Math.floor(camPos.x) >> 4;
        int camSY = (int) Math.floor(camPos.y) >> 4;
        int camSZ = (int) Math.floor(camPos.z) >> 4;
        double closeRangeSq = (double) closeRange * closeRange;

        // LOD split: three concentric zones based on camera distance.
        //   ≤ animRadius          → animated blade sway (full fidelity)
        //   animRadius → closeRange → static blades (geometry kept, no wind)
        //   > closeRange            → coarse mat + sparse blades
        // animRadius is clamped to closeRange so we never test against zones
        // that don't exist within the close band.
        int animRadius = Math.max(0, Math.min(closeRange, config.animatedGrassRadiusBlocks));
        // shaderPerformanceMode under shaders: cap the animated radius at 16 blocks.
        if (shaderActive && config.shaderPerformanceMode) {
            animRadius = Math.min(animRadius, 16);
        }
        double animRadiusSq = (double) animRadius * animRadius;
        // High-detail radius nests inside animRadius. Clamp matches the
        // animRadius guard so a misconfigured value (high > anim) silently
        // collapses to "everything animated is high-detail" — visually safe.
        int highDetailRadius = Math.max(0, Math.min(animRadius,
                config.highDetailAnimatedRadiusBlocks));
        if (shaderActive && config.shaderPerformanceMode) {
            // Under shader performance mode, high detail is at most half the animated radius. With
            // animRadius 16, that is 8 blocks.
            highDetailRadius = Math.min(highDetailRadius, animRadius / 2);
        }
        double highDetailRadiusSq = (double) highDetailRadius * highDetailRadius;

        visibleScratch.clear();
        List<VisibleCluster> visible = visibleScratch;
        // bladeBudget counts blade slots after LOD striding, not clusters. The collection loop
        // stops when it reaches zero, even mid-section.
        int bladeBudget = config.performanceMode ? 80_000 : 300_000;
        // Collect-phase timing starts here (covers cluster walk + visible.add).
        long collectStartNs = System.nanoTime();
        // Frustum culling hook; no frustum is captured, so it's always null.
        Frustum frustum = null;

        // Cap chunks built per frame to prevent hitching on location change
        int buildsThisFrame = 0;
        // Only sections whose mesh is missing count toward this cap. Cached sections keep drawing,
        // so at most two new sections appear per frame while moving.
        final int MAX_BUILDS_PER_FRAME = 2;

        // Only the camera's section layer and the layers directly above and below are scanned.
        outer:
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -sectionRadius; dz <= sectionRadius; dz++) {
                for (int dx = -sectionRadius; dx <= sectionRadius; dx++) {
                    int sx = camSX + dx;
                    int sy = camSY + dy;
                    int sz = camSZ + dz;

                    perfSectionsVisited++;

                    // Beyond close range — don't create 3D meshes. The coarse
                    // mat pass covers this band.
                    double scx = (sx * 16.0 + 8.0) - camPos.x;
                    double scy = (sy * 16.0 + 8.0) - camPos.y;
                    double scz = (sz * 16.0 + 8.0) - camPos.z;
                    double sectionDistSq = scx * scx + scy * scy + scz * scz;
                    // 14-block margin so sections straddling the close-range boundary still render.
                    double sectionCloseLimit = closeRange + 14;
                    // The 14-block margin covers the section's half-diagonal. A section whose
                    // centre is past closeRange can still hold clusters inside it.
                    if (sectionDistSq > sectionCloseLimit * sectionCloseLimit) continue;

                    // Section passed the distance filter.
                    perfSectionsDrawn++;
                    // Frustum-cull chunk-scope: skip building/iterating meshes
                    // entirely for off-screen sections.
                    if (frustum != null) {
                        net.minecraft.world.phys.AABB sectionBox = new net.minecraft.world.phys.AABB(
                                sx * 16.0, sy * 16.0, sz * 16.0,
                                sx * 16.0 + 16.0, sy * 16.0 + 16.0, sz * 16.0 + 16.0);
                        if (!frustum.isVisible(sectionBox)) continue;
                    }
                    SectionPos sectionPos = SectionPos.of(sx, sy, sz);
                    GrassChunkMesh mesh = meshCache.get(sectionPos);

                    if (mesh == null) {
                        // A section is never built before its chunk has loaded client-side.
                        // Otherwise an empty mesh would be cached and would hide grass until that
                        // section was invalidated.
                        if (!world.getChunkSource().hasChunk(sx, sz)) continue;
                        // When the budget is spent, the section is skipped and no placeholder is
                        // cached. The next frame tries again.
                        if (buildsThisFrame >= MAX_BUILDS_PER_FRAME) continue;
                        mesh = GrassChunkMesh.build(world, sectionPos, config, shaderActive);
                        // Empty meshes are cached too, so sections with no grass are not rebuilt
                        // every frame.
                        meshCache.put(sectionPos, mesh);
                        buildsThisFrame++;
                        perfMeshBuildsThisFrame++;
                    }
                    if (mesh.isEmpty()) continue;

                    // Update springs for this section's clusters once per frame.
                    double springThresholdBlocks = Math.max(config.entityInteractionRadius + 16.0,
                            animRadius + 8.0);
                    double springThresholdSq = springThresholdBlocks * springThresholdBlocks;
                    // Springs tick only for sections near enough to be seen bending, at least
                    // animRadius+8 or interaction radius+16. Farther sections keep their last bend
                    // values.
                    if (config.entityInteraction && sectionDistSq < springThresholdSq) {
                        mesh.updateSprings(deflTracker, config, tickDelta, springDeflScratch);
                        closeSpringsUpdated++;
                    }

                    boolean perfFade = config.closeDistancePerformanceFade;
                    boolean shaderPerfAggressive = shaderActive && config.shaderPerformanceMode;
                    List<GrassCluster> meshClusters = mesh.clusters;
                    for (int ci = 0; ci < meshClusters.size(); ci++) {
                        GrassCluster cluster = meshClusters.get(ci);
                        double dxBlock = (cluster.pos.getX() + 0.5) - camPos.x;
                        double dyBlock = (cluster.pos.getY() + 0.5) - camPos.y;
                        double dzBlock = (cluster.pos.getZ() + 0.5) - camPos.z;
                        double distSq = dxBlock * dxBlock + dyBlock * dyBlock + dzBlock * dzBlock;
                        // Section filtering is coarse, so each cluster is tested again against the
                        // exact close radius.
                        if (distSq > closeRangeSq) continue;  // beyond close range

                        closeConsidered++;
                        perfClustersConsideredAccum++;

                        // Budget cap: once hit, stop the whole collection pass.
                        if (visible.size() >= config.maxCloseClustersPerFrame) {
                            closeBudgetCapped++;
                            perfClustersDroppedBudgetAccum++;
                            break outer;
                        }

                        // Probabilistic fade — stable per-cluster hash so a
                        // given cluster's fate is deterministic across frames
                        // (no flicker when distance is constant).
                        if (perfFade) {
                            // Keep probability per distance band:
                            //   Static      : decreasing with distance outside the animated zone.
                            //   Animated    : flat animatedGrassDensityMultiplier.
                            //   High-detail : always kept.
                            float keepProb;
                            // The keep probabilities fall with distance: 1.0 up close, then
                            // animatedGrassDensityMultiplier, then the static-zone values below.
                            if (distSq > animRadiusSq) {
                                // STATIC zone (animRadius → closeRange).
                                // Only the STATIC_DISTANCE_LOD path (rendererMode
                                // == CACHED_EXPERIMENTAL && config.staticGrassDistanceLodEnabled)
                                // uses absolute distance bands; every other mode uses the
                                // legacy curve on (distSq / closeRangeSq).
                                boolean cachedMode = config.rendererMode
                                        == GrassConfig.RendererMode.CACHED_EXPERIMENTAL;
                                if (cachedMode && config.staticGrassDistanceLodEnabled) {
                                    if (distSq < 48.0 * 48.0) {
                                        keepProb = 0.35f;
                                    } else if (distSq < 64.0 * 64.0) {
                                        keepProb = 0.15f;
                                    } else if (distSq < 96.0 * 96.0) {
                                        keepProb = 0.06f;
                                    } else {
                                        keepProb = 0.03f;
                                    }
                                    keepProb *= config.staticGrassDensityMultiplier;
                                } else {
                                    double ratio = distSq / closeRangeSq;
                                    // The ratio thresholds are squared distance fractions. 0.1225
                                    // is 35% of closeRange, 0.36 is 60% and 0.64 is 80%. With
                                    // closeRange 64, full density lasts to about 22 blocks.
                                    if (ratio < 0.1225f) keepProb = 1.00f;
                                    else if (ratio < 0.36f) keepProb = 0.50f;
                                    else if (ratio < 0.64f) keepProb = 0.25f;
                                    else                          keepProb = 0.10f;
                                }
                                if (shaderPerfAggressive && distSq > 48.0 * 48.0) keepProb *= 0.50f;
                            } else if (distSq > highDetailRadiusSq) {
                                // ANIMATED zone (highDetailRadius → animRadius) — main FPS lever.
                                keepProb = config.animatedGrassDensityMultiplier;
                            } else {
                                keepProb = 1.0f;  // High-detail — always kept
                            }
                            if (keepProb < 1.0f) {
                                // The hash uses only X and Z, so every cluster in one column
                                // shares the same keep roll. A cluster's result changes only when
                                // its zone or distance band changes.
                                int hash = cluster.pos.getX() * 73856093
                                        ^ cluster.pos.getZ() * 19349663;
                                // Bits 8–23 of the hash give a roll in [0,1]. The cluster is
                                // dropped when the roll exceeds keepProb, so a keepProb of 0.25
                                // keeps about a quarter.
                                float roll = (hash >>> 8 & 0xffff) / 65535f;
                                if (roll > keepProb) {
                                    closeFadeDropped++;
                                    perfClustersDroppedFadeAccum++;
                                    continue;
                                }
                            }
                        }

                        // frustum is always null, so every cluster that passes distance and fade
                        // is added.
                        if (frustum == null || frustum.isVisible(cluster.bounds)) {
                            // Light is sampled from the block above the grass, where the blades
                            // stand. The grass block itself is opaque and would read as dark.
                            int light = net.minecraft.client.renderer.LevelRenderer
                                    .getLightCoords(world, cluster.pos.above());
                            // Distance LOD: 0=full, 1=every 2nd blade, 2=every 4th blade, 3=mat only.
                            // shaderPerformanceMode tightens the thresholds.
                            int lod = 0;
                            if (config.distanceLOD) {
                                // LOD thresholds are squared-distance ratios. In normal mode, full
                                // detail lasts to 20% of closeRange, half to 40% and a quarter to
                                // 60%; past that only the mat draws. Shader performance mode cuts
                                // these to 10%, 30% and 50%.
                                double ratio = distSq / closeRangeSq;
                                if (config.shaderPerformanceMode) {
                                    if (ratio < 0.01) lod = 0;
                                    else if (ratio < 0.09) lod = 1;
                                    else if (ratio < 0.25) lod = 2;
                                    else lod = 3;
                                } else {
                                    if (ratio < 0.04) lod = 0;
                                    else if (ratio < 0.16) lod = 1;
                                    else if (ratio < 0.36) lod = 2;
                                    else lod = 3;
                                }
                            }

                            // The spring arrays stay null until updateSprings has run for the
                            // mesh, and they are read then as no bend.
                            float bendX = (mesh.springBendX != null) ? mesh.springBendX[ci] : 0f;
                            float bendZ = (mesh.springBendZ != null) ? mesh.springBendZ[ci] : 0f;
                            if (bendX != 0f || bendZ != 0f) closeBentClusters++;

                            // Growth scale lookup; 1.0 when no growth controller is present.
                            float growthScale = GrasslandsClient.GROWTH != null
                                    ? GrasslandsClient.GROWTH.getGrowthScale(cluster.pos, worldTime, config)
                                    : 1.0f;

                            boolean staticBlades = distSq > animRadiusSq;
                            boolean highDetail = !staticBlades && distSq <= highDetailRadiusSq;
                            visible.add(new VisibleCluster(cluster, light, lod, bendX, bendZ, growthScale, staticBlades, highDetail));
                            closeDrawn++;
                            perfClustersDrawnAccum++;
                            if (staticBlades) {
                                closeStatic++;
                                perfClustersStaticAccum++;
                            } else {
                                closeAnimated++;
                                perfClustersAnimatedAccum++;
                            }

                            if (lod < 3) {
                                // The stride here must match the one in emitBlades, or the budget
                                // would count blades that are never emitted.
                                int step = (lod == 0) ? 1 : (lod == 1) ? 2 : 4;
                                bladeBudget -= cluster.blades.length / step;
                            }
                            // The budget is checked after the add, so the last cluster may
                            // overshoot it by up to its own blade count.
                            if (bladeBudget <= 0) break outer;
                        }
                    }
                }
            }
        }

        // Collect-phase timing ends here.
        perfCollectNs = System.nanoTime() - collectStartNs;

        // With nothing close visible the frame goes on: the close layers build nothing, and the
        // coarse and sparse passes draw from their own data.
        matrices.pushPose();
        // Everything is emitted in world coordinates and moved by the camera offset here. The cast
        // to float loses precision far from the origin.
        matrices.translate(-(float) camPos.x, -(float) camPos.y, -(float) camPos.z);

        Tesselator tessellator = Tesselator.getInstance();

        // Emit-phase timing starts here (covers matUnderlay + blades + coarseMat
        // + sparse + log block).
        long emitStartNs = System.nanoTime();

        // CLOSE underlay — runs in both modes when enabled.
        if (config.closeMatUnderlayEnabled) {
            // The mat goes first, with a depth bias, so the blades drawn after it sit on top.
            drawLayer(tessellator, matrices, visible, GrasslandsMod.MAT_TEXTURE,
                false, wind, /*shaderMellow*/ false, /*zOffset*/ true);
        }

        WindAnimator.WindState noWind = WindAnimator.WindState.DISABLED;
        // Thunder bypasses the shader wind dampening.
        boolean useMellowWind = shaderActive && config.windUnderShaders && !wind.isThunder();
        // Pipeline log label for the blade path.
        String path;
        if (wind.isThunder() && shaderActive) {
            path = "CPU emit + cutout_no_cull (shaders, full thunder)";
        } else if (useMellowWind) {
            path = "CPU emit + cutout_no_cull (shaders + mellow wind)";
        } else if (shaderActive) {
            path = "CPU emit + cutout_no_cull (shaders, no wind)";
        } else {
            path = "CPU emit + cutout_no_cull (no shaders)";
        }
        if (!path.equals(lastLoggedPath)) {
            GrasslandsMod.LOG.info("[grasslands] blade pipeline → {} (shaderActive={}, windSway={}, windUnderShaders={}, isThunder={})",
                path, shaderActive, config.windSway, config.windUnderShaders, wind.isThunder());
            lastLoggedPath = path;
        }

        if (useMellowWind) {
            // Shader mellow bypass — calm wind, not disabled.
            WindAnimator.WindState mellow = new WindAnimator.WindState(
                    wind.time(), wind.gust(), wind.waveFrontDot(), wind.spatialWaves(),
                    wind.waveDirX(), wind.waveDirZ(),
                    wind.baseAmp() * 0.5f, wind.speedMul() * 0.7f,
                    wind.enabled(), wind.stormScale(), wind.isThunder());
            drawLayer(tessellator, matrices, visible, GrasslandsMod.BLADE_TEXTURE,
                true, mellow, /*shaderMellow*/ true, /*zOffset*/ false);
        } else if (shaderActive && !wind.isThunder()) {
            drawLayer(tessellator, matrices, visible, GrasslandsMod.BLADE_TEXTURE,
                true, noWind, /*shaderMellow*/ false, /*zOffset*/ false);
        } else {
            drawLayer(tessellator, matrices, visible, GrasslandsMod.BLADE_TEXTURE,
                true, wind, /*shaderMellow*/ false, /*zOffset*/ false);
        }

        // Zoom LOD extends the sparse pass out to the zoom distance
        // (capped at 1024 blocks unless Voxy integration is on).
        boolean zoomActive = config.zoomLodEnabled && net.nordetec.compat.ZoomCompat.isZoomActive();
        boolean voxyLifted = config.voxyIntegration && net.nordetec.compat.VoxyCompat.isLoaded();
        int effectiveFar = farRange;
        if (zoomActive) {
            int zoomFar = config.zoomLodDistanceBlocks;
            // Without Voxy, zoom reach is capped at 1024 blocks. With Voxy it uses the configured
            // value as is.
            if (!voxyLifted) zoomFar = Math.min(zoomFar, 1024);
            effectiveFar = Math.max(effectiveFar, zoomFar);
        }
        if (zoomActive != lastLoggedZoomActive) {
            GrasslandsMod.LOG.info(
                "[grasslands] zoom-LOD {} (spyglass={}, zoomify={}, voxy={}, effectiveFar={}, snapshots={})",
                zoomActive ? "ACTIVATED" : "deactivated",
                net.nordetec.compat.ZoomCompat.isSpyglassActive(),
                net.nordetec.compat.ZoomCompat.isZoomifyActive(),
                net.nordetec.compat.VoxyCompat.isLoaded(),
                effectiveFar, GrasslandsClient.SNAPSHOTS != null ? GrasslandsClient.SNAPSHOTS.size() : 0);
            lastLoggedZoomActive = zoomActive;
        }

        // Coarse mat covers the band [closeRange, farRange) when distance LOD is on;
        // skipped under shaders with shaderPerformanceMode.
        // performanceMode still applies via the `farRange` clamp above (≤64 blocks).
        boolean drawRegularLod = !(shaderActive && config.shaderPerformanceMode);
        boolean coarseMatDrawn = false;
        // The coarse mat uses farRange, not effectiveFar, so zoom extends only the sparse blades.
        if (drawRegularLod && config.distanceLOD
                && config.coarseMatEnabled
                && config.lodDistanceBlocks > closeRange) {
            drawCoarseMat(tessellator, matrices, world, camPos, closeRange, farRange, frustum, shaderActive);
            coarseMatDrawn = true;
        }

        // Reset sparse pass counters for this frame.
        sparseFarReceived = sparseCloseReceived = sparseChunkRadius = 0;
        sparseConsidered = sparseWithSnap = sparseWithDH = sparseWithVoxy = 0;
        sparseSkippedNoData = sparseSkippedTooFar = sparseSkippedTooClose = 0;
        sparseChunksDrawn = 0;
        sparseTuftsFromSnapshot = sparseTuftsFromDH = sparseTuftsFromVoxy = 0;
        sparseVoxyClampedThisFrame = false;
        boolean majesticOverriddenByZoom = false;
        // Zoom LOD takes priority over majestic grass when both apply.
        String sparsePass;
        int sparseFar;
        if (zoomActive && config.zoomSparseBlades) {
            sparsePass = "ZOOM_LOD";
            sparseFar = effectiveFar;
            // Notes whether majestic grass was wanted but replaced by zoom LOD, so the log can
            // show it was suppressed.
            majesticOverriddenByZoom = config.majesticGrass;
            drawCoarseSparseBlades(tessellator, matrices, world, camPos,
                closeRange, effectiveFar, frustum);
        } else if (config.majesticGrass) {
            int majesticFar = Math.max(closeRange, config.majesticGrassDistance);
            if (config.performanceMode) majesticFar = Math.min(majesticFar, 64);
            sparsePass = "MAJESTIC";
            sparseFar = majesticFar;
            drawCoarseSparseBlades(tessellator, matrices, world, camPos,
                closeRange, majesticFar, frustum);
        } else {
            sparsePass = "NONE";
            sparseFar = 0;
        }

        // Rate-limited observability (3s).
        long nowMillis = System.currentTimeMillis();
        // This block runs at most once every 3 seconds. The counters it prints come from the
        // current frame only.
        if (nowMillis - lastSparseLogMillis >= 3000L) {
            int snapTotal = GrasslandsClient.SNAPSHOTS != null ? GrasslandsClient.SNAPSHOTS.size() : 0;
            boolean dhAvail = config.dhIntegration && net.nordetec.dh.DhBridge.isAvailable();
            boolean voxyAvail = net.nordetec.voxy.VoxyBridge.isAvailable();
            boolean voxyTerrainEnabled = config.voxyTerrainBridgeEnabled && voxyAvail;
            GrasslandsMod.LOG.info(
                "[grasslands] path: sparsePass={} far={} slider={} zoomActive={} zoomLod={} perfMode={} "
                    + "closeRange={} effectiveFar={} majesticIgnoredByZoom={} dh={} voxyDetected={} voxyTerrainBridgeEnabled={} snapshots={} "
                    + "distanceLOD={} lodDist={} coarseMatEnabled={} coarseMatDrawn={} "
                    + "majesticGrass={} majesticGrassDistance={}",
                sparsePass, sparseFar, config.majesticGrassDistance, zoomActive,
                config.zoomLodDistanceBlocks,
                config.performanceMode, closeRange, effectiveFar,
                majesticOverriddenByZoom,
                dhAvail, voxyAvail, voxyTerrainEnabled, snapTotal,
                config.distanceLOD, config.lodDistanceBlocks,
                config.coarseMatEnabled, coarseMatDrawn,
                config.majesticGrass, config.majesticGrassDistance);

            if (!"NONE".equals(sparsePass)) {
                int totalTufts = sparseTuftsFromSnapshot + sparseTuftsFromDH + sparseTuftsFromVoxy;
                GrasslandsMod.LOG.info(
                    "[grasslands] sparse: farReceived={} closeReceived={} chunkRadius={} considered={} "
                        + "withSnap={} withDH={} withVoxy={} skippedNoData={} skippedTooFar={} skippedTooClose={} drawn={} "
                        + "tuftsFromSnap={} tuftsFromDH={} tuftsFromVoxy={} totalTufts={}",
                    sparseFarReceived, sparseCloseReceived, sparseChunkRadius, sparseConsidered,
                    sparseWithSnap, sparseWithDH, sparseWithVoxy,
                    sparseSkippedNoData, sparseSkippedTooFar, sparseSkippedTooClose, sparseChunksDrawn,
                    sparseTuftsFromSnapshot, sparseTuftsFromDH, sparseTuftsFromVoxy, totalTufts);
            }

            // Close-pass diagnostic; rawCfg is the raw configured render distance.
            int rawCfg = config.renderDistanceBlocks;
            float fps = mc.getFps();
            GrasslandsMod.LOG.info(
                "[grasslands] close: renderDistConfig={} closeRange={} animRadius={} considered={} drawn={} "
                    + "animated={} static={} fadeDropped={} budgetCapped={} springsUpdated={} bentClusters={} "
                    + "matUnderlay={} perfFade={} budgetCap={} shaderActive={} shaderPerfMode={} fps={}",
                rawCfg, closeRange, animRadius,
                closeConsidered, closeDrawn, closeAnimated, closeStatic,
                closeFadeDropped, closeBudgetCapped, closeSpringsUpdated, closeBentClusters,
                config.closeMatUnderlayEnabled, config.closeDistancePerformanceFade,
                config.maxCloseClustersPerFrame, shaderActive, config.shaderPerformanceMode,
                (int) fps);
            GrasslandsMod.LOG.info(
                "[grasslands-physics] entityInteraction={} entityInteractionMobs={} entityInteractionRadius={} animRadius={} "
                    + "deflectionEntitiesFound={} springsUpdatedThisFrame={} bentClustersThisFrame={}",
                config.entityInteraction,
                config.entityInteractionMobs,
                String.format("%.1f", config.entityInteractionRadius),
                animRadius,
                deflTracker.count(),
                closeSpringsUpdated, closeBentClusters);
            // Convenience warn: the mobs-only flag does nothing when the
            // master physics flag is off. Logged once per 3 s window when relevant.
            if (!config.entityInteraction && config.entityInteractionMobs) {
                GrasslandsMod.LOG.warn("[grasslands] Mobs Also Bend Grass has no effect because Grass Physics is off.");
            }

            if (closeBudgetCapped > 0 && nowMillis - lastCloseCappedLogMillis >= 5000L) {
                GrasslandsMod.LOG.warn(
                    "[grasslands] close pass hit budget cap of {} clusters this frame "
                        + "({} clusters dropped) — visible cluster count exceeds maxCloseClustersPerFrame; "
                        + "consider lowering Close 3D Grass Distance",
                    config.maxCloseClustersPerFrame, closeBudgetCapped);
                lastCloseCappedLogMillis = nowMillis;
            }

            lastSparseLogMillis = nowMillis;
        }

        // Emit-phase timing ends here.
        perfEmitNs = System.nanoTime() - emitStartNs;
        matrices.popPose();

        // Total frame timing.
        perfTotalNs = System.nanoTime() - perfStartNs;

        // Aggregated perf logs every 3 s, averaged over the frames in the interval.
        long perfNowMillis = System.currentTimeMillis();
        if (perfNowMillis - lastPerfLogMillis >= 3000L) {
            // Divides by at least 1, guarding against a zero frame count. Timings and draw calls
            // come from the latest frame; cluster and blade figures are averaged over the
            // interval.
            int frames = Math.max(1, perfFramesInInterval);
            double totalMs = perfTotalNs / 1.0e6;
            double collectMs = perfCollectNs / 1.0e6;
            double emitMs = perfEmitNs / 1.0e6;
            int avgClustersConsidered = perfClustersConsideredAccum / frames;
            int avgClustersDrawn = perfClustersDrawnAccum / frames;
            int avgClustersAnimated = perfClustersAnimatedAccum / frames;
            int avgClustersStatic = perfClustersStaticAccum / frames;
            int avgClustersDroppedFade = perfClustersDroppedFadeAccum / frames;
            int avgClustersDroppedBudget = perfClustersDroppedBudgetAccum / frames;
            int avgBlades = perfBladesEmitted / frames;
            int avgVerts = perfVerticesEmitted / frames;
            int avgBladesAnim = perfBladesAnimated / frames;
            int avgBladesStatic = perfBladesStatic / frames;
            int avgVertsAnim = perfVerticesAnimated / frames;
            int avgVertsStatic = perfVerticesStatic / frames;
            // staticKeepAvg = static clusters / (static + fade-dropped) over the interval.
            float staticKeepAvg = (perfClustersStaticAccum + perfClustersDroppedFadeAccum > 0)
                    ? (perfClustersStaticAccum / (float) (perfClustersStaticAccum + perfClustersDroppedFadeAccum))
                    : 0f;
            // rendererMode + lodMode make caching vs LOD vs geometry distinguishable in logs.
            String lodMode = (config.rendererMode == GrassConfig.RendererMode.CACHED_EXPERIMENTAL
                    && config.staticGrassDistanceLodEnabled)
                    ? "STATIC_DISTANCE_LOD" : "LEGACY";
            // shaderPerformanceMode forces FLAT inside emitBlades; mirror the override here
            // so operators see what actually renders, not what's stored in config.
            String effectiveGeometry = config.shaderPerformanceMode
                    ? "FLAT (forced by shaderPerformanceMode)"
                    : config.animatedGrassGeometry.name();
            GrasslandsMod.LOG.info(
        "[grasslands-perf] mode={} lodMode={} totalMs={} collectMs={} emitMs={} sectionsVisited={} sectionsDrawn={} meshBuilds={} frames={} "
                    + "considered={} drawn={} animated={} static={} fadeDropped={} budgetDropped={} staticKeepAvg={} "
                    + "animatedBlades={} staticBlades={} animatedVerts={} staticVerts={} "
                    + "blades={} vertices={} drawCalls={}",
                    config.rendererMode, lodMode,
                    String.format("%.2f", totalMs), String.format("%.2f", collectMs), String.format("%.2f", emitMs),
                    perfSectionsVisited, perfSectionsDrawn, perfMeshBuildsThisFrame, frames,
                    avgClustersConsidered, avgClustersDrawn, avgClustersAnimated, avgClustersStatic,
                    avgClustersDroppedFade, avgClustersDroppedBudget, String.format("%.2f", staticKeepAvg),
                    avgBladesAnim, avgBladesStatic, avgVertsAnim, avgVertsStatic,
                    avgBlades, avgVerts, perfDrawCalls);
            // Raw vs effective config trace, emitted alongside [grasslands-perf].
            GrasslandsMod.LOG.info(
        "[grasslands-config] rawCloseRange={} effectiveCloseRange={} rawAnimRadius={} effectiveAnimRadius={} "
                    + "rawHighDetailRadius={} effectiveHighDetailRadius={} animatedDensity={} staticDensity={} "
                    + "rawAnimGeometry={} effectiveAnimGeometry={} shaderActive={} shaderPerfMode={}",
                    config.renderDistanceBlocks, closeRange,
                    config.animatedGrassRadiusBlocks, animRadius,
                    config.highDetailAnimatedRadiusBlocks, highDetailRadius,
                    String.format("%.2f", config.animatedGrassDensityMultiplier),
                    String.format("%.2f", config.staticGrassDensityMultiplier),
                    config.animatedGrassGeometry.name(), effectiveGeometry,
                    shaderActive, config.shaderPerformanceMode);
            if (avgVerts > 500_000) {
                GrasslandsMod.LOG.warn("[grasslands] High grass vertex count ({} avg / frame). "
                        + "Lower Close Distance, Animated Density, or Static/Far Density.", avgVerts);
            }
            // [grasslands-cache] diagnostic line. Cache counters are placeholders (no
            // section cache yet); dynamic and total vertex counts both report the
            // average emitted vertices.
            GrasslandsMod.LOG.info(
        "[grasslands-cache] mode={} staticLodEnabled={} densityMul={} cacheSections=0 hits=0 misses=0 "
                    + "builds=0 evictions=0 cachedVertsDrawn=0 dynamicVertsEmitted={} totalVertsApprox={} "
                    + "sectionsCached=0 sectionsDynamic={}",
                    config.rendererMode, config.staticGrassDistanceLodEnabled,
                    String.format("%.2f", config.staticGrassDensityMultiplier),
                    avgVerts, avgVerts,  /* dynamicVertsEmitted, totalVertsApprox */
                    perfSectionsDrawn  /* sectionsDynamic = sections within close distance */);

            // Reset accumulators for the next interval.
            perfBladesEmitted = 0;
            perfVerticesEmitted = 0;
            perfBladesAnimated = 0;
            perfBladesStatic = 0;
            perfVerticesAnimated = 0;
            perfVerticesStatic = 0;
            perfClustersConsideredAccum = 0;
            perfClustersDrawnAccum = 0;
            perfClustersAnimatedAccum = 0;
            perfClustersStaticAccum = 0;
            perfClustersDroppedFadeAccum = 0;
            perfClustersDroppedBudgetAccum = 0;
            perfFramesInInterval = 0;
            lastPerfLogMillis = perfNowMillis;
        }
    }

    // ────────── Coarse mat pass ──────────

    // Renders the band (closeRange, farRange) as one flat quad per chunk at the
    // chunk's average grass height, from the snapshot store with DH as fallback.
    private void drawCoarseMat(Tesselator tess, PoseStack matrices,
                               ClientLevel world, Vec3 camPos,
                               int closeRange, int farRange, Frustum frustum, boolean shaderActive) {
        if (GrasslandsClient.SNAPSHOTS == null) {
            return;
        }
        // DH is only a fallback for chunks the snapshot store doesn't have, so with no snapshots
        // the band can still come from DH.
        boolean dhEnabled = config.dhIntegration && net.nordetec.dh.DhBridge.isAvailable();
        if (GrasslandsClient.SNAPSHOTS.size() == 0 && !dhEnabled) return;
        if (farRange <= closeRange) return; // no coarse band

        int camChunkX = ((int) Math.floor(camPos.x)) >> 4;
        int camChunkZ = ((int) Math.floor(camPos.z)) >> 4;
        // The chunk radius includes one extra chunk so partially-covered chunks at farRange are
        // visited. The distance checks below decide what draws.
        int chunkRadius = (farRange >> 4) + 1;

        RenderType layer = RenderTypes.entityCutout(GrasslandsMod.MAT_TEXTURE);
        BufferBuilder buf = tess.begin(
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.ENTITY);
        PoseStack.Pose entry = matrices.last();
        // Packed light 0x00F00000 is sky 15, block 0. Coarse mats ignore local lighting.
        int coarseLight = 0x00F00000; // full sky light

        float fCloseRange = closeRange;
        float fFarRange = farRange;

        String dim = world.dimension().identifier().toString();

        for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
            for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                int cx = camChunkX + dx;
                int cz = camChunkZ + dz;

                ChunkGrassSnapshot snap = GrasslandsClient.SNAPSHOTS.get(cx, cz);
                int srcAvgYBlock;
                int srcColor;
                if (snap != null && snap.size() > 0) {
                    // per-chunk yRange gate — skip uneven chunks.
                    if (snap.yRange > 3) continue;
                    srcAvgYBlock = (int) snap.avgY;
                    srcColor = snap.avgColor;
                } else if (dhEnabled) {
                    net.nordetec.dh.DhSample dh = net.nordetec.dh.DhBridge.sampleChunk(cx, cz, dim);
                    if (dh == null) continue;
                    srcAvgYBlock = dh.topY;
                    srcColor = dh.grassColor;
                } else {
                    continue;
                }

                // Skip chunks too high above camera (cliff tops far away)
                if (srcAvgYBlock - camPos.y > 48) continue;

                // Chunk center distance for alpha fade
                double ccx = (cx * 16.0 + 8.0) - camPos.x;
                double ccz = (cz * 16.0 + 8.0) - camPos.z;
                float chunkDist = (float) Math.sqrt(ccx * ccx + ccz * ccz);

                // Skip beyond fade range
                if (chunkDist > fFarRange + 24f) continue;
                // Skip within close range (close pass handles these)
                if (chunkDist < fCloseRange - 24f) continue;

                // Frustum cull: snapshot bounds (snapshot path) vs synthetic
                // chunk-extent box (DH path — DH has avgY but no tight bounds).
                if (frustum != null) {
                    if (snap != null) {
                        if (!frustum.isVisible(snap.bounds)) continue;
                    } else {
                        net.minecraft.world.phys.AABB dhBox =
                            new net.minecraft.world.phys.AABB(
                                cx * 16.0, srcAvgYBlock - 4, cz * 16.0,
                                cx * 16.0 + 16.0, srcAvgYBlock + 16, cz * 16.0 + 16.0);
                        if (!frustum.isVisible(dhBox)) continue;
                    }
                }

                // Chunk grass colour.
                int r = (srcColor >> 16) & 0xFF;
                int g = (srcColor >>  8) & 0xFF;
                int b =  srcColor        & 0xFF;

                float by = srcAvgYBlock + 1.01f;
                float bxF = cx * 16.0f;
                float bzF = cz * 16.0f;

                // Per-corner alpha: 30% of the LOD distance fade at each corner.
                int a0 = lodAlphaByte(bxF,        bzF + 16, camPos, fCloseRange, fFarRange) * 3 / 10;
                int a1 = lodAlphaByte(bxF + 16,   bzF + 16, camPos, fCloseRange, fFarRange) * 3 / 10;
                int a2 = lodAlphaByte(bxF + 16,   bzF,      camPos, fCloseRange, fFarRange) * 3 / 10;
                int a3 = lodAlphaByte(bxF,        bzF,      camPos, fCloseRange, fFarRange) * 3 / 10;

                // Skip fully-transparent chunks (e.g. at the very boundary at farRange).
                if (a0 + a1 + a2 + a3 == 0) continue;

                vertexAlpha(buf, entry, bxF,        by, bzF + 16, r, g, b, a0, 0f, 1f, coarseLight);
                vertexAlpha(buf, entry, bxF + 16,   by, bzF + 16, r, g, b, a1, 1f, 1f, coarseLight);
                vertexAlpha(buf, entry, bxF + 16,   by, bzF,      r, g, b, a2, 1f, 0f, coarseLight);
                vertexAlpha(buf, entry, bxF,        by, bzF,      r, g, b, a3, 0f, 0f, coarseLight);
            }
        }

        MeshData built = buf.build();
        if (built == null) return;
        layer.draw(built);
        perfDrawCalls++;
        built.close();
    }

    /**
     * Sparse far-blade pass: crossed-quad tufts for chunks between closeRange
     * and farRange. Snapshot chunks get one tuft per recorded grass block;
     * DH and Voxy chunks get pseudo-random tufts seeded per chunk. Alpha uses
     * the sharp distance fade (see lodAlphaByteSharp).
     */
    private void drawCoarseSparseBlades(Tesselator tess, PoseStack matrices,
                                        ClientLevel world, Vec3 camPos,
                                        int closeRange, int farRange, Frustum frustum) {
        sparseFarReceived = farRange;
        sparseCloseReceived = closeRange;
        int chunkRadius = (farRange >> 4) + 1;
        sparseChunkRadius = chunkRadius;
        if (GrasslandsClient.SNAPSHOTS == null) {
            return;
        }
        boolean dhEnabled = config.dhIntegration && net.nordetec.dh.DhBridge.isAvailable();
        boolean voxyEnabled = config.voxyTerrainBridgeEnabled
                && net.nordetec.voxy.VoxyBridge.isAvailable();
        // The pass runs even with no snapshots, as long as DH or Voxy can supply chunks.
        if (GrasslandsClient.SNAPSHOTS.size() == 0 && !dhEnabled && !voxyEnabled) return;
        if (farRange <= closeRange) return;

        int camChunkX = ((int) Math.floor(camPos.x)) >> 4;
        int camChunkZ = ((int) Math.floor(camPos.z)) >> 4;

        // zOffset RenderType so LOD blades don't fight sibling LOD mats on Z.
        RenderType layer = RenderTypes.entityCutoutZOffset(GrasslandsMod.BLADE_TEXTURE);
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.ENTITY);
        PoseStack.Pose entry = matrices.last();
        int coarseLight = 0x00F00000;

        float fCloseRange = closeRange;
        float fFarRange = farRange;

        // Per-block tuft size for snapshot-sourced chunks.
        float perBlockHalfWidth = 0.45f;
        // Base height, scaled up with distance below.
        float perBlockHeight = 1.0f;

        // Fallback tuft size and count for DH/Voxy chunks.
        final float fbTuftHalfWidth = 0.75f;
        final float fbTuftHeight = 1.0f;
        // Fallback chunks get zoomLodTuftsPerChunk tufts each.
        final int fbTuftsPerChunk = config.zoomLodTuftsPerChunk;

        String dim = world.dimension().identifier().toString();

        for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
            for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                int cx = camChunkX + dx;
                int cz = camChunkZ + dz;

                sparseConsidered++;
                ChunkGrassSnapshot snap = GrasslandsClient.SNAPSHOTS.get(cx, cz);
                boolean haveSnap = snap != null && snap.size() > 0;

                // Source selection: Snapshot, then DH, then Voxy.
                int chunkAvgY;
                // Default tuft colour; DH and Voxy samples override it.
                int fbColor = 0x6CB044;
                // Source ID: 0=Snapshot, 1=DH, 2=Voxy.
                int chunkSource;
                // The source order is fixed: a snapshot wins, then DH, then Voxy.
                if (haveSnap) {
                    chunkAvgY = (int) snap.avgY; chunkSource = 0;
                    sparseWithSnap++;
                } else if (dhEnabled) {
                    net.nordetec.dh.DhSample dh = net.nordetec.dh.DhBridge.sampleChunk(cx, cz, dim);
                    if (dh != null) {
                        chunkAvgY = dh.topY; fbColor = dh.grassColor; chunkSource = 1;
                        sparseWithDH++;
                    } else if (voxyEnabled) {
                        net.nordetec.dh.DhSample vox = net.nordetec.voxy.VoxyBridge.sampleChunk(cx, cz, world);
                        if (vox == null) { sparseSkippedNoData++; continue; }
                        chunkAvgY = vox.topY; fbColor = vox.grassColor; chunkSource = 2;
                        sparseWithVoxy++;
                    } else { sparseSkippedNoData++; continue; }
                } else if (voxyEnabled) {
                    net.nordetec.dh.DhSample vox = net.nordetec.voxy.VoxyBridge.sampleChunk(cx, cz, world);
                    if (vox == null) { sparseSkippedNoData++; continue; }
                    chunkAvgY = vox.topY; fbColor = vox.grassColor; chunkSource = 2;
                    sparseWithVoxy++;
                } else { sparseSkippedNoData++; continue; }
                // A chunk too high above the camera is counted as skippedNoData, not as a separate
                // reason.
                if (chunkAvgY - camPos.y > 48) { sparseSkippedNoData++; continue; }

                float chunkOriginX = cx * 16f;
                float chunkOriginZ = cz * 16f;
                float chunkCentreX = chunkOriginX + 8f;
                float chunkCentreZ = chunkOriginZ + 8f;
                double dxC = chunkCentreX - camPos.x;
                double dzC = chunkCentreZ - camPos.z;
                float chunkDist = (float) Math.sqrt(dxC * dxC + dzC * dzC);
                if (chunkDist > fFarRange + 24f) { sparseSkippedTooFar++; continue; }
                // The near limit is 4 blocks, not the mat's 24. Sparse blades start right at the
                // close-range edge, where lodAlphaByteSharp fades them in.
                if (chunkDist < fCloseRange - 4f) { sparseSkippedTooClose++; continue; }

                // Per-chunk whole-patch alpha — handles chunks whose centre sits
                // past the far edge. A centre just inside close range keeps its
                // chunk; per-tuft alpha below gives a smooth radial edge rather
                // than a chunk-aligned rectangle.
                int chunkAlpha = lodAlphaByteSharp(chunkCentreX, chunkCentreZ, camPos, fCloseRange, fFarRange);
                if (chunkAlpha == 0 && chunkDist > fCloseRange) { sparseSkippedTooFar++; continue; }
                sparseChunksDrawn++;

                // Tufts grow taller (up to 5×) and wider (up to 2×) across the band
                // so they stay visible at distance; same scaling for every source.
                float distRatio = fFarRange - fCloseRange > 0f
                        ? Math.max(0f, Math.min(1f, (chunkDist - fCloseRange) / (fFarRange - fCloseRange)))
                        : 0f;
                float sparseHeightScale = 1.0f + 4.0f * distRatio;
                float sparseWidthScale = 1.0f + 1.0f * distRatio;

                if (haveSnap) {
                    // Snapshot chunks are culled by their own bounds; fallback chunks are culled
                    // by a synthetic box below.
                    if (frustum != null && !frustum.isVisible(snap.bounds)) continue;
                    int[] packed = snap.packed;
                    int[] colors = snap.biomeColors;
                    // packed and biomeColors are read by the same index, so snapshots must keep
                    // the two arrays the same length and in the same order.
                    for (int i = 0; i < packed.length; i++) {
                        int p = packed[i];
                        int xLocal = ChunkGrassSnapshot.unpackXLocal(p);
                        int zLocal = ChunkGrassSnapshot.unpackZLocal(p);
                        int yWorld = ChunkGrassSnapshot.unpackY(p);
                        float tuftX = chunkOriginX + xLocal + 0.5f;
                        float tuftZ = chunkOriginZ + zLocal + 0.5f;
                        // Per-tuft radial fade so the band edge is round, not chunk-aligned.
                        int alpha = lodAlphaByteSharp(tuftX, tuftZ, camPos, fCloseRange, fFarRange);
                        if (alpha == 0) continue;
                        int color = colors[i];
                        int r = (color >> 16) & 0xFF;
                        int g = (color >> 8)  & 0xFF;
                        int b =  color        & 0xFF;
                        // deterministic cross orientation.
                        int blockSeed = ((int) (tuftX * 73) ^ (int) (tuftZ * 19)) * 0x165667B1;
                        float rot = ((blockSeed >>> 8) & 0xFFFF) / 65536f * (float) Math.PI;
                        float cosR = (float) Math.cos(rot);
                        float sinR = (float) Math.sin(rot);
                        float pHalf = perBlockHalfWidth * sparseWidthScale;
                        float ax1 = tuftX - pHalf * cosR;
                        float az1 = tuftZ - pHalf * sinR;
                        float ax2 = tuftX + pHalf * cosR;
                        float az2 = tuftZ + pHalf * sinR;
                        // The second quad runs at +90°: the direction (cos, sin) rotates to (−sin,
                        // cos), which gives a crossed X.
                        float bx1 = tuftX - pHalf * (-sinR);
                        float bz1 = tuftZ - pHalf * (cosR);
                        float bx2 = tuftX + pHalf * (-sinR);
                        float bz2 = tuftZ + pHalf * (cosR);
                        float byBase = yWorld + 1.0f;
                        float byTop  = byBase + perBlockHeight * sparseHeightScale;
                        emitBladeQuad(buf, entry, ax1, az1, ax2, az2, byBase, byTop,
                                r, g, b, alpha, coarseLight);
                        emitBladeQuad(buf, entry, bx1, bz1, bx2, bz2, byBase, byTop,
                                r, g, b, alpha, coarseLight);
                        sparseTuftsFromSnapshot++;
                    }
                } else {
                    // DH/Voxy chunks: pseudo-random tufts at the chunk's surface height.
                    int tuftsThisChunk;
                    if (frustum != null) {
                        net.minecraft.world.phys.AABB chunkBladeBox =
                                new net.minecraft.world.phys.AABB(
                                        chunkOriginX, chunkAvgY, chunkOriginZ,
                                        chunkOriginX + 16f, chunkAvgY + 1f + fbTuftHeight, chunkOriginZ + 16f);
                        if (!frustum.isVisible(chunkBladeBox)) continue;
                    }
                    // Per-source tuft count. Voxy skips about a quarter of chunks by
                    // hash, draws few tufts per chunk and is bounded by
                    // VOXY_TUFT_HARD_CAP per frame (one-shot WARN on first hit).
                    if (chunkSource == 2) {
                        // Hashing the chunk coordinates means about one Voxy chunk in four (low
                        // bits 00) is skipped, and always the same ones.
                        int chunkHash = cx * 0x9E3779B1 ^ cz * 0x85EBCA6B;
                        if ((chunkHash & 0x3) == 0) {
                            continue;
                        }
                        tuftsThisChunk = 6;
                        // The cap is checked per chunk before drawing it, so a chunk that starts
                        // just under the cap can push the total past it by a few tufts.
                        if (sparseTuftsFromVoxy >= VOXY_TUFT_HARD_CAP) {
                            if (!sparseVoxyClampedThisFrame) {
                                GrasslandsMod.LOG.warn("[grasslands] Voxy sparse pass clamped to avoid carpet effect (>{} tufts)",
                                        VOXY_TUFT_HARD_CAP);
                                sparseVoxyClampedThisFrame = true;
                            }
                            continue;
                        }
                    } else {
                        tuftsThisChunk = fbTuftsPerChunk;
                    }
                    int r = (fbColor >> 16) & 0xFF;
                    int g = (fbColor >> 8)  & 0xFF;
                    int b =  fbColor        & 0xFF;

                    // Per-tuft position + rotation seeded by chunk so tufts are stable
                    // across frames. Three independent LCG draws per tuft: fx, fz, rot.
                    int seed = cx * 0x165667B1 ^ cz * 0x27D4EB2F;
                    for (int t = 0; t < tuftsThisChunk; t++) {
                        seed = seed * 1103515245 + 12345;
                        float fx = ((seed >>> 8) & 0xFFFF) / 65536f;
                        seed = seed * 1103515245 + 12345;
                        float fz = ((seed >>> 8) & 0xFFFF) / 65536f;
                        seed = seed * 1103515245 + 12345;
                        float rot = ((seed >>> 8) & 0xFFFF) / 65536f * (float) Math.PI;

                        // Voxy: drop roughly a third of the tufts.
                        if (chunkSource == 2) {
                            seed = seed * 1103515245 + 12345;
                            int dropoutRoll = (seed >>> 8) & 0xFF;
                            // About 80 of every 256 rolls, roughly 31%, drop the tuft. The extra
                            // draw shifts the seed, so Voxy tuft positions differ from DH ones for
                            // the same chunk.
                            if (dropoutRoll < 80) continue;
                        }

                        // Tufts are spread over the inner 13 blocks of the chunk.
                        float tuftX = chunkOriginX + 1.5f + fx * 13f;
                        float tuftZ = chunkOriginZ + 1.5f + fz * 13f;

                        float cosR = (float) Math.cos(rot);
                        float sinR = (float) Math.sin(rot);
                        float dxa = cosR * fbTuftHalfWidth * sparseWidthScale;
                        float dza = sinR * fbTuftHalfWidth * sparseWidthScale;
                        float dxb = (-sinR) * fbTuftHalfWidth * sparseWidthScale;
                        float dzb = cosR * fbTuftHalfWidth * sparseWidthScale;

                        float ax1 = tuftX - dxa, az1 = tuftZ - dza;
                        float ax2 = tuftX + dxa, az2 = tuftZ + dza;
                        float bx1 = tuftX - dxb, bz1 = tuftZ - dzb;
                        float bx2 = tuftX + dxb, bz2 = tuftZ + dzb;

                        int alpha = lodAlphaByteSharp(tuftX, tuftZ, camPos, fCloseRange, fFarRange);
                        if (alpha == 0) continue;
                        float byBase = chunkAvgY + 1.0f;
                        float byTop  = byBase + fbTuftHeight * sparseHeightScale;
                        emitBladeQuad(buf, entry, ax1, az1, ax2, az2, byBase, byTop,
                                r, g, b, alpha, coarseLight);
                        emitBladeQuad(buf, entry, bx1, bz1, bx2, bz2, byBase, byTop,
                                r, g, b, alpha, coarseLight);
                        if (chunkSource == 1) sparseTuftsFromDH++;
                        else if (chunkSource == 2) sparseTuftsFromVoxy++;
                        else sparseTuftsFromSnapshot++;
                    }
                }
            }
        }

        MeshData built = buf.build();
        if (built == null) return;
        layer.draw(built);
        perfDrawCalls++;
        built.close();
    }

    /** One vertical quad between (x1,z1) and (x2,z2), from yBase to yTop.
     *  Normals point up (matches anim emit convention). */
    private void emitBladeQuad(BufferBuilder buf, PoseStack.Pose entry,
                               float x1, float z1, float x2, float z2,
                               float yBase, float yTop,
                               int r, int g, int b, int a, int light) {
        // UV v=0 on the tip verts and v=1 on the base verts so the blade
        // texture renders right-way-up.
        vertexAlpha(buf, entry, x1, yTop,  z1, r, g, b, a, 0f, 0f, light); // top
        vertexAlpha(buf, entry, x2, yTop,  z2, r, g, b, a, 1f, 0f, light);
        vertexAlpha(buf, entry, x2, yBase, z2, r, g, b, a, 1f, 1f, light); // base
        vertexAlpha(buf, entry, x1, yBase, z1, r, g, b, a, 0f, 1f, light);
    }

    /** Distance-based LOD alpha fade for 2D mat elements.
     *  Inner ramp: smoothstep over closeRange..closeRange+24.
     *  Outer ramp: cosine over closeRange..farRange. */
    private static int lodAlphaByte(float wx, float wz, Vec3 cam, float closeRange, float farRange) {
        float dx = wx - (float) cam.x;
        float dz = wz - (float) cam.z;
        float dist = (float) Math.sqrt(dx * dx + dz * dz);
        // Returns zero at or outside the band, so close and far edges never draw.
        if (dist <= closeRange || dist >= farRange) return 0;

        float innerAlpha = 1.0f;
        // For example, at 12 blocks past closeRange t = 0.5, and smoothstep gives 0.5.
        if (dist < closeRange + 24f) {
            float t = (dist - closeRange) / 24f;
            innerAlpha = t * t * (3f - 2f * t); // smoothstep
        }

        // The cosine runs from 1 at closeRange to 0 at farRange, so mat alpha falls across the
        // whole band, with no full-alpha plateau.
        float outerT = (dist - closeRange) / (farRange - closeRange);
        float outerAlpha = 0.5f * (1f + (float) Math.cos(Math.PI * outerT));

        return (int) (innerAlpha * outerAlpha * 255f);
    }

    /**
     * Sparse-path variant: smoothstep fade-in over closeRange..closeRange+24,
     * full alpha through the band, then a smoothstep fade-out over the last 25%
     * of (farRange − closeRange).
     */
    private static int lodAlphaByteSharp(float wx, float wz, Vec3 cam, float closeRange, float farRange) {
        float dx = wx - (float) cam.x;
        float dz = wz - (float) cam.z;
        float dist = (float) Math.sqrt(dx * dx + dz * dz);
        if (dist <= closeRange || dist >= farRange) return 0;

        float innerAlpha = 1.0f;
        if (dist < closeRange + 24f) {
            float t = (dist - closeRange) / 24f;
            innerAlpha = t * t * (3f - 2f * t); // smoothstep
        }

        // Fade-out starts 75% into the band.
        float range = farRange - closeRange;
        // With close 64 and far 256, the fade starts at 208 blocks and reaches zero at 256.
        float fadeStart = farRange - 0.25f * range;
        float outerAlpha = 1.0f;
        if (dist > fadeStart) {
            float t = (dist - fadeStart) / (farRange - fadeStart);
            if (t > 1f) t = 1f;
            // smoothstep instead of cosine for a softer, more natural falloff
            outerAlpha = 1.0f - t * t * (3f - 2f * t);
        }

        return (int) (innerAlpha * outerAlpha * 255f);
    }

    /** vertexAlpha: writes a vertex with explicit RGBA (alpha 0-255). */
    private void vertexAlpha(BufferBuilder buf, PoseStack.Pose entry,
                             float x, float y, float z, int r, int g, int b, int a,
                             float u, float v, int light) {
        buf.addVertex(entry.pose(), x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);
    }

    /** Draws the close mat or blade layer for all visible clusters in one buffer. */
    private void drawLayer(Tesselator tess, PoseStack matrices,
                           List<VisibleCluster> visible,
                           Identifier texture, boolean isBlades,
                           WindAnimator.WindState wind,
                           boolean shaderMellow,
                           boolean zOffset) {
        // zOffset selects entityCutoutZOffset (depth-biased) so the underlay
        // doesn't z-fight coincident surfaces; otherwise plain entityCutout.
        RenderType layer = zOffset
                ? RenderTypes.entityCutoutZOffset(texture)
                : RenderTypes.entityCutout(texture);
        BufferBuilder buf = tess.begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.ENTITY);
        PoseStack.Pose entry = matrices.last();
        for (VisibleCluster vc : visible) {
            if (isBlades) {
                emitBlades(buf, entry, vc, wind, shaderMellow);
            } else {
                emitMat(buf, entry, vc);
            }
        }
        MeshData built = buf.build();
        if (built == null) return;
        layer.draw(built);
        perfDrawCalls++;
        built.close();
    }

    private void emitMat(BufferBuilder buf, PoseStack.Pose entry, VisibleCluster vc) {
        // One flat quad just above the grass block.
        int r = (vc.cluster.biomeColor >> 16) & 0xFF;
        int g = (vc.cluster.biomeColor >>  8) & 0xFF;
        int b =  vc.cluster.biomeColor        & 0xFF;
        float bx = vc.cluster.pos.getX();
        float by = vc.cluster.pos.getY() + 1.01f;
        float bz = vc.cluster.pos.getZ();
        vertex(buf, entry, bx,        by, bz + 1f, r, g, b, 0f, 1f, vc.light);
        vertex(buf, entry, bx + 1f,   by, bz + 1f, r, g, b, 1f, 1f, vc.light);
        vertex(buf, entry, bx + 1f,   by, bz,      r, g, b, 1f, 0f, vc.light);
        vertex(buf, entry, bx,        by, bz,      r, g, b, 0f, 0f, vc.light);
    }

    private void emitBlades(BufferBuilder buf, PoseStack.Pose entry, VisibleCluster vc,
                            WindAnimator.WindState wind, boolean shaderMellow) {
        // LOD 3: mat only — skip blades. LOD 0/1/2 fall through.
        if (vc.lodLevel >= 3) return;
        // static blade zone (animRadius → closeRange): keep geometry but kill wind sway.
        WindAnimator.WindState effectiveWind = vc.staticBlades ? WindAnimator.WindState.DISABLED : wind;
        // Mark static emission for this cluster's blades (perf stats).
        emittingStatic = vc.staticBlades;
        // This stride must match the budget subtraction in the collection pass.
        int step = (vc.lodLevel == 0) ? 1 : (vc.lodLevel == 1) ? 2 : 4;
        // resolve animated geometry mode. shaderPerformanceMode forces FLAT globally
        boolean curved = !vc.staticBlades
                && !config.shaderPerformanceMode
                && vc.lodLevel == 0
                && switch (config.animatedGrassGeometry) {
                    case FLAT   -> false;
                    case CURVED -> true;
                    // Any geometry setting other than FLAT or CURVED makes only high-detail
                    // clusters curved.
                    default     -> vc.highDetail;
                };
        // Shorter blades at coarser LOD levels.
        float heightMul = (vc.lodLevel == 0) ? 1.0f : (vc.lodLevel == 1) ? 0.85f : 0.65f;
        // Spring bend is dropped at LOD 2 so far, thinned clusters don't visibly bend.
        boolean applyDefl = (vc.bendX != 0f || vc.bendZ != 0f) && vc.lodLevel < 2;
        float baseX = vc.cluster.pos.getX();
        float baseY = vc.cluster.pos.getY() + 1.04f;
        float baseZ = vc.cluster.pos.getZ();
        BladeDescriptor[] blades = vc.cluster.blades;
        for (int i = 0; i < blades.length; i += step) {
            BladeDescriptor blade = blades[i];
            float bx = baseX + blade.offsetX;
            float by = baseY + blade.offsetY;
            float bz = baseZ + blade.offsetZ;
            // Uses effectiveWind so static-zone blades don't sway.
            WindAnimator.windXZ(effectiveWind, bx, bz, blade.clumpPhase, blade.windPhase, blade.swayAmp, windScratch);
            float swayX = windScratch[0];
            float swayZ = windScratch[1];
            // tipDY is scaled first because the bend amount below depends on the final height.
            float tipDY = blade.tipDY * heightMul * vc.growthScale;
            // Spring bend scales with half the blade height; skipped at LOD 2.
            float deflMul = applyDefl ? tipDY * 0.5f : 0f;
            // Wind sway is scaled by heightMul with the base tip offset. Bend is not scaled again,
            // since deflMul already includes tipDY.
            float tipDX = (blade.tipDX + swayX) * heightMul + vc.bendX * deflMul;
            float tipDZ = (blade.tipDZ + swayZ) * heightMul + vc.bendZ * deflMul;
            // Sway/spring/LOD math is identical for both geometry modes; only the
            // emitted shape differs (one flat quad vs a 2-quad bent blade).
            if (curved) {
                // Crossed-plane topology — two perpendicular bent blades per slot.
                // cosRot/sinRot give the first plane's direction; the second plane
                // uses (-sinRot, cosRot), the perpendicular rotation, giving an "X"
                // cross centred on the clump root. Both planes share the same tip offset.
                emitCurvedBlade(buf, entry, bx, by, bz, tipDX, tipDY, tipDZ, blade.width,
                        blade.cosRot, blade.sinRot, blade.uMin, blade.uMax,
                        blade.r, blade.g, blade.b, vc.light);
                emitCurvedBlade(buf, entry, bx, by, bz, tipDX, tipDY, tipDZ, blade.width,
                        -blade.sinRot, blade.cosRot, blade.uMin, blade.uMax,
                        blade.r, blade.g, blade.b, vc.light);
            } else {
                // flat diagonal — plane 1 from precomputed cosRot/sinRot.
                emitFlatBlade(buf, entry, bx, by, bz, tipDX, tipDY, tipDZ, blade.width,
                        blade.cosRot, blade.sinRot, blade.uMin, blade.uMax,
                        blade.r, blade.g, blade.b, vc.light);
                // Plane 2 at +90° rotation — perpendicular diagonal. Rotation by 90°
                // is exact: cos(θ+π/2) = -sin(θ), sin(θ+π/2) = cos(θ), so we just swap
                // and negate the precomputed values. UVs match (same texture, same tile).
                emitFlatBlade(buf, entry, bx, by, bz, tipDX, tipDY, tipDZ, blade.width,
                        -blade.sinRot, blade.cosRot, blade.uMin, blade.uMax,
                        blade.r, blade.g, blade.b, vc.light);
            }
        }
    }

    /** Flat 1-quad blade tapering to the tip — 4 verts.
     *  u spans the blade width (uMin..uMax); v runs from 1 at the base to 0 at the tip. */
    private void emitFlatBlade(BufferBuilder buf, PoseStack.Pose entry,
                               float bx, float by, float bz,
                               float tipDX, float tipDY, float tipDZ,
                               float width, float dirCos, float dirSin,
                               float uMin, float uMax,
                               int r, int g, int b, int light) {
        float hwBase = width * 0.5f;
        // narrow the top edge so the silhouette tapers to a point at the tip.
        float hwTip  = width * 0.06f;
        // horizontal blade direction; dirCos/dirSin are precomputed per blade in BladeDescriptor.
        float b1x = bx + dirCos * -hwBase, b1z = bz + dirSin * -hwBase;
        float b2x = bx + dirCos *  hwBase, b2z = bz + dirSin *  hwBase;
        float tx = bx + tipDX,             ty = by + tipDY, tz = bz + tipDZ;
        float t1x = tx + dirCos * -hwTip,  t1z = tz + dirSin * -hwTip;
        float t2x = tx + dirCos *  hwTip,  t2z = tz + dirSin *  hwTip;
        vertex(buf, entry, b1x, by, b1z, r, g, b, uMin, 1f, light);
        vertex(buf, entry, b2x, by, b2z, r, g, b, uMax, 1f, light);
        vertex(buf, entry, t2x, ty, t2z, r, g, b, uMax, 0f, light);
        vertex(buf, entry, t1x, ty, t1z, r, g, b, uMin, 0f, light);
        // Count blade emit (4 verts).
        perfBladesEmitted++;
        perfVerticesEmitted += 4;
        // emittingStatic is set per cluster by emitBlades. These stats are right only when called
        // from that method.
        if (emittingStatic) { perfBladesStatic++; perfVerticesStatic += 4; }
        else { perfBladesAnimated++; perfVerticesAnimated += 4; }
    }

    /** Curved 2-quad bent blade — 8 verts.
     *  Width narrows from 50% of the blade width at the base to 32.5% at the
     *  mid point and 6% at the tip. The mid point sits 30% along tipDX/tipDZ
     *  and 50% up tipDY, so the blade bends like a gentle arc.
     *  Texture mapping is the same as flat (see emitFlatBlade). */
    private void emitCurvedBlade(BufferBuilder buf, PoseStack.Pose entry,
                                 float bx, float by, float bz,
                                 float tipDX, float tipDY, float tipDZ,
                                 float width, float dirCos, float dirSin,
                                 float uMin, float uMax,
                                 int r, int g, int b, int light) {
        // 30%/50% mid is a tuning choice — bottom-heavy bend reads as natural
        // grass under gravity.
        final float midHoriz = 0.3f;
        final float midVert  = 0.5f;
        float mx = bx + tipDX * midHoriz;
        float my = by + tipDY * midVert;
        float mz = bz + tipDZ * midHoriz;
        float tx = bx + tipDX;
        float ty = by + tipDY;
        float tz = bz + tipDZ;

        float hwBase = width * 0.5f;
        // mid width sits between base and tip so the blade tapers along the arc.
        float hwMid  = width * 0.325f;
        float hwTip  = width * 0.06f;

        // Same horizontal direction (dirCos, dirSin) along the whole blade.
        // Lower trapezoid (base → mid).
        float b1x = bx + dirCos * -hwBase, b1z = bz + dirSin * -hwBase;
        float b2x = bx + dirCos *  hwBase, b2z = bz + dirSin *  hwBase;
        float m1x = mx + dirCos * -hwMid,  m1z = mz + dirSin * -hwMid;
        float m2x = mx + dirCos *  hwMid,  m2z = mz + dirSin *  hwMid;
        vertex(buf, entry, b1x, by, b1z, r, g, b, uMin, 1f, light);
        vertex(buf, entry, b2x, by, b2z, r, g, b, uMax, 1f, light);
        // The mid vertices take v=0.5 even though the mid point sits 50% up, so the texture stays
        // continuous across the two trapezoids.
        vertex(buf, entry, m2x, my, m2z, r, g, b, uMax, 0.5f, light);
        vertex(buf, entry, m1x, my, m1z, r, g, b, uMin, 0.5f, light);

        // Upper trapezoid (mid → tip).
        float t1x = tx + dirCos * -hwTip,  t1z = tz + dirSin * -hwTip;
        float t2x = tx + dirCos *  hwTip,  t2z = tz + dirSin *  hwTip;
        vertex(buf, entry, m1x, my, m1z, r, g, b, uMin, 0.5f, light);
        vertex(buf, entry, m2x, my, m2z, r, g, b, uMax, 0.5f, light);
        vertex(buf, entry, t2x, ty, t2z, r, g, b, uMax, 0f, light);
        vertex(buf, entry, t1x, ty, t1z, r, g, b, uMin, 0f, light);
        // Count blade emit (8 verts — two 4-vertex trapezoids).
        perfBladesEmitted++;
        perfVerticesEmitted += 8;
        if (emittingStatic) { perfBladesStatic++; perfVerticesStatic += 8; }
        else { perfBladesAnimated++; perfVerticesAnimated += 8; }
    }

    private void vertex(BufferBuilder buf, PoseStack.Pose entry,
                        float x, float y, float z, int r, int g, int b,
                        float u, float v, int light) {
        buf.addVertex(entry.pose(), x, y, z)
                .setColor(r, g, b, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);
    }

    public void clearCache() { meshCache.clear(); }

    public void onBlockUpdate(BlockPos pos) {
        int sx = pos.getX() >> 4;
        int sy = pos.getY() >> 4;
        int sz = pos.getZ() >> 4;
        // Queues the section itself and the one below it. A change at the bottom of a section can
        // alter the grass top of the block beneath, and that block lives in the lower section.
        pendingInvalidations.add(SectionPos.of(sx, sy, sz));
        pendingInvalidations.add(SectionPos.of(sx, sy - 1, sz));
        // Invalidate the sparse snapshot for this chunk too.
        if (GrasslandsClient.SNAPSHOTS != null) {
            // Snapshots are keyed by section X/Z here, which match chunk X/Z, so one block change
            // drops the whole column's snapshot.
            GrasslandsClient.SNAPSHOTS.invalidate(sx, sz);
        }
    }

    private void processInvalidations() {
        SectionPos p;
        // Drains every section queued by onBlockUpdate so the frame's scan rebuilds them. The
        // queue is concurrent because updates may arrive off the render thread, while meshCache is
        // a plain HashMap touched only here on the render thread.
        while ((p = pendingInvalidations.poll()) != null) {
            meshCache.remove(p);
        }
    }
}
