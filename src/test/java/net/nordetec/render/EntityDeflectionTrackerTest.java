/*
 * Tests the entity tracker that grass bends around. populate gathers entities near the camera
 * according to the config's gates, deflect turns a point's distance to them into a push vector,
 * and GrassChunkMesh.updateSprings eases each cluster's bend toward that push. The "Rules" session
 * supplies a player and a sheep; the last test moves both away.
 */
package net.nordetec.render;

import static org.junit.jupiter.api.Assertions.*;

import net.nordetec.config.GrassConfig;
import net.minecraft.client.main.GameSession;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class EntityDeflectionTrackerTest {
    @Test
    void populateKeepsMobsOrOnlyPlayersWithinTheBox() {
        GameSession game = new GameSession("Rules", 1);
        game.level.addEntity(new LivingEntity(0, 90, 0));
        game.level.addEntity(new LivingEntity(200, 65, 0));
        GrassConfig cfg = new GrassConfig();
        EntityDeflectionTracker t = new EntityDeflectionTracker();
        Vec3 cam = new Vec3(0.5, 66, 0.5);
        t.populate(game.level, cam, cfg);
        // With mobs allowed, three entities pass the box.
        assertEquals(3, t.count());
        cfg.entityInteractionMobs = false;
        t.populate(game.level, cam, cfg);
        // With mobs off, only one remains.
        assertEquals(1, t.count());
        cfg.entityInteraction = false;
        t.populate(game.level, cam, cfg);
        // With entityInteraction off, nothing is kept, whatever the mob setting.
        assertFalse(t.hasEntities());
    }

    @Test
    void deflectPushesAwayWithQuadraticFalloffAndGates() {
        GameSession game = new GameSession("Rules", 1);
        EntityDeflectionTracker t = new EntityDeflectionTracker();
        t.populate(game.level, new Vec3(0.5, 66, 0.5), new GrassConfig());
        // The player stands at 0.5, 65, 0.5.
        assertTrue(t.anyEntityNear(2.4f, 0.5f, 2f));
        // At x 2.4 the player, at x 0.5, is 1.9 away and inside radius 2; at 2.5 the distance is
        // exactly 2 and does not count.
        assertFalse(t.anyEntityNear(2.5f, 0.5f, 2f));
        float[] out = new float[2];
        // Distance 1.25 of radius 2.5 is half the radius, and (1 - 0.5)² = 0.25, pushing in +x
        // away from the player; z is level with the player, so out[1] is 0.
        t.deflect(1.75f, 65f, 0.5f, 2.5f, out);
        assertEquals(0.25f, out[0], 1e-5);
        assertEquals(0f, out[1], 1e-6);
        // A point 3.5 blocks above the player's feet gets no push.
        t.deflect(1.75f, 68.5f, 0.5f, 2.5f, out);
        assertEquals(0f, out[0]);
        // A point only 0.01 from the player also gets no push.
        t.deflect(0.51f, 65f, 0.5f, 2.5f, out);
        assertEquals(0f, out[0]);
    }

    @Test
    void springsApproachQuicklyAndRecoverSlowly() {
        GameSession game = new GameSession("Rules", 1);
        // The chunks go into the chunk source so the mesh builder can find the grass.
        game.chunks().forEach(game.level.getChunkSource()::add);
        GrassConfig cfg = new GrassConfig();
        GrassChunkMesh mesh = GrassChunkMesh.build(game.level, SectionPos.of(0, 4, 0), cfg, false);
        EntityDeflectionTracker t = new EntityDeflectionTracker();
        t.populate(game.level, new Vec3(0.5, 66, 0.5), cfg);
        // The index, in the mesh's per-cluster spring arrays, of the cluster at x 1, z 0, next to
        // the player.
        int beside = mesh.clusters.indexOf(mesh.clusters.stream().filter(c -> c.pos.getX() == 1 && c.pos.getZ() == 0).findFirst().orElseThrow());
        float[] scratch = new float[2];
        float[] target = new float[2];
        t.deflect(1.5f, 65.04f, 0.5f, cfg.entityInteractionRadius, target);
        mesh.updateSprings(t, cfg, 1f, scratch);
        // One step of 1 moves the bend 42 % of the way from rest to the target.
        assertEquals(0.42f * target[0], mesh.springBendX[beside], 1e-6);
        assertTrue(mesh.anySpringActive);

        // With both entities far away the target is zero, and the bend recovers.
        game.player.setPos(500, 65, 500);
        game.sheep.setPos(500, 65, 500);
        t.populate(game.level, new Vec3(0.5, 66, 0.5), cfg);
        float bent = mesh.springBendX[beside];
        mesh.updateSprings(t, cfg, 1f, scratch);
        // Recovery keeps 90 % per step, far slower than the 42 % approach.
        assertEquals(bent * 0.9f, mesh.springBendX[beside], 1e-6);
        for (int i = 0; i < 100; i++) mesh.updateSprings(t, cfg, 1f, scratch);
        // After 100 more steps the bend is exactly zero, though 0.9^101 alone would leave about
        // 2.4e-5 of it, so a small bend is snapped to rest; the mesh then reports no active
        // springs.
        assertEquals(0f, mesh.springBendX[beside]);
        assertFalse(mesh.anySpringActive);
    }
}
