package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;

/** Stand-in for the Minecraft client: the state the host's session sets and the mod reads. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public Player player;
    public HitResult hitResult;
    public Screen screen;
    public final GameRenderer gameRenderer = new GameRenderer();
    /** Host: every mesh handed to RenderType.draw since the host last cleared the list. */
    public final List<RenderType.Drawn> drawn = new ArrayList<>();
    /** Host: frames per second, as the host measured its last frame. */
    public int fps;
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private IntegratedServer singleplayerServer;

    public static Minecraft getInstance() { return INSTANCE; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public int getFps() { return fps; }

    public boolean isSingleplayer() { return singleplayerServer != null; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    /** Host: the integrated server of a singleplayer world, or null on a remote server. */
    public void setSingleplayerServer(IntegratedServer server) { this.singleplayerServer = server; }

    /**
     * The size is always 854 by 480 here, while Minecraft passes the window's scaled GUI width and
     * height.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 854, 480);
    }
}
