/*
 * Doubly linked node with a fixed key and a mutable value, used by LinkedObserverMap.
 */
package linked;

public final class LinkedEntry {
    public final Object key;
    public Object value;
    public LinkedEntry next;
    public LinkedEntry prev;

    public LinkedEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
