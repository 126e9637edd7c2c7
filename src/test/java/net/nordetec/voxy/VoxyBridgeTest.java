/*
 * Tests VoxyBridge.sampleChunk against a Voxy world engine filled by hand and attached to one
 * level. The bridge has to find the highest ground voxel below any leaves, report its height and a
 * colour from its biome, give null for a chunk with no voxels, and cache samples by chunk
 * coordinates until onDimensionChange clears them.
 */
package net.nordetec.voxy;

import static org.junit.jupiter.api.Assertions.*;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import net.nordetec.dh.DhSample;
import net.minecraft.client.main.GameSession;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class VoxyBridgeTest {
    @Test
    void samplesTheTopGroundVoxelPastCanopyWithItsBiomeColour() {
        VoxyBridge.init();
        assertTrue(VoxyBridge.isAvailable());
        GameSession game = new GameSession("Rules", 1), other = new GameSession("Other", 1);
        WorldEngine engine = new WorldEngine();
        // A voxel id combines a block state with a biome name; the leaves and moss ids come from
        // the same mapper.
        long grass = engine.getMapper().id(Blocks.GRASS_BLOCK.defaultBlockState(), "minecraft:jungle");
        long leaves = engine.getMapper().id(Blocks.OAK_LEAVES.defaultBlockState(), "minecraft:jungle");
        // The same grass block under a different biome name.
        long moss = engine.getMapper().id(Blocks.GRASS_BLOCK.defaultBlockState(), "somewhere:else");
        // Chunk (0, 0): grass at 64 under a canopy at 70. Chunk (-1, -1): grass at -3, the upper half of its section.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                engine.setVoxel(x, 64, z, grass);
                engine.setVoxel(x, 70, z, leaves);
                engine.setVoxel(-16 + x, -3, -16 + z, moss);
            }
        }
        WorldIdentifier.attach(game.level, engine);

        DhSample home = VoxyBridge.sampleChunk(0, 0, game.level);
        // topY is the grass at 64, not the leaves at 70.
        assertEquals(64, home.topY);
        // Each chunk's colour follows its voxel's biome, so the two grass chunks differ.
        assertEquals(0x59C93C, home.grassColor);
        DhSample below = VoxyBridge.sampleChunk(-1, -1, game.level);
        assertEquals(-3, below.topY);
        assertEquals(0x91BD59, below.grassColor);
        // Chunk (1, 0) has no voxels and gives null.
        assertNull(VoxyBridge.sampleChunk(1, 0, game.level));
        // Samples are cached by chunk alone, until a dimension change clears them.
        assertSame(home, VoxyBridge.sampleChunk(0, 0, other.level));
        VoxyBridge.onDimensionChange();
        // other.level has no engine attached, so once the cache is cleared there is nothing to
        // sample.
        assertNull(VoxyBridge.sampleChunk(0, 0, other.level));
        // Clearing the cache does not turn the bridge off.
        assertTrue(VoxyBridge.isAvailable());
    }
}
