/*
 * Groups a lock, a HashSet of observer owners, a closeable sink and a release handle; the HashSet
 * keeps each owner only once.
 */
package core;

import async.EventSink;

import java.util.HashSet;
import java.util.Set;

public final class SharedResource {
    public final Object lock = new Object();
    public final Set<ObserverOwner> observers = new HashSet<>();
    public EventSink closeable;
    public Object releaseHandle;
}
