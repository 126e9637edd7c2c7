/*
 * Maps namespaced biome IDs to packed 0xRRGGBB grass tints through a static table built once at
 * class load. colorFor is the only way in, and it falls back to the default green for any ID that
 * is not listed. DhBridge calls it with the first grassy biome it sampled, or with "" when there
 * was none.
 */
package net.nordetec.dh;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a hard-coded approximate grass-tint color for each vanilla biome ID.
 *
 * <p>When DH is present, the per-column biome is read via
 * {@code getColumnDataAtBlockPos} and its color is looked up here.
 * Unknown biomes fall back to the default grass green.
 */
public final class BiomeColorTable {
    /** The Minecraft "default grass green" RGB. */
    private static final int DEFAULT_GRASS = 0x91BD59;

    /**
     * Not instantiable; every member is static.
     */
    private BiomeColorTable() { }

    /**
     * Keys are full namespaced IDs and lookups are exact and case-sensitive, so "plains" without
     * the "minecraft:" prefix, or "Minecraft:plains", gets the default.
     */
    private static final Map<String, Integer> COLORS = new HashMap<>();
    static {
        // Entries set to DEFAULT_GRASS give the same result colorFor would give for an unlisted
        // ID.
        COLORS.put("minecraft:plains",                  DEFAULT_GRASS);
        COLORS.put("minecraft:sunflower_plains",        DEFAULT_GRASS);
        COLORS.put("minecraft:meadow",                  0x83BB6D);
        COLORS.put("minecraft:cherry_grove",            0xB6DB61);
        COLORS.put("minecraft:forest",                  0x79C05A);
        COLORS.put("minecraft:flower_forest",           0x79C05A);
        COLORS.put("minecraft:birch_forest",            0x88BB67);
        COLORS.put("minecraft:old_growth_birch_forest", 0x88BB67);
        COLORS.put("minecraft:dark_forest",             0x507A32); // darker green
        COLORS.put("minecraft:taiga",                   0x86B783);
        COLORS.put("minecraft:old_growth_pine_taiga",   0x86B987);
        COLORS.put("minecraft:old_growth_spruce_taiga", 0x86B987);
        COLORS.put("minecraft:snowy_taiga",             0x60A17B);
        COLORS.put("minecraft:windswept_forest",        0x80B492);
        COLORS.put("minecraft:windswept_hills",         0x8AB689);
        COLORS.put("minecraft:windswept_gravelly_hills",0x8AB689);
        COLORS.put("minecraft:windswept_savanna",       0xBFB755);
        COLORS.put("minecraft:savanna",                 0xBFB755);
        COLORS.put("minecraft:savanna_plateau",         0xBFB755);
        COLORS.put("minecraft:jungle",                  0x59C93C);
        COLORS.put("minecraft:sparse_jungle",           0x64C73F);
        COLORS.put("minecraft:bamboo_jungle",           0x59C93C);
        COLORS.put("minecraft:swamp",                   0x6A7039);
        COLORS.put("minecraft:mangrove_swamp",          0x6A7039);
        COLORS.put("minecraft:lush_caves",              DEFAULT_GRASS);
        COLORS.put("minecraft:dripstone_caves",         DEFAULT_GRASS);
        COLORS.put("minecraft:grove",                   0x88B57D);
        COLORS.put("minecraft:snowy_plains",            0x80B497);
        COLORS.put("minecraft:snowy_beach",             0x83B593);
        COLORS.put("minecraft:river",                   DEFAULT_GRASS);
        COLORS.put("minecraft:frozen_river",            0x83B593);
        COLORS.put("minecraft:stony_shore",             DEFAULT_GRASS);
    }

    /**
     * Example: "minecraft:jungle" yields 0x59C93C, while "minecraft:desert" is not in the table
     * and yields 0x91BD59.
     */
    public static int colorFor(String biomeName) {
        if (biomeName == null) return DEFAULT_GRASS;
        Integer c = COLORS.get(biomeName);
        // The null test has to come before unboxing, because an unlisted ID makes get return null
        // and unboxing null throws a NullPointerException.
        return c != null ? c : DEFAULT_GRASS;
    }
}
