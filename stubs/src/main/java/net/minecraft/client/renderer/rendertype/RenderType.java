package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's RenderType: drawing hands the mesh to the host, which keeps it for the frame. */
public final class RenderType {
    private static final Map<Identifier, Boolean> TEXTURES_FOUND = new ConcurrentHashMap<>();

    private final String name;
    private final Identifier texture;

    RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    public String name() { return name; }

    public Identifier texture() { return texture; }

    /**
     * Minecraft draws the mesh on the GPU, but this stub only records it for the frame, with
     * whether the texture's resource exists (checked once per texture).
     */
    public void draw(MeshData mesh) {
        boolean found = TEXTURES_FOUND.computeIfAbsent(texture, t -> {
            String path = "assets/" + t.namespace() + "/" + t.path();
            boolean there = RenderType.class.getClassLoader().getResource(path) != null;
            if (!there) System.out.println("[host] missing texture " + path);
            return there;
        });
        Minecraft.getInstance().drawn.add(new Drawn(this, mesh, found));
    }

    /** Host: one draw call of a frame. */
    public record Drawn(RenderType type, MeshData mesh, boolean textureFound) {}
}
