package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceKey: names a registry entry such as a dimension. */
public record ResourceKey<T>(Identifier identifier) {}
