/*
 * Version shim that reports "26.1.2" as its target label.
 */
package net.nordetec.compat;

public final class Shim_26_1_2 implements VersionShim {
    @Override public String targetLabel() { return "26.1.2"; }
}
