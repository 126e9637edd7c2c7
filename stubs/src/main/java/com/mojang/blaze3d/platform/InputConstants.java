package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's InputConstants: key codes as GLFW numbers them. */
public final class InputConstants {
    public static final int KEY_R = 82;

    private InputConstants() {}

    /**
     * This stub has only KEYSYM; Minecraft's Type also has SCANCODE and MOUSE.
     */
    public enum Type { KEYSYM }
}
