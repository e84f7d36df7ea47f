/*
 * Mutable holder of one untyped scanner handle.
 */
package core;

public final class ScannerHolder {
    public Object handle;
}
