/*
 * Boots a radius-4 world with Cloth Config loaded. The first test presses the mow key at aimed-at
 * grass, reads the overlay count and the tallest blade over a 3×3, then moves game time forward to
 * watch regrowth. The second opens the config screen through the Options button, sets entries by
 * label, and saves. It checks save's error message, clamping, presets, the written JSON, that the
 * renderer cache is cleared, and that the snapshot cap takes effect.
 */
package net.nordetec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.MeshData;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.nordetec.config.GrassConfig;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.main.GameSession;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5 and 6: the mow key, the Options button and the config screen. Cloth Config loaded. */
class MowAndConfigScreenTest {
    @TempDir
    static Path dir;
    static GameSession game;

    @BeforeAll
    static void play() throws Exception {
        game = TestGame.play(dir, 4, "cloth-config");
    }

    /** Tallest blade vertex above the grass top over the 3×3 centred on (x, z). */
    static double top(List<RenderType.Drawn> frame, int x, int z) {
        // Blade vertices are relative to the camera; adding the camera position back gives world
        // coordinates.
        MeshData m = TestGame.blades(frame);
        var cam = game.mc.gameRenderer.getMainCamera().position();
        double top = 0;
        for (int i = 0; i < m.vertexCount(); i++) {
            double wx = m.x(i) + cam.x, wz = m.z(i) + cam.z;
            // The 1.3 window around the block centre covers the 3×3 blocks: for x = 1 it takes
            // world x from 0.2 to 2.8. The height is measured above y 65, the top face of grass at
            // y 64.
            if (Math.abs(wx - x - 0.5) < 1.3 && Math.abs(wz - z - 0.5) < 1.3) top = Math.max(top, m.y(i) + cam.y - 65);
        }
        return top;
    }

    @Test
    void mowKeyMowsSameHeightGrassAndItGrowsBack() {
        // With wind off, blade heights change only through mowing and growth.
        GrasslandsClient.CONFIG.windSway = false;
        double full = top(game.renderUntilSettled(), 1, 1);

        // Aiming at (1, 64, 1) puts a 3×3 of grass tops, all at y 64, under the mow, hence the 9.
        game.mc.hitResult = new BlockHitResult(new BlockPos(1, 64, 1));
        KeyMappingHelper.press(InputConstants.KEY_R);
        game.tick(1);
        assertEquals("Mowed 9 grass blocks", game.player.getOverlayMessage().getString());
        double mowed = top(game.render(), 1, 1);
        assertTrue(mowed < full / 2, mowed + " vs " + full);

        // Growth days times 24000 ticks is the full regrowth period; half of it should land
        // between the mowed and full heights.
        game.level.gameTime += GrasslandsClient.CONFIG.growthDays * 24000L / 2;
        double half = top(game.render(), 1, 1);
        assertTrue(half > mowed && half < full);
        game.level.gameTime += GrasslandsClient.CONFIG.growthDays * 24000L / 2;
        // After the second half the blades are back to full height, within 1e-4.
        assertEquals(full, top(game.render(), 1, 1), 1e-4);

        // At the pond's edge the 3×3 holds six grass tops at y 64; the pond floor grass is lower.
        game.mc.hitResult = new BlockHitResult(new BlockPos(5, 64, -7));
        KeyMappingHelper.press(InputConstants.KEY_R);
        game.tick(1);
        assertEquals("Mowed 6 grass blocks", game.player.getOverlayMessage().getString());
        GrasslandsClient.CONFIG.windSway = true;
    }

    static ClothConfigScreen openConfig() {
        game.mc.setScreen(new OptionsScreen());
        // With Cloth Config loaded, the mod's button is the first widget on the Options screen.
        Button button = game.mc.screen.widgets().get(0);
        assertEquals("Grasslands…", button.getMessage().getString());
        button.onPress();
        return (ClothConfigScreen) game.mc.screen;
    }

