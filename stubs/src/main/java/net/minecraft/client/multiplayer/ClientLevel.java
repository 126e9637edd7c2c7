package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for the client's level: answers every block query from the chunks it holds. */
public class ClientLevel extends Level {
    /** Minecraft's plains grass colour, for blocks outside any loaded chunk. */
    private static final int DEFAULT_GRASS = 0x91BD59;

    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension); }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    /** The loaded chunk at those chunk coordinates, or null. */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return chunkSource.getChunk(chunkX, chunkZ); }

    private LevelChunk chunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos);
        return chunk == null
                || pos.getY() > chunk.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX() & 15, pos.getZ() & 15);
    }

    @Override
    public int getGrassColor(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos);
        return chunk == null ? DEFAULT_GRASS : chunk.grassColor;
    }

    /** Host: a block update from the server, applied through LevelChunk.setBlockState. */
    public void setBlock(BlockPos pos, BlockState state) { chunkAt(pos).setBlockState(pos, state, 3); }
}
