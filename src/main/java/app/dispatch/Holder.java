/*
 * Mutable box that holds one untyped target reference for a caller to fill.
 */
package app.dispatch;

public final class Holder {
    public Object target;
}
