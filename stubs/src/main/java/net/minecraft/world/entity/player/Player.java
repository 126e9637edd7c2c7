package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for the local player: scoping state and the overlay message shown last. */
public class Player extends LivingEntity {
    /** Host: true while looking through a spyglass. */
    public boolean scoping;
    private Component overlayMessage;

    public Player(double x, double y, double z) { super(x, y, z); }

    /**
     * A plain flag here; Minecraft checks for a spyglass in use.
     */
    public boolean isScoping() { return scoping; }

    public void sendOverlayMessage(Component message) { this.overlayMessage = message; }

    /** Host: the message above the hotbar, or null. */
    public Component getOverlayMessage() { return overlayMessage; }
}
