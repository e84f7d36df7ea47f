/*
 * Key with a mutable id and no equals or hashCode, so maps compare these keys by identity.
 */
package app.dispatch;

public final class ObserverKey {
    public Object id;
}
