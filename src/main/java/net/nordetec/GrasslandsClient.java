/*
 * Wires the client side together at startup: it loads the config, builds the snapshot and growth
 * caches, registers the mow key, starts the DH and Voxy bridges and the grass renderer, then hooks
 * game events. Chunk loads feed grass scans into the snapshot cache, and each client tick
 * backfills loaded chunks near the player. Joining derives a per-world key and loads saved
 * snapshot and growth data under it; disconnecting saves under that key and empties both caches.
 */
package net.nordetec;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.nordetec.config.GrassConfig;
import net.nordetec.config.GrasslandsConfigScreen;
import net.nordetec.dh.DhBridge;
import net.nordetec.growth.GrassGrowthCache;
import net.nordetec.growth.GrowthPersistence;
import net.nordetec.render.RealisticGrassRenderer;
import net.nordetec.snapshot.ChunkGrassSnapshot;
import net.nordetec.snapshot.GrassSnapshotCache;
import net.nordetec.snapshot.LoadedChunkBackfill;
import net.nordetec.snapshot.SnapshotPersistence;
import net.nordetec.voxy.VoxyBridge;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.chunk.LevelChunk;

public final class GrasslandsClient implements ClientModInitializer {
    /**
     * Shared instances, null until onInitializeClient assigns them; the hooks below read them.
     */
    public static RealisticGrassRenderer RENDERER;
    public static GrassConfig CONFIG;
    public static GrassSnapshotCache SNAPSHOTS;
    public static GrassGrowthCache GROWTH;
    public static KeyMapping MOW_KEY;

    /**
     * Set on join and reset on disconnect, so a disconnect with no recorded join saves nothing.
     */
    private static String currentWorldKey = null;

