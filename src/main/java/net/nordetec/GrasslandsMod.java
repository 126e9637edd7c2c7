/*
 * Holds the mod's shared constants: its namespace, the logger that client code writes to, and
 * identifiers of the blade and mat textures under that namespace.
 */
package net.nordetec;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GrasslandsMod {
    public static final String MOD_ID = "grasslands";
    public static final Logger LOG = LoggerFactory.getLogger("Grasslands");

    public static final Identifier BLADE_TEXTURE = Identifier.fromNamespaceAndPath(MOD_ID, "textures/block/grass_blade.png");
    public static final Identifier MAT_TEXTURE = Identifier.fromNamespaceAndPath(MOD_ID, "textures/block/grass_mat.png");

    private GrasslandsMod() {}
}
