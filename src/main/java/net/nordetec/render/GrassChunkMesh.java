package net.nordetec.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.nordetec.config.GrassConfig;
import net.nordetec.util.GrassBlockDetector;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A grass chunk mesh owns the CPU-side cluster list for a single 16×16×16 section.
 */
public final class GrassChunkMesh {
    public final SectionPos section;
    /** Immutable after construction — safe to read from any thread. */
    public final List<GrassCluster> clusters;

    /**
     * Per-cluster spring bend along {@code (x, z)}; parallel to {@link #clusters}.
     * Null when the section has no clusters.
     */
    float[] springBendX, springBendZ;
    /**
     * Set whenever any spring is still off rest. Quiet sections use it to skip the decay loop once
     * everything has settled.
     */
    boolean anySpringActive = false;

    private GrassChunkMesh(SectionPos section, List<GrassCluster> clusters) {
        this.section = section;
        this.clusters = clusters;
        int n = clusters.size();
        if (n > 0) {
            this.springBendX = new float[n];
            this.springBendZ = new float[n];
        }
    }

    /**
     * Updates per-section spring state toward entity-driven targets. Cheap section
     * pre-filter up front so quiet sections skip the per-cluster work. Entity-quiet
     * sections relax toward rest instead of snapping.
     */
    public void updateSprings(EntityDeflectionTracker tracker, GrassConfig cfg, float tickDelta, float[] scratch) {
        if (springBendX == null) return;
        if (!cfg.entityInteraction) return;
        float r = cfg.entityInteractionRadius;
        // Both rates scale with tickDelta and are capped at 0.95, so a large frame gap never
        // overshoots the target.
        float approachLerp = Math.min(0.95f, 0.42f * tickDelta);
        float recoverLerp  = Math.min(0.95f, 0.10f * tickDelta);

        boolean sectionNear = tracker.hasEntities()
                && tracker.anyEntityNear(section.minBlockX() + 8f, section.minBlockZ() + 8f, r + 14f);
        if (!sectionNear) {
            if (!anySpringActive) return;
            anySpringActive = false;
            float keepRate = 1f - recoverLerp;
            for (int i = 0; i < springBendX.length; i++) {
                springBendX[i] *= keepRate;
                springBendZ[i] *= keepRate;
                // Values below 0.0015 snap to zero, so decay terminates instead of running
                // asymptotically forever.
                if (Math.abs(springBendX[i]) < 0.0015f) springBendX[i] = 0f; else anySpringActive = true;
                if (Math.abs(springBendZ[i]) < 0.0015f) springBendZ[i] = 0f; else anySpringActive = true;
            }
            return;
        }
        anySpringActive = false;

        for (int i = 0; i < clusters.size(); i++) {
            GrassCluster cluster = clusters.get(i);
            float cx = cluster.pos.getX() + 0.5f;
            // The sample point sits just above the grass top; deflect's vertical gate compares
            // against this height.
            float cy = cluster.pos.getY() + 1.04f;
            float cz = cluster.pos.getZ() + 0.5f;

            float tx, tz;
            if (!tracker.anyEntityNear(cx, cz, r + 0.5f)) {
                // No entity near this cluster but the section is warm — relax toward rest.
                tx = 0f; tz = 0f;
            } else {
                tracker.deflect(cx, cy, cz, r, scratch);
                tx = scratch[0]; tz = scratch[1];
            }
            // A zero target uses the slower recovery rate, so blades spring away quickly and
            // settle back slowly.
            float lerp = (tx == 0f && tz == 0f) ? recoverLerp : approachLerp;
            springBendX[i] += (tx - springBendX[i]) * lerp;
            springBendZ[i] += (tz - springBendZ[i]) * lerp;
            if (Math.abs(springBendX[i]) < 0.0015f) springBendX[i] = 0f; else anySpringActive = true;
            if (Math.abs(springBendZ[i]) < 0.0015f) springBendZ[i] = 0f; else anySpringActive = true;
        }
    }

    /**
     * Scans the 16³ section for grass-top blocks and builds their cluster list.
     * Synchronous.
     */
    public static GrassChunkMesh build(ClientLevel world, SectionPos section, GrassConfig cfg, boolean shaderActive) {
        int baseX = section.minBlockX(), baseY = section.minBlockY(), baseZ = section.minBlockZ();
        List<GrassCluster> out = new ArrayList<>();
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                // Every position in the section is tested. Obstruction is decided here, so a
                // change above needs a rebuild to take effect.
                for (int dy = 0; dy < 16; dy++) {
                    scratch.set(baseX + dx, baseY + dy, baseZ + dz);
                    BlockState state = world.getBlockState(scratch);
                    if (!GrassBlockDetector.isGrassTop(state)) continue;
                    if (!ObstructionCheck.shouldRender(world, scratch, cfg)) continue;
                    out.add(GrassCluster.build(world, scratch, cfg, shaderActive));
                }
            }
        }

        // An empty section shares the immutable empty list, and the constructor then leaves the
        // spring arrays null.
        List<GrassCluster> clusters = out.isEmpty()
                ? Collections.emptyList()
                : Collections.unmodifiableList(out);
        return new GrassChunkMesh(section, clusters);
    }

    /** Factory used when the section has no grass blocks. */
    public static GrassChunkMesh empty(SectionPos section) {
        return new GrassChunkMesh(section, Collections.emptyList());
    }

    public boolean isEmpty() { return clusters.isEmpty(); }
}
