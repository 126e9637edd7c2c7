package net.nordetec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.nordetec.config.GrassConfig;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: start. Booted with no other mods. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void startLoadsClampsAndSwitchesDhOffThenFirstStartAndBrokenFile() throws Exception {
        Path file = dir.resolve("grasslands.json");
        // All three values are out of range: render distance 100, growth 0, and DH integration
        // without DH loaded.
        Files.writeString(file, "{\"dhIntegration\": true, \"renderDistanceBlocks\": 100, \"growthDays\": 0}");
        TestGame.boot(dir);

        // An existing file is loaded and clamped; without DH its integration is switched off and saved.
        assertEquals(96, GrasslandsClient.CONFIG.renderDistanceBlocks);
        assertEquals(1, GrasslandsClient.CONFIG.growthDays);
        assertFalse(GrasslandsClient.CONFIG.dhIntegration);
        assertTrue(Files.readString(file).contains("\"dhIntegration\": false"));
        assertEquals("Mow Grass", Component.translatable(GrasslandsClient.MOW_KEY.getName()).getString());

        // First start: the Medium preset, written out.
        Files.delete(file);
        // A missing file makes loadOrDefaults apply the Medium preset and write it out.
        GrassConfig fresh = GrassConfig.loadOrDefaults();
        assertEquals(GrassConfig.RendererMode.CACHED_EXPERIMENTAL, fresh.rendererMode);
        assertEquals(16, fresh.animatedGrassRadiusBlocks);
        assertFalse(fresh.majesticGrass);
        assertTrue(Files.readString(file).contains("\"animatedGrassRadiusBlocks\": 16"));

        // A broken file gives plain defaults, unclamped and unsaved, and stays on disk.
        Files.writeString(file, "{ broken");
        GrassConfig broken = GrassConfig.loadOrDefaults();
        // Plain defaults differ from Medium: LEGACY renderer and majestic grass on.
        assertEquals(GrassConfig.RendererMode.LEGACY, broken.rendererMode);
        assertTrue(broken.majesticGrass);
        assertEquals("{ broken", Files.readString(file));
    }
}
