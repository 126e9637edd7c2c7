package net.minecraft.resources;

/** Stand-in for Minecraft's Identifier: a namespaced path, equal by value. */
public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // No character check, unlike Minecraft, which throws on an invalid path.
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
