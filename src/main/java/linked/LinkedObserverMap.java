/*
 * Doubly linked list of key/value entries kept in insertion order and searched linearly with
 * equals; head and tail mark the two ends and size counts the entries.
 */
package linked;

public final class LinkedObserverMap {
    public LinkedEntry head;
    public LinkedEntry tail;
    public int size;

    /**
     * Scans from head, so lookups are linear; returns null when no key matches, and the first
     * match when keys repeat.
     */
    public LinkedEntry get(Object key) {
        LinkedEntry entry = this.head;
        while (entry != null && !entry.key.equals(key)) {
            entry = entry.next;
        }
        return entry;
    }

    /**
     * Unlinks the first matching entry and moves head or tail when it sat at an end; for example,
     * removing the only entry leaves both null and size 0.
     */
    public LinkedEntry remove(Object key) {
        LinkedEntry entry = get(key);
        if (entry == null) {
            return null;
        }
        this.size--;
        if (entry.prev != null) {
            entry.prev.next = entry.next;
        } else {
            this.head = entry.next;
        }
        if (entry.next != null) {
            entry.next.prev = entry.prev;
        } else {
            this.tail = entry.prev;
        }
        return entry;
    }
}
