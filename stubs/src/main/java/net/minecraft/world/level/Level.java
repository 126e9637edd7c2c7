package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** Stand-in for Minecraft's Level: dimension, time, weather and entities; blocks come from subclasses. */
public abstract class Level implements BlockAndTintGetter {
    private final ResourceKey<Level> dimension;
    private final List<LivingEntity> entities = new ArrayList<>();
    /** Host: the game time in ticks, and the weather. */
    public long gameTime;
    public boolean raining, thundering;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }

    public long getGameTime() { return gameTime; }

    public boolean isRaining() { return raining || thundering; }

    public boolean isThundering() { return thundering; }

    /**
     * Fixed here; Minecraft reads it from the dimension.
     */
    public int getMinY() { return -64; }

    /** Host: spawns an entity. */
    public void addEntity(LivingEntity entity) { entities.add(entity); }

    /** Entities of that class whose position lies in the box and that pass the filter. */
    public <T extends LivingEntity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (LivingEntity e : entities) {
            // Only the position point is tested, not the bounding box as in Minecraft.
            if (!type.isInstance(e) || !box.contains(e.getX(), e.getY(), e.getZ())) continue;
            T t = type.cast(e);
            if (filter.test(t)) found.add(t);
        }
        return found;
    }
}
