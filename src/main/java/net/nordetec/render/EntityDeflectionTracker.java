package net.nordetec.render;

import java.util.List;

import net.nordetec.config.GrassConfig;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Maintains a fixed-size SoA snapshot of living entities (players or all mobs) for
 * blade deflection queries. Refilled by {@link #populate} from the client world.
 */
public final class EntityDeflectionTracker {
    /**
     * Hard cap; entities past this count in a frame are dropped in list order and exert no
     * deflection.
     */
    private static final int MAX_ENTITIES = 512;

    private final float[] ex = new float[MAX_ENTITIES];
    private final float[] ey = new float[MAX_ENTITIES];
    private final float[] ez = new float[MAX_ENTITIES];
    private int count = 0;

    public void populate(ClientLevel world, Vec3 camPos, GrassConfig config) {
        // The count is reset before the config check, so turning interaction off clears stale
        // entities immediately.
        count = 0;
        if (!config.entityInteraction) return;
        // The query radius covers render distance plus interaction radius plus 2 of margin, capped
        // at 64 blocks. For example, 48 + 3 + 2 = 53.
        float r = Math.min(config.effectiveRenderDistance() + config.entityInteractionRadius + 2f, 64f);
        // The vertical extent is fixed at ±8 blocks around the camera, regardless of the radius.
        AABB box = new AABB(camPos.x - r, camPos.y - 8, camPos.z - r,
                camPos.x + r, camPos.y + 8, camPos.z + r);
        List<? extends LivingEntity> found =
                config.entityInteractionMobs
                        ? world.getEntitiesOfClass(LivingEntity.class, box, e -> true)
                        : world.getEntitiesOfClass(Player.class, box, e -> true);
        for (LivingEntity e : found) {
            if (count >= MAX_ENTITIES) break;
            ex[count] = (float) e.getX();
            ey[count] = (float) e.getY();
            ez[count] = (float) e.getZ();
            count++;
        }
    }

    public boolean hasEntities() { return count > 0; }
    public int count() { return count; }

    /**
     * Returns true if any tracked entity is within radius {@code r} of (cx, cz).
     * Used as a cheap section-level pre-filter before per-blade deflection math.
     */
    public boolean anyEntityNear(float cx, float cz, float r) {
        // Compares squared distances to avoid a sqrt per entity. The test is strict, so an entity
        // exactly at r does not count.
        float rSq = r * r;
        for (int i = 0; i < count; i++) {
            float dx = cx - ex[i];
            float dz = cz - ez[i];
            if (dx * dx + dz * dz < rSq) return true;
        }
        return false;
    }

    /**
     * Computes a horizontal push vector (sx, sz) for a blade at world position (bx, by, bz).
     * Writes out[0]=sx, out[1]=sz to avoid allocation.
     */
    public void deflect(float bx, float by, float bz, float maxR, float[] out) {
        float sx = 0f, sz = 0f;
        float maxRSq = maxR * maxR;
        for (int i = 0; i < count; i++) {
            // Entities more than 3 blocks above or below the blade are ignored.
            if (Math.abs(by - ey[i]) > 3f) continue; // vertical gate
            float dx = bx - ex[i];
            float dz = bz - ez[i];
            float distSq = dx * dx + dz * dz;
            // Pushes within 0.02 blocks (0.0004 squared) are skipped, to avoid dividing by a
            // near-zero distance and getting an undefined direction.
            if (distSq >= maxRSq || distSq < 0.0004f) continue;
            float dist = (float) Math.sqrt(distSq);
            // At half of maxR the weight is 0.25. Pushes from several entities are summed, so the
            // magnitude can exceed 1.
            float t = 1f - dist / maxR; t *= t; // quadratic falloff
            float invDist = 1f / dist;
            sx += dx * invDist * t;
            sz += dz * invDist * t;
        }
        out[0] = sx;
        out[1] = sz;
    }

}
