package net.nordetec.render;

import net.nordetec.config.GrassConfig;
import net.nordetec.util.DeterministicRandom;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;

/**
 * Precomputed static data for a single grass block instance.
 */
public final class GrassCluster {
    /**
     * Shared by every mat-only cluster; it has zero length, so callers that loop over blades draw
     * nothing.
     */
    private static final BladeDescriptor[] EMPTY_BLADES = new BladeDescriptor[0];

    public final BlockPos pos;
    public final BladeDescriptor[] blades;
    public final int biomeColor; // 0xRRGGBB
    /** Frustum-cull AABB in world space (covers tallest possible blade). */
    public final AABB bounds;
    /**
     * True when this entry only draws the ground mat and supplies no blade
     * geometry (blades is empty).
     */
    public final boolean matOnly;

    private GrassCluster(BlockPos pos, BladeDescriptor[] blades, int biomeColor, AABB bounds, boolean matOnly) {
        this.pos = pos;
        this.blades = blades;
        this.biomeColor = biomeColor;
        this.bounds = bounds;
        this.matOnly = matOnly;
    }

    /**
     * Mat-only cluster: no blades, a thin bound just above the block top.
     */
    public static GrassCluster buildMatOnly(BlockAndTintGetter world, BlockPos pos, GrassConfig cfg) {
        // The fallback tint is used when biome tinting is off, so every block gets the same
        // colour.
        int biome = cfg.biomeTint ? BiomeColors.getAverageGrassColor(world, pos) : 0x79C05A;
        AABB bounds = new AABB(pos.getX(), pos.getY() + 1.0, pos.getZ(),
                pos.getX() + 1, pos.getY() + 1.05, pos.getZ() + 1);
        // The position is made immutable because the caller may pass a mutable position that it
        // reuses for other blocks.
        return new GrassCluster(pos.immutable(), EMPTY_BLADES, biome, bounds, true);
    }

