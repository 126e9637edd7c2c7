package net.minecraft.world.level.chunk;

import net.fabricmc.loader.impl.ModLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stand-in for a loaded chunk: 16×16 columns from y -64 to 319, stored by 16-high section. */
public class LevelChunk {
    private static final int MIN_Y = -64;
    private static final int SECTIONS = 24;

    private final ChunkPos pos;
    private final BlockState[][] sections = new BlockState[SECTIONS][];
    /** Host: the biome grass colour over this chunk. */
    public int grassColor = 0x91BD59;

    public LevelChunk(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }

    private static int index(BlockPos p) { return ((p.getY() & 15) << 8) | ((p.getZ() & 15) << 4) | (p.getX() & 15); }

    public BlockState getBlockState(BlockPos p) {
        int s = (p.getY() - MIN_Y) >> 4;
        BlockState state = s < 0 || s >= SECTIONS || sections[s] == null ? null : sections[s][index(p)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** The y of the highest non-air block of a column (local x, z); MIN_Y - 1 when empty. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The type is ignored and the column scanned, where Minecraft reads a kept heightmap.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = MIN_Y + SECTIONS * 16 - 1; y >= MIN_Y; y--) {
            // An empty section is all air: go straight to the top of the one below.
            if (sections[(y - MIN_Y) >> 4] == null) {
                y -= (y - MIN_Y) & 15;
                continue;
            }
            if (!getBlockState(p.set(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z)).isAir()) return y;
        }
        return MIN_Y - 1;
    }

    /** Runs the loaded mixins' HEAD injectors, then stores the state; returns the old state, or null when unchanged. */
    public BlockState setBlockState(BlockPos p, BlockState state, int flags) {
        CallbackInfoReturnable<BlockState> cir = new CallbackInfoReturnable<>("setBlockState", true);
        ModLoader.runHeadInjectors(this, "setBlockState", cir, p, state, flags);
        if (cir.isCancelled()) return cir.getReturnValue();
        // Flags are ignored and the state only stored; Minecraft's chunk also updates heightmaps
        // and lighting here.
        BlockState old = getBlockState(p);
        load(p, state);
        return old == state ? null : old;
    }

    /** Host: block data as the server's chunk packet carries it, with no block update. */
    public void load(BlockPos p, BlockState state) {
        int s = (p.getY() - MIN_Y) >> 4;
        if (sections[s] == null) sections[s] = new BlockState[4096];
        sections[s][index(p)] = state;
    }
}
