package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

/** Stand-in for Fabric's level render events. */
public final class LevelRenderEvents {
    public static final Event<AfterSolidFeatures> AFTER_SOLID_FEATURES = new Event<>(ls -> ctx -> ls.forEach(l -> l.afterSolidFeatures(ctx)));

    private LevelRenderEvents() {}

    public interface AfterSolidFeatures { void afterSolidFeatures(LevelRenderContext context); }
}