    /**
     * The same position and config always give the same blades, because the random source is
     * seeded only from the position. Adding or reordering rng calls changes the layout of every
     * block.
     */
    public static GrassCluster build(BlockAndTintGetter world, BlockPos pos, GrassConfig cfg, boolean shaderActive) {
        final int upright = cfg.effectiveBladesPerBlock(shaderActive);
        final DeterministicRandom rng = new DeterministicRandom(pos, 0);

        // Compute water proximity boost once per block.
        // Sources within ±1 Y, dist²≤100 (≈10-block radius) make grass grow taller,
        // with a smoothstep falloff so blocks just outside the radius match the
        // default height (boost=1.0).
        final float waterBoost = computeWaterProximityBoost(world, pos, cfg);

        // Biome tint, split for per-vertex jitter.
        final int biome = cfg.biomeTint
                ? BiomeColors.getAverageGrassColor(world, pos)
                : 0x79C05A;
        // These are the biome colour channels, each 0..255. Blades scale them by a tint factor and
        // clamp the result back to a byte.
        final int br = (biome >> 16) & 0xFF;
        final int bg = (biome >> 8) & 0xFF;
        final int bb = biome & 0xFF;

        // ── Clump disc layout ─────────────────────────────────────────────────
        // CLUMP_COUNT roots form a ~jittered grid inside the block; each top
        // blade attaches to a clump root. This gives the block a distinct
        // non-uniform cluster structure instead of a flat even scatter.
        final int CLUMP_COUNT = Math.max(4, upright / 12);
        // The grid is the smallest near-square that fits all clumps. For 4 clumps it is 2×2; for 5
        // clumps it is 3 columns by 2 rows, so one cell stays empty.
        final int cgCols = (int) Math.ceil(Math.sqrt(CLUMP_COUNT));
        final int cgRows = (int) Math.ceil((double) CLUMP_COUNT / cgCols);
        final float cellW = 1.0f / cgCols;
        final float cellH = 1.0f / cgRows;
        final float[] clumpCX = new float[CLUMP_COUNT];
        final float[] clumpCZ = new float[CLUMP_COUNT];
        final float[] clumpPhase = new float[CLUMP_COUNT];
        final float[] clumpAmp = new float[CLUMP_COUNT];
        for (int i = 0; i < CLUMP_COUNT; i++) {
            final int gx = i % cgCols;
            final int gz = i / cgCols;
            // Jitter ±0.4 cells so clumps feel natural
            clumpCX[i] = (gx + 0.5f) * cellW + rng.signed() * 0.4f * cellW;
            clumpCZ[i] = (gz + 0.5f) * cellH + rng.signed() * 0.4f * cellH;
            clumpPhase[i] = rng.nextFloat() * (float) (Math.PI * 2);
            clumpAmp[i] = 0.55f + rng.nextFloat() * 0.90f; // ~[0.55, 1.45] per-clump wind amp
        }

        // ── Tiered sway ───────────────────────────────────────────────────────
        // Every 12th top blade = "stalk" (tall, more wind-exposed).
        // Everything else      = "small" (shorter, precise).

        // Detect adjacent walkable sides once before any allocation.
        // NORTH/SOUTH/EAST/WEST in Minecraft ↔ Z−, Z+, X+, X-
        final Direction[] dirs = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        final boolean[] sideOpen = new boolean[4];
        int openSideCount = 0;
        // In performance mode no side counts as open, so no overhang strands are built.
        if (!cfg.shaderPerformanceMode) {
            for (int i = 0; i < 4; i++) {
                final BlockPos n = pos.relative(dirs[i]);
                final BlockState ns = world.getBlockState(n);
                // "Walkable" = air or partial-block (grass, flowers, slabs…).
                // Full-block neighbours never trigger overhangs.
                final boolean open = ns.isAir() || !ns.isCollisionShapeFullBlock(world, n);
                sideOpen[i] = open;
                if (open) openSideCount++;
            }
        }
        // Each open side gets at least 6 strands. With 120 upright blades that is 12 per side.
        final int overhangPerSide = Math.max(6, upright / 10);

        // This is the exact final count: every upright blade plus overhangPerSide for each open
        // side. idx fills the array completely, so there are no null slots.
        final int maxBlades = upright + openSideCount * overhangPerSide;
        final BladeDescriptor[] out = new BladeDescriptor[maxBlades];
        int idx = 0;
        final float SLICE = 0.125f; // 1/8 of the texture width per blade

        // ── Top blades ────────────────────────────────────────────────────────
        for (int i = 0; i < upright; i++) {
            // Assign this blade to a clump
            final int c = Math.min(CLUMP_COUNT - 1, (int)(rng.nextFloat() * CLUMP_COUNT));
            // Blade at clump root position, with blade-level jitter
            float bx = clamp01(clumpCX[c] + (rng.signed() * 0.18f + rng.signed() * 0.1f));
            float bz = clamp01(clumpCZ[c] + (rng.signed() * 0.18f + rng.signed() * 0.1f));

            // Blade 0 is always a stalk, so any block with at least one upright blade has one.
            final boolean isStalk = (i % 12 == 0);
            final float height = (isStalk ? rng.range(1.10f, 1.55f) : rng.range(0.45f, 0.85f))
                    * cfg.bladeHeightMultiplier * waterBoost;
            final float width = rng.range(0.13f, 0.24f);
            final float bendAngle = rng.nextFloat() * (float) (Math.PI * 2);
            final float bendMag = isStalk ? rng.range(0.15f, 0.30f) : rng.range(0.04f, 0.14f);
            final float tx = (float) Math.cos(bendAngle) * bendMag;
            final float tz = (float) Math.sin(bendAngle) * bendMag;
            // The tint factor ranges from 0.78 to 1.12. Blades are mostly darker than the biome
            // colour, and any brightening is clamped at 255.
            final float tintJitter = rng.range(-0.22f, 0.12f);
            final float swayPhase = rng.nextFloat() * (float) (Math.PI * 2);
            // Sway amp by type: stalks swing more, smalls less.
            // Per-clump amp adds group-level variation.
            final float blAmp = isStalk ? rng.range(1.6f, 2.3f) : rng.range(0.85f, 1.15f);
            final float swayAmp = clumpAmp[c] * blAmp;
            // uStart is at most 0.875, so uStart + SLICE never exceeds 1.
            final float uStart = rng.nextFloat() * (1f - SLICE);

            final float ca = (float) Math.cos(bendAngle);
            final float sa = (float) Math.sin(bendAngle);
            final float tintFactor = 1f + tintJitter;
            final int r = clampByte(Math.round(br * tintFactor));
            final int g = clampByte(Math.round(bg * tintFactor));
            final int b = clampByte(Math.round(bb * tintFactor));

            out[idx++] = new BladeDescriptor(
                    bx, 0f, bz,
                    tx, height, tz,
                    width, ca, sa,
                    r, g, b,
                    clumpPhase[c], swayPhase, swayAmp,
                    uStart, uStart + SLICE
            );
        }

        // ── Wall-hug overhangs — up to 4 sides ────────────────────────────────
        for (int s = 0; s < 4; s++) {
            if (!sideOpen[s]) continue;
            final Direction dir = dirs[s];
            // The step of an axis-aligned direction is ±1 on one axis and 0 on the other. This
            // makes outX/outZ a unit outward normal.
            final float outX = dir.getStepX();
            final float outZ = dir.getStepZ();
            final float strandSwayPhase = rng.nextFloat() * (float) (Math.PI * 2);
            final float strandSwayAmp = 0.7f + rng.nextFloat() * 0.6f;

            for (int i = 0; i < overhangPerSide; i++) {
                final float along = rng.nextFloat();
                float bx, bz;
                if (dir.getAxis() == Direction.Axis.X) {
                    // Strands sit 0.02 in from the open edge. Positive X (east) roots at 0.98;
                    // negative X (west) roots at 0.02.
                    bx = (outX > 0f) ? 0.98f : 0.02f;
                    bz = along;
                } else {
                    bx = along;
                    bz = (outZ > 0f) ? 0.98f : 0.02f;
                }

                final float length = rng.range(0.26f, 0.48f) * cfg.bladeHeightMultiplier * waterBoost;
                final float drop = rng.range(0.20f, 0.38f) * cfg.bladeHeightMultiplier * waterBoost;
                final float tx = outX * length + rng.signed() * 0.06f;
                final float tz = outZ * length + rng.signed() * 0.06f;
                // A negative tip Y makes the strand hang down over the side of the block.
                final float ty = -drop;
                final float width = rng.range(0.10f, 0.19f);
                // The bend points outward. For example, east gives atan2(0, 1) = 0, and then up to
                // ±0.5 rad is added.
                final float bendAngle = (float) Math.atan2(outZ, outX) + rng.range(-0.5f, 0.5f);
                final float tintJitter = rng.range(-0.25f, 0.05f);
                final float swayPhase = rng.nextFloat() * (float) (Math.PI * 2);
                // Per-side strand sway amplitude + individual variation
                final float swayAmp = strandSwayAmp * rng.range(1.0f, 1.5f);
                final float uStart = rng.nextFloat() * (1f - SLICE);

                final float ca = (float) Math.cos(bendAngle);
                final float sa = (float) Math.sin(bendAngle);
                final float tintFactor = 1f + tintJitter;
                final int r = clampByte(Math.round(br * tintFactor));
                final int g = clampByte(Math.round(bg * tintFactor));
                final int b = clampByte(Math.round(bb * tintFactor));

                // Strands on one side share strandSwayPhase, so each side's overhang sways as a
                // group.
                out[idx++] = new BladeDescriptor(
                        bx, 0.02f, bz,
                        tx, ty, tz,
                        width, ca, sa,
                        r, g, b,
                        strandSwayPhase, swayPhase, swayAmp,
                        uStart, uStart + SLICE
                );
            }
        }

        // The bound extends half a block sideways to cover bending tips, plus the longest overhang
        // strand sideways and down. It reaches 33 blocks above the top, above which blades are
        // not covered.
        final double reach = 0.5 + 0.48 * cfg.bladeHeightMultiplier * waterBoost;
        final AABB bounds = new AABB(
                pos.getX() - reach, pos.getY() + 1.0 - reach, pos.getZ() - reach,
                pos.getX() + 1.0 + reach, pos.getY() + 34.0, pos.getZ() + 1.0 + reach
        );

        return new GrassCluster(pos.immutable(), out, biome, bounds, false);
    }

