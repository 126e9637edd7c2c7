package net.irisshaders.iris.api.v0;

/** Stand-in for Iris's public API: whether a shader pack is in use, as the host sets it. */
public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    /** Host: a shader pack is selected and on. */
    public volatile boolean shaderPackInUse;

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return shaderPackInUse; }
}