    /**
     * The entries hold values of different types, so the cast to Object needs the unchecked
     * warning suppressed.
     */
    @SuppressWarnings("unchecked")
    static void set(ClothConfigScreen screen, String label, Object value) {
        ((AbstractConfigListEntry<Object>) screen.entry(label)).setValue(value);
    }

    @Test
    void optionsButtonOpensConfigScreenWhoseSaveClampsWritesAndClearsCache() throws Exception {
        // Without Cloth Config among the loaded mods the Options screen gets no button; the mod is
        // added back before the screen is opened again.
        FabricLoader.getInstance().loadedMods().remove("cloth-config");
        game.mc.setScreen(new OptionsScreen());
        assertTrue(game.mc.screen.widgets().isEmpty());
        FabricLoader.getInstance().loadedMods().add("cloth-config");

        ClothConfigScreen screen = openConfig();
        assertEquals("Grasslands", screen.getTitle().getString());
        // Saved untouched, the screen keeps the preset the config already named.
        assertNull(screen.save());
        assertEquals(GrassConfig.GrassQualityPreset.MEDIUM, GrasslandsClient.CONFIG.grassQualityPreset);
        set(screen, "Show Advanced Options", true);
        set(screen, "Grass Quality Preset", GrassConfig.GrassQualityPreset.ULTRA);
        set(screen, "Growth Days", 500);
        // A failed save reports the error and leaves the config as it was, so growth days stays at
        // its earlier 5.
        assertEquals("Growth Days must be at most 100", screen.save());
        assertEquals(5, GrasslandsClient.CONFIG.growthDays);

        // Vertex count of a settled frame, kept to show that the save cleared the renderer cache.
        int settled = GameSession.vertices(game.renderUntilSettled(), null, null);
        set(screen, "Growth Days", 7);
        set(screen, "Grass Render Distance", 112);
        assertNull(screen.save());
        Path file = dir.resolve("grasslands.json");
        // The picked ULTRA keeps its values and its name over the entries saved after it.
        assertEquals(112, GrasslandsClient.CONFIG.renderDistanceBlocks);
        assertEquals(0.65f, GrasslandsClient.CONFIG.staticGrassDensityMultiplier);
        assertEquals(GrassConfig.GrassQualityPreset.ULTRA, GrasslandsClient.CONFIG.grassQualityPreset);
        assertTrue(Files.readString(file).contains("\"renderDistanceBlocks\": 112"));
        assertTrue(Files.readString(file).contains("\"growthDays\": 7"));
        // A cleared cache gives one unsettled frame fewer vertices than the settled count.
        assertTrue(GameSession.vertices(game.render(), null, null) < settled, "renderer cache not cleared");

        // Reopened with advanced options on: every key resolves, a Grass Density pick outlasts the
        // multiplier entries, and a smaller snapshot cap reaches the cache at the next chunk load.
        screen = openConfig();
        for (ConfigCategory c : screen.getCategories()) {
            // A field name that still starts with the raw translation prefix would mean a key that
            // did not resolve.
            for (AbstractConfigListEntry<?> e : c.getEntries()) assertFalse(e.getFieldName().getString().startsWith("grasslands."));
        }
        assertNotNull(screen.entry("Blade Height"));
        set(screen, "Grass Density", GrassConfig.GrassDensityPreset.DENSE);
        set(screen, "Snapshot Memory (chunks)", 64);
        assertNull(screen.save());
        assertEquals(0.75f, GrasslandsClient.CONFIG.staticGrassDensityMultiplier);
        // The block change drops chunk (0, 0)'s snapshot before the chunks load again under the
        // new cap.
        game.setBlock(new BlockPos(9, 65, 9), net.minecraft.world.level.block.Blocks.POPPY.defaultBlockState());
        game.loadChunks();
        // Reloading the 81 chunks under a cap of 64 leaves 64 snapshots.
        assertEquals(64, GrasslandsClient.SNAPSHOTS.size());
    }
}
