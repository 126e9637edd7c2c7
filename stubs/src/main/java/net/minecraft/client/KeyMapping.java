package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** Stand-in for Minecraft's KeyMapping: counts the presses the host queued until they are consumed. */
public class KeyMapping {
    public enum Category { MISC }

    private final String name;
    private final int key;
    private int clickCount;

    /**
     * The type and category arguments are dropped here, while Minecraft's KeyMapping keeps both.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    public String getName() { return name; }

    public int getDefaultKey() { return key; }

    /** Host: one press of the bound key. */
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