    /**
     * Returns a height multiplier for water-proximity grass growth.
     * Water sources within ±1 Y and dist²≤100 (10-block radius) boost grass.
     * Smoothstep falloff: closest block → max boost (2.0×), edge → 1.0×.
     */
    private static float computeWaterProximityBoost(BlockAndTintGetter world, BlockPos pos, GrassConfig cfg) {
        // With the feature off the search is skipped entirely, and heights stay exactly at the
        // config multiplier.
        if (!cfg.waterProximityHeight) return 1.0f;

        // Stops searching once a source at dist² ≤ 1 has been found.
        float minDistSq = 101f; // beyond the 100 cap → default
        final int cx = pos.getX(), cy = pos.getY(), cz = pos.getZ();
        final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        outer:
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -10; dx <= 10; dx++) {
                for (int dz = -10; dz <= 10; dz++) {
                    final float dSq = dx * dx + dz * dz;
                    // Positions no closer than the best hit so far are skipped without a world
                    // lookup. The corners of the square, where dSq > 100, are never queried.
                    if (dSq >= minDistSq) continue;
                    mp.set(cx + dx, cy + dy, cz + dz);
                    final FluidState fluid = world.getFluidState(mp);
                    if (fluid.is(Fluids.WATER) && fluid.isSource()) {
                        minDistSq = dSq;
                        // Distance 0 or 1 is at or near the maximum boost, so the search stops
                        // early.
                        if (minDistSq <= 1f) break outer;
                    }
                }
            }
        }

        if (minDistSq > 100f) return 1f; // no water within 10-block radius

        // Smoothstep: strength=1 at dist=0, strength=0 at dist=10
        final float dist = (float) Math.sqrt(minDistSq);
        // Worked example: water at distance 5 gives t = 0.5 and s = 0.5, so the boost is 1.5×. At
        // distance 10, t = 0, so the boost is 1.0×.
        final float t = 1f - dist / 10f;
        final float s = t * t * (3f - 2f * t); // smoothstep
        return 1f + 1.0f * s; // max 2.0× growth near water
    }

    private static float clamp01(float v) {
        // This clamps to [0.03, 0.97], not [0, 1], so blade roots keep a margin from the block
        // edges.
        return v < 0.03f ? 0.03f : v > 0.97f ? 0.97f : v;
    }

    private static int clampByte(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }
}
