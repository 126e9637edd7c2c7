package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;

/**
 * Host: a singleplayer game on a small flat world, driven the way Minecraft drives the client:
 * join, chunk loads, ticks, frames and disconnect, each firing the Fabric events mods listen to.
 *
 * <p>The world spans chunks -radius..radius on both axes: stone at y 60, dirt to 63, grass at 64.
 * Near spawn sit a pond (water at 64 over grass at 63), a snow layer, a slab and a carpet on the
 * grass at x 2..4, z 5, and two mobs.
 */
public final class GameSession {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    public static final int GRASS_Y = 64;

    public final Minecraft mc = Minecraft.getInstance();
    public final ClientLevel level = new ClientLevel(OVERWORLD);
    public final Player player = new Player(0.5, GRASS_Y + 1, 0.5);
    public final LivingEntity sheep = new LivingEntity(5.5, GRASS_Y + 1, 2.5);
    private final List<LevelChunk> chunks = new ArrayList<>();
    private final ClientPacketListener connection = new ClientPacketListener(new Connection(null));
    private final String levelName;

    public GameSession(String levelName, int radiusChunks) {
        this.levelName = levelName;
        for (int cx = -radiusChunks; cx <= radiusChunks; cx++) {
            for (int cz = -radiusChunks; cz <= radiusChunks; cz++) {
                LevelChunk chunk = new LevelChunk(new ChunkPos(cx, cz));
                for (int x = cx * 16; x < cx * 16 + 16; x++) {
                    for (int z = cz * 16; z < cz * 16 + 16; z++) {
                        put(chunk, x, 60, z, Blocks.STONE);
                        for (int y = 61; y < GRASS_Y; y++) put(chunk, x, y, z, Blocks.DIRT);
                        put(chunk, x, GRASS_Y, z, Blocks.GRASS_BLOCK);
                    }
                }
                chunks.add(chunk);
            }
        }
        for (int x = 6; x <= 8; x++) {
            for (int z = -8; z <= -6; z++) {
                put(chunkAt(x, z), x, GRASS_Y - 1, z, Blocks.GRASS_BLOCK);
                put(chunkAt(x, z), x, GRASS_Y, z, Blocks.WATER);
            }
        }
        put(chunkAt(2, 5), 2, GRASS_Y + 1, 5, Blocks.SNOW);
        put(chunkAt(3, 5), 3, GRASS_Y + 1, 5, Blocks.OAK_SLAB);
        put(chunkAt(4, 5), 4, GRASS_Y + 1, 5, Blocks.WHITE_CARPET);
        level.addEntity(player);
        level.addEntity(sheep);
        level.addEntity(new LivingEntity(-6.5, GRASS_Y + 1, -3.5));
    }

    /** The chunk holding a block column, loaded or not. */
    public LevelChunk chunkAt(int x, int z) {
        for (LevelChunk c : chunks) if (c.getPos().x() == x >> 4 && c.getPos().z() == z >> 4) return c;
        throw new IllegalArgumentException("no chunk at " + x + ", " + z);
    }

    private static void put(LevelChunk chunk, int x, int y, int z, net.minecraft.world.level.block.Block block) {
        chunk.load(new BlockPos(x, y, z), block.defaultBlockState());
    }

    public List<LevelChunk> chunks() { return chunks; }

    /** Joins the world as the integrated server's player, camera at the player's eyes. */
    public void join() {
        mc.setSingleplayerServer(new IntegratedServer(new WorldData(levelName)));
        mc.level = level;
        mc.player = player;
        mc.gameRenderer.getMainCamera().setPosition(new Vec3(player.getX(), player.getY() + 1.62, player.getZ()));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, mc);
    }

    /** The server sends every chunk of the world; each is added to the level, then CHUNK_LOAD fires. */
    public void loadChunks() {
        for (LevelChunk chunk : chunks) {
            level.getChunkSource().add(chunk);
            ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
        }
    }

    public void unloadChunk(LevelChunk chunk) {
        ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
        level.getChunkSource().remove(chunk.getPos().x(), chunk.getPos().z());
    }

    /** A block update from the server. */
    public void setBlock(BlockPos pos, BlockState state) { level.setBlock(pos, state); }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.gameTime++;
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        }
    }

    /** One frame: fires AFTER_SOLID_FEATURES and returns what was drawn. */
    public List<RenderType.Drawn> render() {
        mc.drawn.clear();
        // A frame halfway between two ticks.
        mc.getDeltaTracker().partialTick = 0.5f;
        long start = System.nanoTime();
        LevelRenderEvents.AFTER_SOLID_FEATURES.invoker().afterSolidFeatures(new LevelRenderContext(new PoseStack()));
        mc.fps = (int) Math.min(1000, 1_000_000_000L / Math.max(1, System.nanoTime() - start));
        return new ArrayList<>(mc.drawn);
    }

    /**
     * Frames until the mod has built every close section, a few a frame: the vertex count has drawn
     * something and held still for 100 frames. Returns the last frame.
     */
    public List<RenderType.Drawn> renderUntilSettled() {
        List<RenderType.Drawn> frame = render();
        for (int i = 0, still = 0, last = -1; i < 1000 && (still < 100 || last == 0); i++) {
            int n = vertices(frame, null, null);
            still = n == last ? still + 1 : 0;
            last = n;
            frame = render();
        }
        return frame;
    }

    /** Vertices of a frame drawn with that render type name and texture path; null matches any. */
    public static int vertices(List<RenderType.Drawn> frame, String typeName, String texturePath) {
        int n = 0;
        for (RenderType.Drawn d : frame) {
            if (typeName != null && !typeName.equals(d.type().name())) continue;
            if (texturePath != null && !texturePath.equals(d.type().texture().path())) continue;
            n += d.mesh().vertexCount();
        }
        return n;
    }

    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, mc);
        mc.level = null;
        mc.player = null;
        mc.setSingleplayerServer(null);
    }

    /** Waits for the mod's background threads with that name suffix (saves, loads) to finish. */
    public static void awaitModThreads(String suffix) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("grasslands-") && t.getName().endsWith(suffix)) t.join(10_000);
        }
    }
}
