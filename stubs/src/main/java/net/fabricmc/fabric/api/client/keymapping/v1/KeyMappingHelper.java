package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

/** Stand-in for Fabric's key mapping registry. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        REGISTERED.add(mapping);
        return mapping;
    }

    /** Host: a press of a key, queued on every mapping bound to it. */
    public static void press(int key) {
        for (KeyMapping m : REGISTERED) if (m.getDefaultKey() == key) m.click();
    }
}