    @Override
    public void onInitializeClient() {
        CONFIG = GrassConfig.loadOrDefaults();
        // The cache size comes from the config, so the config must be loaded first.
        SNAPSHOTS = new GrassSnapshotCache(CONFIG.snapshotMemoryChunks);
        GROWTH = new GrassGrowthCache();

        MOW_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.grasslands.mow",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_R,
                KeyMapping.Category.MISC));

        DhBridge.init();
        VoxyBridge.init();

        // Checked after DhBridge.init so availability is known; saving keeps the flag off across
        // restarts, and the renderer built next already sees it off.
        if (CONFIG.dhIntegration && !DhBridge.isAvailable()) {
            CONFIG.dhIntegration = false;
            CONFIG.save();
            GrasslandsMod.LOG.info("[grasslands] DH not present — dhIntegration auto-disabled in config");
        }

        RENDERER = new RealisticGrassRenderer(CONFIG);
        RENDERER.register();

        // Hooks capture this object, so flag changes made on it are seen at each event, but a
        // later reassignment of CONFIG would not reach them.
        final var config = CONFIG;

        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            if (!config.enabled) return;
            // A failing scan is logged and swallowed, so it never escapes into the chunk-load
            // event.
            try {
                onChunkLoad(world, chunk);
            } catch (Throwable t) {
                GrasslandsMod.LOG.warn("[grasslands] snapshot scan failed: {}", t.toString());
            }
        });

        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!config.enabled) return;
            if (client.level == null || client.player == null) return;
            // Backfill covers the farther of the two distances, e.g. 256 and 96 give 256.
            int radius = Math.max(config.lodDistanceBlocks, config.majesticGrassDistance);
            LoadedChunkBackfill.tick(client.level, client.player.getX(), client.player.getZ(), radius, 8, config);
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> {
            // The key separates saved data by world and dimension.
            String key = deriveWorldKey(mc, handler);
            currentWorldKey = key;
            if (config.persistSnapshots) {
                SnapshotPersistence.loadAsync(key, SNAPSHOTS, null);
            }
            if (config.grassGrowth) {
                GrowthPersistence.loadAsync(key, GROWTH);
            }
            // Bridges hear of the dimension only when a level exists at join time.
            if (mc.level != null) {
                DhBridge.onDimensionChange(mc.level.dimension().identifier().toString());
                VoxyBridge.onDimensionChange();
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
            String key = currentWorldKey;
            if (key != null) {
                // Saving is requested before the caches are cleared below, under the key recorded
                // at join.
                if (config.persistSnapshots) SnapshotPersistence.saveAsync(key, SNAPSHOTS);
                if (config.grassGrowth) GrowthPersistence.saveAsync(key, GROWTH);
            }
            SNAPSHOTS.clear();
            GROWTH.clear();
            currentWorldKey = null;
        });

        // Mow key (default R): mows the 3×3 neighbourhood around the looked-at block.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (!config.grassGrowth) return;
            if (!MOW_KEY.consumeClick()) return;
            if (mc.level == null || mc.player == null) return;
            net.minecraft.world.phys.HitResult hit = mc.hitResult;
            // Only a block hit gives a position; a miss or entity hit does nothing.
            if (hit == null || hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return;
            net.minecraft.world.phys.BlockHitResult bhr = (net.minecraft.world.phys.BlockHitResult) hit;
            net.minecraft.core.BlockPos center = bhr.getBlockPos();
            long worldTime = mc.level.getGameTime();
            int mowed = 0;
            // Only grass blocks at the hit block's height count, so mowed ranges from 0 to 9.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    net.minecraft.core.BlockPos p = center.offset(dx, 0, dz);
                    if (mc.level.getBlockState(p).is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)) {
                        GROWTH.mow(p, worldTime);
                        mowed++;
                    }
                }
            }
            // No message when nothing was mowed; 1 gives "Mowed 1 grass block", 4 gives "Mowed 4
            // grass blocks".
            if (mowed > 0) {
                mc.player.sendOverlayMessage(Component.literal(
                        "Mowed " + mowed + " grass block" + (mowed > 1 ? "s" : "")));
            }
        });

        // Config access: inject a "Grasslands…" button on the Options screen when Cloth Config is loaded.
        ScreenEvents.AFTER_INIT.register((mcClient, screen, sw, sh) -> {
            if (!(screen instanceof OptionsScreen)) return;
            if (!FabricLoader.getInstance().isModLoaded("cloth-config")) return;
            // Placed at x 8, 27 pixels above the bottom edge, 100 by 20; the config screen
            // receives the Options screen.
            Button btn = Button.builder(
                    Component.literal("Grasslands…"),
                    b -> mcClient.setScreen(GrasslandsConfigScreen.build(screen)))
                    .bounds(8, sh - 27, 100, 20).build();
            Screens.getWidgets(screen).add(btn);
        });

        GrasslandsMod.LOG.info("[grasslands] initialized for MC 26.1.2 (enabled={})", config.enabled);
    }

    private static void onChunkLoad(ClientLevel world, LevelChunk chunk) {
        // A chunk whose snapshot is already cached is not rescanned.
        if (SNAPSHOTS.has(chunk.getPos().x(), chunk.getPos().z())) return;
        ChunkGrassSnapshot snap = ChunkGrassSnapshot.scan(world, chunk, CONFIG);
        SNAPSHOTS.put(snap);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // Floor then shift by 4 gives the chunk index, e.g. x -0.5 gives -1 and x 37.9 gives
            // 2; eviction is measured from the player's chunk.
            int pcx = ((int) Math.floor(mc.player.getX())) >> 4;
            int pcz = ((int) Math.floor(mc.player.getZ())) >> 4;
            SNAPSHOTS.evictIfOver(pcx, pcz);
        }
    }

    private static String deriveWorldKey(Minecraft mc, net.minecraft.client.multiplayer.ClientPacketListener handler) {
        // Used when no level is loaded yet.
        String dim = "overworld";
        if (mc.level != null) {
            // Colons become underscores, so "minecraft:overworld" becomes "minecraft_overworld".
            dim = mc.level.dimension().identifier().toString().replace(':', '_');
        }
        // Keys take the form sp_<level name>_<dim>, mp_<remote address>_<dim>, or unknown_<dim>
        // when neither source is available.
        if (mc.isSingleplayer() && mc.getSingleplayerServer() != null) {
            String name = mc.getSingleplayerServer().getWorldData().getLevelName();
            return "sp_" + name + "_" + dim;
        }
        if (handler != null && handler.getConnection() != null && handler.getConnection().getRemoteAddress() != null) {
            return "mp_" + handler.getConnection().getRemoteAddress().toString() + "_" + dim;
        }
        return "unknown_" + dim;
    }
}
