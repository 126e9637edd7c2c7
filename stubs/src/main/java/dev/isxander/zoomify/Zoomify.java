package dev.isxander.zoomify;

/** Stand-in for the Zoomify mod: whether its zoom key is held, as the host sets it. */
public class Zoomify {
    public static final Zoomify INSTANCE = new Zoomify();

    /** Host: the zoom is on. */
    public volatile boolean zooming;

    public boolean getZooming() { return zooming; }
}
