package net.nordetec.compat;

/**
 * Reserved for API differences between supported MC/loader target versions.
 */
public interface VersionShim {

    /** Human-readable label of the MC version this shim targets. */
    String targetLabel();
}
