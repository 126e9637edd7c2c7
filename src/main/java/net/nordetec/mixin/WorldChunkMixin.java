/*
 * Injects at the start of the chunk's block-state setter and hands every position passed to it to
 * the renderer, before the new state is stored.
 */
package net.nordetec.mixin;

import net.nordetec.GrasslandsClient;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forwards client-side block updates to the renderer.
 */
@Mixin(LevelChunk.class)
public class WorldChunkMixin {

    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void grasslands$onSetBlockState(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> cir) {
        // With no renderer set, the position is simply skipped; it is not kept for later.
        if (GrasslandsClient.RENDERER != null) {
            GrasslandsClient.RENDERER.onBlockUpdate(pos);
        }
    }
}
